/*
 * Keeps the download queue, from queueing to the finished file. insertToDatabaseForReady adds a
 * row in READY state. The per-field update helpers then write progress, status, cache path, file
 * number and final path one column at a time through update, which skips any field left at the
 * model's defaults. Counts, reads and deletes all go to DownloadContentProvider.CONTENT_URI, and a
 * single row is addressed by appending its id to that URI. selectAll returns every row that is not
 * cancelled.
 */
package com.valnetor.webhard.android.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valnetor.webhard.android.database.base.UpdownBaseTable;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.valnetor.webhard.android.database.provider.DownloadContentProvider;
import com.valnetor.webhard.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Download queue table. Row reads and writes go through DownloadContentProvider via the
 * ContentResolver. Only isOpen and isLocked touch this helper's own database.
 */
public class DownloadFileTable extends UpdownBaseTable {

    private static final String TAG = DownloadFileTable.class.getSimpleName();
    public static final String TABLE_NAME = "downloadTable";

    /**
     * Created on the first getInstance call and then kept, so the context passed on later calls is
     * ignored.
     */
    private static DownloadFileTable mInstance;

    /**
     * Source of the ContentResolver used by every row operation below.
     */
    private Context mContext;

    /**
     * Projection used by size, select and selectAll. The download table has no folder number,
     * encrypt alternative or uri column, so fromCursor leaves those at their defaults.
     */
    public static final String[] DEFAULT_PROJECTION = new String[] {COL_ID, COL_USER_ID,
                                                                            COL_FILE_NAME, COL_FILE_SIZE, COL_DO_SIZE,
                                                                            COL_CALL_TYPE,
                                                                            COL_FILE_MANAGEMENT_NUMBER, COL_FILE_OWNER_ID,
                                                                            COL_FILE_PATH, COL_SERVER_PATH,
                                                                            COL_CACHE_PATH, COL_STATUS, COL_CREATED_AT};

