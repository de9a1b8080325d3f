/*
 * Robolectric tests for the push-notification toggle on the push setting screen, run against the
 * server AppHost starts. setUp stores a logged-in user, a push token and a registered flag in
 * AppPreferences, then goes from SettingActivity to PushSettingActivity and keeps that screen's
 * toggle button. Each tap clicks the button and pumps the main looper until the button is enabled
 * again. The tests then compare the button's selected state, the stored flag and the server's
 * device table, once with the server running and once after it has stopped.
 */
package com.valnetor.webhard.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.valnetor.webhard.android.activities.PushSettingActivity;
import com.valnetor.webhard.android.activities.SettingActivity;
import com.valnetor.webhard.android.managers.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The push setting screen, reached from the settings, registers and unregisters the device
 * on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushSettingTest {

    /**
     * JUnit creates a fresh folder for each test, hands it to AppHost and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppHost host;
    private AppPreferences preferences;
    private Button toggle;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(folder.getRoot(), "1.2.2", "N");
        preferences = AppPreferences.getInstance(host.app);
        preferences.putUserInfo("tester", "sid-1", "uid-1", false);
        preferences.putPushToken("token-1");
        // Marked as registered for uid-1, so the screen opens with the toggle selected and the
        // first tap unregisters.
        preferences.putPushRegistered("uid-1", true);
        toggle = open();
    }

    /** The settings screen leads to the push setting: its button. */
    private Button open() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.viewGroup_AlarmSetting).performClick();
        // Under Robolectric the click only records the started intent, so the next screen is built
        // from that intent and gets the same extras.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(PushSettingActivity.class.getName(), next.getComponent().getClassName());
        PushSettingActivity push = Robolectric.buildActivity(PushSettingActivity.class, next).setup().get();
        return push.findViewById(R.id.button_Toggle);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Taps the button and waits until the server's answer has been handled. */
    private void tap() throws Exception {
        toggle.performClick();
        // The button is disabled as soon as it is tapped, so its becoming enabled again marks the
        // point where the server's answer has been handled.
        assertFalse(toggle.isEnabled());
        // At most 200 rounds of 100 ms, about 20 seconds; each round runs the posted main-looper
        // work so the response callback can re-enable the button.
        for (int i = 0; i < 200 && !toggle.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(toggle.isEnabled());
    }

    @Test
    public void tapsUnregisterAndRegisterOnTheServer() throws Exception {
        assertTrue(toggle.isSelected());
        tap();
        assertFalse(toggle.isSelected());
        assertFalse(preferences.isPushRegistered("uid-1"));
        tap();
        assertTrue(toggle.isSelected());
        assertTrue(preferences.isPushRegistered("uid-1"));
        // The registration sent the session ID stored in setUp, and the server keys the device on
        // the token.
        assertEquals("sid-1", host.server.getDevices().get("token-1").get("sessionId"));
        tap();
        assertFalse(toggle.isSelected());
        assertTrue(host.server.getDevices().isEmpty());
    }

    @Test
    public void serverDownShowsFailureAndKeepsState() throws Exception {
        // With the server stopped, the unregister request fails, so the toggle and the flag must
        // stay as they were.
        host.stop();
        tap();
        assertTrue(toggle.isSelected());
        assertTrue(preferences.isPushRegistered("uid-1"));
        assertEquals(host.app.getString(R.string.toast_push_unreg_fail), ShadowToast.getTextOfLatestToast());
        // With the flag cleared, the reopened screen shows an unselected toggle, so the next tap
        // tries to register and fails with the register toast.
        preferences.putPushRegistered("uid-1", false);
        toggle = open();
        tap();
        assertFalse(toggle.isSelected());
        assertEquals(host.app.getString(R.string.toast_push_reg_fail), ShadowToast.getTextOfLatestToast());
    }
}
