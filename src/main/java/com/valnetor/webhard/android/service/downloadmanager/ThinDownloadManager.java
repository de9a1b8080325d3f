package com.valnetor.webhard.android.service.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import com.valnetor.webhard.android.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The app's HTTP downloader. Each added request runs on one of a few background threads with
 * HttpURLConnection: it sends the request's method, headers and body, and appends the answer's
 * body to the destination file. Status goes to the request's listener on the main thread.
 */
public class ThinDownloadManager {

    private static final String TAG = ThinDownloadManager.class.getSimpleName();

    /** The destination file could not be opened or written. */
    public static final int ERROR_FILE = 1001;
    /** No answer from the server: the connection, the request or its body failed. */
    public static final int ERROR_CONNECTION = 1002;
    /** The connection broke while the body was read. The bytes read so far stay in the file. */
    public static final int ERROR_DATA = 1004;
    /** Cancelled by cancel or cancelAll. */
    public static final int ERROR_CANCELLED = 1008;

    private static final int THREAD_COUNT = 3;
    private static final int BUFFER_SIZE = 8192;

    private static ThinDownloadManager sInstance;

    private final ConcurrentHashMap<Long, DownloadRequest> mRequests = new ConcurrentHashMap<>();
    private final AtomicLong mSequence = new AtomicLong();
    private final ThreadPoolExecutor mExecutor;

