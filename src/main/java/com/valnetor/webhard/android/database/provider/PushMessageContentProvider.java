package com.valnetor.webhard.android.database.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.database.PushMessageTable;

/**
 * Rows of the push message table in webhard3.db. CONTENT_URI is the whole table and CONTENT_URI/idx
 * one row; CONTENT_PAGE_URI/page is page 1, 2, ... of Config.PAGE_MAX rows with the caller's
 * selection and order. Every change is announced on CONTENT_URI.
 */
public class PushMessageContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.valnetor.webhard.android.provider.push";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PushMessageTable.TABLE_NAME);
    public static final Uri CONTENT_PAGE_URI = Uri.parse("content://" + AUTHORITY + "/page");

    private static final int MATCH_ALL = 1;
    private static final int MATCH_ONE = 2;
    private static final int MATCH_PAGE = 3;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI(AUTHORITY, PushMessageTable.TABLE_NAME, MATCH_ALL);
        URI_MATCHER.addURI(AUTHORITY, PushMessageTable.TABLE_NAME + "/#", MATCH_ONE);
        URI_MATCHER.addURI(AUTHORITY, "page/#", MATCH_PAGE);
    }

    private PushMessageTable mTable;

    /**
     * The database is opened (and copied from assets the first time) on the first call, not here.
     */
    @Override
    public boolean onCreate() {
        mTable = new PushMessageTable(getContext());
        return true;
    }

    /**
     * The sort order is passed on as given, so a caller may put "LIMIT .. OFFSET .." after it.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mTable.getReadableDatabase();
        switch (URI_MATCHER.match(uri)) {
            case MATCH_ALL:
                return db.query(PushMessageTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
            case MATCH_ONE:
                return db.query(PushMessageTable.TABLE_NAME, projection, rowSelection(selection),
                        rowSelectionArgs(uri, selectionArgs), null, null, sortOrder);
            case MATCH_PAGE:
                // Pages count from 1: page 3 with PAGE_MAX 20 skips 40 rows.
                int page = Integer.parseInt(uri.getLastPathSegment());
                String limit = ((page - 1) * Config.PAGE_MAX) + "," + Config.PAGE_MAX;
                return db.query(PushMessageTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder, limit);
            default:
                throw new IllegalArgumentException("Unknown uri : " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Returns CONTENT_URI with the new row's idx appended.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (URI_MATCHER.match(uri) != MATCH_ALL) {
            throw new IllegalArgumentException("Unknown uri : " + uri);
        }
        long idx = mTable.getWritableDatabase().insert(PushMessageTable.TABLE_NAME, null, values);
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return ContentUris.withAppendedId(CONTENT_URI, idx);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mTable.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
            case MATCH_ALL:
                count = db.delete(PushMessageTable.TABLE_NAME, selection, selectionArgs);
                break;
            case MATCH_ONE:
                count = db.delete(PushMessageTable.TABLE_NAME, rowSelection(selection), rowSelectionArgs(uri, selectionArgs));
                break;
            default:
                throw new IllegalArgumentException("Unknown uri : " + uri);
        }
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mTable.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
            case MATCH_ALL:
                count = db.update(PushMessageTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case MATCH_ONE:
                count = db.update(PushMessageTable.TABLE_NAME, values, rowSelection(selection), rowSelectionArgs(uri, selectionArgs));
                break;
            default:
                throw new IllegalArgumentException("Unknown uri : " + uri);
        }
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return count;
    }

    /**
     * The row's idx comes first, then any selection of the caller.
     */
    private static String rowSelection(String selection) {
        return DatabaseUtils.concatenateWhere(PushMessageTable.COL_ID + " = ?", selection);
    }

    private static String[] rowSelectionArgs(Uri uri, String[] selectionArgs) {
        String[] rowArgs = new String[]{uri.getLastPathSegment()};
        if (selectionArgs == null) {
            return rowArgs;
        }
        return DatabaseUtils.appendSelectionArgs(rowArgs, selectionArgs);
    }
}
