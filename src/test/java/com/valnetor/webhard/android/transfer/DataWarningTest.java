/*
 * Checks the mobile-data warning for transfers and the pause and restart of a running download
 * when the network switches to mobile data. setUp starts both transfer services and
 * UpDownloadActivity on Wi-Fi, so no warning is pending when a test begins. network sets the
 * shadowed active network and then sends the connectivity broadcast, so the app sees each switch.
 * The first test answers the BasePopupDialog that start shows while the warning flag is set; the
 * second runs a local HttpServer whose file body stalls, answers the NetworkPopupActivity each
 * switch opens and reads the row's status from DownloadFileTable.
 */
package com.valnetor.webhard.android.transfer;

import static com.valnetor.webhard.android.transfer.UpDownloadListTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valnetor.webhard.android.AppHost;
import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.WHApplication;
import com.valnetor.webhard.android.activities.NetworkPopupActivity;
import com.valnetor.webhard.android.activities.UpDownloadActivity;
import com.valnetor.webhard.android.activities.views.BasePopupDialog;
import com.valnetor.webhard.android.database.DownloadFileTable;
import com.valnetor.webhard.android.managers.UpdownTrigger;
import com.valnetor.webhard.android.service.DownloadManagerService;
import com.valnetor.webhard.android.service.UploadManagerService;
import com.valnetor.webhard.android.utils.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The mobile-data warning, and the pause and restart of transfers on mobile data. */
@RunWith(RobolectricTestRunner.class)
public class DataWarningTest {

    /**
     * Each test's app gets its own folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    AppHost host;
    WHApplication app;
    DownloadFileTable downloads;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        // Starts the app on a new temporary folder.
        host = new AppHost(tmp.newFolder(), "1.0.0", "N");
        app = (WHApplication) host.app;
        downloads = DownloadFileTable.getInstance(app);
        host.service(UploadManagerService.class);
        host.service(DownloadManagerService.class);
        network(ConnectivityManager.TYPE_WIFI);
        // The activity is started from the application context, which needs NEW_TASK.
        app.startActivity(new Intent(app, UpDownloadActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // follow returns the screen just started, used as the context for transfers.
        activity = host.follow();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The device's network changes: the system's broadcast follows. */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        // Setting the shadow alone announces nothing; the broadcast is what the app reacts to.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.follow();
    }

    @Test
    public void newTransferOnMobileDataAsksFirst() {
        network(ConnectivityManager.TYPE_MOBILE);
        app.setShowDataWarningFlag(true);

        // -1 means no transfer was created yet: the warning dialog was shown instead.
        assertEquals(-1L, UpdownTrigger.download.start(activity, "a.txt", 20, 1, "/", "shared"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BasePopupDialog && dialog.isShowing());
        assertEquals(app.getString(R.string.popup_mobile_data_warning),
                ((TextView) dialog.findViewById(R.id.textView_Message)).getText().toString());
        dialog.findViewById(R.id.button_Cancel).performClick();
        // Cancel stores no download and keeps the flag, so the next start asks again.
        assertTrue(downloads.selectAll().isEmpty());
        assertTrue(app.isShowDataWarningFlag());

        UpdownTrigger.download.start(activity, "a.txt", 20, 1, "/", "shared");
        // Confirm on the second ask goes ahead with the download.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_Confirm).performClick();
        // Confirming turns the warning off.
        assertFalse(app.isShowDataWarningFlag());
        assertEquals(1, downloads.selectAll().size());
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(UpDownloadActivity.class.getName(), list.getComponent().getClassName());
        // The transfer list is opened with 1 as its page extra.
        assertEquals(1, list.getIntExtra("com.valnetor.webhard.android.notify::updown::page", -1));
    }

    @Test
    public void switchToMobileDataPausesAndPopupRestartsOrStops() throws Exception {
        // A download server whose file never finishes, so the download is still running.
        CountDownLatch end = new CountDownLatch(1);
        // Counts file requests that have sent their first bytes, so each (re)start of the download
        // can be awaited.
        AtomicInteger bodies = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.setExecutor(Executors.newCachedThreadPool());
        // The metadata answer points the file URL back at this server's /download/file.
        server.createContext("/download/server", ex -> {
            byte[] json = ("{\"code\":\"00000\",\"message\":\"success\",\"nonce\":{\"nonceId\":\"n\"},"
                    + "\"file\":{\"fileName\":\"big.bin\",\"fileSize\":100000,\"fileManagementNumber\":7,"
                    + "\"folderManagementNumber\":1,\"fileOwnerId\":\"x\"},"
                    + "\"fileServer\":{\"fileServerUrl\":\"" + base + "download/file\"}}").getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, json.length);
            ex.getResponseBody().write(json);
            ex.close();
        });
        server.createContext("/download/file", ex -> {
            // Announces 100000 bytes but sends 1000 and then waits, so the download stays running.
            ex.sendResponseHeaders(200, 100000);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[1000]);
            out.flush();
            bodies.incrementAndGet();
            try {
                end.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            ex.close();
        });
        server.start();
        // Sends the app's API calls to this server.
        SettingsStore.setString(app, SettingsStore.Cmd.API_URL, base);
        try {
            long id = UpdownTrigger.download.start(activity, "big.bin", 100000, 7, "/", "x");
            until(host, () -> bodies.get() == 1);

            network(ConnectivityManager.TYPE_MOBILE);
            until(host, () -> host.top() instanceof NetworkPopupActivity);
            // After the switch the running download is paused with status 103.
            assertEquals(103, downloads.select(id).getStatus());
            host.top().findViewById(R.id.button_Confirm).performClick();
            assertFalse(app.isShowDataWarningFlag());
            // Confirm restarts the download, which shows as a second file request.
            until(host, () -> bodies.get() == 2 && !(host.top() instanceof NetworkPopupActivity));
            assertEquals(101, downloads.select(id).getStatus());

            // Back to Wi-Fi and then to mobile again, so a fresh popup appears.
            network(ConnectivityManager.TYPE_WIFI);
            network(ConnectivityManager.TYPE_MOBILE);
            until(host, () -> host.top() instanceof NetworkPopupActivity);
            host.top().findViewById(R.id.button_Cancel).performClick();
            host.follow();
            // Cancel leaves the download at 102 and the warning flag set.
            assertEquals(102, downloads.select(id).getStatus());
            assertTrue(app.isShowDataWarningFlag());
        } finally {
            // Releases the waiting file handlers before the server stops.
            end.countDown();
            server.stop(0);
        }
    }
}
