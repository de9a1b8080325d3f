/*
 * Holds one row of the upload table in memory, along with status codes for an entry's lifecycle.
 * The constructor fills every field with an unset value (an empty string, -1 or null);
 * UploadFileTable.update uses these to decide what to write, while insert writes every field.
 * fromCursor builds a model from a query row using the shared column names and reads three of them
 * only if the cursor has them. The package-private fields are read and written directly by the
 * Parcelable wrapper in this package, so renaming one means changing the wrapper too.
 */
package com.valnetor.webhard.android.database.model;

import static com.valnetor.webhard.android.database.base.UpdownBaseTable.COL_CACHE_PATH;
import static com.valnetor.webhard.android.database.base.UpdownBaseTable.COL_CALL_TYPE;
import static com.valnetor.webhard.android.database.base.UpdownBaseTable.COL_CREATED_AT;
import static com.valnetor.webhard.android.database.base.UpdownBaseTable.COL_DO_SIZE;
import static com.valnetor.webhard.android.database.base.UpdownBaseTable.COL_FILE_MANAGEMENT_NUMBER;
import static com.valnetor.webhard.android.database.base.UpdownBaseTable.COL_FILE_NAME;
import static com.valnetor.webhard.android.database.base.UpdownBaseTable.COL_FILE_OWNER_ID;
import static com.valnetor.webhard.android.database.base.UpdownBaseTable.COL_FILE_PATH;
import static com.valnetor.webhard.android.database.base.UpdownBaseTable.COL_FILE_SIZE;
import static com.valnetor.webhard.android.database.base.UpdownBaseTable.COL_FILE_URI;
import static com.valnetor.webhard.android.database.base.UpdownBaseTable.COL_ID;
import static com.valnetor.webhard.android.database.base.UpdownBaseTable.COL_SERVER_PATH;
import static com.valnetor.webhard.android.database.base.UpdownBaseTable.COL_STATUS;
import static com.valnetor.webhard.android.database.base.UpdownBaseTable.COL_USER_ID;

import android.database.Cursor;
import android.net.Uri;

import com.valnetor.webhard.android.database.UploadFileTable;

import org.parceler.Parcel;

/**
 * The Parceler wrapper for this class writes and reads these fields directly.
 */
@Parcel
public class WHUpdownModel {

    // 업로드하는 파일이 Ready 상태일 때.
    public static final int FILE_STATE_READY = 100;

    // 업로드하는 파일이 업로드를 시작됐다는 의미로 추가한 상태.
    public static final int FILE_STATE_STARTING = 101;

    // 업로드를 사용자가 인위적으로 Pause했을 때의 상태. 일시 정지 상태.
    public static final int FILE_STATE_PAUSE_USER = 102;

    // 업로드 시스템이 인위적으로 일시정지시킨 상태.
    public static final int FILE_STATE_PAUSE_SYSTEM = 103;

    // 업로드 취소 상태값.
    public static final int FILE_STATE_CANCEL = 104;

    // 업로드 완료 상태.
    public static final int FILE_STATE_COMPLETE = 105;

    // 업로드가 실패한 상태.
    public static final int FILE_STATE_FAILED = 900;

    // 테이블의 기본키.
    long idx;

    // 사용자 아이디.
    String userId;

    // 업로드하는 파일명.
    String fileName;

    // 업로드하는 파일 용량.
    long fileSize;

    // 업로드하는 파일의 이전 진행 상태값 기록.
    long doSize;

    // 업로드 앱의 경우는 M.
    String callType;

    // 스토리지 업로드의 경우 업로드 경로 정보.
    String filePath;

    // 업로드 대상 서버 공간의 폴더 경로 정보.
    String serverPath;

    // 업로드중인 파일의 캐시 경로.
    String cachePath;

    // 업로드 상태값.
    int status;

    // 업로드 타임스탬프 값.
    long createdAt;

    // 업로드할 대상 서버 폴더 식별자.
    long folderNumber;

    // 업로드하는 서버파일의 식별자.
    long fileNumber;

    // 업로드하는 서버파일의 소유자.
    String fileOwnerId;

    // 업로드 시도하는 파일.
    Uri uploadUri;

    /**
     * Written as a column by insert and update; empty by default and N from the insert helpers in
     * UploadFileTable.
     */
    String encryptAlternative;

    // Getters and Setters.
    public long getIdx() {
        return idx;
    }

    public void setIdx(long idx) {
        this.idx = idx;
    }

