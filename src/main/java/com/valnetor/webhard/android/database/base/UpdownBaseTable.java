/*
 * Defines the column names shared by the upload table and the model, the database file name and
 * version, and the operations every up/down table must provide.
 */
package com.valnetor.webhard.android.database.base;

import android.content.Context;
import android.net.Uri;

import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;

/**
 * SQLiteAssetHelper opens a database file shipped in the app's assets instead of building the
 * schema in code, so no onCreate is defined here.
 */
public abstract class UpdownBaseTable extends SQLiteAssetHelper {

    public static final String COL_ID = "idx";
    public static final String COL_USER_ID = "userId";
    public static final String COL_CALL_TYPE = "callType";
    public static final String COL_FILE_NAME = "fileName";
    public static final String COL_FILE_SIZE = "fileSize";
    public static final String COL_FILE_MANAGEMENT_NUMBER = "fileManagementNumber";
    public static final String COL_FILE_OWNER_ID = "fileOwnerId";
    public static final String COL_DO_SIZE = "doSize";
    public static final String COL_CACHE_PATH = "cachePath";
    public static final String COL_FILE_PATH = "filePath";
    public static final String COL_SERVER_PATH = "serverPath";
    public static final String COL_STATUS = "status";
    public static final String COL_CREATED_AT = "createdAt";
    public static final String COL_FILE_URI = "uploadUri";

    /**
     * Every subclass opens this same file, so the tables built on this class share one database.
     */
    private static final String DB_NAME = "webhard3.db";

    public abstract int delete(long idx);
    public abstract int deleteAll();
    public abstract int deleteWithStatus(int status);
    public abstract int size(int status);
    public abstract int update(WHUpdownModel updownItem);
    public abstract int updateWithStatus(int nowStatus, int changeStatus);
    public abstract Uri insert(WHUpdownModel updownItem);
    public abstract WHUpdownModel select(long idx);
    public abstract ArrayList<WHUpdownModel> selectAll();
    public abstract boolean isOpen();
    public abstract boolean isLocked();

    public UpdownBaseTable(Context context) {
        // The helper checks the stored database against the version taken from Config.
        super(context, DB_NAME, null, Config.DATABASE_VERSION);
    }
}
