package com.valnetor.webhard.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valnetor.webhard.android.activities.AlarmListActivity;
import com.valnetor.webhard.android.activities.NetworkErrorActivity;
import com.valnetor.webhard.android.activities.UpDownloadActivity;
import com.valnetor.webhard.android.activities.WHMainActivity;
import com.valnetor.webhard.android.interfaces.WHWebViewInterface;
import com.valnetor.webhard.android.managers.AppPreferences;
import com.valnetor.webhard.android.service.DownloadManagerService;
import com.valnetor.webhard.android.service.UploadManagerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;


/** The main web screen, driven by the user (footer, back key) and by the page (bridge). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(folder.newFolder("server"), "1.2.2", "N");
        host.grantPermissions();
    }

    @After
    public void tearDown() {
        host.stop();
        ShadowView.setUseRealViewAnimations(false);
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    /** Launches the app and follows it past the intro to the main screen. */
    static WHMainActivity launchMain(AppHost host) throws Exception {
        host.launch();
        host.waitFor(() -> host.top() instanceof WHMainActivity && host.stack.size() == 1);
        return (WHMainActivity) host.top();
    }

    static WHWebViewInterface bridge(WebView webView) {
        return (WHWebViewInterface) shadowOf(webView).getJavascriptInterface("webhard3");
    }

    /** Leaves the screen on top with its back key and returns to the main screen. */
    private Activity back(Class<? extends Activity> expected) {
        Activity top = host.follow();
        assertEquals(expected, top.getClass());
        top.finish();
        return host.follow();
    }

    @Test
    public void mainScreenLoadsThePageAndAnswersFooterAndPage() throws Exception {
        // A user with auto-login from an earlier run: the page is not logged out on start.
        AppPreferences.getInstance(host.app).putUserInfo("login1", "session-1", "u1", true);
        // As Android 14 does for an app that targets it: a receiver of the app's own broadcasts
        // must say whether other apps may send to it. Robolectric asks it of receivers of system
        // broadcasts alone too (the services' connectivity receivers), so those start first.
        host.service(UploadManagerService.class);
        host.service(DownloadManagerService.class);
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        WHMainActivity main = launchMain(host);
        WebView webView = main.findViewById(R.id.webview);
        assertEquals(host.server.getBaseUrl(), shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        WHWebViewInterface bridge = bridge(webView);

        int[] buttons = {R.id.button_refresh, R.id.button_upload, R.id.button_menu, R.id.button_home};
        String[] loads = {"javascript:refresh()", "javascript:startUpload()", "javascript:showMenu()", host.server.getBaseUrl()};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(loads[i], shadowOf(webView).getLastLoadedUrl());
        }
        main.findViewById(R.id.button_upDownList).performClick();
        assertEquals(main, back(UpDownloadActivity.class));
        main.findViewById(R.id.button_pushAlarm).performClick();
        assertEquals(main, back(AlarmListActivity.class));

        bridge.showToolbar("false");
        bridge.multiSelectOn(true, true);
        host.follow();
        assertEquals(View.GONE, main.findViewById(R.id.viewGroup_footerArea).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.footer_multi_download).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.footer_default).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.button_delete).getVisibility());

        // The WebView reports a failed load: the error screen's buttons return and reload.
        int reloads = shadowOf(webView).getReloadInvocations();
        for (int button : new int[]{R.id.button_GoBack, R.id.button_GoHome}) {
            shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", host.server.getBaseUrl());
            Activity error = host.follow();
            assertEquals(NetworkErrorActivity.class, error.getClass());
            error.findViewById(button).performClick();
            assertEquals(main, host.follow());
        }
        assertEquals(reloads + 2, shadowOf(webView).getReloadInvocations());

        bridge.showShareDialog("http://127.0.0.1/share/1");
        host.follow();
        Intent chooser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://127.0.0.1/share/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backKeyAsksThePageAndASecondPressAtTheRootCloses() throws Exception {
        WHMainActivity main = launchMain(host);
        WebView webView = main.findViewById(R.id.webview);
        WHWebViewInterface bridge = bridge(webView);
        // Views animate as on a device, where a hidden view is not drawn.
        ShadowView.setUseRealViewAnimations(true);
        View loading = main.findViewById(R.id.progress_Loading);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, host.server.getBaseUrl() + "list", null);
        host.idleFor(100);
        assertEquals(View.VISIBLE, loading.getVisibility());
        host.pageFinished(webView, host.server.getBaseUrl() + "list");
        assertEquals(View.GONE, loading.getVisibility());
        // The page's script is ready once it has called the bridge (here without a session).
        bridge.setUserInfo("", "", "", false);
        host.follow();

        pressBack(main, bridge, "true");
        assertEquals("javascript:goBack()", shadowOf(webView).getLastLoadedUrl());
        pressBack(main, bridge, "false");
        assertEquals(main.getString(R.string.text_finish_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(!main.isFinishing());
        pressBack(main, bridge, "false");
        assertTrue(main.isFinishing());
    }

    /**
     * A link to a phone number on a device without a phone app changes nothing; the page's popup
     * window picks a photo through the main screen.
     */
    @Test
    public void phoneLinkWithoutAppAndPopupFileChooser() throws Exception {
        WHMainActivity main = launchMain(host);
        WebView webView = main.findViewById(R.id.webview);
        shadowOf(host.app).checkActivities(true);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:0212345678"));
        shadowOf(host.app).checkActivities(false);

        WebView.WebViewTransport transport = webView.new WebViewTransport();
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView popup = transport.getWebView();
        assertEquals(webView.getParent(), popup.getParent());
        Uri[][] picked = new Uri[1][];
        shadowOf(popup).getWebChromeClient().onShowFileChooser(popup, uris -> picked[0] = uris, null);
        host.follow();
        Intent chooser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/1");
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked[0]);
    }

    private void pressBack(Activity main, WHWebViewInterface bridge, String pageHasGoBack) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:hasGoBack()", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        bridge.returnValue("hasGoBack", pageHasGoBack);
        host.idleFor(100);
    }
}
