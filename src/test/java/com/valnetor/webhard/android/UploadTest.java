/*
 * Tests the upload flow from start to end. The page's bridge asks for an upload to a folder, the
 * chooser dialog and FileChooserActivity receive picked files or Uris, and the upload service
 * sends them to the stub server, tracking each one as a row in UploadFileTable. setUp fakes Wi-Fi,
 * a camera and a picker app, launches the app to the main screen, stores a login and fetches the
 * bridge the WebView registered as webhard3. The row statuses checked are 100 waiting, 101 waiting
 * for the server, 102 paused, 105 done and 900 failed. Tests hold the server's monitor with
 * synchronized (host.server) to keep its answers back while they check intermediate states.
 * Helpers create random files and content Uris, and look up rows and server files by name.
 */
package com.valnetor.webhard.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.valnetor.webhard.android.activities.IntroActivity;
import com.valnetor.webhard.android.activities.NetworkPopupActivity;
import com.valnetor.webhard.android.activities.UpDownloadActivity;
import com.valnetor.webhard.android.activities.WHMainActivity;
import com.valnetor.webhard.android.activities.views.FileChooserActivity;
import com.valnetor.webhard.android.database.UploadFileTable;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.valnetor.webhard.android.interfaces.WHWebViewInterface;
import com.valnetor.webhard.android.managers.AppPreferences;
import com.valnetor.webhard.android.managers.UpdownTrigger;
import com.valnetor.webhard.android.network.volley.VolleySingleton;
import com.valnetor.webhard.android.service.model.UpdownInfo;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The page asks for an upload (bridge setUploadInfo), the user picks files, and the upload
 * service sends them to the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppHost host;
    private WHMainActivity main;
    private WHWebViewInterface bridge;
    /**
     * The stub server's folder; partial uploads appear under .uploading inside it.
     */
    private File serverFolder;

    @Before
    public void setUp() throws Exception {
        serverFolder = tmp.newFolder("server");
        host = new AppHost(serverFolder, "1.2.2", "N");
        host.grantPermissions();
        // A device on Wi-Fi, with a camera app and a file picker.
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PackageManager pm = host.app.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Each offered intent resolves to an activity of another package, so both the camera and
        // the picker requests can be started.
        offer(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        offer(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE));
        host.launch();
        // Waits until the main screen is reached and the intro is no longer on top of the stack.
        host.waitFor(() -> host.follow() instanceof WHMainActivity && !(host.stack.get(host.stack.size() - 1).get() instanceof IntroActivity));
        main = (WHMainActivity) host.top();
        // Logged in, as the page's setUserInfo stores it.
        AppPreferences.getInstance(host.app).putUserInfo("tester", "session-1", "user-1", false);
        // Fetches the JavaScript interface the main screen added to its WebView under the name
        // webhard3, the object the page calls.
        bridge = (WHWebViewInterface) shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("webhard3");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Picks a file by path in the upload dialog: it ends whole in folder 7 and the page hears of it. */
    @Test
    public void uploadsPickedFile() throws Exception {
        // 300000 random bytes seeded by the size, so the content is the same on every run.
        File file = file("report.bin", 300_000);
        pick(new Intent().setData(Uri.fromFile(file)));
        // Waits for any row in status 105; the folder number comes from the bridge call in pick.
        WHUpdownModel row = waitForRow(105);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(onServer("report.bin").toPath()));
        assertEquals(7, row.getFolderNumber());

        List<String> texts = AppHost.texts(main);
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.text_upload_complete)));
        assertTrue(texts.toString(), texts.contains("report.bin"));
        // The page is told the folder of the finished upload.
        assertEquals("javascript:uploadComplete('7')", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("report.bin"));
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
        // The last UpDownloadActivity on the stack is kept; its page extra is 0, while -1 would
        // mean the extra is missing.
        Activity list = null;
        for (int i = 0; i < host.stack.size(); i++) {
            if (host.stack.get(i).get() instanceof UpDownloadActivity) list = host.stack.get(i).get();
        }
        assertEquals(0, list.getIntent().getIntExtra("com.valnetor.webhard.android.notify::updown::page", -1));
    }


    /** Several content Uris at once (Retrofit path): the first runs, the rest wait in 100. */
    @Test
    public void uploadsSeveralContentUrisInTurn() throws Exception {
        File a = file("a.bin", 200_000), b = file("b.bin", 100_000);
        // Two content Uris in one ClipData, the form in which a multi-select picker answers.
        ClipData clip = new ClipData("files", new String[]{"*/*"}, new ClipData.Item(content(a)));
        clip.addItem(new ClipData.Item(content(b)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // The server holds its answers back until the rows are seen.
        synchronized (host.server) {
            pick(picked);
            // While the server is held back, a.bin is waiting for the server (101) and b.bin is
            // queued (100).
            assertEquals(101, row("a.bin").getStatus());
            assertEquals(100, row("b.bin").getStatus());
        }
        // Both rows reach 105 once the monitor is released.
        host.waitFor(() -> row("a.bin").getStatus() == 105 && row("b.bin").getStatus() == 105);
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(onServer("a.bin").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(onServer("b.bin").toPath()));
    }

    /** A photo taken while another upload runs is kept until its own upload has sent it. */
    @Test
    public void photoTakenDuringAnUploadIsSent() throws Exception {
        File photo;
        // Holding the server keeps first.bin in progress while the photo is taken.
        synchronized (host.server) {
            pick(new Intent().setData(Uri.fromFile(file("first.bin", 100_000))));
            bridge.setUploadInfo("7", "/docs");
            host.follow();
            ShadowDialog.getLatestDialog().findViewById(R.id.layout_camera_btn).performClick();
            host.follow();
            // host.outside keeps intents sent out of the app; the last one is the capture request,
            // whose EXTRA_OUTPUT Uri names the file to write.
            Intent capture = host.outside.get(host.outside.size() - 1);
            Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The camera app writes the photo into the file it was given.
            photo = new File(host.app.getExternalCacheDir(), output.getLastPathSegment());
            Files.write(photo.toPath(), new byte[50_000]);
            // Delivers the camera's OK result to the main screen, as the camera app would.
            shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
            host.follow();
        }
        host.waitFor(() -> row("first.bin").getStatus() == 105 && row(photo.getName()).getStatus() == 105);
        assertEquals(50_000, onServer(photo.getName()).length());
        // The photo file is removed once it has been sent.
        assertFalse(photo.exists());
    }

    /** Paused in the transfer list after part of the file, resumed later: only the rest is sent. */
    @Test
    public void resumesPausedUploadWithTheRest() throws Exception {
        File file = file("big.bin", 400_000);
        Uri uri = content(file);
        byte[] bytes = Files.readAllBytes(file.toPath());
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch halfway = new CountDownLatch(1);
        // Counts how often the Uri is opened; a one-element array lets the lambda change the
        // count.
        int[] opened = {0};
        // The first read of the picked file stalls after 150000 bytes; later reads are whole.
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(uri, () -> opened[0]++ > 0
                ? new ByteArrayInputStream(bytes) : new ByteArrayInputStream(bytes, 0, 150_000) {
                    @Override
                    public synchronized int read(byte[] b, int off, int len) {
                        // Serves the 150000 bytes, then signals halfway, blocks until released and
                        // reports end of stream.
                        if (available() > 0) return super.read(b, off, len);
                        halfway.countDown();
                        try {
                            release.await();
                        } catch (InterruptedException e) {
                            throw new IllegalStateException(e);
                        }
                        return -1;
                    }
                });
        pick(new Intent().setData(uri));
        // The upload has now read 150000 bytes and is blocked in the stream when pause is called.
        assertTrue(halfway.await(20, TimeUnit.SECONDS));
        UpdownTrigger.upload.pauseUser(host.app, row("big.bin"));
        host.follow();
        // Releasing after the pause lets the stalled read end; the wait then checks that the row
        // is paused (102) and that the server keeps a partial file under .uploading.
        release.countDown();
        host.waitFor(() -> row("big.bin").getStatus() == 102 && new File(serverFolder, ".uploading/1").length() > 0);
        // Pausing must not bring up the network popup.
        assertFalse(host.follow() instanceof NetworkPopupActivity);
        long held;
        // The length is read while holding the server's monitor, the same lock the tests use to
        // hold its answers back.
        synchronized (host.server) {
            held = new File(serverFolder, ".uploading/1").length();
        }
        assertTrue(held > 0 && held < bytes.length);

        UpdownTrigger.upload.resume(host.app, row("big.bin"));
        WHUpdownModel row = waitForRow(105);
        // doSize counts only the bytes sent after resuming, for example 400000 minus the partial
        // length held.
        assertEquals(bytes.length - held, row.getDoSize());
        assertArrayEquals(bytes, Files.readAllBytes(onServer("big.bin").toPath()));
    }

    /** A folder number that is not a number changes nothing; a file gone before it is sent ends in 900. */
    @Test
    public void refusesBadFolderAndMissingFile() throws Exception {
        // A folder number that is not numeric opens no dialog and adds no row.
        bridge.setUploadInfo("seven", "/docs");
        host.follow();
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(UploadFileTable.getInstance(host.app).selectAll().isEmpty());

        File file = file("gone.bin", 1000);
        // The file is deleted while the server is held, before the upload can read it.
        synchronized (host.server) {
            pick(new Intent().setData(Uri.fromFile(file)));
            assertTrue(file.delete());
        }
        waitForRow(900);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(main.getString(R.string.toast_not_found_file)));
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.text_upload_failed)));
        assertEquals(null, onServer("gone.bin"));

        // A Uri the content resolver gives no row for ends in 900 as well.
        UpdownTrigger.upload.start(main, Uri.fromFile(new File(tmp.getRoot(), "none.bin")), 7, "/docs");
        host.waitFor(() -> row("none.bin").getStatus() == 900);
    }

    /**
     * While a.bin waits for the server, a restart keeps it at 101, b.bin waiting is paused and
     * c.bin cancelled; d.bin sent then waits its turn.
     */
    @Test
    public void waitingUploadsPausedOrCancelledLeaveTheRunningOne() throws Exception {
        ClipData clip = new ClipData("files", new String[]{"*/*"}, new ClipData.Item(content(file("a.bin", 1000))));
        clip.addItem(new ClipData.Item(content(file("b.bin", 2000))));
        clip.addItem(new ClipData.Item(content(file("c.bin", 3000))));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Holding the server keeps a.bin at 101 while the other rows are changed.
        synchronized (host.server) {
            pick(picked);
            // restart is called during the transfer, and a.bin stays at 101 afterwards.
            UpdownTrigger.upload.restart(host.app);
            UpdownTrigger.upload.pauseUser(host.app, row("b.bin"));
            UpdownTrigger.upload.cancel(host.app, row("c.bin").getIdx());
            host.follow();
            assertEquals(101, row("a.bin").getStatus());
            // d.bin is queued behind a.bin at 100 while the server is still held.
            UpdownTrigger.upload.start(main, content(file("d.bin", 4000)), 7, "/docs");
            host.follow();
            assertEquals(100, row("d.bin").getStatus());
        }
        host.waitFor(() -> row("d.bin").getStatus() == 105);
        // a.bin has finished, b.bin is still paused, and c.bin's row is gone.
        assertEquals(105, row("a.bin").getStatus());
        assertEquals(102, row("b.bin").getStatus());
        assertEquals(null, row("c.bin"));
    }

    /** Cancelled before the server says where to send it: the upload never starts. */
    @Test
    public void cancelBeforeServerAnswerStartsNothing() throws Exception {
        AtomicBoolean answered = new AtomicBoolean();
        // The listener marks when the request tagged with an UpdownInfo has finished, so the test
        // knows the server answered after the cancel.
        VolleySingleton.getInstance(host.app).getRequestQueue().addRequestFinishedListener(request -> {
            if (request.getTag() instanceof UpdownInfo) answered.set(true);
        });
        synchronized (host.server) {
            pick(new Intent().setData(Uri.fromFile(file("late.bin", 1000))));
            UpdownTrigger.upload.cancel(host.app, row("late.bin").getIdx());
            host.follow();
        }
        host.waitFor(answered::get);
        assertEquals(null, row("late.bin"));
        // No upload-start broadcast went out for the cancelled row.
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            assertFalse("com.valnetor.webhard.android.upload.start".equals(sent.getAction()));
        }
    }

    //================================================================================
    // Host's part
    //================================================================================

    private void offer(Intent intent) {
        // A resolve entry that points at another package's activity makes the intent resolvable.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.other";
        info.activityInfo.name = "org.example.other.Screen";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The page asks for an upload to folder 7; the user chooses "file" and the picker answers. */
    private void pick(Intent answer) throws Exception {
        // Folder 7 and path /docs are the values the tests check on the rows and in the page
        // callback.
        bridge.setUploadInfo("7", "/docs");
        host.follow();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_file_btn).performClick();
        Activity chooser = host.follow();
        assertTrue(chooser instanceof FileChooserActivity);
        // The last intent sent outside the app is the picker's open-document request.
        Intent picker = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Answers the picker with RESULT_OK and the given intent as its data.
        shadowOf(chooser).receiveResult(picker, Activity.RESULT_OK, answer);
        host.follow();
    }

    private File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding Random with the size fixes each file's bytes, so files of equal size share the
        // same content.
        new Random(size).nextBytes(bytes);
        // A new subfolder for each file keeps equal names from clashing here.
        File file = new File(tmp.newFolder(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A content Uri of the app's file provider for a copy of the file in the external cache. */
    private Uri content(File file) throws Exception {
        // Files.copy without REPLACE_EXISTING throws if a copy of the same name is already in the
        // external cache.
        File copy = new File(host.app.getExternalCacheDir(), file.getName());
        Files.copy(file.toPath(), copy.toPath());
        // The package name is used as the FileProvider authority.
        return FileProvider.getUriForFile(host.app, host.app.getPackageName(), copy);
    }

    private WHUpdownModel row(String name) {
        // Returns the first row with that file name, or null when there is none, which the tests
        // use to check that a cancelled row is gone.
        for (WHUpdownModel row : UploadFileTable.getInstance(host.app).selectAll()) {
            if (name.equals(row.getFileName())) return row;
        }
        return null;
    }

    private File onServer(String name) {
        // Matches by file name only, over every file the server holds.
        for (File file : host.server.getFiles().values()) {
            if (file.getName().equals(name)) return file;
        }
        return null;
    }

    private WHUpdownModel waitForRow(int status) throws Exception {
        // A one-element array lets the lambda hand the row out.
        WHUpdownModel[] found = new WHUpdownModel[1];
        host.waitFor(() -> {
            for (WHUpdownModel row : UploadFileTable.getInstance(host.app).selectAll()) {
                // Keeps the last matching row in table order.
                if (row.getStatus() == status) found[0] = row;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
