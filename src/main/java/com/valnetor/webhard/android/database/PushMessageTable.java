package com.valnetor.webhard.android.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.database.model.WHPushMessageModel;
import com.valnetor.webhard.android.database.provider.PushMessageContentProvider;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

/**
 * Received push messages, kept in webhard3.db next to the transfer queues. Row reads and writes
 * go through PushMessageContentProvider via the ContentResolver; the provider opens the database
 * through its own instance of this helper.
 */
public class PushMessageTable extends SQLiteAssetHelper {

    public static final String TABLE_NAME = "pushMessageTable";

    public static final String COL_ID = "idx";
    public static final String COL_USER_ID = "userId";
    public static final String COL_TITLE = "title";
    public static final String COL_MESSAGE = "message";
    public static final String COL_URL = "url";
    public static final String COL_METHOD = "method";
    public static final String COL_PARAM = "param";
    public static final String COL_RECEIVED_TIME = "receivedTime";
    /**
     * Epoch milliseconds of the first read; 0 while the message is unread.
     */
    public static final String COL_READ_TIME = "readTime";

    private static final String DB_NAME = "webhard3.db";

    private static PushMessageTable mInstance;

    private Context mContext;

    /**
     * Lazily creates one shared instance. The context from the first call is the one kept, and
     * later contexts are ignored.
     */
    public static PushMessageTable getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PushMessageTable(context);
        }
        return mInstance;
    }

    public PushMessageTable(Context context) {
        // Same database file and version as UpdownBaseTable.
        super(context, DB_NAME, null, Config.DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Stores the message as given and returns CONTENT_URI/idx of the new row.
     */
    public Uri insert(WHPushMessageModel vo) {
        ContentValues values = new ContentValues();
        values.put(COL_USER_ID, vo.getUserId());
        values.put(COL_TITLE, vo.getTitle());
        values.put(COL_MESSAGE, vo.getMessage());
        values.put(COL_URL, vo.getUrl());
        values.put(COL_METHOD, vo.getMethod());
        values.put(COL_PARAM, vo.getParam());
        values.put(COL_RECEIVED_TIME, vo.getReceivedTime());
        values.put(COL_READ_TIME, vo.getReadTime());

        ContentResolver contentResolver = mContext.getContentResolver();
        return contentResolver.insert(PushMessageContentProvider.CONTENT_URI, values);
    }

    public int deleteAll() {
        ContentResolver contentResolver = mContext.getContentResolver();
        return contentResolver.delete(PushMessageContentProvider.CONTENT_URI, null, null);
    }

    /**
     * Messages whose read time is below 1, the same test the alarm list uses for bold rows.
     */
    public int getUnreadAlarmCount() {
        String where = COL_READ_TIME + " < ?";
        String[] whereArgs = new String[]{String.valueOf(1)};
        return count(where, whereArgs);
    }

    /**
     * Every stored message, read or not.
     */
    public int getTotalAlarmCount() {
        return count(null, null);
    }

    /**
     * Stamps the message's read time with the current time in epoch milliseconds.
     */
    public int updateReadTime(long idx) {
        ContentValues values = new ContentValues();
        values.put(COL_READ_TIME, System.currentTimeMillis());

        ContentResolver contentResolver = mContext.getContentResolver();
        Uri editUri = PushMessageContentProvider.CONTENT_URI
                .buildUpon()
                .appendPath(String.valueOf(idx))
                .build();
        return contentResolver.update(editUri, values, null, null);
    }

    private int count(String where, String[] whereArgs) {
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor c = contentResolver.query(PushMessageContentProvider.CONTENT_URI, new String[]{COL_ID}, where, whereArgs, null);
        if (c == null) {
            return 0;
        }
        int count = c.getCount();
        c.close();
        return count;
    }
}
