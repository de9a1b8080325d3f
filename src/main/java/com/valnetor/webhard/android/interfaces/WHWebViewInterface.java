/*
 * Bridges a web app shown in an Android WebView with the native screens around it, using one
 * shared instance from getInstance. init binds that instance to a WebView: it installs the page
 * and window clients defined below and exposes the instance to page scripts under the
 * JAVA_SCRIPT_INTERFACE_NAME name. Methods marked @JavascriptInterface run when the page calls
 * them. Most post their work to the main thread, where it is passed to every WebInterfaceListener
 * registered by Context. The plain public methods go the other way, calling page functions by
 * loading javascript: URLs. Page loads are timed: onPageStarted arms a 20-second message that
 * reports a connection error unless onPageFinished cancels it first. Login and availability flags,
 * the return-value map and the download batch all live on the single instance, and init must run
 * before any bridge or outbound call because those use mWebView and mAppPreferences.
 */
package com.valnetor.webhard.android.interfaces;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.valnetor.webhard.android.activities.WHMainActivity;
import com.valnetor.webhard.android.activities.views.ProgressView;
import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.valnetor.webhard.android.managers.AppPopupFactory;
import com.valnetor.webhard.android.managers.AppPreferences;
import com.valnetor.webhard.android.managers.RequestManager;
import com.valnetor.webhard.android.network.model.base.BaseModel;
import com.valnetor.webhard.android.network.request.base.RequestListener;
import com.valnetor.webhard.android.utils.AppInfo;
import com.valnetor.webhard.android.utils.NetworkUtils;
import com.valnetor.webhard.android.utils.DeviceInfo;
import com.valnetor.webhard.android.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kept as one process-wide object, so every WebView passed to init shares its listeners, flags and
 * pending values.
 */
public class WHWebViewInterface {

    private static final String TAG = "[WHWebViewInterface] ";

    /**
     * Page scripts reach the bridge methods below through this global object name, e.g.
     * webhard3.setUserInfo(...).
     */
    private static final String JAVA_SCRIPT_INTERFACE_NAME = "webhard3";
    /**
     * Added to the end of the WebView's own user agent in init, so every request from that WebView
     * carries this suffix.
     */
    private static final String CUSTOM_USER_AGENT = ";webhard3.0";

    private static final String FUNC_NAME_LOGOUT = "logout";
    /**
     * Also the key under which the page must report its answer through returnValue for hasGoBack
     * to read it.
     */
    private static final String FUNC_NAME_HAS_GO_BACK = "hasGoBack";

    /**
     * Listeners keyed by Context; the linked map fires callbacks in the order contexts were first
     * added, and adding the same context again replaces its listener but keeps its place.
     */
    private LinkedHashMap<Context, WebInterfaceListener> mCallbacks = new LinkedHashMap<>();
    /**
     * Synchronized because returnValue writes from the JavaScript bridge thread while hasGoBack
     * reads from whatever thread calls it.
     */
    private Map<String, String> mReturnValueMap = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Becomes true on the first setUserInfo after init or clearUserInfo, which is what makes that
     * call count as a first login.
     */
    private boolean isLogin = false;
    /**
     * True once the current page has called setUserInfo, and false again from each onPageStarted.
     */
    private boolean isAvailable = false;

    private AppPreferences mAppPreferences;
    private static WHWebViewInterface mInstance;
    private WebView mWebView;
    private ProgressView mProgressView;

    private WHWebChromeUIListener mUIListener;

    private Context mContext;

    /**
     * Wall-clock start of the current page load in milliseconds, set in onPageStarted and read in
     * onPageFinished.
     */
    private double mTimeMils = 0;
    private boolean mPageLoded = false;

    /**
     * Message code for the delayed page-load timeout posted from onPageStarted.
     */
    private static final int HANDLER_NETWORK_ERROR_PAGE = 111;

    /**
     * Files from setDownloadInfo are held here until currentCount reaches totalCount, then passed
     * to listeners as one batch.
     */
    private List<WHUpdownModel> downloadList = new ArrayList<>();
    private int totalCount = 0;
    private int currentCount = 0;
    private WHWebViewChrome whWebViewChrome;

    /**
     * Returns the URL last recorded by onPageStarted, or by an explicit setUrl.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Handler() binds to the Looper of the thread that builds the instance, so the first
     * getInstance call must come from a thread with a Looper, normally the main thread.
     */
    private weakHandler mHandler = new weakHandler(this);

