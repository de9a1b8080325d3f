/*
 * Stand-in for the gotev upload library (net.gotev:uploadservice), which is not served here.
 * Written from the calls of UploadManagerService; the HTTP work is done by OkHttp.
 */
package net.gotev.uploadservice;

/**
 * State of one upload at the moment a callback was made. Byte counts cover the files of the
 * request in its current attempt, not the other multipart fields.
 */
public class UploadInfo {

    private final String mUploadId;
    private final long mUploadedBytes;
    private final long mTotalBytes;

    UploadInfo(String uploadId, long uploadedBytes, long totalBytes) {
        mUploadId = uploadId;
        mUploadedBytes = uploadedBytes;
        mTotalBytes = totalBytes;
    }

    /**
     * Id given to the MultipartUploadRequest that made this upload.
     */
    public String getUploadId() {
        return mUploadId;
    }

    public long getUploadedBytes() {
        return mUploadedBytes;
    }

    /**
     * Uploaded bytes as a whole percentage of the files' total size, 0 when the files are empty.
     */
    public int getProgressPercent() {
        if (mTotalBytes == 0) return 0;
        return (int) (mUploadedBytes * 100 / mTotalBytes);
    }
}
