/*
 * Calls the app's Open API requesters through RequestManager against the stub server and keeps
 * each callback's result in the answers map under a name. Volley delivers its callbacks on the
 * main looper, so await idles the looper until the expected number of answers has arrived. The
 * first test checks the parsed models and the server's device table for good input. The second
 * test sends each request with one required value left empty and expects a 400 whose body holds
 * the stub's missing-parameter code.
 */
package com.valnetor.webhard.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.valnetor.webhard.android.managers.RequestManager;
import com.valnetor.webhard.android.network.model.DownloadServerInfoModel;
import com.valnetor.webhard.android.network.model.UploadServerInfoModel;
import com.valnetor.webhard.android.network.request.base.RequestListener;
import com.valnetor.webhard.android.service.model.UpdownInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.WebhardStubServer;

/**
 * The app's own Open API requesters (through RequestManager, as the app calls them)
 * against the stub server: answers for good input, an error answer for a missing parameter.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppHost host;
    private Context context;
    private RequestManager requests;
    /** Answers by name: the model, or the VolleyError. */
    private final Map<String, Object> answers = new LinkedHashMap<>();

    @Before
    public void setUp() throws Exception {
        File folder = tmp.newFolder("server");
        // This is the only file in the fresh server folder, and the download answer is expected to
        // name it.
        Files.write(new File(folder, "held.txt").toPath(), "held file".getBytes("UTF-8"));
        // The version 3.1.0 given here comes back in the app-version answer checked below.
        host = new AppHost(folder, "3.1.0", "Y");
        context = host.app;
        requests = RequestManager.getInstance(context);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void answersGoodInput() throws Exception {
        requests.requestAppVersionInfo(context, listener("version"));
        requests.requestDeviceReg("session-1", "token-1", "user-1", "device-1", "1.0.0", context, listener("register"));
        requests.requestUploadServerInfo(task("user-1", 7, "a b.txt", 10, 0), context, listener("upload"));
        requests.requestDownloadServerInfo(task("user-1", 0, null, 0, 1), listener("download"), context);
        // Four requests under four distinct names give four answers; the count is by key, so a
        // repeated name would not raise it.
        await(4);

        assertTrue(new Gson().toJson(answers.get("version")).contains("\"version\":\"3.1.0\""));
        assertEquals("00000", code("register"));
        assertEquals("device-1", host.server.getDevices().get("token-1").get("deviceId"));
        UploadServerInfoModel.FileUploadOperation upload = ((UploadServerInfoModel) answers.get("upload")).getFileUploadOperation();
        assertEquals(host.server.getBaseUrl() + "upload/file", upload.uploadUrl);
        assertEquals(7, upload.folderManagementNumber);
        // The space in the file name comes back as a plus, in form encoding.
        assertEquals("a+b.txt", upload.fileName);
        assertEquals(0, upload.uploadSize);
        DownloadServerInfoModel download = (DownloadServerInfoModel) answers.get("download");
        assertEquals("held.txt", download.getFileInfo().fileName);
        assertNotNull(download.getNonce().nonceId);
        assertTrue(download.getFileServer().fileServerUrl.startsWith(host.server.getBaseUrl()));

        // The unregister call is sent only after registration has been answered, so token-1 exists
        // to remove; the map already holds four answers, so the target is five.
        requests.requestDeviceUnreg("session-1", "token-1", "user-1", context, listener("unregister"));
        await(5);
        assertEquals("00000", code("unregister"));
        assertFalse(host.server.getDevices().containsKey("token-1"));
    }

    @Test
    public void answersMissingParameterWithError() throws Exception {
        // Each call leaves one value empty: the token in the first two, the file name in the
        // upload request and the user ID in the download request.
        requests.requestDeviceReg("session-1", "", "user-1", "device-1", "1.0.0", context, listener("register"));
        requests.requestDeviceUnreg("session-1", "", "user-1", context, listener("unregister"));
        requests.requestUploadServerInfo(task("user-1", 7, "", 10, 0), context, listener("upload"));
        requests.requestDownloadServerInfo(task("", 0, null, 0, 1), listener("download"), context);
        await(4);
        // Every answer must be a VolleyError; a success model here would fail the cast.
        for (String name : answers.keySet()) {
            VolleyError error = (VolleyError) answers.get(name);
            assertEquals(name, 400, error.networkResponse.statusCode);
            assertTrue(name, new String(error.networkResponse.data, "UTF-8").contains(WebhardStubServer.CODE_MISSING_PARAMETER));
        }
        // The failed registration added no device.
        assertTrue(host.server.getDevices().isEmpty());
    }

    /**
     * Builds the transfer description the requesters read, always with session-1 and the stub's
     * shared owner ID.
     */
    private static UpdownInfo task(String userId, long folder, String fileName, long fileSize, long fileNumber) {
        UpdownInfo info = new UpdownInfo();
        info.sessionId = "session-1";
        info.userId = userId;
        info.folderNumber = folder;
        info.fileName = fileName;
        info.fileSize = fileSize;
        info.fileNumber = fileNumber;
        info.ownerId = WebhardStubServer.SHARED_OWNER_ID;
        return info;
    }

    private String code(String name) {
        return ((com.valnetor.webhard.android.network.model.base.BaseModel) answers.get(name)).getCode();
    }

    private RequestListener listener(String name) {
        return new RequestListener<Object>() {
            @Override
            public void onRequestError(Request request, VolleyError error) {
                answers.put(name, error);
            }

            @Override
            public void onRequestSuccess(Request request, Object data) {
                answers.put(name, data);
            }

            @Override
            public void onRequestCanceled(Request request) {
                // A cancel is stored as a string, so it still counts toward await but fails the
                // casts in the tests.
                answers.put(name, "cancelled");
            }
        };
    }

    /** Volley answers on the main looper: idles it until that many answers came. */
    private void await(int count) throws Exception {
        // 200 rounds of 100 ms, about 20 seconds; the sleep gives Volley's network threads time to
        // answer before the looper is idled.
        for (int i = 0; i < 200 && answers.size() < count; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On a shortfall, the message lists the answers that did arrive.
        assertEquals(answers.toString(), count, answers.size());
    }
}
