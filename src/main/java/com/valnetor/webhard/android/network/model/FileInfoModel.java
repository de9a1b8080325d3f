/*
 * Describes one stored file. Gson fills each public field from the JSON key with the same name,
 * and several response models reuse this class under their file key.
 */
package com.valnetor.webhard.android.network.model;

public class FileInfoModel {
    public long downloadCount;
    public long fileManagementNumber;
    public String fileName;
    public String fileHashcodeValue;
    public String fileType;
    public String register;
    public long folderManagementNumber;
    public long fileSize;
    public String fileOwnerId;
    public String registDate;
    public String fileStoreCourse;
    public String fileStatusCode;
}
