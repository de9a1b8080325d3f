/*
 * Tests that FCMService and FCMIDService store a new token in AppPreferences and, once a user is
 * logged in, register it with the server under that user's ID and session. Registration runs
 * asynchronously, so the test polls with host.waitFor until the flag or the server's device table
 * shows the result. The host is stopped after each test.
 */
package com.valnetor.webhard.android;

import static org.junit.Assert.assertEquals;

import com.valnetor.webhard.android.managers.AppPreferences;
import com.valnetor.webhard.android.service.FCMIDService;
import com.valnetor.webhard.android.service.FCMService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A new push token is stored and, with a user logged in, registered again. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(folder.newFolder("server"), "1.2.2", "N");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void newTokenIsStoredAndRegisteredAgainForTheLoggedInUser() throws Exception {
        AppPreferences preferences = AppPreferences.getInstance(host.app);
        // Nobody logged in: the token is kept, nothing is registered.
        Robolectric.buildService(FCMService.class).create().get().onNewToken("token-0");
        assertEquals("token-0", preferences.getPushToken());

        // Logging in only writes the user info; it is the next token that triggers registration.
        preferences.putUserInfo("login1", "session-1", "u1", false);
        Robolectric.buildService(FCMService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", preferences.getPushToken());
        host.waitFor(() -> preferences.isPushRegistered("u1"));
        assertEquals("u1", host.server.getDevices().get("token-1").get("serviceKey"));
        assertEquals("session-1", host.server.getDevices().get("token-1").get("sessionId"));

        // FCMIDService handles the token the same way; the earlier token-1 registration stays on
        // the server, which is why two devices are counted.
        Robolectric.buildService(FCMIDService.class).create().get().onNewToken("token-2");
        assertEquals("token-2", preferences.getPushToken());
        // The wait needs the new device as well as the flag, because the flag was already true
        // from token-1.
        host.waitFor(() -> host.server.getDevices().containsKey("token-2")
                && preferences.isPushRegistered("u1"));
        assertEquals(2, host.server.getDevices().size());
    }
}
