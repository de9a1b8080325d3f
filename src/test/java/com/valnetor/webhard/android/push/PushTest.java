/*
 * Feeds push data to FCMService as a RemoteMessage and follows, through AppHost, the screens the
 * app opens, checking the popup, the notification, the stored row and the page the main screen
 * loads. setUp logs in "tester" and registers push, so a well-formed push is accepted. A push's
 * page is loaded only after WHWebViewInterface.setUserInfo reports the login, so tests first wait
 * in mainScreen until the intro has handed over to a main screen. The alarm-list tests seed the
 * table directly through store and reach rows through row, which scrolls and waits for a bound
 * view holder. PostingWebView replaces the WebView shadow so the POST branch can be checked.
 */
package com.valnetor.webhard.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.valnetor.webhard.android.AppHost;
import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.activities.AlarmListActivity;
import com.valnetor.webhard.android.activities.IntroActivity;
import com.valnetor.webhard.android.activities.PushPopupActivity;
import com.valnetor.webhard.android.activities.WHMainActivity;
import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.database.PushMessageTable;
import com.valnetor.webhard.android.database.model.WHPushMessageModel;
import com.valnetor.webhard.android.database.provider.PushMessageContentProvider;
import com.valnetor.webhard.android.interfaces.WHWebViewInterface;
import com.valnetor.webhard.android.managers.AppPreferences;
import com.valnetor.webhard.android.service.DownloadManagerService;
import com.valnetor.webhard.android.service.FCMService;
import com.valnetor.webhard.android.service.UploadManagerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * A push handed to FCMService as Firebase would, with the user logged in and push
 * registered, and the alarm list of the stored pushes.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = PushTest.PostingWebView.class)
public class PushTest {

    /** The WebView's part for postUrl, which Robolectric's shadow does not record. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Arguments of the latest postUrl call; null until one happens, and each later call
         * overwrites them.
         */
        String postedUrl;
        byte[] postedData;

