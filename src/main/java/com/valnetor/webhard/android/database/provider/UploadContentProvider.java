/*
 * Binds TableContentProvider to the upload table: the authority, table name and CONTENT_URI go to
 * the base constructor, and createTable returns the helper that opens webhard3.db.
 */
package com.valnetor.webhard.android.database.provider;

import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.valnetor.webhard.android.database.UploadFileTable;
import com.valnetor.webhard.android.database.provider.base.TableContentProvider;

/**
 * Rows of the upload table in webhard3.db (see TableContentProvider).
 */
public class UploadContentProvider extends TableContentProvider {

    public static final String AUTHORITY = "com.valnetor.webhard.android.provider.upload";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + UploadFileTable.TABLE_NAME);
    /**
     * A page number must follow, e.g. CONTENT_PAGE_URI/3 for rows 41 to 60.
     */
    public static final Uri CONTENT_PAGE_URI = Uri.parse("content://" + AUTHORITY + "/page");

    public UploadContentProvider() {
        super(AUTHORITY, UploadFileTable.TABLE_NAME, CONTENT_URI);
    }

    @Override
    protected SQLiteOpenHelper createTable() {
        // Its own helper, separate from UploadFileTable.getInstance.
        return new UploadFileTable(getContext());
    }
}
