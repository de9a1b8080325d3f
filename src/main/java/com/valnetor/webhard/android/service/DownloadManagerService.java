/*
 * Runs file downloads one at a time inside an Android service that keeps a foreground
 * notification. The static helpers insert or update a row in DownloadFileTable and send an action
 * intent. onStartCommand then puts the task info into an in-memory queue, and when nothing is
 * running it calls start, which asks RequestManager for a file server URL and a nonce.
 * onRequestSuccess checks that answer and the free storage, then hands a POST download into a
 * cache file to ThinDownloadManager. The download callbacks set the row's status, broadcast the
 * outcome and call nextQueue, which drops the finished task and starts the queue head;
 * FileCopyAsyncTask moves each finished cache file to its destination.
 */
package com.valnetor.webhard.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.WHApplication;
import com.valnetor.webhard.android.activities.WHMainActivity;
import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.database.DownloadFileTable;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.valnetor.webhard.android.managers.AppPreferences;
import com.valnetor.webhard.android.managers.RequestManager;
import com.valnetor.webhard.android.managers.UpdownTrigger;
import com.valnetor.webhard.android.network.model.DownloadServerInfoModel;
import com.valnetor.webhard.android.network.model.FileInfoModel;
import com.valnetor.webhard.android.network.model.base.BaseModel;
import com.valnetor.webhard.android.network.request.base.RequestListener;
import com.valnetor.webhard.android.service.downloadmanager.DefaultRetryPolicy;
import com.valnetor.webhard.android.service.downloadmanager.DownloadRequest;
import com.valnetor.webhard.android.service.downloadmanager.DownloadStatusListenerV1;
import com.valnetor.webhard.android.service.downloadmanager.ThinDownloadManager;
import com.valnetor.webhard.android.service.model.UpdownInfo;
import com.valnetor.webhard.android.utils.FileUtils;
import com.valnetor.webhard.android.utils.MemoryUtils;
import com.valnetor.webhard.android.utils.NetworkUtils;
import com.valnetor.webhard.android.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Implements both listener interfaces so one instance receives the server-info request callbacks
 * and the file download callbacks for whichever task is running.
 */
public class DownloadManagerService extends Service implements RequestListener<DownloadServerInfoModel>, DownloadStatusListenerV1 {
    // region Constants and Variables

    public static Integer CURRENT_QUEUE_SIZE = 0;
    /**
     * Progress of the running download as reported by onProgress, reset to 0 by start; it is
     * static so other classes can read it without binding.
     */
    public static Integer CURRENT_PROGRESS = 0;
    public static int MULTI_DOWNLOAD_COUNT = 0;


    /**
     * Log tag, also used by FileCopyAsyncTask.
     */
    private static final String TAG = DownloadManagerService.class.getSimpleName();

    /**
     * Last connectivity type seen by the receiver. It starts at -1 so the first report has no
     * earlier state to match; being static, it survives service restarts within the same process.
     */
    private static int mBeforeConnectionState = -1;

    /**
     * Holds the running task and the waiting ones, keyed by taskId, which is also the
     * DownloadRequest id. An entry stays until removeQueue or clear takes it out, so callbacks can
     * find their task here through selectQueue.
     */
    private LinkedList<UpdownInfo> mQueue = new LinkedList<>();

    /**
     * Registered in onCreate on the application context, so it is active for the whole lifetime of
     * the service.
     */
    BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Raising the data warning flag on every connectivity change lets the app warn again
            // about data use after each switch.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ((WHApplication) context.getApplicationContext()).setShowDataWarningFlag(true);

