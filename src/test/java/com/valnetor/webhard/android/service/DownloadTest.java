package com.valnetor.webhard.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.valnetor.webhard.android.AppHost;
import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.activities.IntroActivity;
import com.valnetor.webhard.android.activities.NetworkPopupActivity;
import com.valnetor.webhard.android.activities.WHMainActivity;
import com.valnetor.webhard.android.database.DownloadFileTable;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.valnetor.webhard.android.interfaces.WHWebViewInterface;
import com.valnetor.webhard.android.managers.UpdownTrigger;
import com.valnetor.webhard.android.utils.FileUtils;
import com.valnetor.webhard.android.utils.MemoryUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Downloads picked on the page: the app against the stub server, logged in, on Wi-Fi.
 * The server holds a.txt (file 1) and b.bin (file 2).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppHost host;
    private WHMainActivity main;
    private WHWebViewInterface page;
    private byte[] a;
    private byte[] b;

    @Before
    public void setUp() throws Exception {
        File folder = tmp.newFolder("server");
        a = bytes(300_000);
        b = bytes(100_000);
        Files.write(new File(folder, "a.txt").toPath(), a);
        Files.write(new File(folder, "b.bin").toPath(), b);
        host = new AppHost(folder, "1.2.2", "N");
        host.grantPermissions();
        network(ConnectivityManager.TYPE_WIFI);
        host.launch();
        host.waitFor(() -> {
            Activity top = host.follow();
            if (top instanceof IntroActivity) {
                // The main screen's page finished loading, which lets the intro end.
                host.pageFinished(host.stack.get(host.stack.size() - 2).get().findViewById(R.id.webview), "http://127.0.0.1/");
                host.idleFor(3000);
            }
            return top instanceof WHMainActivity;
        });
        main = (WHMainActivity) host.top();
        page = (WHWebViewInterface) shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("webhard3");
        page.setUserInfo("session-1", "tester", "user-1", false);
        host.follow();
    }

    @After
    public void tearDown() {
        host.server.setDownloadRate(0);
        host.stop();
        // The user closes the app, so the page bridge (one per process) forgets these screens.
        for (int i = host.stack.size() - 1; i >= 0; i--) {
            host.stack.get(i).close();
        }
    }

    /** The page hands two files: both end whole in the download folder; the same name again gets a new name. */
    @Test
    public void pageDownloadsTwoFilesAndRenamesARepeat() throws Exception {
        pick(2, 0, 1, "a.txt", a.length);
        pick(2, 1, 2, "b.bin", b.length);
        host.waitFor(() -> rows(105).size() == 2);

        assertArrayEquals(a, Files.readAllBytes(downloaded("a.txt").toPath()));
        assertArrayEquals(b, Files.readAllBytes(downloaded("b.bin").toPath()));
        List<String> texts = AppHost.texts(main);
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.text_download_complete)));
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        int completed = 0;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (main.getString(R.string.text_download_completed).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) completed++;
        }
        assertEquals(2, completed);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_format_download_success, "2")));

        pick(1, 0, 1, "a.txt", a.length);
        host.waitFor(() -> rows(105).size() == 3);
        assertArrayEquals(a, Files.readAllBytes(downloaded("a (1).txt").toPath()));
    }

    /** Cancelled from the transfer list while bytes arrive: the row and the partial cache go away. */
    @Test
    public void cancelMidwayDeletesRowAndCache() throws Exception {
        host.server.setDownloadRate(100_000);
        pick(1, 0, 1, "a.txt", a.length);
        WHUpdownModel row = midway();

        UpdownTrigger.download.cancel(main, row.getIdx());
        host.waitFor(() -> DownloadFileTable.getInstance(host.app).selectAll().isEmpty());
        assertFalse(new File(row.getCachePath()).exists());
        assertFalse(downloaded("a.txt").exists());
    }

    /**
     * While a.txt downloads, a restart keeps it at 101, b.bin waiting is paused and c.bin
     * cancelled; d.txt picked then waits its turn.
     */
    @Test
    public void waitingDownloadsPausedOrCancelledLeaveTheRunningOne() throws Exception {
        host.server.setDownloadRate(50_000);
        pick(3, 0, 1, "a.txt", a.length);
        pick(3, 1, 2, "b.bin", b.length);
        pick(3, 2, 2, "c.bin", b.length);
        midway();
        WHUpdownModel paused = rows(100).get(0), cancelled = rows(100).get(1);
        UpdownTrigger.download.restart(main);
        UpdownTrigger.download.pauseUser(main, paused);
        UpdownTrigger.download.cancel(main, cancelled.getIdx());
        host.follow();
        assertEquals(1, rows(101).size());
        pick(1, 0, 1, "d.txt", a.length);
        assertEquals(1, rows(101).size());

        host.server.setDownloadRate(0);
        host.waitFor(() -> rows(105).size() == 2);
        assertEquals(paused.getIdx(), rows(102).get(0).getIdx());
        assertEquals(null, DownloadFileTable.getInstance(host.app).select(cancelled.getIdx()));
    }

    /** A switch to mobile data pauses at 103; the network popup's OK resumes from the cached bytes. */
    @Test
    public void systemPauseKeepsCacheAndRestartResumesWithRange() throws Exception {
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.follow();
        host.server.setDownloadRate(100_000);
        pick(1, 0, 1, "a.txt", a.length);
        WHUpdownModel row = midway();

        network(ConnectivityManager.TYPE_MOBILE);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.waitFor(() -> rows(103).size() == 1);
        long cached = new File(row.getCachePath()).length();
        assertTrue(cached > 0 && cached < a.length);

        host.server.setDownloadRate(0);
        Activity popup = host.follow();
        assertTrue(String.valueOf(popup), popup instanceof NetworkPopupActivity);
        popup.findViewById(R.id.button_Confirm).performClick();
        host.waitFor(() -> rows(105).size() == 1);
        // Without a Range from the cached bytes the file would be longer and end in 900.
        assertArrayEquals(a, Files.readAllBytes(downloaded("a.txt").toPath()));
    }

    /** A file number the server does not hold: the row ends in 900 and the failure toast shows. */
    @Test
    public void unknownFileNumberFails() throws Exception {
        pick(1, 0, 99, "gone.txt", 10);
        host.waitFor(() -> rows(900).size() == 1);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_format_download_fail, "gone.txt")));
        assertFalse(downloaded("gone.txt").exists());
    }

    /**
     * The downloader's failures as DownloadManagerService handles them: a user pause (1008) keeps
     * the cache at 102; a resume the server refuses (HTTP 416: the cache is longer than the file)
     * ends in 900 with the cache's length kept; a broken read (1004) stops at 102 and drops the
     * queue, so the next file is not started.
     */
    @Test
    public void downloaderFailuresEndRowsByErrorCode() throws Exception {
        host.server.setDownloadRate(100_000);
        pick(1, 0, 1, "a.txt", a.length);
        WHUpdownModel row = midway();
        UpdownTrigger.download.pauseUser(main, row);
        host.waitFor(() -> rows(102).size() == 1 && queue().isEmpty());
        assertFalse(host.follow() instanceof NetworkPopupActivity);
        File cache = new File(row.getCachePath());
        assertTrue(cache.exists());

        try (FileOutputStream out = new FileOutputStream(cache, true)) {
            out.write(new byte[a.length]);
        }
        long cached = cache.length();
        UpdownTrigger.download.resume(main, rows(102).get(0));
        host.waitFor(() -> rows(900).size() == 1);
        assertEquals(cached, rows(900).get(0).getDoSize());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_format_download_fail, "a.txt")));

        pick(2, 0, 1, "a.txt", a.length);
        pick(2, 1, 2, "b.bin", b.length);
        midway();
        host.server.stop();
        host.waitFor(() -> rows(102).size() == 1);
        assertEquals(1, rows(100).size());
        assertTrue(queue().isEmpty());
    }

    /** A taken name gets the first free "name (n).ext" in the same folder. */
    @Test
    public void renameFindsFreeName() throws Exception {
        File dir = tmp.newFolder("names");
        File free = new File(dir, "a.txt");
        assertEquals(free, FileUtils.rename(free));
        free.createNewFile();
        new File(dir, "a (1).txt").createNewFile();
        assertEquals(new File(dir, "a (2).txt"), FileUtils.rename(free));
        File plain = new File(dir, "notes");
        plain.createNewFile();
        assertEquals(new File(dir, "notes (1)"), FileUtils.rename(plain));
        File hidden = new File(dir, ".profile");
        hidden.createNewFile();
        assertEquals(new File(dir, ".profile (1)"), FileUtils.rename(hidden));
    }

    //================================================================================
    // Host's part
    //================================================================================

    /** The page's setDownloadInfo for one file of a pick of total files. */
    private void pick(int total, int index, long number, String name, long size) {
        page.setDownloadInfo("{\"total\":" + total + ",\"index\":" + index + ",\"data\":{\"fileManagementNumber\":\""
                + number + "\",\"fileName\":\"" + name + "\",\"fileSize\":\"" + size
                + "\",\"serverPath\":\"/\",\"ownerId\":\"shared\"}}");
        host.follow();
    }

    /** Waits until the running download has written some of its bytes to its cache file. */
    private WHUpdownModel midway() throws Exception {
        WHUpdownModel[] found = new WHUpdownModel[1];
        host.waitFor(() -> {
            for (WHUpdownModel row : rows(101)) {
                if (row.getCachePath() != null && new File(row.getCachePath()).length() > 0) found[0] = row;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private List<WHUpdownModel> rows(int status) {
        List<WHUpdownModel> rows = new ArrayList<>();
        for (WHUpdownModel row : DownloadFileTable.getInstance(host.app).selectAll()) {
            if (row.getStatus() == status) rows.add(row);
        }
        return rows;
    }

    private List<?> queue() {
        return ((DownloadManagerService) host.service(DownloadManagerService.class)).getQueue();
    }

    private static File downloaded(String name) {
        return new File(MemoryUtils.getDownloadDirectory(), name);
    }

    private void network(int type) {
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }
}
