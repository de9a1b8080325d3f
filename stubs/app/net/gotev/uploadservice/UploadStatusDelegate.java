/*
 * Stand-in for the gotev upload library (net.gotev:uploadservice), which is not served here.
 * Written from the calls of UploadManagerService; the HTTP work is done by OkHttp.
 */
package net.gotev.uploadservice;

/**
 * Receives the state of one upload. Every method is called on the main thread.
 */
public interface UploadStatusDelegate {

    /**
     * Bytes of the request's files were sent; called each time the whole percentage changes.
     */
    void onProgress(UploadInfo uploadInfo);

    /**
     * The upload failed: an I/O error after the last retry, or an HTTP status of 400 or more.
     */
    void onError(UploadInfo uploadInfo, Exception exception);

    /**
     * The server answered with a status below 400.
     */
    void onCompleted(UploadInfo uploadInfo, ServerResponse serverResponse);

    /**
     * The upload was stopped by UploadService.stopUpload or stopAllUploads.
     */
    void onCancelled(UploadInfo uploadInfo);
}
