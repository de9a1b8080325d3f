/*
 * Stores upload queue entries through the upload content provider rather than through the SQLite
 * handle it inherits; within this class only isOpen and isLocked touch that handle. Callers build
 * a WHUpdownModel, the helper methods at the bottom fill one in and pass it to insert or update,
 * and reads turn provider cursors back into models with WHUpdownModel.fromCursor. A row is
 * addressed either by its idx, appended to the provider URI as a path segment, or by a status
 * value in a where clause. The model's constructor defaults mark fields as unset, and update
 * relies on them to write only the fields a caller set.
 */
package com.valnetor.webhard.android.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valnetor.webhard.android.database.base.UpdownBaseTable;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.valnetor.webhard.android.database.provider.UploadContentProvider;
import com.valnetor.webhard.android.managers.AppPreferences;
import com.valnetor.webhard.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * getInstance keeps one shared instance, but the constructor is public, so callers can also make
 * their own; each instance uses the Context it was built with.
 */
public class UploadFileTable extends UpdownBaseTable {

    private static final String TAG = UploadFileTable.class.getSimpleName();
    public static final String TABLE_NAME = "uploadTable";

    public static final String COL_FOLDER_MANAGEMENT_NUMBER = "folderManagementNumber";
    public static final String COL_ENCRYPT_ALTERNATIVE = "encryptAlternative";

    /**
     * Created on the first getInstance call and then returned to every later caller, still holding
     * the Context of that first call.
     */
    private static UploadFileTable mInstance;

    /**
     * Used for every content resolver call and for reading the user id from AppPreferences.
     */
    private Context mContext;

    /**
     * Every query in this class asks for these columns. fromCursor reads most of them without
     * checking that they exist, so those columns must stay in this list.
     */
    public static final String[] DEFAULT_PROJECTION = new String[] {COL_ID, COL_USER_ID, COL_FOLDER_MANAGEMENT_NUMBER,
                                                                            COL_FILE_NAME, COL_FILE_SIZE, COL_DO_SIZE,
                                                                            COL_CALL_TYPE, COL_ENCRYPT_ALTERNATIVE,
                                                                            COL_FILE_MANAGEMENT_NUMBER, COL_FILE_OWNER_ID,
                                                                            COL_FILE_PATH, COL_SERVER_PATH,
                                                                            COL_CACHE_PATH, COL_STATUS, COL_CREATED_AT,
                                                                            COL_FILE_URI};

