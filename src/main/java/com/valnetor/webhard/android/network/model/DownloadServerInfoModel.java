/*
 * Carries the download-server reply that Gson builds from JSON. On top of BaseModel's code and
 * message, it exposes a nonce, the requested file's metadata and the file server record. The
 * nested classes are plain holders whose public fields take the JSON values of keys with the same
 * name.
 */
package com.valnetor.webhard.android.network.model;

import com.google.gson.annotations.SerializedName;
import com.valnetor.webhard.android.network.model.base.BaseModel;

/**
 * server info response model
 * <pre>
 *     {"code":"00000","message":"success","nonce":{"nonceId":"HASH"},"file":{"fileName":"201510271458_0024.EPUB","fileHashcodeValue":"","fileType":"jpg","register":"WEBHARD","fileManagementNumber":131243320,"folderManagementNumber":1113152,"fileSize":2228772,"fileOwnerId":"webhard3.0","registDate":20151027,"downloadCount":0,"fileStoreCourse":"WEBHARD","fileStatusCode":"1"},"fileServer":{"fileServerHostName":"files.example","fileServerId":100,"registDate":"20140107","fileServerPort":80,"fileServerSetId":1,"fileServerStatus":"Y","fileServerIp":"203.0.113.25","fileServerName":"108h","fileServerStoreCourse":"WEBHARD","fileServerUrl":"/GRHttps","fileServerDomain":"http://files.example/GRHttps"}}
 * </pre>
 */
public class DownloadServerInfoModel extends BaseModel {

    /**
     * Each of these fields is filled only when its key is in the reply. A missing key leaves it
     * null, so callers should check the getter's result before reading through it.
     */
    @SerializedName("nonce")
    Nonce nonce;

    @SerializedName("file")
    FileInfoModel fileInfo;

    @SerializedName("fileServer")
    FileServer fileServer;

    public FileServer getFileServer() {
        return fileServer;
    }

    public FileInfoModel getFileInfo() {
        return fileInfo;
    }

    public Nonce getNonce() {
        return nonce;
    }

    public class Nonce {
        public String nonceId;
    }

    public class FileServer {
        public String fileServerHostName;
        public long fileServerId;
        public long fileServerSetId;
        public String fileServerName;
        public String fileServerIp;
        public String fileServerDomain;
        public String fileServerStoreCourse;
        public String fileServerUrl;
        public String fileServerStatus;
        /**
         * The port is read as a JSON number, while registDate below stays a String, as the quoted
         * date in the sample shows.
         */
        public int fileServerPort;
        public String registDate;
    }



}
