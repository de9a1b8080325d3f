/*
 * Writes rows through DownloadFileTable, UploadFileTable and PushMessageTable, then reads them
 * back through the tables and through their content providers. A ContentObserver on each table's
 * exact URI records every change notification, so the tests can count them after the main looper
 * idles. The page helper queries the paged provider URIs, newest first. The first test also checks
 * Robolectric's close-guard errors for cursors opened by the table classes and never closed.
 */
package com.valnetor.webhard.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.valnetor.webhard.android.database.model.WHPushMessageModel;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.valnetor.webhard.android.database.provider.DownloadContentProvider;
import com.valnetor.webhard.android.database.provider.PushMessageContentProvider;
import com.valnetor.webhard.android.database.provider.UploadContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rows kept in webhard3.db through the app's own tables and content providers.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void transferRowsInsertPageCountUpdateDeleteAndNotify() {
        // The observer is registered before the first insert, so all 25 insert notifications are
        // counted.
        List<Uri> changes = observe(DownloadContentProvider.CONTENT_URI);
        DownloadFileTable downloads = DownloadFileTable.getInstance(app);
        long first = 0;
        for (int i = 1; i <= 25; i++) {
            // The file name comes from the path's last segment, and 100 + i is the file number, so
            // row f1 has number 101.
            Uri row = downloads.insertToDatabaseForReady("user-1", "/sdcard/Download/f" + i + ".txt", i, "owner", "/docs", 100 + i);
            assertTrue(row.toString().startsWith(DownloadContentProvider.CONTENT_URI + "/"));
            // Keeps the id of the first insert. Once it replaces the 0 start value, later ids are
            // ignored.
            first = first == 0 ? Long.parseLong(row.getLastPathSegment()) : first;
        }
        WHUpdownModel row = downloads.select(first);
        assertEquals("f1.txt", row.getFileName());
        assertEquals(101, row.getFileNumber());
        assertEquals(WHUpdownModel.FILE_STATE_READY, row.getStatus());

        // Pages of Config.PAGE_MAX rows in the caller's order.
        assertEquals("[f25.txt, 20]", page(DownloadContentProvider.CONTENT_PAGE_URI, 1));
        assertEquals("[f5.txt, 5]", page(DownloadContentProvider.CONTENT_PAGE_URI, 2));

        downloads.updateStatusToDatabase(first, WHUpdownModel.FILE_STATE_PAUSE_USER);
        downloads.updateStatusToDatabase(first + 1, WHUpdownModel.FILE_STATE_PAUSE_SYSTEM);
        downloads.updateStatusToDatabase(first + 2, WHUpdownModel.FILE_STATE_CANCEL);
        downloads.updateDoSizeToDatabase(first, 7);
        assertEquals(7, downloads.select(first).getDoSize());
        // Two rows are paused, one by the user and one by the system, and both count. The
        // cancelled row does not.
        assertEquals(2, downloads.getPauseCount());
        // 25 rows minus the three whose status changed leaves 22 ready.
        assertEquals(22, downloads.size(WHUpdownModel.FILE_STATE_READY));
        assertEquals(24, downloads.selectAll().size());
        assertEquals(22, downloads.updateWithStatus(WHUpdownModel.FILE_STATE_READY, WHUpdownModel.FILE_STATE_STARTING));
        assertEquals(22, downloads.size(WHUpdownModel.FILE_STATE_STARTING));
        assertEquals(22, downloads.deleteWithStatus(WHUpdownModel.FILE_STATE_STARTING));
        assertEquals(1, downloads.delete(first));
        assertNull(downloads.select(first));
        // 25 − 22 deleted by status − 1 deleted by id leaves 2.
        assertEquals(2, downloads.deleteAll());
        // The main looper is idled before counting notifications.
        shadowOf(Looper.getMainLooper()).idle();
        // 33 changes: 25 inserts, 5 updates (four single-row updates and one updateWithStatus) and
        // 3 deletes (deleteWithStatus, delete and deleteAll), each notifying once.
        assertEquals(25 + 5 + 3, changes.size());
        assertTrue(changes.contains(DownloadContentProvider.CONTENT_URI));

        // The upload queue keeps its own rows in the same database.
        UploadFileTable uploads = UploadFileTable.getInstance(app);
        Uri upload = uploads.insertToDatabaseForReady("/sdcard/DCIM/photo.jpg", 7, "/photos");
        assertEquals("photo.jpg", uploads.select(Long.parseLong(upload.getLastPathSegment())).getFileName());
        assertEquals(1, uploads.size(WHUpdownModel.FILE_STATE_READY));
        assertEquals("[photo.jpg, 1]", page(UploadContentProvider.CONTENT_PAGE_URI, 1));
        // No row has id 0, so select returns null.
        assertNull(uploads.select(0));
        assertEquals(1, uploads.selectAll().size());
        // Every cursor the tables read is closed.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            // Each close-guard error carries the stack of the place where an unclosed resource was
            // opened. A cursor created from inside a FileTable class fails the test.
            String site = Arrays.toString(open.getStackTrace());
            assertFalse(site, site.contains("Cursor.<init>") && site.contains("FileTable."));
        }
    }

    @Test
    public void pushRowsCountReadTimeLimitInOrderAndClear() {
        List<Uri> changes = observe(PushMessageContentProvider.CONTENT_URI);
        PushMessageTable pushes = PushMessageTable.getInstance(app);
        Uri last = null;
        for (int i = 1; i <= 3; i++) {
            WHPushMessageModel model = new WHPushMessageModel();
            model.setUserId("tester");
            model.setMessage("m" + i);
            // Only the newest message gets a URL, so the read-back below can tell it apart from
            // the others.
            model.setUrl(i == 3 ? "https://web/n/3" : null);
            model.setReceivedTime(i);
            last = pushes.insert(model);
        }
        assertEquals(3, pushes.getUnreadAlarmCount());
        // Marks the newest message as read. One row is updated, so 3 unread become 2 while the
        // total stays 3.
        assertEquals(1, pushes.updateReadTime(Long.parseLong(last.getLastPathSegment())));
        assertEquals(2, pushes.getUnreadAlarmCount());
        assertEquals(3, pushes.getTotalAlarmCount());

        // The alarm list puts LIMIT/OFFSET into the sort order; the provider passes it on.
        try (Cursor c = resolver.query(PushMessageContentProvider.CONTENT_URI, null, null, null, "idx DESC LIMIT 2 OFFSET 0")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            WHPushMessageModel newest = WHPushMessageModel.fromCursor(c);
            assertEquals("m3", newest.getMessage());
            assertEquals("https://web/n/3", newest.getUrl());
            assertTrue(newest.getReadTime() > 0);
            assertEquals("m3", WHPushMessageModel.convertDTO(newest).getBody());
        }
        assertEquals(3, pushes.deleteAll());
        assertEquals(0, pushes.getTotalAlarmCount());
        shadowOf(Looper.getMainLooper()).idle();
        // 5 changes: 3 inserts, 1 read-time update and 1 deleteAll.
        assertEquals(5, changes.size());
    }

    /** The URIs an observer of exactly this URI is told about. */
    private List<Uri> observe(Uri uri) {
        List<Uri> changes = new ArrayList<>();
        // Passing false means only notifications on exactly this URI are recorded, not those on
        // the row URIs below it.
        resolver.registerContentObserver(uri, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri changed) {
                changes.add(changed);
            }
        });
        return changes;
    }

    /** The first file name and the row count of one page, newest first. */
    private String page(Uri pageUri, int page) {
        // The page number is added as a path segment. The result holds the first row's fileName
        // and the row count, for example "[f25.txt, 20]".
        try (Cursor c = resolver.query(Uri.withAppendedPath(pageUri, String.valueOf(page)), null, null, null, "idx DESC")) {
            c.moveToFirst();
            return "[" + c.getString(c.getColumnIndex("fileName")) + ", " + c.getCount() + "]";
        }
    }
}
