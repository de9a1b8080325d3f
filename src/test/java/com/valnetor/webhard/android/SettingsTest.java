/*
 * Tests the settings screen that the web page's bridge opens, its licence screen, logout, and the
 * in-app update button. mainScreen launches the app through AppHost and follows started activities
 * until WHMainActivity is the only one on the stack, reporting the page as loaded whenever the
 * intro is on top. The second test replaces the update library's stored manager supplier with one
 * that returns a FakeAppUpdateManager offering an immediate update, and restores the original in
 * finally.
 */
package com.valnetor.webhard.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.android.play.core.appupdate.zza;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.valnetor.webhard.android.activities.IntroActivity;
import com.valnetor.webhard.android.activities.OpenLicenseActivity;
import com.valnetor.webhard.android.activities.SettingActivity;
import com.valnetor.webhard.android.activities.WHMainActivity;
import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.interfaces.WHWebViewInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The settings screen the page opens, its licence page, logout and in-app update.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Launches the app and follows it until the main screen is on top with the intro done. */
    static WHMainActivity mainScreen(AppHost host) throws Exception {
        host.grantPermissions();
        host.launch();
        // Up to 40 rounds, each calling idleFor(1000) and sleeping 200 ms, before failing with the
        // current top activity in the message.
        for (int i = 0; i < 40; i++) {
            Activity top = host.follow();
            // A stack of size one means the intro has gone and only the main screen remains.
            if (top instanceof WHMainActivity && host.stack.size() == 1) {
                return (WHMainActivity) top;
            }
            if (top instanceof IntroActivity) {
                // The page the main screen opened has finished loading.
                WebView webView = host.stack.get(0).get().findViewById(R.id.webview);
                // The URL reported is the one Config resolves, the same URL the page loaded.
                host.pageFinished(webView, Config.getWebUrl(host.app));
            }
            host.idleFor(1000);
            Thread.sleep(200);
        }
        throw new AssertionError("no main screen: " + host.top());
    }

    @Test
    public void pageOpensSettingsLicenceAndLogout() throws Exception {
        AppHost host = new AppHost(folder.getRoot(), "1.2.2", "N");
        try {
            WHMainActivity main = mainScreen(host);
            WHWebViewInterface bridge = WHWebViewInterface.getInstance(main);
            // Logs in through the bridge as the page would; the settings screen then shows this
            // login name and the version 1.2.2 given to the host.
            bridge.setUserInfo("sid-1", "tester", "uid-1", false);
            bridge.moveSettingPage();
            Activity settings = host.follow();
            assertTrue(settings instanceof SettingActivity);
            assertTrue(AppHost.texts(settings).contains("1.2.2"));
            assertTrue(AppHost.texts(settings).contains("tester"));
            // No store installed: the library's query fails and the button stays hidden.
            for (int i = 0; i < 20; i++) {
                // Following for about two seconds lets the failed query be handled before the
                // button's visibility is checked.
                host.follow();
                Thread.sleep(100);
            }
            assertEquals(View.GONE, settings.findViewById(R.id.button_update).getVisibility());

            settings.findViewById(R.id.open_license).performClick();
            Activity licence = host.follow();
            assertTrue(licence instanceof OpenLicenseActivity);
            licence.findViewById(R.id.back_button).performClick();
            assertTrue(host.follow() instanceof SettingActivity);

            settings.findViewById(R.id.button_Logout).performClick();
            // Logout returns to the main screen, which then runs the page's logout function.
            assertTrue(host.follow() instanceof WHMainActivity);
            WebView webView = main.findViewById(R.id.webview);
            assertEquals("javascript:logout()", shadowOf(webView).getLastLoadedUrl());
        } finally {
            host.stop();
        }
    }

    /**
     * A store offering an update (the library's FakeAppUpdateManager in place of the one its
     * factory keeps): the button shows and AppUpdateHelper starts the immediate flow.
     */
    @Test
    public void storeUpdateShowsButtonAndStartsImmediateFlow() throws Exception {
        // The static field is read first and kept, so the finally block can put it back and other
        // tests get the library's own manager.
        Class<?> factory = Class.forName("com.google.android.play.core.appupdate.zzb");
        Field component = factory.getDeclaredField("zza");
        component.setAccessible(true);
        Object kept = component.get(null);
        FakeAppUpdateManager store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        // Version code 200 is offered as an immediate update.
        store.setUpdateAvailable(200, AppUpdateType.IMMEDIATE);
        // The lambda makes every manager request return this same fake.
        component.set(null, (zza) () -> store);
        try {
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            // Idling runs the fake's update-info task so the button can become visible.
            shadowOf(Looper.getMainLooper()).idle();
            View update = settings.findViewById(R.id.button_update);
            assertEquals(View.VISIBLE, update.getVisibility());
            // The flow has not started before the click.
            assertFalse(store.isImmediateFlowVisible());
            update.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(store.isImmediateFlowVisible());
        } finally {
            component.set(null, kept);
        }
    }
}
