/*
 * Drives login and logout through the page's bridge on the main screen and checks, against a local
 * server, that the push token is registered or removed and that the stored user state follows.
 * Each test starts an AppHost serving from a temporary folder with permissions granted, hands
 * FCMService a token and launches the main screen. Registration requests finish asynchronously
 * through Volley, so the tests poll with waitFor. The last test counts finished push/device
 * requests because a failed request leaves nothing on the server to poll for.
 */
package com.valnetor.webhard.android;

import static com.valnetor.webhard.android.MainScreenTest.bridge;
import static com.valnetor.webhard.android.MainScreenTest.launchMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.android.volley.RequestQueue;
import com.google.firebase.messaging.RemoteMessage;
import com.valnetor.webhard.android.activities.UpDownloadActivity;
import com.valnetor.webhard.android.activities.WHMainActivity;
import com.valnetor.webhard.android.database.PushMessageTable;
import com.valnetor.webhard.android.interfaces.WHWebViewInterface;
import com.valnetor.webhard.android.managers.AppPreferences;
import com.valnetor.webhard.android.network.volley.VolleySingleton;
import com.valnetor.webhard.android.service.FCMService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The page logs a user in and out through the bridge; the device is (un)registered. */
@RunWith(RobolectricTestRunner.class)
public class LoginLogoutTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    AppHost host;
    AppPreferences preferences;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(folder.newFolder("server"), "1.2.2", "N");
        host.grantPermissions();
        preferences = AppPreferences.getInstance(host.app);
    }

    @After
    public void tearDown() {
        // Runs even in the test that has already stopped the host part-way through.
        host.stop();
    }

    private FCMService fcm() {
        // Builds a new service instance on each call and runs its create step before a token or
        // message is delivered.
        return Robolectric.buildService(FCMService.class).create().get();
    }

    @Test
    public void pageLogsInRegistersTheDeviceAndLogsOut() throws Exception {
        // The push token came before, and the user logged in on an earlier run of the app.
        fcm().onNewToken("token-1");
        preferences.putUserInfo("login1", "session-0", "u1", true);
        WHMainActivity main = launchMain(host);
        // A transfer notification was tapped before the page logged in: handled at first login.
        Intent tapped = new Intent(host.app, WHMainActivity.class)
                .putExtra("com.valnetor.webhard.android.notify::updown::page", 1);
        // The tap reaches the first activity on the stack as a new intent, and the main screen
        // stays on top until the page logs in.
        host.stack.get(0).newIntent(tapped);
        assertEquals(main, host.follow());

        WHWebViewInterface bridge = bridge(main.findViewById(R.id.webview));
        // Once registration for u1 is flagged, the pending tap has opened the transfer screen, and
        // the server's record for token-1 carries session-1 from the bridge rather than the stored
        // session-0.
        bridge.setUserInfo("session-1", "login1", "u1", true);
        host.waitFor(() -> preferences.isPushRegistered("u1"));
        assertEquals(UpDownloadActivity.class, host.top().getClass());
        Map<String, String> device = host.server.getDevices().get("token-1");
        assertEquals("session-1", device.get("sessionId"));
        assertEquals("u1", device.get("serviceKey"));
        assertEquals("login1", preferences.getLoginId());
        assertEquals("session-1", preferences.getSessionId());
        // Returning to the main screen before the push arrives.
        host.top().finish();
        host.follow();

        // Something to clear: a push message (stored, popup with notification) and a cached file.
        fcm().onMessageReceived(new RemoteMessage.Builder("sender").addData("title", "t").addData("body", "b").build());
        host.follow();
        File cached = new File(host.app.getExternalCacheDir(), "thumb.jpg");
        assertTrue(cached.createNewFile());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, PushMessageTable.getInstance(host.app).getTotalAlarmCount());
        assertTrue(shadowOf(notifications).size() > 0);

        // Logout removes the device on the server, and the wait polls until none is left. After
        // that, the user id, session, push flag, stored push messages, notifications and the
        // cached file are all expected to be gone.
        bridge.clearUserInfo();
        host.waitFor(() -> host.server.getDevices().isEmpty());
        assertEquals("", preferences.getUserId());
        assertEquals("", preferences.getSessionId());
        assertFalse(preferences.isPushRegistered("u1"));
        assertEquals(0, PushMessageTable.getInstance(host.app).getTotalAlarmCount());
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(cached.exists());
    }

    @Test
    public void anotherUserLogsTheFirstOutAndAnEmptySessionChangesNothing() throws Exception {
        fcm().onNewToken("token-1");
        WHMainActivity main = launchMain(host);
        WHWebViewInterface bridge = bridge(main.findViewById(R.id.webview));
        // The page calls the bridge on a thread of the WebView's own, not on the main thread.
        Thread page = new Thread(() -> bridge.setUserInfo("session-1", "login1", "u1", false));
        page.start();
        page.join();
        host.waitFor(() -> preferences.isPushRegistered("u1"));

        // A call with an empty session is ignored: u1 stays logged in and registered, and the
        // server keeps its one device.
        bridge.setUserInfo("", "login2", "u2", false);
        host.follow();
        assertEquals("u1", preferences.getUserId());
        assertTrue(preferences.isPushRegistered("u1"));
        assertEquals(1, host.server.getDevices().size());

        // A different user with a session logs u1 out. The wait polls until the server has no
        // device left, and then u2's id and session are stored.
        bridge.setUserInfo("session-2", "login2", "u2", false);
        host.waitFor(() -> host.server.getDevices().isEmpty());
        assertFalse(preferences.isPushRegistered("u1"));
        assertEquals("u2", preferences.getUserId());
        assertEquals("session-2", preferences.getSessionId());
    }

    @Test
    public void refusedOrUnreachableRegistrationLeavesTheFlagUnset() throws Exception {
        // No push token yet: the server answers HTTP 400 (deviceToken missing).
        WHMainActivity main = launchMain(host);
        WebView webView = main.findViewById(R.id.webview);
        AtomicInteger finished = new AtomicInteger();
        RequestQueue queue = VolleySingleton.getInstance(host.app).getRequestQueue();
        // REQUEST_FINISHED fires for refused and failed requests alike, so the count goes to 1
        // after the first push/device attempt and to 2 after the second.
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().endsWith("push/device")) {
                finished.incrementAndGet();
            }
        });
        bridge(webView).setUserInfo("session-1", "login1", "u1", false);
        host.waitFor(() -> finished.get() == 1);
        host.follow();
        assertFalse(preferences.isPushRegistered("u1"));
        // The user id is stored even though the server refused the registration.
        assertEquals("u1", preferences.getUserId());

        // The server is down when the token is refreshed.
        host.stop();
        // The new token starts a second registration against the stopped server. Its failure
        // brings the count to 2 and leaves the flag unset.
        fcm().onNewToken("token-2");
        host.waitFor(() -> finished.get() == 2);
        host.follow();
        assertFalse(preferences.isPushRegistered("u1"));
        // The failed request opens no other screen, so the main screen is still on top.
        assertEquals(main, host.top());
    }
}
