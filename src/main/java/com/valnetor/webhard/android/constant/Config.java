package com.valnetor.webhard.android.constant;

import android.content.Context;
import android.text.TextUtils;

import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.managers.AppPreferences;
import com.valnetor.webhard.android.utils.SettingsStore;

/**
 * Server addresses and fixed values. The URLs are read from the settings on every call: a custom
 * server chosen in DeveloperActivity, else the server stored by HiddenMenuActivity, else the
 * default.
 */
public class Config {

    /** Rows in one page of the transfer and alarm lists. */
    public static final int PAGE_MAX = 20;

    /** Schema version of webhard3.db. */
    public static final int DATABASE_VERSION = 1;

    private static final String DEFAULT_WEB_URL = "https://home.service.example";
    private static final String DEFAULT_OPEN_API_URL = "https://openapi.service.example";

    public static String getWebUrl(Context context) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        if (AppPreferences.PREF_KEY_WEBHARD_URL_CUSTOM.equals(preferences.getWebHardUrlEntryValue())) {
            return preferences.getWebHardCustomURL();
        }
        return stored(context, SettingsStore.Cmd.MAIN_URL, DEFAULT_WEB_URL);
    }

    public static String getOpenApiUrl(Context context) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        if (AppPreferences.PREF_KEY_OPENAPI_URL_CUSTOM.equals(preferences.getOpenApiUrlEntryValue())) {
            return preferences.getOpenAPICustomURL();
        }
        return stored(context, SettingsStore.Cmd.API_URL, DEFAULT_OPEN_API_URL);
    }

    public static String getCertKey(Context context) {
        return context.getString(R.string.certification_key);
    }

    private static String stored(Context context, SettingsStore.Cmd cmd, String defaultUrl) {
        String url = SettingsStore.getString(context, cmd);
        return TextUtils.isEmpty(url) ? defaultUrl : url;
    }
}