    /**
     * Static with a weak reference, so a delayed timeout message waiting in the queue does not
     * hold the interface strongly.
     */
    private static final class weakHandler extends Handler {

        private final WeakReference<WHWebViewInterface> ref;

        public weakHandler(WHWebViewInterface whwvi) {
            ref = new WeakReference<>(whwvi);
        }

        @Override
        public void handleMessage(Message msg) {

            final WHWebViewInterface whwvi = ref.get();

            switch (msg.what) {
                case HANDLER_NETWORK_ERROR_PAGE:
                    // Fires only if no onPageFinished or new onPageStarted removed the message
                    // within the 20 seconds.
                    Logger.w(TAG, "onPageFinished >> HANDLER_NETWORK_ERROR_PAGE " + String.valueOf(whwvi.mCallbacks.keySet()));

                    for (Context context : whwvi.mCallbacks.keySet()) {
                        // Each listener receives the timeout as a connection error, the same code
                        // used when the device is offline.
                        whwvi.mCallbacks.get(context).onNetworkError(WebViewClient.ERROR_CONNECT);
                    }

                    break;

            }
        }
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private WHWebViewInterface(Context context) {
        mContext = context;
    }

    /**
     * Lazy and unsynchronized. The Context from the very first call is kept for the life of the
     * instance, and the contexts passed on later calls are ignored.
     */
    public static WHWebViewInterface getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WHWebViewInterface(context);
        }

