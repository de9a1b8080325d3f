/*
 * Routes a content uri to one table through a UriMatcher built in the constructor from the
 * subclass's authority and table name. Queries use the readable database; insert, delete and
 * update use the writable one and then notify observers of mContentUri, so a single-row change
 * also reaches anyone watching the whole table. mTable is only set in onCreate, so every other
 * method relies on it having run first.
 */
package com.valnetor.webhard.android.database.provider.base;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.database.base.UpdownBaseTable;

/**
 * Rows of one table in webhard3.db. CONTENT_URI is the whole table and CONTENT_URI/idx one row;
 * CONTENT_PAGE_URI/page is page 1, 2, ... of Config.PAGE_MAX rows with the caller's selection and
 * order. Every change is announced on CONTENT_URI.
 */
public abstract class TableContentProvider extends ContentProvider {

    /**
     * Codes returned by mUriMatcher; an unregistered uri yields NO_MATCH, which each switch sends
     * to its default branch and an IllegalArgumentException.
     */
    private static final int MATCH_ALL = 1;
    private static final int MATCH_ONE = 2;
    private static final int MATCH_PAGE = 3;

    private final String mTableName;
    private final Uri mContentUri;
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private SQLiteOpenHelper mTable;

    protected TableContentProvider(String authority, String tableName, Uri contentUri) {
        mTableName = tableName;
        mContentUri = contentUri;
        mUriMatcher.addURI(authority, tableName, MATCH_ALL);
        // '#' matches digits only, so CONTENT_URI/7 is MATCH_ONE while CONTENT_URI/abc matches
        // nothing.
        mUriMatcher.addURI(authority, tableName + "/#", MATCH_ONE);
        // The page path sits directly under the authority, not under the table name.
        mUriMatcher.addURI(authority, "page/#", MATCH_PAGE);
    }

    /** The table's helper; the database is opened (and copied from assets) on first use. */
    protected abstract SQLiteOpenHelper createTable();

    @Override
    public boolean onCreate() {
        // Created here rather than in the constructor because getContext() returns null until the
        // system has attached the provider.
        mTable = createTable();
        return true;
    }

    /**
     * The sort order is passed on as given, so a caller may put "LIMIT .. OFFSET .." after it.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Opened before the uri is checked, so even an unknown uri opens the database first.
        SQLiteDatabase db = mTable.getReadableDatabase();
        switch (mUriMatcher.match(uri)) {
            case MATCH_ALL:
                return db.query(mTableName, projection, selection, selectionArgs, null, null, sortOrder);
            case MATCH_ONE:
                return db.query(mTableName, projection, rowSelection(selection),
                        rowSelectionArgs(uri, selectionArgs), null, null, sortOrder);
            case MATCH_PAGE:
                // Pages count from 1: page 3 with PAGE_MAX 20 skips 40 rows.
                int page = Integer.parseInt(uri.getLastPathSegment());
                // SQLite's "offset,count" form: page 3 becomes "40,20".
                String limit = ((page - 1) * Config.PAGE_MAX) + "," + Config.PAGE_MAX;
                return db.query(mTableName, projection, selection, selectionArgs, null, null, sortOrder, limit);
            default:
                throw new IllegalArgumentException("Unknown uri : " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any uri.
        return null;
    }

    /**
     * Returns CONTENT_URI with the new row's idx appended.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (mUriMatcher.match(uri) != MATCH_ALL) {
            throw new IllegalArgumentException("Unknown uri : " + uri);
        }
        // SQLiteDatabase.insert returns -1 when the row cannot be written, and the uri built below
        // then ends in -1.
        long idx = mTable.getWritableDatabase().insert(mTableName, null, values);
        getContext().getContentResolver().notifyChange(mContentUri, null);
        return ContentUris.withAppendedId(mContentUri, idx);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mTable.getWritableDatabase();
        int count;
        switch (mUriMatcher.match(uri)) {
            case MATCH_ALL:
                // A null selection removes every row of the table.
                count = db.delete(mTableName, selection, selectionArgs);
                break;
            case MATCH_ONE:
                count = db.delete(mTableName, rowSelection(selection), rowSelectionArgs(uri, selectionArgs));
                break;
            default:
                throw new IllegalArgumentException("Unknown uri : " + uri);
        }
        // Sent whatever the count, including 0.
        getContext().getContentResolver().notifyChange(mContentUri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mTable.getWritableDatabase();
        int count;
        switch (mUriMatcher.match(uri)) {
            case MATCH_ALL:
                // As with delete, a null selection updates every row.
                count = db.update(mTableName, values, selection, selectionArgs);
                break;
            case MATCH_ONE:
                count = db.update(mTableName, values, rowSelection(selection), rowSelectionArgs(uri, selectionArgs));
                break;
            default:
                throw new IllegalArgumentException("Unknown uri : " + uri);
        }
        getContext().getContentResolver().notifyChange(mContentUri, null);
        return count;
    }

    /**
     * The row's idx comes first, then any selection of the caller.
     */
    private static String rowSelection(String selection) {
        // With selection "status = ?" this gives "(COL_ID = ?) AND (status = ?)"; a null or empty
        // selection leaves just the id test.
        return DatabaseUtils.concatenateWhere(UpdownBaseTable.COL_ID + " = ?", selection);
    }

    private static String[] rowSelectionArgs(Uri uri, String[] selectionArgs) {
        // The last path segment fills the first placeholder, so for .../7 with caller args {"100"}
        // the result is {"7", "100"}.
        String[] rowArgs = new String[]{uri.getLastPathSegment()};
        if (selectionArgs == null) {
            return rowArgs;
        }
        return DatabaseUtils.appendSelectionArgs(rowArgs, selectionArgs);
    }
}
