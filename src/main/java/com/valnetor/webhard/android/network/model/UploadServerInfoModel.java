/*
 * Parses the upload/server reply. The fileUploadOpert object becomes the upload operation, and the
 * file object is exposed as a FileInfoModel through getDuplicatedFile. Both fields start null and
 * stay null when their key is absent, so each getter's result needs a null check.
 */
package com.valnetor.webhard.android.network.model;

import com.google.gson.annotations.SerializedName;
import com.valnetor.webhard.android.network.model.base.BaseModel;

public class UploadServerInfoModel extends BaseModel {

    @SerializedName("fileUploadOpert")
    FileUploadOperation fileUploadOperation;

    @SerializedName("file")
    FileInfoModel duplicatedFile;

    public FileUploadOperation getFileUploadOperation() {
        return fileUploadOperation;
    }

    public FileInfoModel getDuplicatedFile() {
        return duplicatedFile;
    }

    public class FileUploadOperation {
        public String userId;
        public String register;
        public String registDate;
        public String uploadUrl;
        public String fileName;
        public long fileSize;
        public long uploadSize;
        public String uploadStatus;
        public long folderManagementNumber;
        public long uploadManagementNumber;
        public long fileServerSetId;
    }
}
