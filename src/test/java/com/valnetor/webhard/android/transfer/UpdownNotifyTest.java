/*
 * Checks how UpdownNotifyReceiver turns the transfer services' broadcasts into notifications and
 * toasts, using the runner's application instead of AppHost. Each broadcast goes through the real
 * sendBroadcast and is delivered by idling the main looper, and then the NotificationManager
 * shadow and ShadowToast are read. The one test shares a single manager across its steps, so it
 * calls cancelAll before each result whose notification must be the only one shown.
 */
package com.valnetor.webhard.android.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.WHApplication;
import com.valnetor.webhard.android.activities.WHMainActivity;
import com.valnetor.webhard.android.service.UpdownNotifyReceiver;
import com.valnetor.webhard.android.service.model.UpdownInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The services' broadcasts become notifications and toasts. */
@RunWith(RobolectricTestRunner.class)
public class UpdownNotifyTest {

    /**
     * The same page extra the list screen reads; the receiver puts it on each notification's tap
     * intent.
     */
    private static final String PAGE = "com.valnetor.webhard.android.notify::updown::page";
    /**
     * Cast to WHApplication because the test records the main activity's status through
     * putActivityStatus.
     */
    private final WHApplication app = (WHApplication) RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** What the services send: an action, the transfer's info under the side's key. */
    private void broadcast(String side, String what, String name, long size) {
        // Parcels.wrap makes the plain UpdownInfo parcelable for the intent. The progress extra is
        // 40 on every call, whatever the action.
        UpdownInfo info = new UpdownInfo();
        info.fileName = name;
        info.fileSize = size;
        app.sendBroadcast(new Intent("com.valnetor.webhard.android." + side + "." + what)
                .putExtra("com.valnetor.webhard.android." + side + "::info", Parcels.wrap(UpdownInfo.class, info))
                .putExtra("com.valnetor.webhard.android." + side + "::ing", 40));
        // Receivers run only when the main looper is idled, so every assertion after a broadcast
        // sees its effects.
        ShadowLooper.idleMainLooper();
    }

    /** The one notification shown. */
    private Notification shown() {
        // Fails unless exactly one notification is posted, so a result that left the progress
        // notification in place would fail here.
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void broadcastsBecomeNotificationsAndToasts() {
        broadcast("download", "start", null, 0);
        broadcast("download", "ing", null, 0);
        // Progress is posted under the receiver's NOTIFY_ID_DOWNLOADING id, carrying the 40 sent
        // as its progress extra.
        Notification progress = shadowOf(manager).getNotification(UpdownNotifyReceiver.NOTIFY_ID_DOWNLOADING);
        assertEquals(app.getString(R.string.text_downloading), progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(40, progress.extras.getInt(Notification.EXTRA_PROGRESS));

        // The result replaces the progress notification.
        broadcast("download", "stop", "b.txt", 10);
        Notification failed = shown();
        assertEquals(app.getString(R.string.text_download_failed), failed.extras.getString(Notification.EXTRA_TITLE));
        // A download result's tap intent carries page 1, the download page.
        assertEquals(1, shadowOf(failed.contentIntent).getSavedIntent().getIntExtra(PAGE, -1));
        assertEquals(app.getString(R.string.toast_format_download_fail, "b.txt"), ShadowToast.getTextOfLatestToast());

        manager.cancelAll();
        // The file name arrives URL-encoded; the size is shown readable.
        broadcast("upload", "complete", "my%20photo.png", 1572864);
        Notification done = shown();
        assertEquals(app.getString(R.string.text_upload_completed), done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("my photo.png", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("1.5 MB", done.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertEquals(app.getString(R.string.toast_format_upload_success, "my photo.png"), ShadowToast.getTextOfLatestToast());
        // Outside the main screen a tap starts the app from its launcher, on the transfer's page.
        Intent tap = shadowOf(done.contentIntent).getSavedIntent();
        assertTrue(tap.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(0, tap.getIntExtra(PAGE, -1));

        // With the main screen up, a tap opens it, on the upload page for uploads.
        app.putActivityStatus(WHMainActivity.class, WHApplication.ActivityStatus.RESUME);
        manager.cancelAll();
        broadcast("upload", "cancel", "c.txt", 10);
        Notification cancelled = shown();
        assertEquals(app.getString(R.string.text_upload_cancel), cancelled.extras.getString(Notification.EXTRA_TITLE));
        tap = shadowOf(cancelled.contentIntent).getSavedIntent();
        assertEquals(WHMainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(0, tap.getIntExtra(PAGE, -1));
        assertEquals(app.getString(R.string.toast_format_upload_cancel, "c.txt"), ShadowToast.getTextOfLatestToast());

        // An error of the service, addressed to the receiver, shows the server's message once.
        int toasts = ShadowToast.shownToastCount();
        // Addressed to UpdownNotifyReceiver by class, unlike the action-only broadcasts above;
        // code and message travel as string extras.
        app.sendBroadcast(new Intent(app, UpdownNotifyReceiver.class).setAction("com.valnetor.webhard.android.app.error::service")
                .putExtra("com.valnetor.webhard.android.app.error::code", "42001")
                .putExtra("com.valnetor.webhard.android.app.error::message", "no file 7"));
        ShadowLooper.idleMainLooper();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no file 7"));
    }
}
