/*
 * Runs the real app through AppHost against a stub server, whose newest version and mandatory flag
 * each test sets, and checks how the intro ends. The run loop acts as the web page: it reports the
 * page as loaded until the intro either finishes and leaves the main screen on top, or shows its
 * update dialog. Other checks cover clearing the upload and download tables, the dialog buttons
 * for mandatory and optional updates, and that recreating the intro leaves no Timer thread
 * running. The intro field is filled in by run and read by every assertion afterwards, so run must
 * come first.
 */
package com.valnetor.webhard.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import com.valnetor.webhard.android.AppHost;
import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.database.DownloadFileTable;
import com.valnetor.webhard.android.database.UploadFileTable;

import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The intro that the main screen starts for a result: push token, cleared transfer tables and the
 * app version check against the stub server (the installed version is 1.2.2).
 */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Null until run first sees an IntroActivity on top. Until then, a top that is not the intro
     * does not end the loop.
     */
    private IntroActivity intro;

    private AppHost host(String newestVersion, String mandatory) throws Exception {
        AppHost host = new AppHost(folder.getRoot(), newestVersion, mandatory);
        // grantPermissions is called with no arguments before any launch.
        host.grantPermissions();
        return host;
    }

    /**
     * Launches the app and plays the page's part until the intro has ended or shows its update
     * dialog (at most 20 s of real time, which Firebase's token task and HTTP need).
     */
    private Activity run(AppHost host) throws Exception {
        // A host that has already launched, as in the recreate test, goes on with its existing
        // stack.
        if (host.stack.isEmpty()) host.launch();
        // Each step sleeps 100 ms of real time, so 200 steps give the 20 s limit. The 500 ms idle
        // only advances the looper.
        for (int step = 0; step < 200; step++) {
            Activity top = host.follow();
            if (top instanceof IntroActivity) {
                intro = (IntroActivity) top;
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    // A showing dialog means the intro is waiting for the user, so run returns
                    // with the intro still on top.
                    return top;
                }
                WebView web = host.stack.get(0).get().findViewById(R.id.webview);
                // The load is reported on the bottom activity's web view on each step until the
                // intro acts on it.
                host.pageFinished(web, Config.getWebUrl(host.app));
            } else if (intro != null) {
                // The intro has been seen and is no longer on top, so it has ended.
                return top;
            }
            host.idleFor(500);
            Thread.sleep(100);
        }
        throw new AssertionError("the intro neither ended nor showed a dialog: " + host.top());
    }

    private void assertIntroEndedOnMain(Activity top) {
        // Ending means the intro is destroyed with RESULT_OK and the main screen is on top.
        assertTrue(intro.isDestroyed());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(String.valueOf(top), top instanceof WHMainActivity);
    }

    @Test
    public void sameVersionEndsTheIntroWithTablesClearedAndMainStays() throws Exception {
        AppHost host = host("1.2.2", "N");
        try {
            // One ready row per table is inserted, so the counts of 0 afterwards show the intro
            // cleared them.
            UploadFileTable.getInstance(host.app).insertToDatabaseForReady("/sdcard/a.txt", 1, "/");
            DownloadFileTable.getInstance(host.app).insertToDatabaseForReady("user", "/sdcard/b.txt", 3, "shared", "/", 1);
            assertIntroEndedOnMain(run(host));
            assertEquals(0, UploadFileTable.getInstance(host.app).selectAll().size());
            assertEquals(0, DownloadFileTable.getInstance(host.app).selectAll().size());
        } finally {
            host.stop();
        }
    }

    @Test
    public void serverDownEndsTheIntro() throws Exception {
        AppHost host = host("1.3.0", "Y");
        // The server is stopped before the launch, so the version check cannot reach it. No
        // finally is needed.
        host.stop();
        assertIntroEndedOnMain(run(host));
    }

    @Test
    public void emptyVersionEndsTheIntro() throws Exception {
        // The server reports an empty newest version, and the intro must still end normally.
        AppHost host = host("", "N");
        try {
            assertIntroEndedOnMain(run(host));
        } finally {
            host.stop();
        }
    }

    /** The device is turned while the intro waits for the page: no timer of it keeps running. */
    @Test
    public void turnedIntroLeavesNoTimerRunning() throws Exception {
        AppHost host = host("1.2.2", "N");
        try {
            // Threads that exist before the launch are recorded, so only timers started by this
            // run are counted.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            host.launch();
            // A non-null webInterface marks the intro as waiting for the page.
            host.waitFor(() -> host.top() instanceof IntroActivity && ((IntroActivity) host.top()).webInterface != null);
            // Recreating the top activity stands in for turning the device.
            host.stack.get(host.stack.size() - 1).recreate();
            assertIntroEndedOnMain(run(host));
            // java.util.Timer names its threads "Timer-" plus a number by default. The wait ends
            // once every such thread started after the snapshot has gone.
            host.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> !before.contains(t) && t.getName().startsWith("Timer-")));
        } finally {
            host.stop();
        }
    }

    @Test
    public void mandatoryNewerVersionShowsMajorDialogWithoutCancel() throws Exception {
        // 1.3.0 is newer than the installed 1.2.2 and is flagged mandatory, so the dialog must
        // offer no way out.
        AppHost host = host("1.3.0", "Y");
        try {
            assertTrue(run(host) instanceof IntroActivity);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(View.GONE, dialog.findViewById(R.id.button_Negative).getVisibility());
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_Positive).getVisibility());
            assertTrue(AppHost.texts(intro).contains(host.app.getString(R.string.popup_message_update_major)));
        } finally {
            host.stop();
        }
    }

    @Test
    public void optionalNewerVersionDialogCancelEndsTheIntro() throws Exception {
        // 1.2.3 is newer but not mandatory, so cancel is shown.
        AppHost host = host("1.2.3", "N");
        try {
            assertTrue(run(host) instanceof IntroActivity);
            Dialog dialog = ShadowDialog.getLatestDialog();
            View cancel = dialog.findViewById(R.id.button_Negative);
            assertEquals(View.VISIBLE, cancel.getVisibility());
            cancel.performClick();
            // After the click, follow picks up the new top, which must be the main screen.
            assertIntroEndedOnMain(host.follow());
            assertTrue(host.outside.isEmpty());
        } finally {
            host.stop();
        }
    }
}
