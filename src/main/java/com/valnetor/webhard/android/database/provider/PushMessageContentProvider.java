/*
 * Binds TableContentProvider to the push message table by passing this authority, the table name
 * and CONTENT_URI up, while createTable supplies the helper the base class opens webhard3.db with.
 */
package com.valnetor.webhard.android.database.provider;

import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.valnetor.webhard.android.database.PushMessageTable;
import com.valnetor.webhard.android.database.provider.base.TableContentProvider;

/**
 * Rows of the push message table in webhard3.db (see TableContentProvider).
 */
public class PushMessageContentProvider extends TableContentProvider {

    public static final String AUTHORITY = "com.valnetor.webhard.android.provider.push";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PushMessageTable.TABLE_NAME);
    /**
     * Needs a page number after it, e.g. CONTENT_PAGE_URI/1 for the first PAGE_MAX rows.
     */
    public static final Uri CONTENT_PAGE_URI = Uri.parse("content://" + AUTHORITY + "/page");

    public PushMessageContentProvider() {
        super(AUTHORITY, PushMessageTable.TABLE_NAME, CONTENT_URI);
    }

    @Override
    protected SQLiteOpenHelper createTable() {
        // A separate helper from the one PushMessageTable.getInstance keeps.
        return new PushMessageTable(getContext());
    }
}
