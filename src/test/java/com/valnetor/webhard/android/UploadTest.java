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
import com.valnetor.webhard.android.activities.UpDownloadActivity;
import com.valnetor.webhard.android.activities.WHMainActivity;
import com.valnetor.webhard.android.activities.views.FileChooserActivity;
import com.valnetor.webhard.android.database.UploadFileTable;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.valnetor.webhard.android.interfaces.WHWebViewInterface;
import com.valnetor.webhard.android.managers.AppPreferences;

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

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Job 6: the page asks for an upload (bridge setUploadInfo), the user picks files, and the upload
 * service sends them to the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppHost host;
    private WHMainActivity main;
    private WHWebViewInterface bridge;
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
        offer(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        offer(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE));
        host.launch();
        waitFor(() -> host.follow() instanceof WHMainActivity && !(host.stack.get(host.stack.size() - 1).get() instanceof IntroActivity));
        main = (WHMainActivity) host.top();
        // Logged in, as the page's setUserInfo stores it.
        AppPreferences.getInstance(host.app).putUserInfo("tester", "session-1", "user-1", false);
        bridge = (WHWebViewInterface) shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("webhard3");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Picks a file by path in the upload dialog: it ends whole in folder 7 and the page hears of it. */
    @Test
    public void uploadsPickedFile() throws Exception {
        File file = file("report.bin", 300_000);
        pick(new Intent().setData(Uri.fromFile(file)));
        WHUpdownModel row = waitForRow(105);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(onServer("report.bin").toPath()));
        assertEquals(7, row.getFolderNumber());

        List<String> texts = AppHost.texts(main);
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.text_upload_complete)));
        assertTrue(texts.toString(), texts.contains("report.bin"));
        assertEquals("javascript:uploadComplete('7')", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("report.bin"));
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
        Activity list = null;
        for (int i = 0; i < host.stack.size(); i++) {
            if (host.stack.get(i).get() instanceof UpDownloadActivity) list = host.stack.get(i).get();
        }
        assertEquals(0, list.getIntent().getIntExtra("com.valnetor.webhard.android.notify::updown::page", -1));
    }

    //================================================================================
    // Host's part
    //================================================================================

    private void offer(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.other";
        info.activityInfo.name = "org.example.other.Screen";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The page asks for an upload to folder 7; the user chooses "file" and the picker answers. */
    private void pick(Intent answer) throws Exception {
        bridge.setUploadInfo("7", "/docs");
        host.follow();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_file_btn).performClick();
        Activity chooser = host.follow();
        assertTrue(chooser instanceof FileChooserActivity);
        Intent picker = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(chooser).receiveResult(picker, Activity.RESULT_OK, answer);
        host.follow();
    }

    private File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = new File(tmp.newFolder(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private File onServer(String name) {
        for (File file : host.server.getFiles().values()) {
            if (file.getName().equals(name)) return file;
        }
        return null;
    }

    private WHUpdownModel waitForRow(int status) throws Exception {
        WHUpdownModel[] found = new WHUpdownModel[1];
        waitFor(() -> {
            for (WHUpdownModel row : UploadFileTable.getInstance(host.app).selectAll()) {
                if (row.getStatus() == status) found[0] = row;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            host.follow();
            if (condition.getAsBoolean()) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
