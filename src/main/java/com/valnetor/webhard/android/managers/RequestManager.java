/*
 * Builds Volley requests for device push registration and removal, upload and download server
 * lookups, and the app version check, puts a retry policy on each, and adds them to the queue
 * obtained from VolleySingleton. getInstance creates the single instance on first use with that
 * caller's Context. Requests are tagged so they can be cancelled later: transfer lookups by their
 * UpdownInfo, device requests by session id, and the version check not at all. A device request
 * whose JSON body fails to build is not queued, and its method returns null.
 */
package com.valnetor.webhard.android.managers;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.valnetor.webhard.android.network.model.base.BaseModel;
import com.valnetor.webhard.android.network.request.AppVersionInfoRequester;
import com.valnetor.webhard.android.network.request.DeviceRegisteredRequester;
import com.valnetor.webhard.android.network.request.DeviceUnregisteredRequester;
import com.valnetor.webhard.android.network.request.DownloadServerInfoRequester;
import com.valnetor.webhard.android.network.request.UploadServerInfoRequester;
import com.valnetor.webhard.android.network.request.base.RequestListener;
import com.valnetor.webhard.android.network.volley.VolleySingleton;
import com.valnetor.webhard.android.service.model.UpdownInfo;
import com.valnetor.webhard.android.utils.Logger;

import org.json.JSONException;

/**
 * Description : Volley 를 이용한 HTTP 요청 모듈을 관리하는 싱글톤 클래스
 *
 */
public class RequestManager {
    private static final String TAG = RequestManager.class.getSimpleName();
    private static RequestManager mInstance;
    private RequestQueue mQueue;
    /**
     * Uses a 20000 ms timeout with Volley's default retry count and backoff multiplier; with the
     * library defaults of one retry and a multiplier of 1, a first attempt that times out is
     * retried once with a 40000 ms timeout.
     */
    private DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy
            .DEFAULT_BACKOFF_MULT);

    private RequestManager(Context context) {
        mQueue = VolleySingleton.getInstance(context).getRequestQueue();
    }

    public static RequestManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RequestManager(context);
        }

        return mInstance;
    }

    public Request requestDeviceReg(final String sessionId, String pushToken, String userId,
                                    String deviceId, String version, final Context context,
                                    final RequestListener<BaseModel> listener) {
        Logger.d(TAG, "request >> device register");
        Request request = null;
        String uri = DeviceRegisteredRequester.createUri(context);
        String body;
        try {
            // If the body cannot be built, the catch only prints the stack trace, request stays
            // null and nothing is queued, so callers must handle a null return.
            body = DeviceRegisteredRequester.createBody(pushToken, userId, deviceId, version);
            request = new DeviceRegisteredRequester(context, uri, sessionId, body, listener);
            request.setRetryPolicy(mRetryPolicy);
            // Device requests are tagged with the session id, so cancel(UpdownInfo) never reaches
            // them. Only a queue cancel by that tag or cancelAll() does.
            request.setTag(sessionId);

            mQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    public Request requestDeviceUnreg(final String sessionId, String pushToken, String userId, final Context context,
                                      final RequestListener<BaseModel> listener) {
        Logger.d(TAG, "request >> device unregister");
        Request request = null;
        String uri = DeviceUnregisteredRequester.createUri(context);
        String body;
        try {
            // Fails the same way as requestDeviceReg: a JSONException leaves nothing queued and
            // the return value null.
            body = DeviceUnregisteredRequester.createBody(pushToken, userId);
            request = new DeviceUnregisteredRequester(context, uri, sessionId, body, listener);
            request.setRetryPolicy(mRetryPolicy);
            request.setTag(sessionId);

            mQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    public Request requestUploadServerInfo(UpdownInfo task, Context context, RequestListener listener) {
        Logger.d(TAG, "request >> upload server info");
        String userid = task.userId;
        String token = task.sessionId;
        // The folder number, file name and size go into the URI, and the session id is passed to
        // the requester separately.
        String folderNumber = String.valueOf(task.folderNumber);
        String fileName = task.fileName;
        long fileSize = task.fileSize;

        String uri = UploadServerInfoRequester.createUri(userid, folderNumber, fileName, fileSize, context);
        Request request = new UploadServerInfoRequester(context, uri, token, listener);
        request.setRetryPolicy(mRetryPolicy);
        // Tagging with the task lets cancel(task) reach this request; Volley compares tags by
        // identity, so the same UpdownInfo instance must be passed.
        request.setTag(task);

        mQueue.add(request);

        return request;
    }

    public Request requestDownloadServerInfo(UpdownInfo task, RequestListener listener, Context context) {
        Logger.d(TAG, "request >> download server info");
        String userid = task.userId;
        String token = task.sessionId;
        String ownid = task.ownerId;
        String fileNumber = String.valueOf(task.fileNumber);
        long doSize = task.doSize;
        long fileSize = task.fileSize;

        Request request;
        String uri = DownloadServerInfoRequester.createUri(userid, ownid, fileNumber, context);

        // A positive doSize picks the constructor that also takes doSize and fileSize, for example
        // doSize 1024 with fileSize 4096; zero or a negative value uses the plain constructor.
        if (doSize > 0) {
            request = new DownloadServerInfoRequester(context, uri, token, doSize, fileSize, listener);
        } else {
            request = new DownloadServerInfoRequester(context, uri, token, listener);
        }

        request.setRetryPolicy(mRetryPolicy);
        request.setTag(task);

        mQueue.add(request);

        return request;
    }

    public Request requestAppVersionInfo(Context context, RequestListener listener) {
        String uri = AppVersionInfoRequester.createUri(context);
        Request request = new AppVersionInfoRequester(context, uri, listener);
        // No tag is set, so cancel(UpdownInfo) never reaches this request and only cancelAll()
        // does.
        request.setRetryPolicy(mRetryPolicy);

        mQueue.add(request);

        return request;
    }

    public void cancel(UpdownInfo task) {
        Logger.d(TAG, "request >> cancel : " + task.taskId);
        mQueue.cancelAll(task);
    }

    public void cancelAll() {
        Logger.d(TAG, "request >> cancel all");
        // The filter accepts every request, so this cancels everything in the queue from
        // VolleySingleton, whichever code added it.
        mQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }
}