    /**
     * Creates the shared instance on the first call with the given Context; Contexts passed on
     * later calls are ignored.
     */
    public static UploadFileTable getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UploadFileTable(context);
        }
        return mInstance;
    }

    public UploadFileTable(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public boolean isOpen() {
        // getReadableDatabase opens the inherited helper's database if needed, so this returns
        // whether it is open afterwards.
        return getReadableDatabase().isOpen();
    }

    @Override
    public boolean isLocked() {
        // True only when the calling thread holds the database lock, not when another thread holds
        // it.
        return getReadableDatabase().isDbLockedByCurrentThread();
    }

    @Override
    public int size(int status) {
        int count = 0;
        // The status is bound as a ? argument and the matching rows are counted through the
        // cursor, e.g. size(100) counts READY entries.
        String where = COL_STATUS + " = ?";
        String[] whereArgs = new String[]{String.valueOf(status)};
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor c = contentResolver.query(UploadContentProvider.CONTENT_URI, DEFAULT_PROJECTION, where, whereArgs, null);
        // A null cursor from the provider is reported as zero rows.
        if (c == null) {
            return 0;
        }
        count = c.getCount();
        c.close();
        return count;
    }

    @Override
    public int delete(long id) {
        ContentResolver contentResolver = mContext.getContentResolver();
        // Targets one row by appending its idx as the last path segment, e.g. idx 12 gives
        // CONTENT_URI/12, with no where clause; the return is the provider's count of deleted
        // rows.
        Uri deleteUri = UploadContentProvider.CONTENT_URI
                .buildUpon()
                .appendPath(String.valueOf(id))
                .build();
        return contentResolver.delete(deleteUri, null, null);
    }

    @Override
    public int deleteAll() {
        ContentResolver contentResolver = mContext.getContentResolver();
        // No selection is passed, so the request covers the whole table URI.
        return contentResolver.delete(UploadContentProvider.CONTENT_URI, null, null);
    }

    @Override
    public int deleteWithStatus(int status) {
        // The int is concatenated into the selection text, e.g. 105 gives status = 105, so no
        // selection arguments are passed.
        String where = COL_STATUS + " = " + status;
        ContentResolver contentResolver = mContext.getContentResolver();
        return contentResolver.delete(UploadContentProvider.CONTENT_URI, where, null);
    }

    @Override
    public int update(WHUpdownModel vo) {
        // Each value is read out once so the checks below can skip fields still at the
        // constructor's unset defaults: an empty string, -1 or null.
        String mIdx = String.valueOf(vo.getIdx());
        ContentValues values = new ContentValues();
        String userId = vo.getUserId();
        long folderNumber = vo.getFolderNumber();
        String fileName = vo.getFileName();
        long fileSize = vo.getFileSize();
        long doSize = vo.getDoSize();
        String callType = vo.getCallType();
        String encryptAlternative = vo.getEncryptAlternative();
        long fileNumber = vo.getFileNumber();
        String fileOwnerId = vo.getFileOwnerId();
        String filePath = vo.getFilePath();
        String serverPath = vo.getServerPath();
        String cachePath = vo.getCachePath();
        Uri uri = vo.getUploadUri();
        int status = vo.getStatus();

        // Strings must be non-empty and numbers positive to be written, so update can never store
        // 0 or an empty string, and untouched columns keep their stored values.
        if (!userId.isEmpty()) {
            values.put(COL_USER_ID, vo.getUserId());
        }
        if (folderNumber > 0) {
            values.put(COL_FOLDER_MANAGEMENT_NUMBER, folderNumber);
        }
        if (!fileName.isEmpty()) {
            values.put(COL_FILE_NAME, fileName);
        }
        if (fileSize > 0) {
            values.put(COL_FILE_SIZE, fileSize);
        }
        if (doSize > 0) {
            values.put(COL_DO_SIZE, doSize);
        }
        // callType defaults to M rather than empty, so every update built from a fresh model also
        // writes M to this column.
        if (!callType.isEmpty()) {
            values.put(COL_CALL_TYPE, callType);
        }
        if (!encryptAlternative.isEmpty()) {
            values.put(COL_ENCRYPT_ALTERNATIVE, encryptAlternative);
        }
        if (fileNumber > 0) {
            values.put(COL_FILE_MANAGEMENT_NUMBER, fileNumber);
        }
        if (!fileOwnerId.isEmpty()) {
            values.put(COL_FILE_OWNER_ID, fileOwnerId);
        }
        if (filePath != null && !filePath.isEmpty()) {
            values.put(COL_FILE_PATH, filePath);
        }
        if (!serverPath.isEmpty()) {
            values.put(COL_SERVER_PATH, serverPath);
        }
        if (!cachePath.isEmpty()) {
            values.put(COL_CACHE_PATH, cachePath);
        }
        // The status constants start at 100, so the > 0 test separates them from the -1 default.
        if (status > 0) {
            values.put(COL_STATUS, status);
        }
        if (uri != null) {
            values.put(COL_FILE_URI, uri.toString());
        }

        ContentResolver contentResolver = mContext.getContentResolver();
        // As in delete, the row is chosen by idx in the path; a model whose idx was never set has
        // 0 there.
        Uri editUri = UploadContentProvider.CONTENT_URI
                .buildUpon()
                .appendPath(mIdx)
                .build();
        return contentResolver.update(editUri, values, null, null);
    }

    @Override
    public int updateWithStatus(int nowStatus, int changeStatus) {
        // Moves every row in one status to another in a single call, e.g. (101, 103) turns every
        // started entry into a system-paused one, and returns how many rows changed.
        String where = COL_STATUS + " = ?";
        String[] whereArgs = new String[]{String.valueOf(nowStatus)};

        ContentValues values = new ContentValues();
        values.put(COL_STATUS, changeStatus);

        ContentResolver contentResolver = mContext.getContentResolver();
        return contentResolver.update(UploadContentProvider.CONTENT_URI, values, where, whereArgs);
    }

    @Override
    public Uri insert(WHUpdownModel vo) {
        // Unlike update, every field is written as it stands, defaults included, so an unset
        // folderNumber stores -1. doSize and cachePath are not written here; the update helpers
        // below set them.
        ContentValues values = new ContentValues();
        values.put(COL_USER_ID, vo.getUserId());
        values.put(COL_FOLDER_MANAGEMENT_NUMBER, vo.getFolderNumber());
        values.put(COL_FILE_NAME, vo.getFileName());
        values.put(COL_FILE_SIZE, vo.getFileSize());
        values.put(COL_CALL_TYPE, vo.getCallType());
        values.put(COL_ENCRYPT_ALTERNATIVE, vo.getEncryptAlternative());
        values.put(COL_FILE_MANAGEMENT_NUMBER, vo.getFileNumber());
        values.put(COL_FILE_OWNER_ID, vo.getFileOwnerId());
        values.put(COL_FILE_PATH, vo.getFilePath());
        values.put(COL_SERVER_PATH, vo.getServerPath());
        values.put(COL_STATUS, vo.getStatus());
        // The creation time is taken from the device clock in epoch milliseconds.
        values.put(COL_CREATED_AT, DateTime.now().getMillis());
        Uri uri = vo.getUploadUri();
        // The URI is stored as text only when present, and fromCursor parses it back.
        if (uri != null) {
            values.put(COL_FILE_URI, uri.toString());
        }

        ContentResolver contentResolver = mContext.getContentResolver();
        return contentResolver.insert(UploadContentProvider.CONTENT_URI, values);
    }

    @Override
    public WHUpdownModel select(long id) {
        ContentResolver contentResolver = mContext.getContentResolver();

        Uri queryUri = UploadContentProvider.CONTENT_URI
                .buildUpon()
                .appendPath(String.valueOf(id))
                .build();

        Cursor c = contentResolver.query(queryUri, DEFAULT_PROJECTION, null, null, null);

        // Only the first row is used; null is returned when the cursor is null or empty, so
        // callers must check for it.
        WHUpdownModel result = null;
        if (c != null) {
            if (c.moveToFirst()) {
                result = WHUpdownModel.fromCursor(c);
            }
            c.close();
        }
        return result;
    }

    @Override
    public ArrayList<WHUpdownModel> selectAll() {
        // Returns every row except cancelled ones (104), completed and failed entries included; no
        // sort order is passed, so the provider's default order applies.
        String where = COL_STATUS + " != ?";
        String[] whereArgs = new String[]{String.valueOf(WHUpdownModel.FILE_STATE_CANCEL)};

        ContentResolver contentResolver = mContext.getContentResolver();

        Cursor c = contentResolver.query(UploadContentProvider.CONTENT_URI, DEFAULT_PROJECTION, where, whereArgs, null);

        ArrayList<WHUpdownModel> result = new ArrayList<>();
        if (c != null) {
            // On a fresh cursor the first moveToNext lands on row 0, so no row is skipped.
            while (c.moveToNext()) {
                result.add(WHUpdownModel.fromCursor(c));
            }
            c.close();
        }
        return result;
    }

    /**
     * Queues a content URI source as READY. The name and size come from the caller because there
     * is no file path to measure, so filePath is stored empty and the URI is kept in uploadUri.
     */
    public Uri insertToDatabaseForReady(Uri uri, long folderKey, String pServerPath, String pFileName, long pFileSize) {
        Logger.d(TAG, "upload >> database >> ready");

        // 사용자 아이디.
        String userId = AppPreferences.getInstance(mContext).getUserId();
        // 업로드하는 파일명.
        String fileName = pFileName;
        // 업로드하는 파일 용량.
        long fileSize = pFileSize;
        // 업로드 앱의 경우는 M.
        String callType = "M";
        // Each insert helper in this class stores N here, while a bare model holds an empty
        // string.
        String encryptAlternative = "N";
        // 스토리지 업로드의 경우 업로드 경로 정보.
        String filePath = "";
        // 업로드 대상 서버 공간의 폴더 경로 정보.
        String serverPath = pServerPath;
        // 업로드 대기중이라는 상태를 의미하는 100의 값을 준다.
        int status = WHUpdownModel.FILE_STATE_READY;
        // 업로드할 대상 서버 폴더 식별자.
        long folderNumber = folderKey;

        // fileNumber and fileOwnerId stay at their defaults, so insert stores -1 and an empty
        // string for them.
        WHUpdownModel whUploadModel = new WHUpdownModel();
        whUploadModel.setUserId(userId);
        whUploadModel.setFolderNumber(folderNumber);
        whUploadModel.setFileName(fileName);
        whUploadModel.setFileSize(fileSize);
        whUploadModel.setCallType(callType);
        whUploadModel.setEncryptAlternative(encryptAlternative);
        whUploadModel.setFilePath(filePath);
        whUploadModel.setServerPath(serverPath);
        whUploadModel.setStatus(status);
        whUploadModel.setUploadUri(uri);

        return insert(whUploadModel);
    }

    /**
     * Same as above for a file on storage. The name is the last path element and the size is read
     * from disk, e.g. /sdcard/a/b.jpg gives b.jpg; File.length returns 0 for a missing file, so
     * such an entry is queued with size 0.
     */
    public Uri insertToDatabaseForReady(String mFilePath, long folderKey, String pServerPath) {
        Logger.d(TAG, "upload >> database >> ready");

        File tempFile = new File(mFilePath);
        String fullFileName = tempFile.getName();

        // 사용자 아이디.
        String userId = AppPreferences.getInstance(mContext).getUserId();
        // 업로드하는 파일명.
        String fileName = fullFileName;
        // 업로드하는 파일 용량.
        long fileSize = tempFile.length();
        // 업로드 앱의 경우는 M.
        String callType = "M";
        String encryptAlternative = "N";
        // 스토리지 업로드의 경우 업로드 경로 정보.
        String filePath = mFilePath;
        // 업로드 대상 서버 공간의 폴더 경로 정보.
        String serverPath = pServerPath;
        // 업로드 대기중이라는 상태를 의미하는 100의 값을 준다.
        int status = WHUpdownModel.FILE_STATE_READY;
        // 업로드할 대상 서버 폴더 식별자.
        long folderNumber = folderKey;

        // No upload URI is set here, so the row gets no uploadUri value.
        WHUpdownModel whUploadModel = new WHUpdownModel();
        whUploadModel.setUserId(userId);
        whUploadModel.setFolderNumber(folderNumber);
        whUploadModel.setFileName(fileName);
        whUploadModel.setFileSize(fileSize);
        whUploadModel.setCallType(callType);
        whUploadModel.setEncryptAlternative(encryptAlternative);
        whUploadModel.setFilePath(filePath);
        whUploadModel.setServerPath(serverPath);
        whUploadModel.setStatus(status);
        return insert(whUploadModel);
    }

    /**
     * Identical to the path variant except that the row starts as user-paused (102) instead of
     * READY.
     */
    public Uri insertToUploadDatabaseForPause(String mFilePath, long folderKey, String pServerPath) {
        Logger.d(TAG, "upload >> database >> pause");

        File tempFile = new File(mFilePath);
        String fullFileName = tempFile.getName();

        // 사용자 아이디.
        String userId = AppPreferences.getInstance(mContext).getUserId();
        // 업로드하는 파일명.
        String fileName = fullFileName;
        // 업로드하는 파일 용량.
        long fileSize = tempFile.length();
        // 업로드 앱의 경우는 M.
        String callType = "M";
        String encryptAlternative = "N";
        // 스토리지 업로드의 경우 업로드 경로 정보.
        String filePath = mFilePath;
        // 업로드 대상 서버 공간의 폴더 경로 정보.
        String serverPath = pServerPath;
        // 사용자 일시정지 상태를 의미하는 102의 값을 준다.
        int status = WHUpdownModel.FILE_STATE_PAUSE_USER;
        // 업로드할 대상 서버 폴더 식별자.
        long folderNumber = folderKey;

        WHUpdownModel whUploadModel = new WHUpdownModel();
        whUploadModel.setUserId(userId);
        whUploadModel.setFolderNumber(folderNumber);
        whUploadModel.setFileName(fileName);
        whUploadModel.setFileSize(fileSize);
        whUploadModel.setCallType(callType);
        whUploadModel.setEncryptAlternative(encryptAlternative);
        whUploadModel.setFilePath(filePath);
        whUploadModel.setServerPath(serverPath);
        whUploadModel.setStatus(status);
        return insert(whUploadModel);
    }

    /**
     * Writes progress only. For (12, 4096) the fresh model leaves every other field unset, so
     * update sends doSize 4096 plus the M default of callType to CONTENT_URI/12; a progress of 0
     * is skipped and the stored value stays.
     */
    public int updateDoSizeToDatabase(long pIdx, long pDoSize) {
        Logger.d(TAG, "upload >> database >> do size : " + pDoSize);
        WHUpdownModel whUploadModel = new WHUpdownModel();
        whUploadModel.setIdx(pIdx);
        whUploadModel.setDoSize(pDoSize);

        return update(whUploadModel);
    }

    /**
     * Goes through the same filter, so pStatus must be positive to be written, e.g. (12, 105)
     * marks row 12 complete.
     */
    public int updateStatusToDatabase(long pIdx, int pStatus) {
        Logger.d(TAG, "upload >> database >> status : " + pStatus + " / task " + pIdx);
        WHUpdownModel whUploadModel = new WHUpdownModel();
        whUploadModel.setIdx(pIdx);
        whUploadModel.setStatus(pStatus);

        return update(whUploadModel);
    }

    /**
     * An empty pCache is skipped by update, so this cannot clear a stored cache path.
     */
    public int updateCacheToDatabase(long pIdx, String pCache) {
        Logger.d(TAG, "upload >> database >> cache : " + pCache + " / task " + pIdx);
        WHUpdownModel whUploadModel = new WHUpdownModel();
        whUploadModel.setIdx(pIdx);
        whUploadModel.setCachePath(pCache);

        return update(whUploadModel);
    }
}
