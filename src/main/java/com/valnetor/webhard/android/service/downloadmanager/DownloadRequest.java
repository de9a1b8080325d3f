package com.valnetor.webhard.android.service.downloadmanager;

import android.net.Uri;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;

/**
 * One download: what to request (method, headers, body) and where the answer's body goes. The id
 * is chosen by the caller and is what ThinDownloadManager.cancel takes.
 */
public class DownloadRequest {

    /** Order in which waiting requests get a download thread. */
    public enum Priority {
        LOW,
        NORMAL,
        HIGH
    }

    final Uri uri;
    final long downloadId;
    final LinkedHashMap<String, String> customHeaders = new LinkedHashMap<>();
    String method = "GET";
    String body;
    long contentLength;
    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();
    Priority priority = Priority.NORMAL;
    String destinationPath;
    DownloadStatusListenerV1 statusListener;
    boolean deleteDestinationFileOnFailure = true;

    // Set from the thread that cancels, read by the download thread.
    volatile boolean cancelled;
    volatile HttpURLConnection connection;

    public DownloadRequest(Uri uri, long downloadId) {
        this.uri = uri;
        this.downloadId = downloadId;
    }

    /** Sent as a request header as given, e.g. Range for a resume. */
    public DownloadRequest addCustomHeader(String key, String value) {
        customHeaders.put(key, value);
        return this;
    }

    public DownloadRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    /** Sent as the request body, UTF-8 encoded. */
    public DownloadRequest setBody(String body) {
        this.body = body;
        return this;
    }

    /**
     * Full size of the file being downloaded, the total of the progress. Without it (0) the total
     * is the bytes already held plus the answer's Content-Length.
     */
    public DownloadRequest setContentLength(long contentLength) {
        this.contentLength = contentLength;
        return this;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    /** The body is appended to this file, so an existing file is continued, not replaced. */
    public DownloadRequest setDestinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 statusListener) {
        this.statusListener = statusListener;
        return this;
    }

    /** Whether a failed or cancelled download deletes the destination file. True by default. */
    public DownloadRequest setDeleteDestinationFileOnFailure(boolean delete) {
        this.deleteDestinationFileOnFailure = delete;
        return this;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public Uri getUri() {
        return uri;
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    /**
     * Marks the request cancelled and closes its connection, so a read that waits for data ends
     * at once.
     */
    void cancel() {
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }
}
