/*
 * Binds TableContentProvider to the download table: the constructor hands over this authority, the
 * table name and CONTENT_URI, and createTable supplies the helper that opens webhard3.db.
 */
package com.valnetor.webhard.android.database.provider;

import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.valnetor.webhard.android.database.DownloadFileTable;
import com.valnetor.webhard.android.database.provider.base.TableContentProvider;

/**
 * Rows of the download table in webhard3.db (see TableContentProvider).
 */
public class DownloadContentProvider extends TableContentProvider {

    public static final String AUTHORITY = "com.valnetor.webhard.android.provider.download";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DownloadFileTable.TABLE_NAME);
    /**
     * Matches only with a page number appended, e.g. CONTENT_PAGE_URI/2 for rows 21 to 40.
     */
    public static final Uri CONTENT_PAGE_URI = Uri.parse("content://" + AUTHORITY + "/page");

    public DownloadContentProvider() {
        super(AUTHORITY, DownloadFileTable.TABLE_NAME, CONTENT_URI);
    }

    @Override
    protected SQLiteOpenHelper createTable() {
        // A new helper, not the instance DownloadFileTable.getInstance shares.
        return new DownloadFileTable(getContext());
    }
}