    /**
     * Strings start empty rather than null and numbers start at -1 so that update can skip them;
     * callType starts as M and so always counts as set. idx and createdAt keep Java's 0, and the
     * status of -1 sits below every status constant.
     */
    public WHUpdownModel() {
        this.userId = "";
        this.folderNumber = -1;
        this.fileNumber = -1;
        this.fileName = "";
        this.fileSize = -1;
        this.doSize = -1;
        this.callType = "M";
        this.encryptAlternative = "";
        this.fileOwnerId = "";
        this.filePath = "";
        this.serverPath = "";
        this.cachePath = "";
        this.status = -1;
        this.uploadUri = null;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Returns -1 when unset; update writes this value only when it is positive.
     */
    public long getFolderNumber() {
        return folderNumber;
    }

    public void setFolderNumber(long folderNumber) {
        this.folderNumber = folderNumber;
    }

    public long getFileNumber() {
        return fileNumber;
    }

    public void setFileNumber(long fileNumber) {
        this.fileNumber = fileNumber;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Returns -1 until set or read from a row; UploadFileTable writes it only when it is positive.
     */
    public long getDoSize() {
        return doSize;
    }

    public void setDoSize(long doSize) {
        this.doSize = doSize;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getEncryptAlternative() {
        return encryptAlternative;
    }

    public void setEncryptAlternative(String encryptAlternative) {
        this.encryptAlternative = encryptAlternative;
    }

    public String getFileOwnerId() {
        return fileOwnerId;
    }

    public void setFileOwnerId(String fileOwnerId) {
        this.fileOwnerId = fileOwnerId;
    }

    public void setUploadUri(Uri uploadUri) {
        this.uploadUri = uploadUri;
    }

    public Uri getUploadUri() {
        return uploadUri;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getServerPath() {
        return serverPath;
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    /**
     * One of the FILE_STATE constants for stored rows, or -1 on a fresh model.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Epoch milliseconds set by insert; 0 on a model that was not read from the database.
     */
    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Reads the row at the cursor's current position; the caller positions the cursor and closes
     * it afterwards.
     */
    public static WHUpdownModel fromCursor(Cursor cursor) {
        WHUpdownModel model = new WHUpdownModel();

        // These columns are looked up without a presence check, so the projection must include
        // them; a NULL text column comes back as a null string, replacing the empty default.
        model.setIdx(cursor.getLong(cursor.getColumnIndex(COL_ID)));
        model.setUserId(cursor.getString(cursor.getColumnIndex(COL_USER_ID)));
        model.setFileName(cursor.getString(cursor.getColumnIndex(COL_FILE_NAME)));
        model.setFileSize(cursor.getLong(cursor.getColumnIndex(COL_FILE_SIZE)));
        model.setDoSize(cursor.getLong(cursor.getColumnIndex(COL_DO_SIZE)));
        model.setCallType(cursor.getString(cursor.getColumnIndex(COL_CALL_TYPE)));
        model.setFileNumber(cursor.getLong(cursor.getColumnIndex(COL_FILE_MANAGEMENT_NUMBER)));
        model.setFileOwnerId(cursor.getString(cursor.getColumnIndex(COL_FILE_OWNER_ID)));
        model.setFilePath(cursor.getString(cursor.getColumnIndex(COL_FILE_PATH)));
        model.setServerPath(cursor.getString(cursor.getColumnIndex(COL_SERVER_PATH)));
        model.setCachePath(cursor.getString(cursor.getColumnIndex(COL_CACHE_PATH)));
        model.setStatus(cursor.getInt(cursor.getColumnIndex(COL_STATUS)));
        model.setCreatedAt(cursor.getLong(cursor.getColumnIndex(COL_CREATED_AT)));

        // The URI stays null when the column is absent, NULL or empty, as it is for an entry
        // queued from a file path.
        if (cursor.getColumnIndex(COL_FILE_URI) >= 0) {
            String strUri = cursor.getString(cursor.getColumnIndex(COL_FILE_URI));
            if (strUri != null && strUri.length() > 0) {
                model.setUploadUri(Uri.parse(strUri));
            }
        }

        // When the column is missing, folderNumber keeps the -1 set by the constructor.
        int folderKeyIndex = cursor.getColumnIndex(UploadFileTable.COL_FOLDER_MANAGEMENT_NUMBER);
        if (folderKeyIndex > -1) {
            model.setFolderNumber(cursor.getLong(folderKeyIndex));
        }

        // Likewise, encryptAlternative stays an empty string when the column is missing.
        int altIndex = cursor.getColumnIndex(UploadFileTable.COL_ENCRYPT_ALTERNATIVE);
        if (altIndex > -1) {
            model.setEncryptAlternative(cursor.getString(altIndex));
        }

        return model;
    }
}
