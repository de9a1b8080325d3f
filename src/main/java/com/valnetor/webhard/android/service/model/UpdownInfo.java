package com.valnetor.webhard.android.service.model;

import android.net.Uri;

import com.valnetor.webhard.android.database.model.WHUpdownModel;

import org.parceler.Parcel;

/**
 * One upload or download task as the trigger, the services and the receivers pass it around.
 * taskId is the idx of the task's row in its queue table.
 */
@Parcel
public class UpdownInfo {

    public long taskId;

    public String sessionId;

    public String userId;

    // Server folder the upload goes to.
    public long folderNumber;

    public String serverPath;

    public String fileName;

    public long fileSize;

    // Upload source, or download destination, on the device.
    public String filePath;

    // Upload source when it is a content Uri rather than a path.
    public Uri uploadUri;

    public long fileNumber;

    public String ownerId;

    // Bytes already transferred before this attempt.
    public long doSize;

    public String cachePath;

    // The service action that last handled the task; it tells a pause from a cancel.
    public String fromAction;

    // File server address from upload/server or download/server.
    public String serverUrl;

    // Upload management number from upload/server.
    public long managementNumber;

    public int retryCount;

    public String nonce;

    /**
     * A task for a stored row. Session, server and attempt fields stay unset.
     */
    public static UpdownInfo fromModel(WHUpdownModel model) {
        UpdownInfo info = new UpdownInfo();
        info.taskId = model.getIdx();
        info.userId = model.getUserId();
        info.folderNumber = model.getFolderNumber();
        info.serverPath = model.getServerPath();
        info.fileName = model.getFileName();
        info.fileSize = model.getFileSize();
        info.filePath = model.getFilePath();
        info.uploadUri = model.getUploadUri();
        info.fileNumber = model.getFileNumber();
        info.ownerId = model.getFileOwnerId();
        info.doSize = model.getDoSize();
        info.cachePath = model.getCachePath();
        return info;
    }
}