    public static DownloadFileTable getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DownloadFileTable(context);
        }
        return mInstance;
    }

    /**
     * The constructor is public, so an instance can also exist beside the singleton. Row
     * operations still reach the same rows, because both go through the same content provider URI.
     */
    public DownloadFileTable(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public boolean isOpen() {
        // getReadableDatabase opens the helper's database first if needed, so this reports on this
        // helper's connection, not the provider's.
        return getReadableDatabase().isOpen();
    }

    @Override
    public boolean isLocked() {
        // True only when the calling thread holds the lock; a lock held by another thread is not
        // reported.
        return getReadableDatabase().isDbLockedByCurrentThread();
    }

    @Override
    public int size(int status) {
        // Counts the rows in one status; for example, size(100) counts the downloads still
        // waiting.
        String where = COL_STATUS + " = ?";
        String[] whereArgs = new String[]{String.valueOf(status)};
        return count(where, whereArgs);
    }

    /**
     * Counts the rows paused by the user (102) or by the system (103).
     */
    public int getPauseCount() {
        // The two placeholders take the whereArgs in order: user pause (102) first, then system
        // pause (103).
        String where = COL_STATUS + " = ? OR " + COL_STATUS + " = ?";
        String[] whereArgs = new String[]{String.valueOf(WHUpdownModel.FILE_STATE_PAUSE_USER),
                                          String.valueOf(WHUpdownModel.FILE_STATE_PAUSE_SYSTEM)};
        return count(where, whereArgs);
    }

    private int count(String where, String[] whereArgs) {
        ContentResolver contentResolver = mContext.getContentResolver();
        // Only the id column is projected, because only the number of rows is read.
        Cursor c = contentResolver.query(DownloadContentProvider.CONTENT_URI, new String[]{COL_ID}, where, whereArgs, null);
        // A null cursor is reported as zero rows instead of failing.
        if (c == null) {
            return 0;
        }
        int count = c.getCount();
        c.close();
        return count;
    }

    @Override
    public int delete(long id) {
        ContentResolver contentResolver = mContext.getContentResolver();
        // The row is chosen by the id in the URI path, so no selection is passed.
        Uri deleteUri = DownloadContentProvider.CONTENT_URI
                .buildUpon()
                .appendPath(String.valueOf(id))
                .build();
        return contentResolver.delete(deleteUri, null, null);
    }

    @Override
    public int deleteAll() {
        ContentResolver contentResolver = mContext.getContentResolver();
        // With no selection, every row goes, cancelled and finished rows included.
        return contentResolver.delete(DownloadContentProvider.CONTENT_URI, null, null);
    }

    /**
     * Removes every row in the given status.
     */
    @Override
    public int deleteWithStatus(int status) {
        // For example, deleteWithStatus(103) clears every system-paused download in one call.
        String where = COL_STATUS + " = ?";
        String[] whereArgs = new String[]{String.valueOf(status)};
        ContentResolver contentResolver = mContext.getContentResolver();
        return contentResolver.delete(DownloadContentProvider.CONTENT_URI, where, whereArgs);
    }

    /**
     * Partial update, with the same rules as UploadFileTable.update: a field is written only when
     * it differs from the WHUpdownModel constructor defaults (-1 numbers, empty strings), and
     * numbers and status of 0 are skipped too. createdAt is never written here.
     */
    @Override
    public int update(WHUpdownModel vo) {
        // The id goes into the URI and never into values, so the key itself is never rewritten.
        String mIdx = String.valueOf(vo.getIdx());
        ContentValues values = new ContentValues();
        String userId = vo.getUserId();
        String fileName = vo.getFileName();
        long fileSize = vo.getFileSize();
        long doSize = vo.getDoSize();
        String callType = vo.getCallType();
        long fileNumber = vo.getFileNumber();
        String fileOwnerId = vo.getFileOwnerId();
        String filePath = vo.getFilePath();
        String serverPath = vo.getServerPath();
        String cachePath = vo.getCachePath();
        int status = vo.getStatus();

        // Every string field except filePath must be non-null here, as in UploadFileTable.
        if (!userId.isEmpty()) {
            values.put(COL_USER_ID, userId);
        }
        if (!fileName.isEmpty()) {
            values.put(COL_FILE_NAME, fileName);
        }
        // A size of 0 is skipped as well, so a partial update can never reset progress to zero.
        if (fileSize > 0) {
            values.put(COL_FILE_SIZE, fileSize);
        }
        if (doSize > 0) {
            values.put(COL_DO_SIZE, doSize);
        }
        if (!callType.isEmpty()) {
            values.put(COL_CALL_TYPE, callType);
        }
        if (fileNumber > 0) {
            values.put(COL_FILE_MANAGEMENT_NUMBER, fileNumber);
        }
        if (!fileOwnerId.isEmpty()) {
            values.put(COL_FILE_OWNER_ID, fileOwnerId);
        }
        // filePath is the one string checked for null, so a model without a path only skips this
        // column.
        if (filePath != null && !filePath.isEmpty()) {
            values.put(COL_FILE_PATH, filePath);
        }
        if (!serverPath.isEmpty()) {
            values.put(COL_SERVER_PATH, serverPath);
        }
        if (!cachePath.isEmpty()) {
            values.put(COL_CACHE_PATH, cachePath);
        }
        // Trace for updateStatusToDatabase(5, 102): the fresh model has idx 5 and status 102, with
        // every other field at its default. Only COL_STATUS goes into values, and the URI ends in
        // /5.
        if (status > 0) {
            values.put(COL_STATUS, status);
        }

        ContentResolver contentResolver = mContext.getContentResolver();
        Uri editUri = DownloadContentProvider.CONTENT_URI
                .buildUpon()
                .appendPath(mIdx)
                .build();
        return contentResolver.update(editUri, values, null, null);
    }

    @Override
    public int updateWithStatus(int nowStatus, int changeStatus) {
        // Moves every row from one status to another in one call; for example,
        // updateWithStatus(100, 103) marks all waiting downloads as paused by the system.
        String where = COL_STATUS + " = ?";
        String[] whereArgs = new String[]{String.valueOf(nowStatus)};

        ContentValues values = new ContentValues();
        values.put(COL_STATUS, changeStatus);

        ContentResolver contentResolver = mContext.getContentResolver();
        return contentResolver.update(DownloadContentProvider.CONTENT_URI, values, where, whereArgs);
    }

    /**
     * Full insert that writes every listed column as is. doSize and cachePath are not written.
     * createdAt is stamped with the current time in epoch milliseconds.
     */
    @Override
    public Uri insert(WHUpdownModel vo) {
        ContentValues values = new ContentValues();
        values.put(COL_USER_ID, vo.getUserId());
        values.put(COL_FILE_NAME, vo.getFileName());
        values.put(COL_FILE_SIZE, vo.getFileSize());
        values.put(COL_CALL_TYPE, vo.getCallType());
        values.put(COL_FILE_MANAGEMENT_NUMBER, vo.getFileNumber());
        values.put(COL_FILE_OWNER_ID, vo.getFileOwnerId());
        values.put(COL_FILE_PATH, vo.getFilePath());
        values.put(COL_SERVER_PATH, vo.getServerPath());
        values.put(COL_STATUS, vo.getStatus());
        // The time is taken here, when the row is written, not from the model.
        values.put(COL_CREATED_AT, DateTime.now().getMillis());

        ContentResolver contentResolver = mContext.getContentResolver();
        return contentResolver.insert(DownloadContentProvider.CONTENT_URI, values);
    }

    @Override
    public WHUpdownModel select(long id) {
        ContentResolver contentResolver = mContext.getContentResolver();

        Uri queryUri = DownloadContentProvider.CONTENT_URI
                .buildUpon()
                .appendPath(String.valueOf(id))
                .build();

        // DEFAULT_PROJECTION holds the columns fromCursor reads.
        Cursor c = contentResolver.query(queryUri, DEFAULT_PROJECTION, null, null, null);

        WHUpdownModel result = null;
        if (c != null) {
            // When no row has this id, moveToFirst fails and null is returned, so callers must
            // handle null.
            if (c.moveToFirst()) {
                result = WHUpdownModel.fromCursor(c);
            }
            c.close();
        }
        return result;
    }

    @Override
    public ArrayList<WHUpdownModel> selectAll() {
        // The selection drops only the cancelled state, so finished and failed rows are still
        // listed.
        String where = COL_STATUS + " != ?";
        String[] whereArgs = new String[]{String.valueOf(WHUpdownModel.FILE_STATE_CANCEL)};

        ContentResolver contentResolver = mContext.getContentResolver();

        // The sort order is null, so rows come back in whatever order the provider gives.
        Cursor c = contentResolver.query(DownloadContentProvider.CONTENT_URI, DEFAULT_PROJECTION, where, whereArgs, null);

        ArrayList<WHUpdownModel> result = new ArrayList<>();
        if (c != null) {
            // A fresh cursor sits before the first row, so moveToNext visits every row exactly
            // once.
            while (c.moveToNext()) {
                result.add(WHUpdownModel.fromCursor(c));
            }
            c.close();
        }
        return result;
    }

    /**
     * Queues a download in READY (100) state. filePath is the destination in the download folder,
     * and the file name stored for the list is its last component.
     */
    public Uri insertToDatabaseForReady(String pUserId, String pFilePath, long pFileSize, String pOwnerId, String pServerPath, long pFileNumber) {
        Logger.d(TAG, "download >> database >> ready");

        WHUpdownModel whDownloadModel = new WHUpdownModel();
        whDownloadModel.setUserId(pUserId);
        // For example, a pFilePath ending in Download/report.pdf stores report.pdf as the list
        // name.
        whDownloadModel.setFileName(new File(pFilePath).getName());
        whDownloadModel.setFileSize(pFileSize);
        // 다운로드 앱의 경우는 M.
        whDownloadModel.setCallType("M");
        whDownloadModel.setFileNumber(pFileNumber);
        whDownloadModel.setFileOwnerId(pOwnerId);
        whDownloadModel.setFilePath(pFilePath);
        whDownloadModel.setServerPath(pServerPath);
        // 다운로드 대기중이라는 상태를 의미하는 100의 값을 준다.
        whDownloadModel.setStatus(WHUpdownModel.FILE_STATE_READY);
        // doSize is not set and insert does not write that column anyway, so progress starts with
        // the first updateDoSizeToDatabase call.
        return insert(whDownloadModel);
    }

    public int updateStatusToDatabase(long pIdx, int pStatus) {
        Logger.d(TAG, "download >> database >> status : " + pStatus + " / task " + pIdx);
        // Every other field of the fresh model keeps its default, so update writes only the status
        // column.
        WHUpdownModel whDownloadModel = new WHUpdownModel();
        whDownloadModel.setIdx(pIdx);
        whDownloadModel.setStatus(pStatus);

        return update(whDownloadModel);
    }

    /**
     * A pDoSize of 0 or less changes nothing.
     */
    public int updateDoSizeToDatabase(long pIdx, long pDoSize) {
        Logger.d(TAG, "download >> database >> do size : " + pDoSize);
        WHUpdownModel whDownloadModel = new WHUpdownModel();
        whDownloadModel.setIdx(pIdx);
        // Progress is stored as a running total of bytes, not as a percentage.
        whDownloadModel.setDoSize(pDoSize);

        return update(whDownloadModel);
    }

    public int updateCacheToDatabase(long pIdx, String pCache) {
        Logger.d(TAG, "download >> database >> cache : " + pCache + " / task " + pIdx);
        WHUpdownModel whDownloadModel = new WHUpdownModel();
        whDownloadModel.setIdx(pIdx);
        // An empty pCache changes nothing, because update skips empty strings.
        whDownloadModel.setCachePath(pCache);

        return update(whDownloadModel);
    }

    /**
     * A pFileNumber of 0 or less changes nothing.
     */
    public int updateFileNumberToDatabase(long pIdx, long pFileNumber) {
        Logger.d(TAG, "download >> database >> file number : " + pFileNumber + " / task " + pIdx);
        WHUpdownModel whDownloadModel = new WHUpdownModel();
        whDownloadModel.setIdx(pIdx);
        // The file number is the server's management number, written to
        // COL_FILE_MANAGEMENT_NUMBER.
        whDownloadModel.setFileNumber(pFileNumber);

        return update(whDownloadModel);
    }

    /**
     * Stores where the finished file ended up, which may differ from the queued path when a file
     * of that name already existed.
     */
    public int updateFilePathToDatabase(long pIdx, String pFilePath) {
        Logger.d(TAG, "download >> database >> file path : " + pFilePath + " / task " + pIdx);
        WHUpdownModel whDownloadModel = new WHUpdownModel();
        whDownloadModel.setIdx(pIdx);
        // A null or empty pFilePath changes nothing, so the queued path stays.
        whDownloadModel.setFilePath(pFilePath);

        return update(whDownloadModel);
    }
}