        return mInstance;
    }

    public WHWebChromeUIListener getUIListener() {
        return mUIListener;
    }

    public WHWebViewChrome getWhWebViewChrome() {
        return whWebViewChrome;
    }

    public void setUIListener(WHWebChromeUIListener l) {
        mUIListener = l;
    }

    private String url;
    public void setUrl(String url) {
        this.url = url;
    }


    /**
     * Can run more than once. onCreateWindow calls it again for each popup, so mWebView and
     * whWebViewChrome always refer to the WebView set up most recently. All outbound javascript:
     * calls target that WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void init(WHMainActivity activity, WebView webView, WHWebChromeUIListener webChromeUIListener) {
        setUIListener(webChromeUIListener);
        if(activity != null) {
            // With no activity the chrome client has none either, so it cannot launch the file
            // picker.
            whWebViewChrome = new WHWebViewChrome(activity);
        } else {
            whWebViewChrome = new WHWebViewChrome();
        }

        webView.setWebChromeClient(whWebViewChrome);
        webView.setWebViewClient(new WHWebViewClient());
        // Exposes this whole object to page scripts, but only its @JavascriptInterface methods are
        // callable from script.
        webView.addJavascriptInterface(this, JAVA_SCRIPT_INTERFACE_NAME);

        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        // Together with multiple-window support below, lets page scripts open windows, which
        // WebView routes to WHWebViewChrome.onCreateWindow.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        // Pages loaded over HTTPS may not load HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so each WebView passed to init gets
        // it.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        CookieManager.setAcceptFileSchemeCookies(true);

        // Builds on that WebView's current string, e.g. a default agent ending in "Mobile
        // Safari/537.36" becomes "...Mobile Safari/537.36;webhard3.0".
        settings.setUserAgentString(settings.getUserAgentString() + (CUSTOM_USER_AGENT));
        Logger.v(TAG, "web >> user agent :: " + settings.getUserAgentString());

        mWebView = webView;
        mAppPreferences = AppPreferences.getInstance(mContext);

        // Resets login so the next setUserInfo from the page runs the first-login path again,
        // including device registration.
        isLogin = false;
    }

    /**
     * A second listener for the same Context replaces the first, so each Context has at most one
     * listener.
     */
    public void addListener(Context context, WebInterfaceListener listener) {
        mCallbacks.put(context, listener);
    }

    public void removeListener(Context context) {
        mCallbacks.remove(context);
    }

    public void setListener(WebInterfaceListener listener) {
    }

    public void setProgressView(ProgressView progressView) {
        mProgressView = progressView;
    }

    public interface WebInterfaceListener {
        void onDownloadFilePick(List<WHUpdownModel> files);
        void onUploadFilePick(String folderManagementNumber, String path);
        void onMoveSetting();
        void onShowToolbar(boolean show);
        void onLogout();
        void onFirstLogin();
        void onPageFinish(WebView view, String url);
        void onNetworkError(int errorCode);
        void showShareDialog(String url);
        void multiSelectOn(boolean multiOn, boolean disableDelBtn);
        void startVideoPlayer(String url);
        void close();
    }

    public interface WHWebChromeUIListener  {
        void showPopupWindow(WebView view);
        void closePopupWindow(WebView view);
    }

    /**
     * dual java bridge (js -> java)
     */
    @JavascriptInterface
    public void setUserInfo(final String sessionId, final String loginId, final String userId, final boolean isAutoLogin) {
        Logger.d(TAG, "setUserInfo()::loginId : " + loginId + " / userId : " + userId + " / isAutoLogin : " + isAutoLogin);

        // Bridge calls arrive on a WebView background thread; posting moves listener callbacks and
        // preference writes onto the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Set before validation, so even incomplete user info marks the page bridge as
                // ready.
                isAvailable = true; // js interface ready!

                // If any of the three strings is null or empty, nothing is stored and no listener
                // is told.
                if(!checkStringParams(sessionId, loginId, userId)) {
                    return;
                }

                // A user id different from the stored one makes every listener log out. Processing
                // then continues, so the new user's info is still stored at the end.
                if(!mAppPreferences.getUserId().equals(userId)) {
                    Logger.d(TAG, "session >> invalid session info");

                    for (WebInterfaceListener listener : mCallbacks.values()) {
                        listener.onLogout();
                    }
                }

                // Runs once per login: listeners are told, the device is registered for push, and
                // the auto-login notice may show.
                if(!isLogin) {
                    isLogin = true;

                    for (final Context context : mCallbacks.keySet()) {
                        mCallbacks.get(context).onFirstLogin();
                    }

                    String version = AppInfo.getAppVersion(mContext);
                    String deviceId = DeviceInfo.getDeviceUUID(mContext);
                    String pushToken = mAppPreferences.getPushToken();
                    // Sends the session, push token, device id and app version so the server can
                    // tie this device to the user for push messages.
                    RequestManager.getInstance(mContext).requestDeviceReg(sessionId, pushToken, userId, deviceId, version, mContext, new RequestListener<BaseModel>() {

                        @Override
                        public void onRequestSuccess(Request request, BaseModel response) {
                            Logger.d(TAG, "push >> reg >> : " + response.getResult());
                            // Only a success code marks this user as push-registered; any other
                            // code only shows a failure toast.
                            if(response.getCode().equals(BaseModel.CODE_SUCCESS)) {
                                mAppPreferences.putPushRegistered(userId, true);
                            } else {
                                AppPopupFactory.toast(mContext, AppPopupFactory.TOAST_CODE_PUSH_REG_FAIL).show();
                            }
                        }

                        @Override
                        public void onRequestError(Request request, VolleyError e) {
                            // With no network response only the error is logged. A 400 with a body
                            // is parsed as a BaseModel to log its code, and other statuses are not
                            // logged.
                            if(e.networkResponse == null) {
                                Logger.e(TAG, "push >> reg >> error : " + e);
                            } else if(e.networkResponse.statusCode == 400 && e.networkResponse.data != null) {
                                try {
                                    String json = new String(e.networkResponse.data);
                                    Logger.e(TAG, "push >> reg >> error : " + json);
                                    BaseModel error = new Gson().fromJson(json, BaseModel.class);
                                    Logger.e(TAG, "push >> reg >> error : " + error.getCode() + " / " + error.getResult(), e);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onRequestCanceled(Request request) {}
                    });

                    // 자동 로그인 활성화 시 안내 토스트 (최초 1회)
                    if(isAutoLogin && !mAppPreferences.isAutoLoginToastShowed()) {
                        Toast.makeText(mContext, "단말의 브라우저 업데이트 시 자동로그인이 해제될 수 있습니다.", Toast.LENGTH_LONG).show();
                        mAppPreferences.putAutoLoginToastMessageShowed(true);
                    }
                }

                // Written on every valid call, not only the first, so a refreshed session id from
                // the page replaces the stored one.
                mAppPreferences.putUserInfo(loginId, sessionId, userId, isAutoLogin);
            }
        });
    }

    @JavascriptInterface
    public void clearUserInfo() {
        Logger.d(TAG, "clearUserInfo()::");

        // Listeners hear onLogout later on the UI thread. The cookie wipe and the isLogin reset
        // below run right away on the bridge thread, so they happen before the callbacks.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                for (Context context : mCallbacks.keySet()) {
                    mCallbacks.get(context).onLogout();
                }
            }
        });

        clearSessionCookie();
        isLogin = false;
    }

    @JavascriptInterface
    public void setDownloadInfo(final String jsonStr) {
        Logger.d(TAG, "jsonStr = " + jsonStr);

        // The page sends one file per call; entries pile up in downloadList until the count
        // reported by the page is reached.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                if(jsonStr != null && !"".equals(jsonStr)) {
                    try {
                        JSONObject json = new JSONObject(jsonStr);
                        // Overwritten on every call, so the total in the latest message decides
                        // when the batch is complete.
                        totalCount = json.getInt("total");
                        // The value is discarded, but getInt still throws if "index" is missing,
                        // so such a message is dropped by the catch below.
                        json.getInt("index");

                        JSONObject data = json.getJSONObject("data");
                        WHUpdownModel whudModel = new WHUpdownModel();
                        whudModel.setFileNumber(Long.valueOf(data.getString("fileManagementNumber")));
                        whudModel.setFileName(data.getString("fileName"));
                        whudModel.setFileSize(Long.valueOf(data.getString("fileSize")));
                        whudModel.setServerPath(data.getString("serverPath"));
                        // The owner id arrives URL-encoded, e.g. "a%40b" becomes "a@b".
                        whudModel.setFileOwnerId(URLDecoder.decode(data.getString("ownerId"), "UTF-8"));

                        downloadList.add(whudModel);

                        currentCount = currentCount + 1;
                        // With total 3, the first two calls only add entries; the third makes
                        // currentCount 3 and delivers a three-item list.
                        if(totalCount == currentCount) {
                            for (Context context : mCallbacks.keySet()) {
                                mCallbacks.get(context).onDownloadFilePick(downloadList);
                            }
                            // The list object given to listeners is cleared right after, so a
                            // listener that needs the entries later must copy them during its
                            // callback.
                            downloadList.clear();
                            currentCount = 0;
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }



    @JavascriptInterface
    public void setUploadInfo(final String folderManagementNumber, final String path) {
        Logger.d(TAG, "setUploadInfo()::setMessage(folderManagementNumber : " + folderManagementNumber + ", path : " + path + ")");

        mWebView.post(new Runnable() {
            @Override
            public void run() {
                // Both checks must pass or the pick is silently dropped: the path must be
                // non-empty and the folder number all decimal digits, e.g. "1024" passes while
                // "-1" or "" fails.
                if(!checkStringParams(path)) {
                    return;
                }
                if(!checkLongParams(folderManagementNumber)) {
                    return;
                }

                for (Context context : mCallbacks.keySet()) {
                    mCallbacks.get(context).onUploadFilePick(folderManagementNumber, path);
                }
            }
        });
    }

    @JavascriptInterface
    public void moveSettingPage() {
        Logger.d(TAG, "moveSettingPage()::");

        // Same pattern as the other bridge calls: run on the main thread, then notify each
        // listener in registration order.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Context context : mCallbacks.keySet()) {
                    mCallbacks.get(context).onMoveSetting();
                }
            }
        });
    }

    @JavascriptInterface
    public void showToolbar(final String show) {
        Logger.d(TAG, "showToolbar()::setMessage(show : " + show + ")");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Context context : mCallbacks.keySet()) {
                    // Only a case-insensitive "true" shows the toolbar, e.g. "TRUE" gives true and
                    // "yes" or "1" give false.
                    mCallbacks.get(context).onShowToolbar(show.equalsIgnoreCase("true") ? true : false);
                }
            }
        });
    }

    @JavascriptInterface
    public void returnValue(final String key, final String value) {
        Logger.d(TAG, "returnValue()::" + key + " / " + value);
        // Stored straight from the bridge thread with no posting; a later value for the same key
        // replaces the earlier one.
        mReturnValueMap.put(key, value);
    }

    @JavascriptInterface
    public void showShareDialog(final String url) {
        Logger.d(TAG, "showShareDialog():: url = " + url);
        // The URL is passed through unchanged to every listener.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Context context : mCallbacks.keySet()) {
                    mCallbacks.get(context).showShareDialog(url);
                }
            }
        });
    }

    @JavascriptInterface
    public void multiSelectOn(final boolean onOff, final boolean disableDelBtn) {
        Logger.d(TAG, "multiSelectOn():: onOff = " + onOff + ", disableDelBtn = " + disableDelBtn);
        // Both flags are passed through unchanged to every listener.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Context context : mCallbacks.keySet()) {
                    mCallbacks.get(context).multiSelectOn(onOff, disableDelBtn);
                }
            }
        });
    }

    @JavascriptInterface
    public void startVideoPlayer(final String url) {
        Logger.d(TAG, "startVideoPlayer():: url = " + url);
        // Every listener receives the URL; starting playback is left to them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Context context : mCallbacks.keySet()) {
                    mCallbacks.get(context).startVideoPlayer(url);
                }
            }
        });
    }

    @JavascriptInterface
    public void close() {
        Logger.d(TAG, "close()::");
        // Asks every listener to close; what closing means is up to each listener.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Context context : mCallbacks.keySet()) {
                    mCallbacks.get(context).close();
                }
            }
        });
    }

    // android -> js functions
    public void logout() {
        // Loading a javascript: URL runs the named function in the page currently in mWebView,
        // without navigating away.
        mWebView.loadUrl("javascript:" + FUNC_NAME_LOGOUT + "()");
    }

    public void uploadComplete(final String fileNumber) {
        Logger.d(TAG, "uploadComplete(" + fileNumber + ")");
        // The number is placed inside single quotes, e.g. "77" yields
        // javascript:uploadComplete('77').
        mWebView.loadUrl("javascript:uploadComplete('" + fileNumber +"')");
    }

    public void showMenu() {
        mWebView.loadUrl("javascript:showMenu()");
    }

    public void startUpload() {
        Logger.d(TAG, "startUpload()");
        mWebView.loadUrl("javascript:startUpload()");
    }

    public void checkHasGoBack() {
        Logger.d(TAG, "checkHasGoBack()");
        // The page answers asynchronously by calling returnValue("hasGoBack", ...), which
        // hasGoBack later reads.
        mWebView.loadUrl("javascript:hasGoBack()");
    }

    /**
     * Consumes the page's last answer once. After the page returned "false", this gives false and
     * removes the key, so a next call with no new answer falls to the default.
     */
    public boolean hasGoBack() {
        Logger.d(TAG, "hasGoBack >>");

        if(mReturnValueMap.containsKey(FUNC_NAME_HAS_GO_BACK)) {
            String value = mReturnValueMap.get(FUNC_NAME_HAS_GO_BACK);
            Logger.d(TAG, "hasGoBack >> value : " + value);
            mReturnValueMap.remove(FUNC_NAME_HAS_GO_BACK);
            return value.equalsIgnoreCase("true") ? true : false;
        }

        // With no answer from the page yet, assumes the page can go back.
        return true;
    }

    public void goBack() {
        Logger.d(TAG, "goBack()");
        mWebView.loadUrl("javascript:goBack()");
    }

    public void refresh() {
        Logger.d(TAG, "refresh()");
        mWebView.loadUrl("javascript:refresh()");
    }

    public void goMultiDelete() {
        Logger.d(TAG, "multiDelete");
        // Called with the page's function names exactly as the page defines them.
        mWebView.loadUrl("javascript:GoMutiDelete()");
    }

    public void goMultiCancel() {
        Logger.d(TAG, "multiDelete");
        mWebView.loadUrl("javascript:GoMutiCancel()");
    }

    public void goMultiDownload() {
        Logger.d(TAG, "multiDownload");
        mWebView.loadUrl("javascript:GoMutiDownload()");
    }

    public boolean isLogin() {
        return isLogin;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    /**
     * Clears every cookie held by the WebView cookie store, not only those of the configured web
     * URL, which is read here just to log it.
     */
    public void clearSessionCookie() {
        final CookieManager cookieManager = CookieManager.getInstance();

        final String cookies = cookieManager.getCookie(Config.getWebUrl(mContext));
        Logger.d(TAG, "before cookies >> " + cookies);

        cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                // Logs the cookie string captured before removal; the Boolean result is not used.
                Logger.d(TAG, "app >> after cookies : " + cookies);
            }
        });
    }

    /**
     * Each value must be non-empty and consist only of the digits 0-9, with no sign, spaces or
     * decimal point.
     */
    private boolean checkLongParams(String... params) {
        for(String param : params) {
            if(param == null || param.isEmpty()) {
                return false;
            }

            if(!param.matches("^[0-9]+$")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Fails on the first null or empty value; passing no values at all returns true.
     */
    private boolean checkStringParams(String... params) {
        for(String param : params) {
            if(param == null || param.isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Matches four scheme prefixes, e.g. "tel:123" opens an ACTION_VIEW intent with that Uri. It
     * returns true even when no app handles it, since that error is only logged, so callers treat
     * the URL as handled.
     */
    private boolean sendIntent(String urlStr) {
        if(urlStr.startsWith("sms") || urlStr.startsWith("mailto") || urlStr.startsWith("kakaolink") || urlStr.startsWith("tel")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlStr));
            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }

        return false;
    }

    /**
     * Decides which navigations stay in the WebView, hands other schemes to Android apps, and
     * reports load errors and timing to listeners.
     */
    private class WHWebViewClient extends WebViewClient {

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // Request-based overload used from API 24; the string overload below serves older
            // versions.
            String urlStr = request.getUrl().toString();
            Logger.w(TAG, "shouldOverrideUrlLoading >> " + urlStr);

            // When offline, every navigation is cancelled and reported as a connection error
            // instead of loading.
            if(NetworkUtils.getConnectivityStatus(mContext) == NetworkUtils.DISCONNECTED) {
                for(Context context : mCallbacks.keySet()) {
                    mCallbacks.get(context).onNetworkError(WebViewClient.ERROR_CONNECT);
                }
                webView.stopLoading();
                return true;
            }

            // Returning false lets the WebView itself load web URLs.
            if (urlStr.startsWith("http:") || urlStr.startsWith("https:")) {
                return false;
            }

            if(sendIntent(urlStr)) {
                return true;
            } else if(urlStr.toLowerCase().startsWith("intent:")) {
                Intent intent = null;
                try {
                    // Clearing the component and selector and adding BROWSABLE means only
                    // activities that accept browsable links can receive the parsed intent.
                    intent = Intent.parseUri(urlStr, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // An installed target package is launched directly; otherwise the store
                    // details page for that package id is opened.
                    Boolean isInstalled = isInstalledApp(mContext, intent.getPackage());
                    Logger.d(TAG, "isInstalled = " + isInstalled + ", intent.getPackage() = "+intent.getPackage());
                    if (isInstalled) {
                        mContext.startActivity(intent);
                    } else {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                        mContext.startActivity(marketIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Every URL that is not http or https is consumed here, so the WebView never tries to
            // load it itself.
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String urlStr) {
            Logger.w(TAG, "shouldOverrideUrlLoading >> " + urlStr);

            if(NetworkUtils.getConnectivityStatus(mContext) == NetworkUtils.DISCONNECTED) {
                for(Context context : mCallbacks.keySet()) {
                    mCallbacks.get(context).onNetworkError(WebViewClient.ERROR_CONNECT);
                }
                webView.stopLoading();
                return true;
            }

            if (urlStr.startsWith("http:") || urlStr.startsWith("https:")) {
                return false;
            }

            if(sendIntent(urlStr)) {
                return true;
            }

            if(urlStr.toLowerCase().startsWith("intent:")) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(urlStr, 0);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    return true;
                }

                try {
                    mContext.startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(mContext, "통신사를 확인해 주세요", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }

            return true;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            int errCode = error.getErrorCode();
            String description = error.getDescription().toString();
            String urlStr = request.getUrl().toString();

            Logger.w(TAG, "onReceivedError >> " + errCode + " / " + description);

            // Unsupported schemes are handed to sendIntent instead of being reported; every other
            // error code goes to all listeners.
            if(errCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                sendIntent(urlStr);
            } else {
                for(Context context : mCallbacks.keySet()) {
                    mCallbacks.get(context).onNetworkError(errCode);
                }
            }

            // Loading indication stops on any error, whichever branch ran.
            mProgressView.stop();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView webView, int errCode, String description, String urlStr) {

            Logger.w(TAG, "onReceivedError >> " + errCode + " / " + description);

            if(errCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                sendIntent(urlStr);
            } else {
                for(Context context : mCallbacks.keySet()) {
                    mCallbacks.get(context).onNetworkError(errCode);
                }
            }
            // Same handling as the request-based overload above, for older API levels.
            mProgressView.stop();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse error) {
            // HTTP status errors are only logged; listeners are not told.
            super.onReceivedHttpError(webView, request, error);

            Logger.w(TAG, "onReceivedHttpError " + error.toString());
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
            // The base implementation cancels the load, so pages with certificate errors are never
            // shown, and listeners then see a connection error.
            super.onReceivedSslError(webView, handler, error);
            Logger.w(TAG, "onReceivedSslError " + error.toString());

            for(Context context : mCallbacks.keySet()) {
                mCallbacks.get(context).onNetworkError(WebViewClient.ERROR_CONNECT);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.w(TAG, "onPageStarted >> " + url);

            // A new page must call setUserInfo again before the bridge counts as available.
            isAvailable = false;
            mTimeMils = System.currentTimeMillis();

            // Records the URL for getUrl at the start of each load, including redirects that
            // restart loading.
            setUrl(url);

            if(mProgressView != null)
                mProgressView.start();

            // report a network error if the page does not finish within 20 seconds
            mHandler.removeMessages(HANDLER_NETWORK_ERROR_PAGE);
            // Removing first keeps only one timeout pending, so every page start restarts the
            // 20-second window.
            mHandler.sendEmptyMessageDelayed(HANDLER_NETWORK_ERROR_PAGE, 20000);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.w(TAG, "onPageFinished >> " + url);

            if(mProgressView != null)
                mProgressView.stop();

            // Cancels the timeout because the page finished in time.
            mHandler.removeMessages(HANDLER_NETWORK_ERROR_PAGE);

            // Writes the in-memory cookies to storage so the session survives the process ending.
            CookieManager.getInstance().flush();

            // page loading time
            double loadingTime = (System.currentTimeMillis() - mTimeMils) / 1000.0;
            // Time in seconds since onPageStarted, e.g. a start at 1000 ms and a finish at 3500 ms
            // gives 2.5.
            Logger.e("####", "loading time : " + loadingTime + " sec");

            for(Context context : mCallbacks.keySet()) {
                // The load time goes into the view's tag so listeners can read it with getTag in
                // onPageFinish; with no listeners the tag is left unchanged.
                view.setTag(loadingTime);
                mCallbacks.get(context).onPageFinish(view, url);
            }

        }

    }

    /**
     * Handles windows opened by page scripts and the page's file inputs.
     */
    public class WHWebViewChrome extends WebChromeClient {
        private WHMainActivity activity;
        /**
         * Holds the single WebView callback waiting for a file-chooser result.
         */
        private ValueCallback<Uri[]> filePathCallback;

        public WHWebViewChrome(WHMainActivity activity) {
            this.activity = activity;
        }

        public WHWebViewChrome() {}

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.d(TAG, "onCreateWindow resultMsg = " + resultMsg.obj);

            // Each popup gets a new WebView, set up through the shared instance, so mWebView now
            // points at the popup until init runs again.
            WebView childView = new WebView(view.getContext());
            WHWebViewInterface.getInstance(view.getContext()).init(activity, childView, mUIListener);
            childView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // UI Layer
            if (mUIListener != null) {
                // The UI listener decides where the popup WebView is shown.
                mUIListener.showPopupWindow(childView);
            }

            // The transport hands the child WebView back to the opener; sendToTarget completes the
            // handoff so the popup's content loads into it.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(childView);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);

            if (mUIListener != null) {
                // Lets the UI listener remove the popup view the page script closed.
                mUIListener.closePopupWindow(window);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Logger.d(TAG, "onProgressChanged >> " + newProgress);
        }


        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Logger.d(TAG, "onShowFileChooser");
            // An earlier unanswered chooser gets null, which WebView treats as cancelled, before
            // the new callback is kept.
            if(this.filePathCallback != null) {
                this.filePathCallback.onReceiveValue(null);
                this.filePathCallback = null;
            }
            this.filePathCallback = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            i.setType("image/*");
            // Opens a picker for local images only. The result comes back to the activity under
            // request code 1001, and getFilePathCallback and setFilePathCallback give access to
            // the pending callback there.
            activity.startActivityForResult(i, 1001);
            return true;
        }

        public ValueCallback<Uri[]> getFilePathCallback() {
            return filePathCallback;
        }

        public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
            this.filePathCallback = filePathCallback;
        }
    }

    /**
     * Scans installed applications for an exact package-name match; a null name never matches, so
     * it returns false.
     */
    private Boolean isInstalledApp(Context context, String packageName) {
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (int i = 0; i < packages.size(); i++) {
            ApplicationInfo packageInfo = packages.get(i);
            if (packageInfo.packageName.equals(packageName)) return true;
        }
        return false;
    }

}
