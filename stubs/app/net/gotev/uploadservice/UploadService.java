/*
 * Stand-in for the gotev upload library (net.gotev:uploadservice), which is not served here.
 * Written from the calls of UploadManagerService; the HTTP work is done by OkHttp.
 */
package net.gotev.uploadservice;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

/**
 * Runs the uploads started by MultipartUploadRequest on a fixed pool of threads and stops them
 * on request.
 */
public class UploadService {

    /**
     * Namespace of the app that uploads; names the pool's threads.
     */
    public static String NAMESPACE = "net.gotev";

    /**
     * Number of uploads that run at the same time. Read when the first upload starts.
     */
    public static int UPLOAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();

    static final OkHttpClient CLIENT = new OkHttpClient();

    private static final Map<String, MultipartUploadRequest> sUploads = new ConcurrentHashMap<>();

    private static ExecutorService sPool;
    private static Handler sMainHandler;

    /**
     * Stops the upload with this id; its delegate gets onCancelled. Unknown ids are ignored.
     */
    public static synchronized void stopUpload(String uploadId) {
        MultipartUploadRequest request = sUploads.get(uploadId);
        if (request != null) request.cancel();
    }

    /**
     * Stops every upload that is waiting or running; each delegate gets onCancelled.
     */
    public static synchronized void stopAllUploads() {
        for (MultipartUploadRequest request : sUploads.values()) {
            request.cancel();
        }
    }

    static synchronized void start(String uploadId, MultipartUploadRequest request) {
        if (sPool == null) {
            sPool = Executors.newFixedThreadPool(UPLOAD_POOL_SIZE, runnable -> {
                Thread thread = new Thread(runnable, NAMESPACE + " upload");
                thread.setDaemon(true);
                return thread;
            });
        }
        sUploads.put(uploadId, request);
        sPool.execute(request::upload);
    }

    static void finish(String uploadId, MultipartUploadRequest request) {
        sUploads.remove(uploadId, request);
    }

    static synchronized void runOnMainThread(Runnable runnable) {
        if (sMainHandler == null) sMainHandler = new Handler(Looper.getMainLooper());
        sMainHandler.post(runnable);
    }
}