    private ThinDownloadManager() {
        mExecutor = new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT, 60, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), runnable -> {
                    Thread thread = new Thread(runnable, "download");
                    // Leaves the process free to end while a download waits for data.
                    thread.setDaemon(true);
                    return thread;
                });
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public static synchronized ThinDownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new ThinDownloadManager();
        }
        return sInstance;
    }

    /**
     * Queues the request; it starts when a download thread is free, higher priority first.
     * @return the request's download id
     */
    public long add(DownloadRequest request) {
        mRequests.put(request.downloadId, request);
        mExecutor.execute(new DownloadTask(request, mSequence.getAndIncrement()));
        return request.downloadId;
    }

    /**
     * Cancels the running or waiting request with this id. Its listener then gets
     * onDownloadFailed with ERROR_CANCELLED.
     * @return false when no such request is running or waiting
     */
    public boolean cancel(long downloadId) {
        DownloadRequest request = mRequests.get(downloadId);
        if (request == null) return false;
        request.cancel();
        return true;
    }

    /** Cancels every running and waiting request. */
    public void cancelAll() {
        for (DownloadRequest request : new ArrayList<>(mRequests.values())) {
            request.cancel();
        }
    }

    private class DownloadTask implements Runnable, Comparable<DownloadTask> {
        private final DownloadRequest mRequest;
        private final long mOrder;
        private int mLastProgress = -1;

        DownloadTask(DownloadRequest request, long order) {
            mRequest = request;
            mOrder = order;
        }

        @Override
        public int compareTo(DownloadTask other) {
            int byPriority = other.mRequest.priority.compareTo(mRequest.priority);
            return byPriority != 0 ? byPriority : Long.compare(mOrder, other.mOrder);
        }

        @Override
        public void run() {
            if (mRequest.cancelled) {
                fail(ERROR_CANCELLED, "download cancelled");
                return;
            }

            HttpURLConnection connection = null;
            try {
                int timeout = mRequest.retryPolicy.getCurrentTimeout();
                connection = (HttpURLConnection) new URL(mRequest.uri.toString()).openConnection();
                mRequest.connection = connection;
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setRequestMethod(mRequest.method);
                for (String key : mRequest.customHeaders.keySet()) {
                    connection.setRequestProperty(key, mRequest.customHeaders.get(key));
                }

                int responseCode;
                try {
                    if (mRequest.body != null) {
                        byte[] body = mRequest.body.getBytes(StandardCharsets.UTF_8);
                        connection.setDoOutput(true);
                        connection.setFixedLengthStreamingMode(body.length);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body);
                        }
                    }
                    responseCode = connection.getResponseCode();
                } catch (IOException e) {
                    Logger.e(TAG, "download >> connection failed : " + e);
                    fail(mRequest.cancelled ? ERROR_CANCELLED : ERROR_CONNECTION, String.valueOf(e.getMessage()));
                    return;
                }

                if (mRequest.cancelled) {
                    fail(ERROR_CANCELLED, "download cancelled");
                    return;
                }
                if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    fail(responseCode, "HTTP " + responseCode + " " + connection.getResponseMessage());
                    return;
                }

                transfer(connection);
            } catch (IOException e) {
                // Only the URL and the connection setup are left to throw here.
                fail(mRequest.cancelled ? ERROR_CANCELLED : ERROR_CONNECTION, String.valueOf(e.getMessage()));
            } finally {
                mRequest.connection = null;
                if (connection != null) connection.disconnect();
            }
        }

        /**
         * Appends the body to the destination file. Bytes already in the file (an earlier,
         * unfinished attempt) count as downloaded.
         */
        private void transfer(HttpURLConnection connection) {
            File destination = new File(mRequest.destinationPath);
            long downloaded = destination.length();
            long bodyLength = connection.getContentLengthLong();
            long total = mRequest.contentLength > 0 ? mRequest.contentLength
                    : (bodyLength >= 0 ? downloaded + bodyLength : -1);
            long received = 0;

            InputStream in;
            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                fail(mRequest.cancelled ? ERROR_CANCELLED : ERROR_DATA, String.valueOf(e.getMessage()));
                return;
            }

            try (InputStream body = in; FileOutputStream out = new FileOutputStream(destination, true)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                while (true) {
                    if (mRequest.cancelled) {
                        fail(ERROR_CANCELLED, "download cancelled");
                        return;
                    }

                    int read;
                    try {
                        read = body.read(buffer);
                    } catch (IOException e) {
                        fail(mRequest.cancelled ? ERROR_CANCELLED : ERROR_DATA, String.valueOf(e.getMessage()));
                        return;
                    }
                    if (read == -1) {
                        // HttpURLConnection ends a body cut off by a closed connection like a
                        // whole one; only its Content-Length tells them apart.
                        if (bodyLength >= 0 && received < bodyLength) {
                            fail(ERROR_DATA, "connection closed after " + received + " of " + bodyLength + " bytes");
                            return;
                        }
                        break;
                    }

                    out.write(buffer, 0, read);
                    received += read;
                    downloaded += read;
                    progress(total, downloaded);
                }
            } catch (IOException e) {
                // Opening, writing or closing the destination file.
                fail(mRequest.cancelled ? ERROR_CANCELLED : ERROR_FILE, String.valueOf(e.getMessage()));
                return;
            }

            complete();
        }

        private void progress(final long total, final long downloaded) {
            if (total <= 0) return;
            final int percent = (int) (downloaded * 100 / total);
            if (percent == mLastProgress) return;
            mLastProgress = percent;
            post(new Runnable() {
                @Override
                public void run() {
                    mRequest.statusListener.onProgress(mRequest, total, downloaded, percent);
                }
            });
        }

        private void complete() {
            mRequests.remove(mRequest.downloadId, mRequest);
            post(new Runnable() {
                @Override
                public void run() {
                    mRequest.statusListener.onDownloadComplete(mRequest);
                }
            });
        }

        private void fail(final int errorCode, final String message) {
            mRequests.remove(mRequest.downloadId, mRequest);
            if (mRequest.deleteDestinationFileOnFailure && mRequest.destinationPath != null) {
                new File(mRequest.destinationPath).delete();
            }
            post(new Runnable() {
                @Override
                public void run() {
                    mRequest.statusListener.onDownloadFailed(mRequest, errorCode, message);
                }
            });
        }

        private void post(Runnable runnable) {
            if (mRequest.statusListener == null) return;
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
