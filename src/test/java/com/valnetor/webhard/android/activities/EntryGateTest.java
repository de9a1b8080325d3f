/*
 * Tests how PermissionCheckActivity routes a launch from the launcher intent, which carries a
 * "push::url" extra. When the media permissions are granted it opens the main screen. When they
 * are refused it starts PermissionAllowBackupActivity for a result, and on roaming it starts
 * RoamingWarningActivity. Most tests build single activities with Robolectric and feed results
 * back by hand. The notification tests instead run the whole app through AppHost until only the
 * main screen is left. The shared helpers pop started intents off the shadow's queues, so tests
 * must read them in the order the gate starts them.
 */
package com.valnetor.webhard.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.valnetor.webhard.android.AppHost;
import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.constant.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The entry gate PermissionCheckActivity, opened from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class EntryGateTest {

    /**
     * Granting these three is enough for the gate to skip the guide, as
     * allGrantedOpensMainWithLaunchExtras shows.
     */
    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO};

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity launch() {
        // The extra is added here so assertMainWithExtras can check that the gate and the roaming
        // warning pass the launch extras on to the main screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launcher.putExtra("push::url", "http://127.0.0.1/pushed");
        return Robolectric.buildActivity(PermissionCheckActivity.class, launcher).setup().get();
    }

    /** The guide the gate started for its result (taken off both of the host's lists). */
    private static Intent guideOf(Activity gate) {
        ShadowActivity.IntentForResult guide = shadowOf(gate).getNextStartedActivityForResult();
        assertEquals(PermissionCheckActivity.REQUEST_OLD_VER_PERMISSION, guide.requestCode);
        // The same start is also popped off the plain started list, so a later
        // getNextStartedActivity returns the main screen, not this guide.
        assertEquals(PermissionAllowBackupActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        return guide.intent;
    }

    /** Clicks a dialog button; the dialog delivers the click through the main looper. */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertMainWithExtras(Activity from) {
        // Checks three things: the next start is WHMainActivity, it still carries the URL that
        // launch put in, and the activity that started it is finishing.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(WHMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1/pushed", next.getStringExtra("push::url"));
        assertTrue(from.isFinishing());
    }

    @Test
    public void allGrantedOpensMainWithLaunchExtras() {
        shadowOf(app).grantPermissions(MEDIA);
        assertMainWithExtras(launch());
    }

    /** A mobile network with data roaming on. */
    private void roaming() {
        // Builds a connected, available mobile network with subtype 0 through the shadow factory.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // setRoaming is not public API, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod(mobile, "setRoaming",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Only the active network is replaced, which is what the gate's roaming check reads in
        // these tests.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(mobile);
    }

    /** Launches with notifications refused, confirming each roaming warning that shows. */
    private void reachTheMainScreenThroughTheIntro() throws Exception {
        // Version 1.2.2 with flag "N" matches the installed version, so the intro shows no update
        // dialog and only the permission and roaming screens stand in the way.
        AppHost host = new AppHost(folder.getRoot(), "1.2.2", "N");
        try {
            host.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            host.launch();
            // Once the page has loaded, the intro asks again and hands over to the gate.
            host.waitFor(() -> {
                // A warning that is already finishing is skipped, so its dialog is not clicked
                // twice.
                if (host.top() instanceof RoamingWarningActivity && !host.top().isFinishing()) {
                    click(DialogInterface.BUTTON_POSITIVE);
                }
                if (host.top() instanceof IntroActivity) {
                    // Reports the page as loaded on the web view of the bottom activity, then
                    // advances 3000 ms of looper time so the intro's follow-up steps can run.
                    host.pageFinished(host.stack.get(0).get().findViewById(R.id.webview), Config.getWebUrl(app));
                    host.idleFor(3000);
                }
                // The wait ends only when one activity is left and it is the main screen, so the
                // intro and every warning must have closed.
                return host.stack.size() == 1 && host.top() instanceof WHMainActivity;
            });
        } finally {
            // The host is stopped even when the wait fails.
            host.stop();
        }
    }

    @Test
    public void refusedNotificationsReachTheMainScreenThroughTheIntro() throws Exception {
        reachTheMainScreenThroughTheIntro();
    }

    @Test
    public void roamingWithRefusedNotificationsReachesTheMainScreenThroughTheIntro() throws Exception {
        // The network is switched to roaming before the launch, so the gate sees it from its first
        // check.
        roaming();
        reachTheMainScreenThroughTheIntro();
    }

    @Test
    public void refusedPermissionGoesThroughGuideToRequestAndDenialDialog() {
        Activity gate = launch();
        Intent guideIntent = guideOf(gate);
        // While the guide is open, the gate stays alive to receive its result.
        assertFalse(gate.isFinishing());

        // The guide's confirm returns RESULT_OK; the gate asks the system one second later.
        Activity guide = Robolectric.buildActivity(PermissionAllowBackupActivity.class, guideIntent).setup().get();
        guide.findViewById(R.id.allow_right_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        // Robolectric does not route the guide's result back by itself, so it is delivered to the
        // gate by hand.
        shadowOf(gate).receiveResult(guideIntent, Activity.RESULT_OK, null);
        // No request yet, which shows that the request waits for the delay.
        assertNull(shadowOf(gate).getLastRequestedPermission());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ShadowActivity.PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
        assertEquals(PermissionCheckActivity.REQUEST_ID_PERMISSION, request.requestCode);

        // Refused notifications and phone number alone don't block: the main screen opens.
        String[] asked = {Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.POST_NOTIFICATIONS};
        int denied = PackageManager.PERMISSION_DENIED;
        int granted = PackageManager.PERMISSION_GRANTED;
        // Results follow the order of asked: phone numbers denied, images granted, notifications
        // denied. The only media permission in the list is granted, so the gate moves on.
        gate.onRequestPermissionsResult(request.requestCode, asked, new int[]{denied, granted, denied});
        assertMainWithExtras(gate);

        // A refused storage permission shows the denial dialog naming it; close ends the gate.
        Activity second = launch();
        guideOf(second);
        // This time images are denied. The result is fed straight in without going through the
        // guide or the delay.
        second.onRequestPermissionsResult(PermissionCheckActivity.REQUEST_ID_PERMISSION, asked, new int[]{granted, denied, granted});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        String message = ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message is passed as the assertion text, so a failure shows what the dialog said.
        assertTrue(message, message.contains(app.getString(R.string.text_permission_storage)));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());
    }

    @Test
    public void guideCancelledClosesTheGate() {
        Activity gate = launch();
        Intent guideIntent = guideOf(gate);
        Activity guide = Robolectric.buildActivity(PermissionAllowBackupActivity.class, guideIntent).setup().get();
        // The left button is the guide's cancel.
        guide.findViewById(R.id.allow_left_btn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(guide).getResultCode());
        shadowOf(gate).receiveResult(guideIntent, Activity.RESULT_CANCELED, null);
        assertTrue(gate.isFinishing());
        // On cancel the gate finishes without starting anything.
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    @Test
    public void roamingShowsWarningWhoseConfirmOpensMainAndCancelCloses() {
        shadowOf(app).grantPermissions(MEDIA);
        roaming();

        Activity gate = launch();
        // With permissions granted but roaming on, the gate starts the warning instead of the main
        // screen.
        Intent warning = shadowOf(gate).getNextStartedActivity();
        assertEquals(RoamingWarningActivity.class.getName(), warning.getComponent().getClassName());
        assertTrue(gate.isFinishing());

        // The warning is built from the gate's own intent, so the launch extras reach it and then
        // the main screen.
        Activity confirm = Robolectric.buildActivity(RoamingWarningActivity.class, warning).setup().get();
        click(DialogInterface.BUTTON_POSITIVE);
        assertMainWithExtras(confirm);

        // A fresh warning is built for the cancel path. getLatestDialog in click returns this
        // instance's dialog.
        Activity cancel = Robolectric.buildActivity(RoamingWarningActivity.class, warning).setup().get();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancel.isFinishing());
        assertNull(shadowOf(cancel).getNextStartedActivity());
    }
}
