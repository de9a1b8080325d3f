/*
 * Wraps the app's default SharedPreferences in typed getters and setters for login identity, push
 * registration, the last transfer page, a destroyed flag, server URL choices and permission
 * consent. getInstance builds one shared instance on first use, and every method reads or writes
 * through the SharedPreferences that instance holds. Setters use apply(), which updates the
 * in-memory values at once and writes to disk in the background, so a getter called right
 * afterwards already sees the new value. Every getter supplies a default for a missing key.
 */
package com.valnetor.webhard.android.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Description : 애플리케이션 Preference 를 관리 하기 위한 싱글톤 클래스
 *
 */
public class AppPreferences {

    private static final String PREF_KEY_USER_LOGIN_ID = "app::user::lid";
    private static final String PREF_KEY_USER_ID = "app::user::id";
    private static final String PREF_KEY_USER_SESSION_ID = "app::user::sid";
    private static final String PREF_KEY_IS_GUEST = "app::user::isGuest";
    private static final String PREF_KEY_IS_AUTO_LOGIN = "app::user::isAutoLogin";
    private static final String PREF_KEY_PUSH_TOKEN = "app::push::token";
    private static final String PREF_KEY_PUSH_SETTING = "app::push::setting";
    private static final String PREF_KEY_PUSH_USER_ID = "app::push::uid";
    private static final String PREF_KEY_UPDOWN_PAGE = "app::updown::page";
    private static final String PREF_KEY_APPLICATION_DESTROYED = "app::destroyed";
    private static final String PREF_KEY_AUTOLOGIN_TOAST = "app::autoLogin::toast";

    /**
     * These keys are public, so code outside this class can reach them. For each URL, the base key
     * holds the selected entry, and the _OPER constant also serves as the default selection.
     */
    public static final String PREF_KEY_OPENAPI_URL = "app::url::openapi";
    public static final String PREF_KEY_OPENAPI_URL_DEV = "app::url::openapi::dev";
    public static final String PREF_KEY_OPENAPI_URL_OPER = "app::url::openapi::oper";
    public static final String PREF_KEY_OPENAPI_URL_CUSTOM = "app::url::openapi::custom";
    public static final String PREF_KEY_WEBHARD_URL = "app::url::webhard";
    public static final String PREF_KEY_WEBHARD_URL_DEV = "app::url::webhard::dev";
    public static final String PREF_KEY_WEBHARD_URL_OPER = "app::url::webhard::oper";
    public static final String PREF_KEY_WEBHARD_URL_CUSTOM = "app::url::webhard::custom";

    public static final String PREF_KEY_ALLOW_PERMISSION = "app::permission::allow";

    private static AppPreferences mInstance;
    private SharedPreferences mSharedPreferences;

