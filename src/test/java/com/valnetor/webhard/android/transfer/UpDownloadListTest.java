/*
 * Drives the transfer list screen under Robolectric. Each test seeds the download and upload
 * tables with rows and opens UpDownloadActivity through AppHost, which follows the activities and
 * services the app starts, then reads the RecyclerView rows that the fragments lay out. setUp
 * builds a fresh AppHost over a temporary folder, reports a connected Wi-Fi network, and creates
 * and binds both transfer services before any screen opens. tearDown stops the host's stub server.
 * All three tests share the insert, until, open, fragmentView, row and text helpers.
 */
package com.valnetor.webhard.android.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valnetor.webhard.android.AppHost;
import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.activities.HiddenMenuActivity;
import com.valnetor.webhard.android.activities.UpDownloadActivity;
import com.valnetor.webhard.android.activities.fragments.DownloadFragment;
import com.valnetor.webhard.android.activities.fragments.UploadFragment;
import com.valnetor.webhard.android.database.DownloadFileTable;
import com.valnetor.webhard.android.database.UploadFileTable;
import com.valnetor.webhard.android.database.base.UpdownBaseTable;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.valnetor.webhard.android.service.DownloadManagerService;
import com.valnetor.webhard.android.service.UploadManagerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** The transfer list (UpDownloadActivity with its two fragments). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpDownloadListTest {

    /**
     * Intent extra naming the pager page to show. The tests below assert that 1 selects the
     * download page and 0 the upload page, and that leaving the extra out keeps the page shown
     * last.
     */
    private static final String PAGE = "com.valnetor.webhard.android.notify::updown::page";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    AppHost host;
    DownloadFileTable downloads;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(tmp.newFolder(), "1.0.0", "N");
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets an active, connected Wi-Fi network on the ConnectivityManager shadow before the
        // tables and services are created.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        downloads = DownloadFileTable.getInstance(host.app);
        // Creating and binding both services here makes the activity's bindService calls resolve
        // to these instances. AppHost.service hands back the same controller later, so follow
        // reuses these instances for start commands.
        host.service(UploadManagerService.class);
        host.service(DownloadManagerService.class);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Inserts one transfer row with a fixed user, owner, file number and server path. It returns
     * the new row id, read from the last path segment of the Uri that insert returns; a segment
     * that is not a number throws NumberFormatException.
     */
    static long insert(UpdownBaseTable table, String name, long size, int status, String path) {
        WHUpdownModel model = new WHUpdownModel();
        model.setUserId("user");
        model.setFileName(name);
        model.setFileSize(size);
        model.setFileNumber(1);
        model.setFileOwnerId("shared");
        model.setFilePath(path);
        model.setServerPath("/docs");
        model.setStatus(status);
        return Long.parseLong(table.insert(model).getLastPathSegment());
    }

    /**
     * Polls the condition up to 200 times, so the real wait stays near 20 s. Each round follows
     * the app, advances the main looper's clock by 20 ms so delayed posts run, and sleeps 100 ms
     * for background threads. Unlike AppHost.waitFor it advances virtual time, and a condition
     * still false at the end fails through assertTrue.
     */
    static void until(AppHost host, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            host.follow();
            host.idleFor(20);
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Starts the activity as a new task, then lets AppHost.follow pick up the start, build the
     * activity and return the top of its stack. A null page sends no extra at all.
     */
    private Activity open(Integer page) {
        Intent intent = new Intent(host.app, UpDownloadActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (page != null) {
            intent.putExtra(PAGE, page);
        }
        host.app.startActivity(intent);
        return host.follow();
    }

    /**
     * Returns the view of the first attached fragment of that class. A fragment not yet added ends
     * in an AssertionError that names the class.
     */
    private static View fragmentView(Activity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** The row at position after laying the list out with it in view. */
    private static View row(RecyclerView list, int position) {
        // Scrolling alone only records the target. The measure and layout at 480 x 800 make the
        // list bind a holder for that position; without them findViewHolderForAdapterPosition
        // returns null and the call below throws.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns null for a view that is not VISIBLE, so assertNull on it checks that the row hides
     * the field, not that the field is empty.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listOpensOnPagePagesRowsAndClearsFinished() throws Exception {
        File image = new File(tmp.getRoot(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The download table ends with 25 rows: photo.png at status 105, two rows at 900, one at
        // 102, and 21 at 100 (file4 to file24). The upload table gets a single row.
        insert(downloads, "photo.png", 1572864, 105, image.getPath());
        insert(downloads, "a.pdf", 10, 900, null);
        insert(downloads, "b.pdf", 10, 900, null);
        insert(downloads, "c.pdf", 10, 102, null);
        for (int i = 4; i < 25; i++) {
            insert(downloads, "file" + i + ".txt", 10, 100, null);
        }
        insert(UploadFileTable.getInstance(host.app), "up.doc", 10, 102, null);

        Activity activity = open(1);
        ViewPager pager = activity.findViewById(R.id.container);
        assertEquals(1, pager.getCurrentItem());
        View page = fragmentView(activity, DownloadFragment.class);
        RecyclerView list = page.findViewById(R.id.list_Files);
        // The first page holds PAGE_MAX rows; reaching its end loads the rest.
        until(host, () -> list.getAdapter().getItemCount() == 20);
        // The counter sits in an array so the anonymous observer can add to it. Because the
        // observer is registered after the first page has loaded, only the second page's
        // insertions are counted.
        int[] inserted = new int[1];
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] += itemCount;
            }
        });
        row(list, 19);
        until(host, () -> list.getAdapter().getItemCount() == 25);
        // The list is told of the 5 rows added, not of a page of changed ones.
        assertEquals(5, inserted[0]);

        // Row 0 is photo.png: 1572864 bytes / 1048576 = 1.5 MB. Its date has four digits, then
        // two, then two, separated by dots.
        View finished = row(list, 0);
        assertEquals("photo.png", text(finished, R.id.textView_UpdownTitle));
        assertEquals("1.5 MB", text(finished, R.id.textView_UpdownFileSize));
        assertTrue(text(finished, R.id.textView_UpdownDate).matches("\\d{4}\\.\\d\\d\\.\\d\\d"));
        // Row 1 (a.pdf at 900) hides its date and shows the download-failed text. Row 3 (c.pdf at
        // 102) shows the paused text, and row 4 (file4 at 100) shows the ready text.
        assertNull(text(row(list, 1), R.id.textView_UpdownDate));
        assertEquals(activity.getString(R.string.text_download_fail), text(row(list, 1), R.id.textView_UpdownSummary));
        assertEquals(activity.getString(R.string.text_download_pause), text(row(list, 3), R.id.textView_UpdownSummary));
        assertEquals(activity.getString(R.string.text_updown_ready), text(row(list, 4), R.id.textView_UpdownSummary));
        // The finished image shows its own thumbnail (120 x 90 sampled to 60 x 45), made off the main thread.
        until(host, () -> {
            ImageView thumbnail = row(list, 0).findViewById(R.id.imageView_UpdownThumbnail);
            return thumbnail.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 60;
        });
        assertEquals(activity.getString(R.string.text_failed_files, 3),
                ((TextView) page.findViewById(R.id.textView_FileFailedCount)).getText().toString());

        // Clearing finished rows removes only photo.png: the count falls from 25 to 24 and a.pdf
        // moves up to row 0.
        page.findViewById(R.id.button_FileCompletedClear).performClick();
        until(host, () -> list.getAdapter().getItemCount() == 24);
        assertEquals("a.pdf", text(row(list, 0), R.id.textView_UpdownTitle));

        // Eight taps on the label open the hidden menu, seven do not.
        TextView label = page.findViewById(R.id.textView_FilesLabel);
        // Drops earlier recorded starts so that the check after seven taps sees only starts caused
        // by those taps. peek does not consume, so after the eighth tap its start is still the
        // next one read.
        shadowOf(host.app).clearNextStartedActivities();
        for (int i = 0; i < 7; i++) {
            label.performClick();
        }
        assertNull(shadowOf(host.app).peekNextStartedActivity());
        label.performClick();
        assertEquals(HiddenMenuActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // The upload tab switches the page; the upload list words its rows for uploads.
        activity.findViewById(R.id.toggleButton_UploadTap).performClick();
        host.follow();
        assertEquals(0, pager.getCurrentItem());
        RecyclerView uploads = fragmentView(activity, UploadFragment.class).findViewById(R.id.list_Files);
        until(host, () -> uploads.getAdapter().getItemCount() == 1);
        // The upload row at 102 shows the upload-pause string, while the download row at 102
        // showed the download one.
        assertEquals(activity.getString(R.string.text_upload_pause), text(row(uploads, 0), R.id.textView_UpdownSummary));

        // Opened without a page, the list shows the page shown last.
        activity.finish();
        // follow sees that the activity is finishing, destroys it and removes it from the host's
        // stack. The activity opened next therefore starts fresh and must restore page 0 by
        // itself.
        host.follow();
        ViewPager reopened = open(null).findViewById(R.id.container);
        assertEquals(0, reopened.getCurrentItem());
    }

    @Test
    public void runningRowsFollowTheAppsOwnProgress() throws Exception {
        // As Android 14 does for an app that targets it: a receiver of the app's own broadcasts
        // must say whether other apps may send to it.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            insert(downloads, "down.txt", 10, 101, null);
            insert(UploadFileTable.getInstance(host.app), "up.txt", 10, 101, null);
            Activity activity = open(1);
            showsProgress(activity, DownloadFragment.class, "download.ing", "download::ing");
            showsProgress(activity, UploadFragment.class, "upload.ing", "upload::progress");
        } finally {
            // Cleared in finally so that a failed assertion does not leave the check on for later
            // tests in the same JVM.
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    /**
     * Waits for the single running row, then broadcasts a progress of 40 under the side's key. The
     * bar is looked up before sending, so the assertion reads the bar of the row already on
     * screen.
     */
    private void showsProgress(Activity activity, Class<? extends Fragment> type, String action, String key) throws Exception {
        RecyclerView list = fragmentView(activity, type).findViewById(R.id.list_Files);
        host.waitFor(() -> list.getAdapter().getItemCount() == 1);
        ProgressBar bar = row(list, 0).findViewById(R.id.progressBar_UpdownProgress);
        host.app.sendBroadcast(new Intent("com.valnetor.webhard.android." + action)
                .putExtra("com.valnetor.webhard.android." + key, 40));
        host.follow();
        assertEquals(40, bar.getProgress());
    }

    @Test
    public void rowButtonsPauseResumeCancelAndRetry() throws Exception {
        // Rows sit in insert order: running at 0, failed at 1, waiting at 2.
        long running = insert(downloads, "run.txt", 10, 101, null);
        long failed = insert(downloads, "fail.txt", 10, 900, null);
        long waiting = insert(downloads, "wait.txt", 10, 100, null);

        Activity activity = open(1);
        RecyclerView list = fragmentView(activity, DownloadFragment.class).findViewById(R.id.list_Files);
        until(host, () -> list.getAdapter().getItemCount() == 3);

        // The pause click changes the stored status at once, from 101 to 102, before any looper
        // runs. The second click sets it to 100, not back to 101.
        row(list, 0).findViewById(R.id.layout_PauseResume).performClick();
        assertEquals(102, downloads.select(running).getStatus());
        // Waits for the row to rebind and show its summary before clicking again, so the second
        // click acts on the paused row.
        until(host, () -> text(row(list, 0), R.id.textView_UpdownSummary) != null);
        row(list, 0).findViewById(R.id.layout_PauseResume).performClick();
        assertEquals(100, downloads.select(running).getStatus());

        row(list, 2).findViewById(R.id.layout_UpdownCancel).performClick();
        // Cancel removes the waiting row's record later, not during the click, so the test polls
        // until select returns null.
        until(host, () -> downloads.select(waiting) == null);

        row(list, 1).findViewById(R.id.imageView_UpdownThumbnail).performClick();
        // On a failed row the thumbnail tap works as retry: status goes from 900 to 100.
        assertEquals(100, downloads.select(failed).getStatus());
    }
}
