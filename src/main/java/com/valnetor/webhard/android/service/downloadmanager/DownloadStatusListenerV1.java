package com.valnetor.webhard.android.service.downloadmanager;

/**
 * Status of a download, always called on the main thread. Exactly one of onDownloadComplete and
 * onDownloadFailed ends each request; onProgress comes before it, each time the percent changes.
 */
public interface DownloadStatusListenerV1 {

    /** The whole body was written to the destination path. */
    void onDownloadComplete(DownloadRequest request);

    /**
     * The download ended early. errorCode is one of the ThinDownloadManager ERROR_ codes, or the
     * HTTP status when the server answered something other than 200 or 206.
     */
    void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage);

    /**
     * totalBytes and downloadedBytes count the bytes the destination file already held before this
     * request, so a resumed download goes on from its earlier percent.
     */
    void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress);
}