        /**
         * Replaces postUrl for every shadowed WebView, so nothing is loaded; only the arguments
         * are kept for the POST assertions.
         */
        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = data;
        }
    }

    /**
     * Gives each test a fresh root folder, which is handed to AppHost.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(folder.getRoot(), "1.2.2", "N");
        host.grantPermissions();
        AppPreferences preferences = AppPreferences.getInstance(host.app);
        // The login name "tester" is what stored push rows carry as their user id, while "user-1"
        // is the id push registration is keyed by.
        preferences.putUserInfo("tester", "session-1", "user-1", false);
        // invalidPushesAreDroppedAndPostAndNoUrlBranches turns this off for one push to show that
        // an unregistered device drops pushes.
        preferences.putPushRegistered("user-1", true);
    }

    @After
    public void tearDown() {
        // Runs after every test, even a failed one.
        host.stop();
    }

    @Test
    public void pushIsStoredShownNotifiedAndOpensItsPage() throws Exception {
        host.launch();
        WHMainActivity main = mainScreen(null);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counted before the push so the check below expects exactly one new notification,
        // whatever launch already posted.
        int posted = shadowOf(notifications).size();

        // receive returns the top screen once the service has handled the push.
        Activity popup = receive("title", "Notice", "body", "New notice", "url", "notice/1");
        assertTrue(popup instanceof PushPopupActivity);
        assertTrue(AppHost.texts(popup).contains("New notice"));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.button_pushConfirm).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.button_pushCancel).getVisibility());
        assertEquals(posted + 1, shadowOf(notifications).size());
        // The main screen's badge shows the unread count, here the one push just stored.
        assertEquals("1", ((TextView) main.findViewById(R.id.textView_AlarmCount)).getText().toString());
        // try-with-resources closes the cursor; the first row is the new push, with read time 0
        // meaning unread.
        try (Cursor row = rows()) {
            assertTrue(row.moveToFirst());
            assertEquals("tester", row.getString(row.getColumnIndex(PushMessageTable.COL_USER_ID)));
            assertTrue(row.getLong(row.getColumnIndex(PushMessageTable.COL_RECEIVED_TIME)) > 0);
            assertEquals(0, row.getLong(row.getColumnIndex(PushMessageTable.COL_READ_TIME)));
        }

        // Confirm opens the app; once the page reports the login, the main screen opens the push.
        popup.findViewById(R.id.button_pushConfirm).performClick();
        host.follow();
        // Passing the old screen makes mainScreen wait for a new WHMainActivity instead of
        // returning the one already open.
        WHMainActivity opened = mainScreen(main);
        // Reports the login as the page would; only after this does the main screen load the
        // push's URL.
        WHWebViewInterface.getInstance(host.app).setUserInfo("session-1", "tester", "user-1", false);
        host.follow();
        WebView webView = opened.findViewById(R.id.webview);
        // The relative "notice/1" is joined to the web URL with a slash, giving base +
        // "/notice/1".
        assertEquals(Config.getWebUrl(host.app) + "/notice/1", shadowOf(webView).getLastLoadedUrl());
        // Opening the push marked it read, so nothing is left unread.
        assertEquals(0, PushMessageTable.getInstance(host.app).getUnreadAlarmCount());
    }

    @Test
    public void eachPushNotificationOpensItsOwnMessage() throws Exception {
        host.launch();
        WHMainActivity main = mainScreen(null);
        receive("title", "Notice", "body", "First", "url", "notice/1");
        receive("title", "Notice", "body", "Second", "url", "notice/2");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping each notification opens the app, which opens that push once the page reports the login.
        for (String[] push : new String[][]{{"Second", "/notice/2"}, {"First", "/notice/1"}}) {
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                // A notification is matched by its body text; String.valueOf turns a missing text
                // into "null", which matches neither body.
                if (push[0].equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    // Sending the content intent does what a tap on the notification does.
                    notification.contentIntent.send();
                }
            }
            host.follow();
            // Reassigning main makes the next round wait for yet another main screen; going Second
            // then First shows the older notification still carries its own URL after a newer one
            // was posted.
            main = mainScreen(main);
            WHWebViewInterface.getInstance(host.app).setUserInfo("session-1", "tester", "user-1", false);
            host.follow();
            WebView webView = main.findViewById(R.id.webview);
            assertEquals(Config.getWebUrl(host.app) + push[1], shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void invalidPushesAreDroppedAndPostAndNoUrlBranches() throws Exception {
        AppPreferences.getInstance(host.app).putPushRegistered("user-1", false);
        // With push unregistered the service opens no screen, so receive returns null.
        assertNull(receive("title", "Notice", "body", "Not registered"));
        AppPreferences.getInstance(host.app).putPushRegistered("user-1", true);
        // A push without a title is dropped the same way.
        assertNull(receive("body", "No title", "url", "notice/1"));
        // Neither dropped push was stored.
        assertEquals(0, PushMessageTable.getInstance(host.app).getTotalAlarmCount());

        // Without a url only cancel is offered; cancel leaves the message unread.
        Activity popup = receive("title", "Notice", "body", "No url");
        assertEquals(View.GONE, popup.findViewById(R.id.button_pushConfirm).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.button_pushCancel).getVisibility());
        popup.findViewById(R.id.button_pushCancel).performClick();
        // Cancel closes the popup and opens nothing, leaving no top screen.
        assertNull(host.follow());
        assertEquals(1, PushMessageTable.getInstance(host.app).getUnreadAlarmCount());

        host.service(UploadManagerService.class);
        host.service(DownloadManagerService.class);
        // A POST push sends its JSON param to the page as a form body.
        popup = receive("title", "Notice", "body", "Posted", "url", "/notice/2", "method", "POST",
                "param", "{\"a\":\"1\",\"b\":\"2\"}");
        popup.findViewById(R.id.button_pushConfirm).performClick();
        host.follow();
        // null because no main screen was opened earlier in this test.
        WHMainActivity opened = mainScreen(null);
        WHWebViewInterface.getInstance(host.app).setUserInfo("session-1", "tester", "user-1", false);
        host.follow();
        // Shadow.extract returns the PostingWebView shadow, whose fields hold the recorded postUrl
        // call.
        PostingWebView webView = Shadow.extract(opened.findViewById(R.id.webview));
        assertEquals(Config.getWebUrl(host.app) + "/notice/2", webView.postedUrl);
        // The JSON param {"a":"1","b":"2"} is sent as the form body "a=1&b=2"; the leading slash
        // of "/notice/2" still yields a single slash after the base.
        assertEquals("a=1&b=2", new String(webView.postedData, "UTF-8"));
    }

    @Test
    public void alarmListPagesNewestFirstAndOpensTappedUrl() throws Exception {
        String web = Config.getWebUrl(host.app);
        // 25 messages: odd ones carry a URL, message 24 has been read.
        for (int i = 1; i <= 25; i++) {
            // Odd i gets a URL (m25 has /n/25, m24 none); only m24 gets a non-zero read time, so
            // 24 of the 25 start unread.
            store("m" + i, i % 2 == 1 ? web + "/n/" + i : null, i == 24 ? 1000 : 0);
        }
        host.launch();
        WHMainActivity main = mainScreen(null);
        main.findViewById(R.id.button_pushAlarm).performClick();
        AlarmListActivity list = (AlarmListActivity) host.follow();
        RecyclerView rows = list.findViewById(R.id.recycleView_AlarmList);
        // The list loads asynchronously and shows 20 rows as its first page.
        host.waitFor(() -> rows.getAdapter().getItemCount() >= 20);
        assertEquals(20, rows.getAdapter().getItemCount());
        View first = row(rows, 0);
        View second = row(rows, 1);
        // Newest first: m25 was stored last, then m24.
        assertEquals("m25", title(first).getText().toString());
        // The unread m25 is bold with its indicator shown; the read m24 below is neither.
        assertTrue(bold(first));
        assertEquals(View.VISIBLE, first.findViewById(R.id.imageView_Indicator).getVisibility());
        assertEquals("m24", title(second).getText().toString());
        assertFalse(bold(second));
        assertEquals(View.GONE, second.findViewById(R.id.imageView_Indicator).getVisibility());

        // Scrolling to the end loads the next page, announced to the list as the rows it inserts.
        StringBuilder inserted = new StringBuilder();
        // Registered after the first page so only the next page's insert is recorded.
        rows.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.append(positionStart).append('+').append(itemCount);
            }
        });
        // Scrolling to position 19, the last of the first page, makes the list load more.
        rows.scrollToPosition(19);
        host.waitFor(() -> rows.getAdapter().getItemCount() == 25);
        // "20+5" means rows inserted from position 20, five of them, the 25 stored minus the first
        // 20.
        assertEquals("20+5", inserted.toString());
        assertEquals("m1", title(row(rows, 24)).getText().toString());

        // Tapping a message with a URL returns it to the main screen, which opens it.
        row(rows, 0).performClick();
        // The tap brings back the same main screen instead of a new one.
        assertEquals(main, host.follow());
        assertEquals(web + "/n/25", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        // 24 were unread before; opening m25 marks it read, leaving 23.
        assertEquals(23, PushMessageTable.getInstance(host.app).getUnreadAlarmCount());
    }

    @Test
    public void badgeShowsNinetyNinePlusAndDeleteAllEmptiesTheList() throws Exception {
        host.launch();
        WHMainActivity main = mainScreen(null);
        // Stored straight into the table after launch, so no popup or notification is involved;
        // follow lets the badge refresh.
        for (int i = 1; i <= 100; i++) {
            store("m" + i, null, 0);
        }
        host.follow();
        TextView badge = main.findViewById(R.id.textView_AlarmCount);
        // Counts above 99 are shown as "99+".
        assertEquals("99+", badge.getText().toString());

        main.findViewById(R.id.button_pushAlarm).performClick();
        AlarmListActivity list = (AlarmListActivity) host.follow();
        RecyclerView rows = list.findViewById(R.id.recycleView_AlarmList);
        host.waitFor(() -> rows.getAdapter().getItemCount() > 0);
        list.findViewById(R.id.button_DeleteAll).performClick();
        // Deletion finishes asynchronously, so this waits for both the empty list and the no-alarm
        // view.
        host.waitFor(() -> rows.getAdapter().getItemCount() == 0
                && list.findViewById(R.id.viewGroup_NoAlarm).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.findViewById(R.id.button_DeleteAll).getVisibility());
        // With nothing stored the badge shows an empty text rather than "0".
        assertEquals("", badge.getText().toString());
    }

    /**
     * Inserts a push directly for "tester", bypassing FCMService; a null url stores a message
     * without a link, and readTime 0 leaves it unread.
     */
    private void store(String message, String url, long readTime) {
        WHPushMessageModel model = new WHPushMessageModel();
        model.setUserId("tester");
        model.setTitle("Notice");
        model.setMessage(message);
        model.setUrl(url);
        model.setReceivedTime(System.currentTimeMillis());
        model.setReadTime(readTime);
        PushMessageTable.getInstance(host.app).insert(model);
    }

    /**
     * RecyclerView binds holders only for laid-out positions, so the row is scrolled to and
     * awaited before its view is taken.
     */
    private View row(RecyclerView rows, int position) throws Exception {
        rows.scrollToPosition(position);
        host.waitFor(() -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A missing typeface counts as not bold.
     */
    private static boolean bold(View row) {
        Typeface typeface = title(row).getTypeface();
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    private static TextView title(View row) {
        return row.findViewById(R.id.textView_alarmListTitle);
    }

    /** Hands the message to the service as Firebase would and returns the screen that opened. */
    private Activity receive(String... keysAndValues) {
        // Each message gets a freshly created service.
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@fcm.googleapis.com");
        // Arguments are key, value pairs; an odd count fails on the missing last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(message.build());
        return host.follow();
    }

    /**
     * All rows of the push provider, unfiltered; the caller closes the cursor.
     */
    private Cursor rows() {
        return host.app.getContentResolver().query(PushMessageContentProvider.CONTENT_URI, null, null, null, null);
    }

    /** Waits (up to 20 s) until the intro has returned to a main screen other than the given one. */
    private WHMainActivity mainScreen(Activity other) throws Exception {
        // Up to 200 tries, each idling the looper 500 ms and sleeping 100 ms of real time.
        for (int i = 0; i < 200; i++) {
            Activity top = host.follow();
            if (top instanceof WHMainActivity && top != other) {
                boolean intro = false;
                // Any IntroActivity still on the stack means the intro has not finished, so the
                // main screen is not accepted yet.
                for (int j = 0; j < host.stack.size(); j++) {
                    intro |= host.stack.get(j).get() instanceof IntroActivity;
                }
                if (!intro) {
                    return (WHMainActivity) top;
                }
            }
            host.idleFor(500);
            Thread.sleep(100);
        }
        // The current top screen is named to show where the app stopped.
        throw new AssertionError("no main screen, top: " + host.top());
    }
}