                int status = NetworkUtils.getConnectivityStatus(context);
                Logger.d(TAG, "network type change >> " + status);
                // Only a switch from another type onto mobile pauses; staying on mobile or leaving
                // it does nothing, and a paused queue is not resumed when Wi-Fi returns.
                if (mBeforeConnectionState != NetworkUtils.TYPE_MOBILE && status == NetworkUtils.TYPE_MOBILE) {
                    DownloadManagerService.pause(context);
                }
                mBeforeConnectionState = status;
            }
        }
    };

    // endregion

    // region Service

    public DownloadManagerService() {

    }

    /**
     * Creates the database row, learns the task id from it and asks the service to run the task,
     * either at once or after the tasks already queued. Returns the new task id so the caller can
     * track broadcasts for it.
     */
    public static long start(Context context, UpdownInfo info) {
        // insert task to database
        Logger.d(TAG, "download >> ready");
        Logger.d(TAG, "download >> ready >> dest path " + info.filePath);
        Logger.d(TAG, "download >> ready >> server path " + info.serverPath);
        Logger.d(TAG, "download >> ready >> file number " + info.fileNumber);
        Logger.d(TAG, "download >> ready >> file owner id " + info.ownerId);


        // The row id comes back only as the last path segment of the inserted URI; taskId is
        // parsed from it and used as the key in the queue, the database and every broadcast.
        Uri uri = DownloadFileTable.getInstance(context).insertToDatabaseForReady(info.userId, info.filePath, info.fileSize, info.ownerId, info.serverPath, info.fileNumber);

        info.taskId = Long.valueOf(uri.getLastPathSegment());

        Intent intent = new Intent(context, DownloadManagerService.class);
        intent.setAction("com.valnetor.webhard.android.download.start");
        intent.putExtra("com.valnetor.webhard.android.download::info", Parcels.wrap(UpdownInfo.class, info));
        // The info travels as a Parceler parcel and is unwrapped again in onStartCommand.
        context.startService(intent);

        return info.taskId;
    }

    /**
     * Like start, but the service only appends the task to the queue without starting anything, so
     * it runs once nextQueue reaches it.
     */
    public static void enqueue(Context context, UpdownInfo info) {
        Uri uri = DownloadFileTable.getInstance(context).insertToDatabaseForReady(info.userId, info.filePath, info.fileSize, info.ownerId, info.serverPath, info.fileNumber);

        info.taskId = Long.valueOf(uri.getLastPathSegment());

        Logger.d(TAG, "download >> enqueue");
        Logger.d(TAG, "download >> enqueue >> task id " + info.taskId);

        // Marks the new row READY so lists show it as waiting until start switches it to STARTING.
        DownloadFileTable.getInstance(context).updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_READY);

        Intent intent = new Intent(context, DownloadManagerService.class);
        intent.setAction("com.valnetor.webhard.android.web2app.download.enqueue");
        intent.putExtra("com.valnetor.webhard.android.download::info", Parcels.wrap(UpdownInfo.class, info));
        context.startService(intent);
    }

    /**
     * Sends several existing tasks in one intent; the service skips those already queued and marks
     * the rest READY.
     */
    public static void restart(Context context, ArrayList<UpdownInfo> infos) {
        Logger.d(TAG, "download >> restart");
        Logger.d(TAG, "download >> restart >> size " + infos.size());
        ArrayList<Parcelable> list = new ArrayList();
        for (UpdownInfo info : infos) {
            list.add(Parcels.wrap(UpdownInfo.class, info));
        }

        Intent intent = new Intent(context, DownloadManagerService.class);
        intent.setAction("com.valnetor.webhard.android.download.restart");
        intent.putExtra("com.valnetor.webhard.android.download::infos", list);
        context.startService(intent);
    }

    /**
     * System pause for all downloads, used by the network receiver.
     */
    public static void pause(Context context) {
        Logger.d(TAG, "dev download >> pause system");

        Intent intent = new Intent(context, DownloadManagerService.class);
        intent.setAction("com.valnetor.webhard.android.download.pause.system");

        // With nothing queued, no intent is sent, so no service is started just to pause nothing.
        // On O and later the foreground start is met by the startForeground call in onCreate.
        if (CURRENT_QUEUE_SIZE > 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }

    }

    /**
     * User pause of one task; its info lets the service tell apart a waiting task, which is just
     * dequeued, from the running one, which gets cancelled.
     */
    public static void pauseUser(Context context, UpdownInfo info) {
        Logger.d(TAG, "download >> pause user");

        Intent intent = new Intent(context, DownloadManagerService.class);
        intent.setAction("com.valnetor.webhard.android.download.pause.user");
        intent.putExtra("com.valnetor.webhard.android.download::info", Parcels.wrap(UpdownInfo.class, info));
        context.startService(intent);
    }

    /**
     * Puts the row back to READY before the service sees the intent; the info carries the cache
     * path and doSize so downloadMultipart can continue from the cached bytes.
     */
    public static void resume(Context context, UpdownInfo info) {
        Logger.d(TAG, "download >> resume");
        Logger.d(TAG, "download >> resume >> task id " + info.taskId);
        Logger.d(TAG, "download >> resume >> file name " + info.fileName);
        Logger.d(TAG, "download >> resume >> file size " + info.fileSize);
        Logger.d(TAG, "download >> resume >> do size " + info.doSize);
        Logger.d(TAG, "download >> resume >> file number " + info.fileNumber);
        Logger.d(TAG, "download >> resume >> dest path " + info.filePath);
        Logger.d(TAG, "download >> resume >> cache path " + info.cachePath);
        Logger.d(TAG, "download >> resume >> file owner id " + info.ownerId);


        DownloadFileTable.getInstance(context).updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_READY);

        Intent intent = new Intent(context, DownloadManagerService.class);
        intent.setAction("com.valnetor.webhard.android.download.resume");
        intent.putExtra("com.valnetor.webhard.android.download::info", Parcels.wrap(UpdownInfo.class, info));
        context.startService(intent);
    }

    /**
     * Returns true whether or not the task exists or is running; the real outcome arrives as a
     * cancel broadcast or as a deleted row.
     */
    public static boolean cancel(Context context, long taskId) {
        Intent intent = new Intent(context, DownloadManagerService.class);
        intent.setAction("com.valnetor.webhard.android.download.cancel");
        intent.putExtra("com.valnetor.webhard.android.download::task::id", taskId);
        context.startService(intent);
        return true;
    }

    // DownloadManagerService 멤버 변수
    private RequestManager mRequestManager;
    /**
     * Shared instances; all four are fetched in onCreate before any intent is handled.
     */
    private ThinDownloadManager mDownloadManager;
    /**
     * Task whose server request or download is in progress, or null when idle. A new task starts
     * at once only while this is null or the queue is empty.
     */
    private UpdownInfo mCurrentTask;
    private AppPreferences mAppPreferences;
    private DownloadFileTable mDatabase;

    @Override
    public void onCreate() {
        super.onCreate();

        mDownloadManager = ThinDownloadManager.getInstance();
        mRequestManager = RequestManager.getInstance(getApplicationContext());
        mAppPreferences = AppPreferences.getInstance(getApplicationContext());
        mDatabase = DownloadFileTable.getInstance(getApplicationContext());

        // Unregistered in onDestroy on the same application context.
        getApplicationContext().registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        makeNotiChannel();
    }

    /**
     * Besides the channel, this also builds the ongoing notification and calls startForeground, so
     * the service runs in the foreground from creation on every API level.
     */
    private void makeNotiChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;

            // IMPORTANCE_NONE keeps the channel silent; the channel id is shared by name with the
            // upload side.
            channel = new NotificationChannel("com.valnetor.webhard.android.uploadchannel", "webhard 3.0", NotificationManager.IMPORTANCE_NONE);
            channel.setDescription("webhard 3.0");
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        Intent notificationIntent = new Intent(this, WHMainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, "com.valnetor.webhard.android.uploadchannel")
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Webhard")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .build();

        // Notification id 2 identifies this foreground notification;
        // NotificationManagerCompat.cancelAll in onStartCommand touches the app's notifications,
        // not this id alone.
        startForeground(2, notification);
        Logger.d(TAG, "dev download service oncreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; leaving it out would leak the receiver.
        getApplicationContext().unregisterReceiver(mNetworkChangeReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the sticky service after its process was
        // killed, so the in-memory queue is gone. Any leftover work is cancelled, and the rows are
        // repaired below.
        if (intent == null) {
            Logger.d(TAG, "download >> onStartCommand >> intent >> null");
            mDownloadManager.cancelAll();
            mRequestManager.cancelAll();

            // The delay of 1000 ms gives the cancellations time to run their callbacks before the
            // notifications are cleared and the rows are rewritten.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationManagerCompat.from(getApplicationContext()).cancelAll();

                    mAppPreferences.putDestroyed(false);
                    // Rows left in STARTING have no live task after the restart, so they become
                    // system-paused and can be resumed later.
                    mDatabase.updateWithStatus(WHUpdownModel.FILE_STATE_STARTING, WHUpdownModel.FILE_STATE_PAUSE_SYSTEM);
                }
            }, 1000);

            // This restart holds no work, so the system is asked not to restart the service again
            // for it.
            return START_NOT_STICKY;
        }

        String action = intent.getAction();

        Logger.d(TAG, "download >> onStartCommand >> action >> " + action);
        Bundle extras = intent.getExtras();
        // Start and resume share one path; fromAction records which one, and onDownloadFailed
        // later reads the field when the task is cancelled.
        if (action.equals("com.valnetor.webhard.android.download.start")
                || action.equals("com.valnetor.webhard.android.download.resume")) {
            if (extras == null) {
                Logger.e(TAG, "download >> extra is null");
                return START_NOT_STICKY;
            }

            UpdownInfo info = Parcels.unwrap(extras.getParcelable("com.valnetor.webhard.android.download::info"));
            info.fromAction = action;
            Logger.d(TAG, "download >> start >> task Id  : " + info.taskId);

            // Locks on the service so a check-then-add cannot interleave with removeQueue, which
            // takes the same lock.
            synchronized (this) {
                // 진행상의 큐가 비어있는지 여부
                if (mCurrentTask == null || mQueue.isEmpty()) {
                    // 비어있는 상태라면 현재 큐를 큐에 넣고 시작을 합니다.
                    start(info);
                }
                // The task is appended even when it was just started, so callbacks can find it
                // through selectQueue.
                mQueue.add(info);

                // Kept in step with the queue so the static pause helper can tell whether any work
                // exists.
                CURRENT_QUEUE_SIZE = mQueue.size();
            }

        } else if (action.equalsIgnoreCase("com.valnetor.webhard.android.download.cancel")) {
            // The getLong default is 0 when the extra is absent.
            long taskId = extras.getLong("com.valnetor.webhard.android.download::task::id");

            Logger.d(TAG, "download >> cancel >> task Id " + taskId);

            WHUpdownModel updown = mDatabase.select(taskId);
            UpdownInfo info = selectQueue(taskId);
            // Only a task in the queue whose row is STARTING has a live server request or
            // download. Cancelling it fires onRequestCanceled, or onDownloadFailed with
            // ERROR_CANCELLED; both delete the row and advance the queue, and fromAction being the
            // cancel action routes onDownloadFailed to its delete branch.
            if (info != null && updown != null && updown.getStatus() == WHUpdownModel.FILE_STATE_STARTING) {
                info.fromAction = action;

                mDownloadManager.cancel(taskId);
                mRequestManager.cancel(info);
            } else {
                // A waiting, paused or unknown task has no callback to wait for, so it is dequeued
                // and its row deleted here directly.
                removeQueue(taskId);
                mDatabase.delete(taskId);
            }

        } else if (action.equals("com.valnetor.webhard.android.download.restart")) {
            if (extras == null) {
                Logger.e(TAG, "download >> extra is null");
                return START_NOT_STICKY;
            }

            // A restart intent built by the restart helper always carries this list, so a null
            // list means the intent came from elsewhere.
            ArrayList<Parcelable> list = extras.getParcelableArrayList("com.valnetor.webhard.android.download::infos");
            if (list == null) {
                Logger.d(TAG, "download >> restart >> error : info's is null");
                errorBroadcast(BaseModel.CODE_ERROR_UNKNOWN_SYSTEM_ERROR, getApplicationContext().getString(R.string.toast_unknown_system_error));
                return START_NOT_STICKY;
            }

            Logger.d(TAG, "download >> restart >> size : " + list.size());

            // Same lock as the start branch, so the whole batch is added atomically with respect
            // to removeQueue.
            synchronized (this) {
                for (Parcelable parcelable : list) {
                    UpdownInfo info = Parcels.unwrap(parcelable);
                    info.fromAction = action;

                    // Task ids already in the queue are skipped, so this action never queues a
                    // task twice, and their status, the running task's too, is kept.
                    if (selectQueue(info.taskId) != null) {
                        Logger.d(TAG, "download >> exist queue : " + info.taskId);
                        continue;
                    }
                    // Only tasks not already queued are reset to READY; the first of them starts
                    // at once when the service is idle.
                    mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_READY);

                    // 진행상의 큐가 비어있는지 여부
                    if (mCurrentTask == null || mQueue.isEmpty())
                        start(info);

                    // Each task is appended in list order, so waiting tasks later run in the order
                    // they were sent.
                    mQueue.add(info);
                }

                CURRENT_QUEUE_SIZE = mQueue.size();
            }

        } else if (action.equals("com.valnetor.webhard.android.download.pause.system")
                || action.equals("com.valnetor.webhard.android.download.pause.user")) {
            // 만약 다운로드가 진행중 일 경우 현재 다운로드 방식도 같이 변경되어야 합니다.
            Logger.d(TAG, " download >> pause start");

            // Cancels every download. fromAction on the current task tells onDownloadFailed
            // whether to treat this as a system or a user pause. With no current task nothing is
            // cancelled. A user pause of a task that only waits takes it out of the queue; its
            // row already holds 102 from UpdownTrigger.
            UpdownInfo pauseInfo = null;
            // Only the user pause carries an info; for a system pause pauseInfo stays null and the
            // running task, if any, is cancelled.
            if (action.equals("com.valnetor.webhard.android.download.pause.user")) {
                pauseInfo = Parcels.unwrap(extras.getParcelable("com.valnetor.webhard.android.download::info"));
            }
            if (pauseInfo != null && (mCurrentTask == null || mCurrentTask.taskId != pauseInfo.taskId)) {
                removeQueue(pauseInfo.taskId);
            } else if (mCurrentTask == null) {
                Logger.d(TAG, "download >> current task is null");
            } else {
                Logger.d(TAG, " download >> request cancel! : " + mCurrentTask.taskId);
                mCurrentTask.fromAction = action;
                // cancelAll stops the running file download; onDownloadFailed then gets
                // ERROR_CANCELLED and picks the system or user branch from the fromAction set just
                // above.
                mDownloadManager.cancelAll();
            }

        } else if (action.equals("com.valnetor.webhard.android.web2app.download.enqueue")) {
            // Enqueue never calls start; the task waits until nextQueue makes it the head after
            // the running task ends.
            if (extras == null) {
                Logger.e(TAG, "download >> extra is null");
                return START_NOT_STICKY;
            }

            synchronized (this) {
                UpdownInfo info = Parcels.unwrap(extras.getParcelable("com.valnetor.webhard.android.download::info"));

                Logger.d(TAG, "download >> enqueue >> task Id " + info.taskId + ", fileName = " + info.fileName);

                // The row is already READY from the enqueue helper, so nothing in the database
                // changes here.
                mQueue.add(info);
            }
        }

        // Sticky, so after process death the system recreates the service with a null intent and
        // the branch at the top repairs the rows.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new UpdownTrigger wrapping this service.
        return new UpdownTrigger(this);
    }

    // endregion

    // region Server

    @Override
    public void onRequestError(Request request, VolleyError error) {
        // 서버 요청 오류
        Logger.e(TAG, "download >> request server info failed", error);
        // Every server-info request is tagged with its UpdownInfo, which is how the callback finds
        // its task without looking in the queue.
        UpdownInfo info = (UpdownInfo) request.getTag();

        // The stop broadcast goes out for both kinds of error; only what follows differs.
        stopBroadcast(info);

        // With no connection the whole queue is dropped and nothing new starts; the failed task is
        // saved as user-paused so it can be resumed later, while the waiting ones keep their
        // earlier rows.
        if (error instanceof NoConnectionError) {
            mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_PAUSE_USER);
            mQueue.clear();
        } else {
            mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_FAILED);

            // The error body is read as a BaseModel JSON so the server's own code and message
            // reach the user; a body that cannot be parsed is only printed.
            if (error.networkResponse != null && error.networkResponse.data != null) {
                try {
                    String body = new String(error.networkResponse.data);
                    Gson gson = new Gson();
                    BaseModel base = gson.fromJson(body, BaseModel.class);
                    Logger.e(TAG, "download >> error code : " + base.getCode());
                    Logger.e(TAG, "download >> error message : " + base.getResult());

                    errorBroadcast(base.getCode(), base.getResult());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Any other error marks only this task FAILED and moves on to the next one.
            nextQueue(info.taskId);
        }
    }

    @Override
    public void onRequestSuccess(Request request, DownloadServerInfoModel response) {
        // An empty queue means it was cleared after the request went out, for example by a
        // connection or storage error, so the answer is dropped.
        if (mQueue.isEmpty()) return;

        UpdownInfo info = (UpdownInfo) request.getTag();

        // See verifyServerInfo: a non-success code, or an empty URL or nonce, fails the task and
        // moves the queue on.
        if (!verifyServerInfo(response)) {
            // 서버에 오류가 났습니다.
            Logger.w(TAG, "download >> server error");
            mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_FAILED);

            stopBroadcast(info);

            nextQueue(info.taskId);
            return;
        }

        // Too little storage stops the whole queue rather than failing each task in turn; the task
        // is saved as user-paused so it can be resumed once space is freed.
        if (!checkDeviceState(response)) {
            // 메모리 부족한 상태입니다.
            Logger.e(TAG, "download >> device error");
            MemoryUtils.logMemoryStatus();
            mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_PAUSE_USER);
            mQueue.clear();

            stopBroadcast(info);

            errorBroadcast(BaseModel.CODE_ERROR_STORAGE_SPACE_LACK, getApplicationContext().getString(R.string.toast_device_storage_warning));

            return;
        }

        DownloadServerInfoModel.FileServer server = response.getFileServer();
        DownloadServerInfoModel.Nonce nonce = response.getNonce();
        FileInfoModel fileInfo = response.getFileInfo();

        Logger.d(TAG, "download >> server url : " + server.fileServerUrl);
        Logger.d(TAG, "download >> nonce : " + nonce.nonceId);

        // When the server's name or size differs from what was stored, bytes already cached belong
        // to another file. The cache is deleted and doSize set to 0, so downloadMultipart makes a
        // new cache file and starts from byte 0.
        if (!checkServerData(info, response)) {
            if (info.cachePath != null) {
                File cache = new File(info.cachePath);
                if (cache.exists()) cache.delete();
            }

            info.cachePath = null;
            info.doSize = 0;
        }

        info.serverUrl = server.fileServerUrl;
        // Server values replace the local ones only after the comparison above, which still needs
        // the old size.
        info.fileSize = fileInfo.fileSize;
        info.folderNumber = fileInfo.folderManagementNumber;
        info.fileNumber = fileInfo.fileManagementNumber;
        info.nonce = nonce.nonceId;

        // The start broadcast goes out before the download is queued, so listeners may see it even
        // if downloadMultipart then throws.
        startBroadcast(info.taskId);

        try {
            downloadMultipart(info);
            // The file number is stored only after the request was added without an exception.
            mDatabase.updateFileNumberToDatabase(info.taskId, info.fileNumber);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "download >> system error", e);
            mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_FAILED);

            stopBroadcast(info);

            nextQueue(info.taskId);
        }
    }

    @Override
    public void onRequestCanceled(Request request) {
        // A cancelled server request means the user cancelled the task, since pauses cancel only
        // file downloads; the row is deleted and the queue moves on.
        Logger.w(TAG, "download >> canceled : " + request.getUrl());
        UpdownInfo info = (UpdownInfo) request.getTag();

        mDatabase.delete(info.taskId);

        nextQueue(info.taskId);
        cancelBroadcast(info);
    }

    // endregion

    // region File Download

    @Override
    public void onDownloadComplete(DownloadRequest request) {
        // 다운로드 request를 캐싱 폴더로부터 다운로드 폴더로 이동합니다.
        // 다운로드 목록을 새로 고침합니다.
        Logger.d(TAG, "download >> complete : " + request.getDownloadId());

        // The download id is the taskId given to DownloadRequest in downloadMultipart.
        UpdownInfo info = selectQueue(request.getDownloadId());

        // No queued task for this id means it was already removed, for example by a clear, so only
        // a generic error is shown and the queue moves on.
        if (info == null) {
            // 큐에서 데이터를 찾을수 없습니다.
            Logger.e(TAG, "download >> complete >> system error " + request.getDownloadId());
            errorBroadcast(BaseModel.CODE_ERROR_UNKNOWN_SYSTEM_ERROR, getApplicationContext().getString(R.string.toast_unknown_system_error));
            nextQueue(request.getDownloadId());
            return;
        }

        // The move runs on the thread pool while nextQueue starts the next task right away; the
        // copy task keeps its own reference to info after the entry leaves the queue.
        new FileCopyAsyncTask(info).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        nextQueue(info.taskId);
    }

    @Override
    public void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage) {
        // 다운로드 목록을 새로 고침합니다.
        Logger.e(TAG, "download >> download failed! : " + errorMessage + " / " + errorCode);
        // Looked up the same way as in onDownloadComplete.
        UpdownInfo info = selectQueue(request.getDownloadId());

        if (info == null) {
            // 큐에서 데이터를 찾을수 없습니다.
            Logger.e(TAG, "download >> complete >> system error " + request.getDownloadId());
            errorBroadcast(BaseModel.CODE_ERROR_UNKNOWN_SYSTEM_ERROR, getApplicationContext().getString(R.string.toast_unknown_system_error));
            nextQueue(request.getDownloadId());
            return;
        }

        // ERROR_DATA stops the whole queue. Every waiting task is dropped from memory and nothing
        // new is started.
        if (errorCode == ThinDownloadManager.ERROR_DATA) {
            mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_PAUSE_USER);
            mQueue.clear();

            stopBroadcast(info);

        } else if (errorCode == ThinDownloadManager.ERROR_CANCELLED) {
            Logger.d(TAG, "download >> canceled : " + info.taskId);
            Logger.d(TAG, "download >> from action : " + info.fromAction);

            // A system pause removes the task without calling nextQueue, so the other queued tasks
            // wait; removeQueue also clears mCurrentTask, so a later start or resume can begin at
            // once.
            if (info.fromAction.equals("com.valnetor.webhard.android.download.pause.system")) {
                mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_PAUSE_SYSTEM);
                removeQueue(info.taskId);

                pauseBroadcast(info);

            } else if (info.fromAction.equals("com.valnetor.webhard.android.download.pause.user")) {
                // A user pause of the running task ends it and lets the next queued task run.
                mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_PAUSE_USER);

                nextQueue(info.taskId);

                pauseBroadcast(info);
            } else {
                // Any other cancel comes from the cancel action: the partial cache is deleted
                // along with the row, since the task will not be resumed.
                if (info.cachePath != null) {
                    // 캐시 삭제
                    File cache = new File(info.cachePath);
                    cache.delete();
                }

                mDatabase.delete(request.getDownloadId());
                nextQueue(request.getDownloadId());
                cancelBroadcast(info);
            }
        } else {
            // For other errors the partial cache is kept, because
            // setDeleteDestinationFileOnFailure is false. Its length is stored as doSize so a
            // resume continues from there; for example 3,000 cached bytes are saved as doSize
            // 3,000.
            File cache = new File(info.cachePath);
            mDatabase.updateStatusToDatabase(request.getDownloadId(), WHUpdownModel.FILE_STATE_FAILED);
            mDatabase.updateDoSizeToDatabase(request.getDownloadId(), cache.length());

            nextQueue(info.taskId);

            stopBroadcast(info);
        }
    }

    @Override
    public void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress) {
        Logger.d(TAG, "download >> progress : " + progress);

        // Only the running task reports progress, so one static value is enough.
        CURRENT_PROGRESS = progress;

        progressBroadcast(request.getDownloadId(), progress);
    }

    // endregion

    // region Queue

    public List getQueue() {
        return mQueue;
    }

    /**
     * Removes the finished task if it is still queued, then starts the head. For a queue A, B, C
     * after A ends, A is removed and B starts; when the task is missing, the head starts anyway if
     * the queue is not empty.
     */
    private void nextQueue(long taskId) {
        if (mQueue.size() > 0) {
            Logger.d(TAG, "download >> remove queue");
            removeQueue(taskId);
        }

        if (!mQueue.isEmpty()) {
            // 큐 비어있지 않다면 다음 큐를 실행 합니다.
            Logger.d(TAG, "download >> next queue");
            // start marks the head as STARTING and asks for its server info; the head stays in the
            // queue while it runs.
            start(mQueue.getFirst());
        }
    }

    /**
     * 큐에서 다운로드 아이템을 삭제 합니다.
     */
    private boolean removeQueue(long id) {
        // Returns right after the remove, so the for-each iterator never runs past a change to the
        // list. Removing the current task also clears mCurrentTask, so the next start, resume or
        // restart begins at once.
        for (UpdownInfo info : mQueue) {
            if (info.taskId == id) {
                synchronized (this) {
                    mQueue.remove(info);
                    if (info == mCurrentTask) mCurrentTask = null;

                    CURRENT_QUEUE_SIZE = mQueue.size();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 큐에서 다운로드 아이템을 찾아 반환합니다.
     */
    private UpdownInfo selectQueue(long id) {
        UpdownInfo item = null;
        for (UpdownInfo info : mQueue) {
            if (info.taskId == id) {
                item = info;
                break;
            }
        }
        return item;
    }

    // endregion

    // region PRIVATE

    private void downloadMultipart(UpdownInfo info) throws IOException, JSONException {
        // Session and user id are read at request time, so a new login affects the next download.
        String sessionId = mAppPreferences.getSessionId();
        String userId = mAppPreferences.getUserId();

        File cacheFile;
        // An existing cache file is reused to continue a download. Otherwise a new, not yet
        // created file named by the current milliseconds goes into the external cache dir, so only
        // a reused file leads to the Range header below.
        if (info.cachePath != null && new File(info.cachePath).exists()) {
            cacheFile = new File(info.cachePath);
        } else {
            cacheFile = new File(getApplicationContext().getExternalCacheDir(), String.valueOf(DateTime.now().getMillis()));
        }
        info.cachePath = cacheFile.getPath();
        // The cache path is saved before the download begins, so a failure, a pause or a restart
        // can still find the partial bytes.
        mDatabase.updateCacheToDatabase(info.taskId, info.cachePath);

        Uri downloadUri = Uri.parse(info.serverUrl);
        // The taskId doubles as the download id, which the status callbacks hand back to identify
        // the task.
        DownloadRequest downloadRequest = new DownloadRequest(downloadUri, info.taskId);
        downloadRequest.addCustomHeader(HEADER_KEY_AUTHORIZATION, String.format("BeforeBearer %s", sessionId));
        downloadRequest.addCustomHeader(HEADER_KEY_NONCE, info.nonce);
        downloadRequest.addCustomHeader(HEADER_KEY_CONTENT_TYPE, HEADER_VALUE_CONTENT_TYPE);

        // 로컬에 저장된 쓰레드 파일이 있다면 이어받기로 결정하고 그렇지 않다면 처음부터 다운로드 합니다.
        if (cacheFile.exists()) {
            long offset = cacheFile.length();
            // For a cache of 1,000 bytes and a file of 5,000 bytes this gives
            // "bytes=1001-5000/5000".
            String range = String.format(Locale.getDefault(), "bytes=%d-%d/%d", (offset + 1), info.fileSize, info.fileSize);
            downloadRequest.addCustomHeader(HEADER_KEY_RANGE, range);
            Logger.d(TAG, "download >> resume >> range : " + range);
        }

        // The request is a POST with a JSON body naming the user, the file owner and the file
        // number, sent with the nonce header from the server-info answer.
        JSONObject params = new JSONObject();
        params.put(PARAM_KEY_CERTIFICATION_ID, "YOUR_CERTIFICATION_ID");
        params.put(PARAM_KEY_CERTIFICATION_KEY, Config.getCertKey(getApplicationContext()));
        params.put(PARAM_KEY_USER_ID, userId);
        params.put(PARAM_KEY_FILE_OWNER_ID, info.ownerId);
        params.put(PARAM_KEY_FILE_MANAGEMENT_NUMBER, info.fileNumber);
        params.put(PARAM_KEY_CALL_TYPE, PARAM_VALUE_CALL_TYPE_MOBILE);

        downloadRequest.setMethod("POST");
        // The expected length is the file size the server reported, set in onRequestSuccess.
        downloadRequest.setContentLength(info.fileSize);
        downloadRequest.setRetryPolicy(new DefaultRetryPolicy());
        downloadRequest.setPriority(DownloadRequest.Priority.LOW);
        downloadRequest.setBody(params.toString());
        downloadRequest.setDestinationPath(info.cachePath);
        downloadRequest.setStatusListener(this);
        // Keeping the destination on failure is what lets onDownloadFailed record doSize and a
        // later resume continue from the cached bytes.
        downloadRequest.setDeleteDestinationFileOnFailure(false);
        mDownloadManager.add(downloadRequest);
    }

    // endregion

    // region FUNCTION

    private void start(UpdownInfo info) {
        // The task becomes current before its request goes out, so actions handled meanwhile see
        // the service as busy; the row turns STARTING, which the cancel action checks to decide
        // whether a callback will clean up.
        mCurrentTask = info;
        CURRENT_PROGRESS = 0;
        mRequestManager.requestDownloadServerInfo(info, this, getApplicationContext());
        mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_STARTING);
    }

    private void startBroadcast(long id) {
        Intent intent = new Intent("com.valnetor.webhard.android.download.start");
        intent.putExtra("com.valnetor.webhard.android.download::task::id", id);

        sendBroadcast(intent);
    }

    /**
     * Besides the completion broadcast, the media scanner is asked to scan both the cache path and
     * the destination path given in info.
     */
    private void completeBroadcast(long id, UpdownInfo info) {
        Intent intent = new Intent("com.valnetor.webhard.android.download.complete");
        intent.putExtra("com.valnetor.webhard.android.download::task::id", id);
        intent.putExtra("com.valnetor.webhard.android.download::info", Parcels.wrap(UpdownInfo.class, info));

        sendBroadcast(intent);

        Intent cacheScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + info.cachePath));
        sendBroadcast(cacheScanIntent);

        Intent folderScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + info.filePath));
        sendBroadcast(folderScanIntent);

        Log.e(TAG, "completeBroadcast, QUEUE SIZE = " + CURRENT_QUEUE_SIZE);
    }

    private void stopBroadcast(UpdownInfo info) {
        Intent intent = new Intent("com.valnetor.webhard.android.download.stop");
        intent.putExtra("com.valnetor.webhard.android.download::task::id", info.taskId);
        intent.putExtra("com.valnetor.webhard.android.download::info", Parcels.wrap(UpdownInfo.class, info));
        sendBroadcast(intent);
    }

    /**
     * Both system and user pauses are reported with this same pause action; receivers tell the
     * tasks apart by the task id and the info.
     */
    private void pauseBroadcast(UpdownInfo info) {
        Intent intent = new Intent("com.valnetor.webhard.android.download.pause.system");
        intent.putExtra("com.valnetor.webhard.android.download::task::id", info.taskId);
        intent.putExtra("com.valnetor.webhard.android.download::info", Parcels.wrap(UpdownInfo.class, info));
        sendBroadcast(intent);
    }

    /**
     * An explicit intent addressed to UpdownNotifyReceiver, which receives the error code and
     * message.
     */
    private void errorBroadcast(String errorCode, String message) {
        Intent errorIntent = new Intent(getApplicationContext(), UpdownNotifyReceiver.class);
        errorIntent.setAction("com.valnetor.webhard.android.app.error::service");
        errorIntent.putExtra("com.valnetor.webhard.android.app.error::code", errorCode);
        errorIntent.putExtra("com.valnetor.webhard.android.app.error::message", message);
        sendBroadcast(errorIntent);
    }

    private void progressBroadcast(long downloadId, int progress) {
        Intent intent = new Intent("com.valnetor.webhard.android.download.ing");
        intent.putExtra("com.valnetor.webhard.android.download::task::id", downloadId);
        intent.putExtra("com.valnetor.webhard.android.download::ing", progress);
        sendBroadcast(intent);
    }

    private void cancelBroadcast(UpdownInfo info) {
        Intent intent = new Intent("com.valnetor.webhard.android.download.cancel");
        intent.putExtra("com.valnetor.webhard.android.download::task::id", info.taskId);
        intent.putExtra("com.valnetor.webhard.android.download::info", Parcels.wrap(UpdownInfo.class, info));
        sendBroadcast(intent);
    }

    // REGION PRIVATE

    private boolean verifyServerInfo(DownloadServerInfoModel response) {
        // A null code passes; only a code other than CODE_SUCCESS fails. The file server URL and
        // the nonce must also be non-empty for the download to proceed.
        String code = response.getCode();

        if (code != null && !code.equals(BaseModel.CODE_SUCCESS))
            return false;

        DownloadServerInfoModel.FileServer server = response.getFileServer();
        DownloadServerInfoModel.Nonce nonce = response.getNonce();

        if (server.fileServerUrl == null || server.fileServerUrl.isEmpty())
            return false;

        if (nonce == null || nonce.nonceId == null || nonce.nonceId.isEmpty())
            return false;

        return true;
    }

    /**
     * Returns false when there is no file info, or when the file name or size differs from the
     * stored values. For example, a stored size of 5,000 against a server size of 6,000 gives
     * false, and the cached bytes are dropped.
     */
    private boolean checkServerData(UpdownInfo info, DownloadServerInfoModel response) {
        if (info == null || response.getFileInfo() == null)
            return false;

        FileInfoModel fileInfo = response.getFileInfo();

        if (!info.fileName.equals(fileInfo.fileName)) {
            return false;
        }

        if (info.fileSize != fileInfo.fileSize) {
            return false;
        }

        return true;
    }

    /**
     * External storage must be available, and its free space at least the file size; 4 MB free for
     * a 5 MB file fails.
     */
    private boolean checkDeviceState(DownloadServerInfoModel response) {
        if (!MemoryUtils.isExternalStorageAvailable()) {
            return false;
        }

        if (MemoryUtils.getExternalAvailableSize() < response.getFileInfo().fileSize)
            return false;

        return true;
    }

    // endregion

    // region AsyncTask
    class FileCopyAsyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Built by onPreExecute on the main thread before doInBackground reads them.
         */
        File cacheFile;
        File destFile;
        UpdownInfo info;

        public FileCopyAsyncTask(UpdownInfo info) {
            this.info = info;
        }

        @Override
        protected void onPreExecute() {
            // 1. 다운로드 폴더 존재 확인 및 생성
            File root = new File(MemoryUtils.getDownloadDirectory());
            if (!root.exists()) {
                // mkdir creates only the last folder of the path, so its parent must already
                // exist.
                root.mkdir();
            }

            // 2. 저장폴더 결정
            destFile = FileUtils.rename(new File(info.filePath));
            cacheFile = new File(info.cachePath);
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            // 3. 캐시 다운로드 폴더에서 내부 목록 폴더로 이동.
            return cacheFile.renameTo(destFile);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // renameTo moves the file without copying its bytes and returns false when the move
            // fails, which is reported as FAILED.
            if (result) {
                // A moved file whose length differs from the server's size is deleted and the task
                // fails, so an incomplete file is never marked COMPLETE.
                if (info.fileSize == destFile.length()) {
                    cacheFile.delete(); // 혹시 모를까봐 한번 더 삭제해 줍니다.
                    mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_COMPLETE);
                    mDatabase.updateFilePathToDatabase(info.taskId, destFile.getPath());

                    completeBroadcast(info.taskId, info);
                } else {
                    Logger.e(TAG, "download >> file copy error :: file size invalid >> " + info.fileSize + " / " + destFile.length());
                    destFile.delete();
                    mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_FAILED);
                    stopBroadcast(info);
                }
            } else {
                Logger.e(TAG, "download >> file copy error :: copy failed");
                mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_FAILED);
                stopBroadcast(info);
            }
        }
    }
    // endregion

    // region CONSTANTS

    private static final String PARAM_KEY_CERTIFICATION_ID = "certificationId";
    /**
     * Keys of the JSON body sent by downloadMultipart; it uses certification, user, owner, file
     * number and call type.
     */
    private static final String PARAM_KEY_CERTIFICATION_KEY = "certificationKey";
    private static final String PARAM_KEY_USER_ID = "userId";
    private static final String PARAM_KEY_FILE_OWNER_ID = "fileOwnerId";
    private static final String PARAM_KEY_FILE_MANAGEMENT_NUMBER = "fileManagementNumber";
    private static final String PARAM_KEY_FOLDER_MANAGEMENT_NUMBER = "folderManagementNumber";
    private static final String PARAM_KEY_FILE_SIZE = "fileSize";
    private static final String PARAM_KEY_FILE_NAME = "fileName";
    private static final String PARAM_KEY_CALL_TYPE = "callType";
    private static final String PARAM_KEY_DUPLICATED_MODE = "dupMode";
    private static final String PARAM_KEY_CARRIER_TYPE = "carrierType";
    private static final String PARAM_KEY_NETWORK_INFO = "nwInfo";
    private static final String PARAM_KEY_DEVICE_INFO = "devInfo";
    private static final String PARAM_KEY_DEVICE_MODEL = "devModel";
    private static final String PARAM_KEY_OS_INFO = "osInfo";
    private static final String PARAM_KEY_ENCRYPT_ALTERNATIVE = "encryptAlternative";
    private static final String PARAM_KEY_SERVICE_CALLER_TYPE = "svcCallerType";
    private static final String PARAM_KEY_FILE_DATA = "fileData";


    /**
     * Value sent under the call type key.
     */
    private static final String PARAM_VALUE_CALL_TYPE_MOBILE = "M";
    private static final String PARAM_VALUE_CARRIER_SKT = "S";
    private static final String PARAM_VALUE_CARRIER_KT = "K";
    private static final String PARAM_VALUE_CARRIER_LGU = "L";
    private static final String PARAM_VALUE_CARRIER_ETC = "E";
    private static final String PARAM_VALUE_DUPLICATED_MODE_OVERWITE = "O";
    private static final String PARAM_VALUE_DUPLICATED_MODE_RENAME = "R";
    private static final String PARAM_VALUE_NETWORK_WIFI = "WIFI";
    private static final String PARAM_VALUE_NETWORK_4G = "4G";
    private static final String PARAM_VALUE_NETWORK_3G = "3G";
    private static final String PARAM_VALUE_NETWORK_5G = "5G";
    private static final String PARAM_VALUE_SERVICE_CALL_TYPE_APP = "U";

    /**
     * Header names for the download request; the Authorization value is the session id behind a
     * fixed scheme word.
     */
    private static final String HEADER_KEY_AUTHORIZATION = "Authorization";
    private static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_VALUE_CONTENT_TYPE = "application/json";
    private static final String HEADER_KEY_NONCE = "Nonce";
    /**
     * Public, unlike the other header keys, so code outside this class can refer to it.
     */
    public static final String HEADER_KEY_RANGE = "Range";
    private static final String HEADER_KEY_CONTENT_LENGTH = "Content-Length";
    // endregion

}