    /**
     * The first caller's Context creates the instance, and later calls ignore their context.
     * Because the constructor is also public, other instances over the same default preferences
     * can exist.
     */
    public static AppPreferences getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AppPreferences(context);
        }

        return mInstance;
    }

    public AppPreferences(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each user id gets its own key, so flags for different users never overwrite each other; for
     * example, userId "u7" maps to "app::push::uid::u7".
     */
    public void putPushRegistered(String userId, boolean isRegistered) {
        mSharedPreferences.edit()
                .putBoolean(PREF_KEY_PUSH_USER_ID + "::" + userId, isRegistered)
                .apply();
    }

    public boolean isPushRegistered(String userId) {
        return mSharedPreferences.getBoolean(PREF_KEY_PUSH_USER_ID + "::" + userId, false);
    }

    public void putAutoLoginToastMessageShowed(boolean isShowed) {
        mSharedPreferences.edit()
                .putBoolean(PREF_KEY_AUTOLOGIN_TOAST, isShowed)
                .apply();
    }

    public boolean isAutoLoginToastShowed() {
        return mSharedPreferences.getBoolean(PREF_KEY_AUTOLOGIN_TOAST, false);
    }

    public void putUserInfo(String loginId, String sessionId, String userId, boolean isAutoLogin) {
        mSharedPreferences.edit()
                .putString(PREF_KEY_USER_LOGIN_ID, loginId)
                .putString(PREF_KEY_USER_SESSION_ID, sessionId)
                .putString(PREF_KEY_USER_ID, userId)
                .putBoolean(PREF_KEY_IS_AUTO_LOGIN, isAutoLogin)
                .apply();
    }

    public void clearUserInfo() {
        // The user id is read before the edit so that the push flag of the user being cleared can
        // be reset under their own key.
        String userId = getUserId();
        // Strings are set to empty rather than removed, so the getters return the same result
        // either way. The push token, guest flag, destroyed flag, auto-login toast flag, URL
        // settings and permission consent are left as they are.
        mSharedPreferences.edit()
                .putString(PREF_KEY_USER_LOGIN_ID, "")
                .putString(PREF_KEY_USER_SESSION_ID, "")
                .putString(PREF_KEY_USER_ID, "")
                .putBoolean(PREF_KEY_PUSH_USER_ID + "::" + userId, false)
                .putBoolean(PREF_KEY_PUSH_SETTING, false)
                .putBoolean(PREF_KEY_IS_AUTO_LOGIN, false)
                .putInt(PREF_KEY_UPDOWN_PAGE, 0)
                .apply();
    }

    public boolean isGuest() {
        return mSharedPreferences.getBoolean(PREF_KEY_IS_GUEST, false);
    }

    public boolean isAutoLogin() {
        return mSharedPreferences.getBoolean(PREF_KEY_IS_AUTO_LOGIN, false);
    }

    public String getLoginId() {
        return mSharedPreferences.getString(PREF_KEY_USER_LOGIN_ID, "");
    }

    public String getUserId() {
        return mSharedPreferences.getString(PREF_KEY_USER_ID, "");
    }

    public String getSessionId() {
        return mSharedPreferences.getString(PREF_KEY_USER_SESSION_ID, "");
    }

    public void putPushToken(String token) {
        mSharedPreferences.edit()
                .putString(PREF_KEY_PUSH_TOKEN, token)
                .apply();
    }

    public String getPushToken() {
        return mSharedPreferences.getString(PREF_KEY_PUSH_TOKEN, "");
    }

    public void putLastUpdownPage(int page) {
        mSharedPreferences.edit()
                .putInt(PREF_KEY_UPDOWN_PAGE, page)
                .apply();
    }

    /**
     * Defaults to 0, the same value clearUserInfo writes.
     */
    public int getLastUpdownPage() {
        return mSharedPreferences.getInt(PREF_KEY_UPDOWN_PAGE, 0);
    }

    public void putDestroyed(boolean destroyed) {
        mSharedPreferences.edit()
                .putBoolean(PREF_KEY_APPLICATION_DESTROYED, destroyed)
                .apply();
    }

    public boolean isDestroyed() {
        return mSharedPreferences.getBoolean(PREF_KEY_APPLICATION_DESTROYED, false);
    }


    public void putOpenAPICustomURL(String url) {
        mSharedPreferences.edit()
                .putString(PREF_KEY_OPENAPI_URL_CUSTOM, url)
                .apply();
    }

    /**
     * Returns a fixed default address until a custom URL has been stored.
     */
    public String getOpenAPICustomURL() {
        return mSharedPreferences.getString(PREF_KEY_OPENAPI_URL_CUSTOM, "https://api.storage.example");
    }

    public void putWebHardCustomURL(String url) {
        mSharedPreferences.edit()
                .putString(PREF_KEY_WEBHARD_URL_CUSTOM, url)
                .apply();
    }

    public String getWebHardCustomURL() {
        return mSharedPreferences.getString(PREF_KEY_WEBHARD_URL_CUSTOM, "https://web.storage.example");
    }

    /**
     * Returns the stored selection, or the PREF_KEY_OPENAPI_URL_OPER constant itself when nothing
     * has been stored.
     */
    public String getOpenApiUrlEntryValue() {
        return mSharedPreferences.getString(PREF_KEY_OPENAPI_URL, PREF_KEY_OPENAPI_URL_OPER);
    }

    public String getWebHardUrlEntryValue() {
        return mSharedPreferences.getString(PREF_KEY_WEBHARD_URL, PREF_KEY_WEBHARD_URL_OPER);
    }

    public void putPermissionAllowed(boolean isAllowed) {
        mSharedPreferences.edit()
                .putBoolean(PREF_KEY_ALLOW_PERMISSION, isAllowed)
                .apply();
    }

    /**
     * Defaults to false, so consent has to be stored explicitly before this returns true.
     */
    public boolean isPermissionAllowed() {
        return mSharedPreferences.getBoolean(PREF_KEY_ALLOW_PERMISSION, false);
    }
}
