/*
 * Runs file uploads one at a time from an in-memory queue inside a foreground Android service.
 * Each task's state is recorded in UploadFileTable, and progress, completion, pauses, cancels and
 * errors are announced through broadcasts. Static helpers insert database rows and send action
 * intents, which onStartCommand turns into queue changes. A task first asks RequestManager for an
 * upload server, then onRequestSuccess uploads a file path through the gotev
 * MultipartUploadRequest library or a content Uri through a Retrofit call, resuming with a Range
 * header when part was already sent. Each finish, failure, cancel or user pause ends in nextQueue,
 * which drops that task and starts the new queue head.
 */
package com.valnetor.webhard.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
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
import com.valnetor.webhard.android.database.UploadFileTable;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.valnetor.webhard.android.managers.AppPreferences;
import com.valnetor.webhard.android.managers.RequestManager;
import com.valnetor.webhard.android.managers.UpdownTrigger;
import com.valnetor.webhard.android.network.model.FileInfoModel;
import com.valnetor.webhard.android.network.model.UploadCompleteModel;
import com.valnetor.webhard.android.network.model.UploadServerInfoModel;
import com.valnetor.webhard.android.network.model.base.BaseModel;
import com.valnetor.webhard.android.network.request.base.RequestListener;
import com.valnetor.webhard.android.service.model.UpdownInfo;
import com.valnetor.webhard.android.utils.FileUtils;
import com.valnetor.webhard.android.utils.NetworkUtils;
import com.valnetor.webhard.android.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Serves both as the listener for the upload-server lookup and as the gotev upload delegate, so
 * both kinds of callback arrive here and are matched back to a task by its id. nextQueue starts
 * the head of mQueue without removing it, so a running task stays queued until its own outcome
 * removes it.
 */
public class UploadManagerService extends Service implements RequestListener<UploadServerInfoModel>, UploadStatusDelegate {

    private static final String TAG = UploadManagerService.class.getSimpleName();

    private static final String HEADER_KEY_AUTHORIZATION = "Authorization";
    private static final String HEADER_KEY_RANGE = "Range";

    private static final String UPLOAD_PROTOCOL_DATA_TYPE = "multipart/form-data";

    private static final String PARAM_KEY_FILE_DATA = "fileData";
    private static final String PARAM_KEY_UPLOAD_MANAGEMENT_NUMBER = "uploadManagementNumber";
    private static final String PARAM_KEY_USER_ID = "userId";
    private static final String PARAM_KEY_FILE_MANAGEMENT_NUMBER = "fileManagementNumber";
    private static final String PARAM_KEY_FOLDER_MANAGEMENT_NUMBER = "folderManagementNumber";
    private static final String PARAM_KEY_FILE_NAME = "fileName";
    private static final String PARAM_KEY_FILE_OWNER_ID = "fileOwnerId";
    private static final String PARAM_KEY_FILE_SIZE = "fileSize";
    private static final String PARAM_KEY_DUPLICATED_MODE = "dupMode";
    private static final String PARAM_KEY_CERTIFICATION_KEY = "certificationKey";
    private static final String PARAM_KEY_CERTIFICATION_ID = "certificationId";
    private static final String PARAM_KEY_ENCRYPT_ALTERNATIVE = "encryptAlternative";
    private static final String PARAM_KEY_CALL_TYPE = "callType";
    private static final String PARAM_KEY_SERVICE_CALLER_TYPE = "svcCallerType";
    private static final String PARAM_KEY_DEVICE_INFO = "devInfo";
    private static final String PARAM_KEY_NETWORK_INFO = "nwInfo";
    private static final String PARAM_KEY_OS_INFO = "osInfo";
    private static final String PARAM_KEY_DEVICE_MODEL = "devModel";
    private static final String PARAM_KEY_CARRIER_TYPE = "carrierType";

    private static final String PARAM_VALUE_DUPLICATED_MODE_RENAME = "R";
    private static final String PARAM_VALUE_DUPLICATED_MODE_OVERWITE = "O";

    private static final String PARAM_VALUE_CALL_TYPE_MOBILE = "M";
    private static final String PARAM_VALUE_SERVICE_CALL_TYPE_APP = "U";
    private static final String PARAM_VALUE_NETWORK_5G = "5G";
    private static final String PARAM_VALUE_NETWORK_4G = "4G";
    private static final String PARAM_VALUE_NETWORK_3G = "3G";
    private static final String PARAM_VALUE_NETWORK_WIFI = "WIFI";
    private static final String PARAM_VALUE_CARRIER_ETC = "E";
    private static final String PARAM_VALUE_CARRIER_LGU = "L";
    private static final String PARAM_VALUE_CARRIER_SKT = "S";
    private static final String PARAM_VALUE_CARRIER_KT = "K";
    /**
     * Last network type seen by the connectivity receiver. It is static, so it lasts as long as
     * the process, and it is -1 until the first broadcast, so a first report of mobile data also
     * pauses uploads.
     */
    private static int mBeforeConnectionState = -1;

    /**
     * Public static mirrors of the running task's percent and of the queue length; pause() reads
     * CURRENT_QUEUE_SIZE to decide whether to send an intent to the service at all.
     */
    public static Integer CURRENT_PROGRESS = 0;
    public static Integer CURRENT_QUEUE_SIZE = 0;


    /**
     * Lets uriToMultipart report the bytes it has written; onRequestProgress gets the running
     * total for the current pass and the full file length.
     */
    public interface SinkListener {
        void onRequestProgress(long writeBytes, long contentLength);
        void onError();
    }
    private UploadFileTable     mDatabase;
    private RequestManager      mRequestManager;
    private AppPreferences      mAppPreferences;

    /**
     * Task most recently passed to start(). removeQueue sets it back to null when that task leaves
     * the queue, and the start, restart and pause branches read it to decide whether something is
     * running.
     */
    private UpdownInfo          mCurrentTask;
    /**
     * Tasks in arrival order, looked up by id through selectQueue in every upload callback, so a
     * task must still be here when its callbacks fire.
     */
    private LinkedList<UpdownInfo> mQueue;
    /**
     * Retrofit call of the current Uri upload, kept so the cancel action, a pause and a null
     * restart intent can cancel it.
     */
    private Call mCall;
    /**
     * Task id of the Uri upload in flight, or -1 when none; the Retrofit callbacks read it to find
     * the task and reset it to -1 once they handle the result.
     */
    private Long mCallId = -1L;
    /**
     * Bytes written in the current Uri pass, not counting doSize; reset to 0 by each
     * uploadMultipart call and saved as the done size on completion or final failure.
     */
    private Long mUploadedSize = 0L;



    //================================================================================
    // Constructor
    //================================================================================

    public UploadManagerService() {
        // The list is never replaced after this, so getQueue callers keep seeing the same live
        // list.
        mQueue = new LinkedList<>();
    }

    //================================================================================
    // Interface
    //================================================================================

    public static long start(Context context, UpdownInfo info) {
        // Inserts a ready row before the service sees the task and takes the task id from the last
        // path segment of the Uri the table returns. A Uri source also stores name and size, a
        // path source only the path. The same id later names the gotev upload, which is how
        // callbacks map back to the task.
        Logger.d(TAG, "upload >> ready");
        Logger.d(TAG, "upload >> ready >> file path " + info.filePath);
        Logger.d(TAG, "upload >> ready >> server path " + info.serverPath);
        Logger.d(TAG, "upload >> ready >> folder number " + info.folderNumber);

        if (info.uploadUri != null)
            info.taskId = Long.valueOf(UploadFileTable.getInstance(context).insertToDatabaseForReady(info.uploadUri, info.folderNumber, info.serverPath, info.fileName, info.fileSize).getLastPathSegment());
        else
            info.taskId = Long.valueOf(UploadFileTable.getInstance(context).insertToDatabaseForReady(info.filePath, info.folderNumber, info.serverPath).getLastPathSegment());

        Logger.d(TAG, "upload >> ready >> task id " + info.taskId);

        Intent startIntent = new Intent(context, UploadManagerService.class);

        startIntent.setAction("com.valnetor.webhard.android.upload.start");
        startIntent.putExtra("com.valnetor.webhard.android.upload::info", Parcels.wrap(UpdownInfo.class, info));

        context.startService(startIntent);
        return info.taskId;
    }

    /**
     * Like start() it inserts a row and assigns the task id, but it also marks the row READY and
     * sends the enqueue action, which only appends to the queue; the task runs when nextQueue
     * reaches it.
     */
    public static void enqueue(Context context, UpdownInfo info) {

        if (info.uploadUri != null)
            info.taskId = Long.valueOf(UploadFileTable.getInstance(context).insertToDatabaseForReady(info.uploadUri, info.folderNumber, info.serverPath, info.fileName, info.fileSize).getLastPathSegment());
        else
            info.taskId = Long.valueOf(UploadFileTable.getInstance(context).insertToDatabaseForReady(info.filePath, info.folderNumber, info.serverPath).getLastPathSegment());


        Logger.d(TAG, "upload >> enqueue");
        Logger.d(TAG, "upload >> enqueue >> task id " + info.taskId);

        UploadFileTable.getInstance(context).updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_READY);

        Intent enqueueIntent = new Intent(context, UploadManagerService.class);

        enqueueIntent.setAction("com.valnetor.webhard.android.upload.enqueue");
        enqueueIntent.putExtra("com.valnetor.webhard.android.upload::info", Parcels.wrap(UpdownInfo.class, info));

        context.startService(enqueueIntent);
    }

    /**
     * Sends already-known tasks, each wrapped with Parcels, as one list extra; it writes nothing
     * to the database itself, leaving the READY update to onStartCommand.
     */
    public static void restart(Context context, ArrayList<UpdownInfo> infos) {
        Logger.d(TAG, "upload >> restart");
        Logger.d(TAG, "upload >> restart >> size " + infos.size());

        ArrayList<Parcelable> info_array = new ArrayList<Parcelable>();

        for (UpdownInfo info : infos) {
            info_array.add(Parcels.wrap(UpdownInfo.class, info));
        }

        Intent restartIntent = new Intent(context, UploadManagerService.class);
        restartIntent.setAction("com.valnetor.webhard.android.upload.restart");
        restartIntent.putExtra("com.valnetor.webhard.android.upload::infos", info_array);
        context.startService(restartIntent);
    }
    /**
     * System pause of whatever is running. Nothing is sent when CURRENT_QUEUE_SIZE is 0, so a
     * switch to mobile data does not start an idle service. On Android O and later it uses
     * startForegroundService, a contract onCreate meets by calling startForeground through
     * makeNotiChannel.
     */
    public static void pause(Context context) {
        Logger.d(TAG, "jdx upload >> pause system");
        Intent pauseIntent = new Intent(context, UploadManagerService.class);
        pauseIntent.setAction("com.valnetor.webhard.android.upload.pause.system");
        if(CURRENT_QUEUE_SIZE > 0){
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(pauseIntent);
            }
            else{
                context.startService(pauseIntent);
            }
        }
    }
    /**
     * Carries the task to pause; onStartCommand compares its id with mCurrentTask to choose
     * between stopping the live upload and only dropping a waiting task from the queue.
     */
    public static void pauseUser(Context context, UpdownInfo info) {
        Logger.d(TAG, "upload >> pause user");
        Intent pauseIntent = new Intent(context, UploadManagerService.class);
        pauseIntent.setAction("com.valnetor.webhard.android.upload.pause.user");
        pauseIntent.putExtra("com.valnetor.webhard.android.upload::info", Parcels.wrap(UpdownInfo.class, info));
        context.startService(pauseIntent);
    }

    /**
     * Marks the row READY first, then sends the resume action, which onStartCommand handles
     * exactly like start: the task runs at once when nothing is current or the queue is empty,
     * otherwise it waits.
     */
    public static void resume(Context context, UpdownInfo info) {
        Logger.d(TAG, "upload >> resume");
        Logger.d(TAG, "upload >> resume >> task id " + info.taskId);
        Logger.d(TAG, "upload >> resume >> file path " + info.filePath);
        Logger.d(TAG, "upload >> resume >> folder number " + info.folderNumber);

        UploadFileTable.getInstance(context).updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_READY);

        Intent resumeIntent = new Intent(context, UploadManagerService.class);
        resumeIntent.setAction("com.valnetor.webhard.android.upload.resume");
        resumeIntent.putExtra("com.valnetor.webhard.android.upload::info", Parcels.wrap(UpdownInfo.class, info));
        context.startService(resumeIntent);
    }

    /**
     * Only sends the request and returns true at once; whether the row is deleted right away or
     * later through a cancel callback is decided in onStartCommand.
     */
    public static boolean cancel(Context context, long taskId) {
        Intent cancelIntent = new Intent(context, UploadManagerService.class);
        cancelIntent.setAction("com.valnetor.webhard.android.upload.cancel");
        cancelIntent.putExtra("com.valnetor.webhard.android.upload::task::id", taskId);
        context.startService(cancelIntent);

        return true;
    }

    //================================================================================
    // Service
    //================================================================================

    @Override
    public void onCreate() {
        // The gotev namespace and pool size are set here, before any upload request is built in
        // this service.
        super.onCreate();

        Logger.d(TAG, "onCreate >> ");
        UploadService.NAMESPACE = "com.valnetor.webhard.android";
        UploadService.UPLOAD_POOL_SIZE = 100;

        mRequestManager = RequestManager.getInstance(getApplicationContext());
        mAppPreferences = AppPreferences.getInstance(getApplicationContext());
        mDatabase       = UploadFileTable.getInstance(getApplicationContext());

        // Registered on the application context; onDestroy unregisters from the same context,
        // which the receiver must be removed from.
        getApplicationContext().registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        makeNotiChannel();
    }
    /**
     * Creates a silent channel on Android O and later, then builds a minimal ongoing notification
     * that opens WHMainActivity and calls startForeground with id 2. IMPORTANCE_NONE and
     * PRIORITY_MIN keep it out of sight while the service stays in the foreground.
     */
    private void makeNotiChannel(){
        //Notification Channel Setting
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel;
            String id = "com.valnetor.webhard.android.uploadchannel";
            CharSequence name = "webhard 3.0";
            String description = "webhard 3.0";
            int importance = NotificationManager.IMPORTANCE_NONE;
            mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(false);
            mChannel.setShowBadge(false);
            mChannel.enableVibration(false);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        //Notification Setting
        Intent notificationIntent = new Intent(this, WHMainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, "com.valnetor.webhard.android.uploadchannel")
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Webhard")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .build();
        startForeground(2, notification);
        Logger.d(TAG, "jdx upload service oncreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistered before leaving the foreground so no connectivity broadcast reaches a
        // destroyed service.
        getApplicationContext().unregisterReceiver(mNetworkChangeReceiver);
        stopForeground(true);
        Logger.d(TAG, "RAI upload service onDestroy");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.d(TAG, "jdx upload service onTrimMemory");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.d(TAG, "RAI upload service onTaskRemoved");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get a new UpdownTrigger built around this service on each bind.
        return new UpdownTrigger(this);
    }

    /**
     * Dispatches on the action sent by the static helpers, taking this object's lock for the queue
     * changes in the start, restart and enqueue branches. Handled actions return START_STICKY, so
     * the system recreates the service after a kill; that recreation arrives with a null intent,
     * handled in the first branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service. All running work is cancelled and
        // rows still STARTING become PAUSE_SYSTEM so they can be resumed; notifications are
        // cleared one second later on the main looper, and START_NOT_STICKY asks the system not to
        // recreate the service for this case.
        if (intent == null) {
            Logger.d(TAG, "upload >> onStartCommand >> intent >> null");
            // 업로드 진행 중 종료된 경우 mCall 업로드 중단 처리
            UploadService.stopAllUploads();
            mRequestManager.cancelAll();
            if(mCall != null) mCall.cancel();

            mAppPreferences.putDestroyed(false);
            mDatabase.updateWithStatus(WHUpdownModel.FILE_STATE_STARTING, WHUpdownModel.FILE_STATE_PAUSE_SYSTEM);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
                    notificationManagerCompat.cancelAll();


                }
            }, 1000);

            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        // start and resume share this path. fromAction records which action last touched the task;
        // the cancel callbacks read it later to choose between a pause and a delete.
        if (action.equals("com.valnetor.webhard.android.upload.start") || action.equalsIgnoreCase("com.valnetor.webhard.android.upload.resume")) {
            UpdownInfo info = Parcels.unwrap(extras.getParcelable("com.valnetor.webhard.android.upload::info"));

            info.fromAction = action;

            Logger.d(TAG, "upload >> start >> task Id  : " + info.taskId);
            synchronized (this) {
                // Starts at once only when nothing is current or the queue is empty; the task is
                // appended either way, so a started task also sits in the queue where nextQueue
                // and selectQueue find it.
                if (mCurrentTask == null || mQueue.isEmpty()) {
                    Logger.d(TAG, "upload >> start >> 현재 작업이 없는 경우 업로드 시작 처리");
                    start(info);
                }
                mQueue.add(info);
                CURRENT_QUEUE_SIZE = mQueue.size();
            }

        } else if (action.equals("com.valnetor.webhard.android.upload.cancel")) {
            // A task counts as running only if it is queued and its row is STARTING. Then the
            // server lookup, the gotev upload with this id and the Retrofit call are cancelled,
            // and the row is removed later by whichever cancel callback fires, which reads
            // fromAction as the cancel action and deletes. Otherwise the task is removed and its
            // row deleted here, with no broadcast.
            long taskId = extras.getLong("com.valnetor.webhard.android.upload::task::id");

            Logger.d(TAG, "upload >> stop >> task Id " + taskId);

            WHUpdownModel model = mDatabase.select(taskId);
            UpdownInfo updownInfo = selectQueue(taskId);

            if (updownInfo != null && model != null && model.getStatus() == WHUpdownModel.FILE_STATE_STARTING) {
                updownInfo.fromAction = action;
                mRequestManager.cancel(updownInfo);
                UploadService.stopUpload(String.valueOf(taskId));
                if(mCall != null) mCall.cancel();
            } else {
                removeQueue(taskId);
                mDatabase.delete(taskId);
            }

        } else if (action.equals("com.valnetor.webhard.android.upload.restart")) {
            ArrayList<Parcelable> array_parcels = extras.getParcelableArrayList("com.valnetor.webhard.android.upload::infos");

            // A missing list is reported as an unknown system error, and the service asks not to
            // be restarted for it.
            if (array_parcels == null) {
                Logger.d(TAG, "upload >> restart >> error : info's is null");
                errorBroadcast(BaseModel.CODE_ERROR_UNKNOWN_SYSTEM_ERROR, getApplicationContext().getString(R.string.toast_unknown_system_error));
                return START_NOT_STICKY;
            }

            Logger.d(TAG, "upload >> restart >> size : " + array_parcels.size());

            synchronized (this) {
                for (Parcelable par : array_parcels) {
                    UpdownInfo info = Parcels.unwrap(par);

                    info.fromAction = action;

                    // 대기열이 있는지 여부
                    if (selectQueue(info.taskId) != null) {
                        Logger.d(TAG, "upload >> exist queue : " + info.taskId);
                        continue;
                    }

                    // Status is written after the duplicate check, so a task already queued, the
                    // running one too, keeps its status.
                    mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_READY);

                    // Only the first task of a batch can start here. Example: empty queue and no
                    // current task with three tasks gives the first a start because the queue is
                    // empty; the second and third then see a current task and a non-empty queue,
                    // so they wait.
                    if (mCurrentTask == null || mQueue.isEmpty()) {
                        start(info);
                    }
                    mQueue.add(info);
                }
                CURRENT_QUEUE_SIZE = mQueue.size();
            }
        } else if (action.equals("com.valnetor.webhard.android.upload.pause.system") || action.equals("com.valnetor.webhard.android.upload.pause.user")) {
            Logger.d(TAG, "upload >> pause start");
            // Only a user pause carries a task; a system pause leaves pauseInfo null and targets
            // whatever is running.
            UpdownInfo pauseInfo = null;
            if (action.equals("com.valnetor.webhard.android.upload.pause.user")) {
                pauseInfo = Parcels.unwrap(extras.getParcelable("com.valnetor.webhard.android.upload::info"));
            }
            if (pauseInfo != null && (mCurrentTask == null || mCurrentTask.taskId != pauseInfo.taskId)) {
                // A user pause of a task that only waits takes it out of the queue. Its row
                // already holds 102 from UpdownTrigger.
                removeQueue(pauseInfo.taskId);
            } else if (mCurrentTask == null) {
                Logger.d(TAG, "upload >> current task is null");
            } else {
                // Tagging the running task with the action makes onCancelled or the Retrofit
                // onFailure record PAUSE_SYSTEM or PAUSE_USER instead of deleting the row.
                // stopAllUploads stops every gotev upload, not only this task's.
                mCurrentTask.fromAction = action;
                UploadService.stopAllUploads();
                if(mCall != null) mCall.cancel();
            }
        } else if (action.equals("com.valnetor.webhard.android.upload.enqueue")) {
            synchronized (this) {
                // Appends without starting; the task waits until nextQueue reaches it.
                UpdownInfo info = Parcels.unwrap(extras.getParcelable("com.valnetor.webhard.android.upload::info"));

                Logger.d(TAG, "upload >> enqueue >> task Id " + info.taskId);

                mQueue.add(info);
            }
        }

        return START_STICKY;
    }

    /**
     * Called when the upload-server lookup fails; the task is the request's tag. A lost connection
     * marks it PAUSE_USER and empties the whole queue without starting anything. Any other error
     * marks it FAILED, reports the server's error body when it parses as BaseModel, and moves on
     * with nextQueue.
     */
    @Override
    public void onRequestError(Request request, VolleyError error) {
        Logger.e(TAG, "upload >> request server info failed", error);

        UpdownInfo info = (UpdownInfo)request.getTag();

        stopBroadcast(info.taskId, info);

        if (error instanceof NoConnectionError) {
            mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_PAUSE_USER);
            mQueue.clear();
        } else {
            mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_FAILED);
            //서버에 업로드 요청 중 Exception 발생 시 에러팝업 보여주도록
            if(error.networkResponse != null && error.networkResponse.data != null) {
                try {
                    // A parse failure is only printed, so a non-JSON error body still reaches
                    // nextQueue below.
                    BaseModel model_error = new Gson().fromJson(new String(error.networkResponse.data), BaseModel.class);
                    String err_code = model_error.getCode();
                    String err_message = model_error.getResult();
                    Logger.e(TAG, "upload >> error code : "+model_error.getCode());
                    Logger.e(TAG, "upload >> error message : "+model_error.getResult());

                    errorBroadcast(err_code, err_message);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            nextQueue(info.taskId);
        }
    }

    /**
     * Second step of a task: the server answered where and how to upload. The reply is checked,
     * its numbers copied into the task, the resume offset chosen, and the upload begun.
     */
    @Override
    public void onRequestSuccess(Request request, UploadServerInfoModel response) {
        UpdownInfo info = (UpdownInfo)request.getTag();

        String resultCode = response.getCode();
        String resultMessage = response.getResult();

        // Any failed check ends the task as FAILED with the server's code and message and moves on
        // to the next task.
        if (!verifyServerInfo(response)) {
            Logger.w(TAG, "upload >> server error >> " + resultCode + " / " + resultMessage);

            mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_FAILED);
            stopBroadcast(info.taskId, info);
            errorBroadcast(resultCode, resultMessage);
            nextQueue(info.taskId);

            return;
        }

        UploadServerInfoModel.FileUploadOperation fileUploadOperation = response.getFileUploadOperation();
        FileInfoModel duplicatedFile = response.getDuplicatedFile();

        Logger.d(TAG, "upload >> server url : " + fileUploadOperation.uploadUrl);
        Logger.d(TAG, "upload >> upload number : " + fileUploadOperation.uploadManagementNumber);

        info.serverUrl = fileUploadOperation.uploadUrl;
        info.managementNumber = fileUploadOperation.uploadManagementNumber;
        info.folderNumber = fileUploadOperation.folderManagementNumber;

        // When the server's view of the file does not allow a resume, any cached partial copy is
        // deleted and the upload starts from byte 0; otherwise doSize takes the server's uploaded
        // count. Example: local size 1000, server size 1000 and uploadSize 400 give doSize 400,
        // while a server uploadSize of 1000 or a different size gives 0.
        if (!checkServerData(info, fileUploadOperation)) {

            // 캐쉬 삭제
            if (info.cachePath != null) {
                File file = new File(info.cachePath);
                if (file.exists()) file.delete();
            }
            info.cachePath = null;
            info.doSize = 0L;

        } else {
            info.doSize = fileUploadOperation.uploadSize;
        }

        // Name and size now come from the server, replacing the local values; retryCount is reset
        // so the Retrofit path gets a fresh set of attempts.
        info.fileName = fileUploadOperation.fileName;   // 인코딩된 파일명 info에 대입
        info.fileSize = fileUploadOperation.fileSize;
        info.retryCount = 0;
        Logger.e(TAG, "fileName = " + info.fileName);
        try {
            // If decoding throws, the encoded name assigned above stays in place.
            info.fileName = URLDecoder.decode(fileUploadOperation.fileName, "UTF-8");   // 디코딩
        }catch(Exception e){
            e.printStackTrace();
        }
        Logger.e(TAG, "fileName = " + info.fileName);

        // 동일파일명인 경우 실행
        if (duplicatedFile != null) {
            Logger.w(TAG, "upload >> exist file >> " + duplicatedFile.fileName);
        }

        // Sent before the upload begins so listeners can show the task as running.
        startBroadcast(info.taskId);

        // uploadMultipart throws for a malformed server URL, a failed cache copy or file errors; a
        // FileNotFoundException also adds its own error broadcast.
        try {
            uploadMultipart(info);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "upload >> system error", e);

            mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_FAILED);
            stopBroadcast(info.taskId, info);
            if (e instanceof FileNotFoundException) {
                errorBroadcast(BaseModel.CODE_ERROR_FILE_NOT_EXIST, getString(R.string.toast_not_found_file));
            }
            nextQueue(info.taskId);
        }
    }

    /**
     * Reached when the lookup is cancelled, as the cancel action does through
     * mRequestManager.cancel: the row is deleted, the next task started, and only then listeners
     * told.
     */
    @Override
    public void onRequestCanceled(Request request) {
        Logger.w(TAG, "upload >> canceled : " + request.getUrl());

        UpdownInfo info = (UpdownInfo)request.getTag();

        mDatabase.delete(info.taskId);
        nextQueue(info.taskId);
        cancelBroadcast(info);
    }

    //================================================================================
    // Network Change Detectors
    //================================================================================
    BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every connectivity change sets the data warning flag, but uploads pause only on a
            // switch from another state to mobile data. Example: Wi-Fi then mobile pauses; mobile
            // then mobile again does nothing; mobile then Wi-Fi resumes nothing.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                ((WHApplication) context.getApplicationContext()).setShowDataWarningFlag(true);

                int networkType = NetworkUtils.getConnectivityStatus(context);

                Logger.d(TAG, "network type change >> " + networkType);
                if(mBeforeConnectionState != NetworkUtils.TYPE_MOBILE) {
                    if (networkType == NetworkUtils.TYPE_MOBILE) {
                        pause(context);
                    }
                }
                mBeforeConnectionState = networkType;
            }
        }
    };

    /**
     * gotev uses the task id as the upload id, so it parses back to a task. Progress covers the
     * whole file by adding the bytes already on the server to this pass. If the task is no longer
     * queued, the library's own percentage for this pass is used instead.
     */
    @Override
    public void onProgress(UploadInfo uploadInfo) {
        long taskId = Long.valueOf(uploadInfo.getUploadId());
        UpdownInfo info = selectQueue(taskId);
        int progress;
        if ( info != null ) {
            // Example: doSize 200, 300 bytes sent now and fileSize 1000 give (500 / 1000) * 100 =
            // 50; the int cast truncates, so 333 of 1000 gives 33.
            progress = (int) (((float) (uploadInfo.getUploadedBytes() + info.doSize) / info.fileSize) * 100);
        } else {
            progress = uploadInfo.getProgressPercent();
        }
        Logger.d(TAG, "upload >> progress : " + progress);
        CURRENT_PROGRESS = progress;
        progressBroadcast(taskId, progress);
    }

    /**
     * The gotev upload failed after its own retries. The row is marked FAILED and keeps this
     * pass's sent bytes as its done size. nextQueue runs before the stop broadcast, so the next
     * task is already requested when listeners hear of the failure.
     */
    @Override
    public void onError(UploadInfo uploadInfo, Exception exception) {
        Logger.e(TAG, "upload >> upload failed! : " + exception.getMessage(), exception);

        long taskId = Long.valueOf(uploadInfo.getUploadId());
        UpdownInfo info = selectQueue(taskId);

        mDatabase.updateStatusToDatabase(taskId, WHUpdownModel.FILE_STATE_FAILED);
        mDatabase.updateDoSizeToDatabase(taskId, uploadInfo.getUploadedBytes());

        nextQueue(taskId);
        stopBroadcast(taskId, info);
    }

    /**
     * The HTTP exchange finished; whether the upload succeeded is decided by the code in the JSON
     * body. The queue advances first, then the row is marked COMPLETE or FAILED and any cache copy
     * made for a resume is removed.
     */
    @Override
    public void onCompleted(UploadInfo uploadInfo, ServerResponse serverResponse) {
        Logger.d(TAG, "upload >> upload completed : " + serverResponse.getBodyAsString());

        long taskId = Long.valueOf(uploadInfo.getUploadId());
        UpdownInfo info = selectQueue(taskId);

        // A completion for a task no longer in the queue is reported as a system error; nextQueue
        // still runs to keep the queue moving.
        if (info == null) {
            Logger.e(TAG, "upload >> completed system error");
            errorBroadcast(BaseModel.CODE_ERROR_UNKNOWN_SYSTEM_ERROR, getApplicationContext().getString(R.string.toast_unknown_system_error));
            nextQueue(taskId);
            return;
        }

        // 업로드 데이터 확인
        mDatabase.updateDoSizeToDatabase(taskId, uploadInfo.getUploadedBytes());

        // info was fetched above, so it stays usable after nextQueue removes it from the queue.
        nextQueue(info.taskId);

        UploadCompleteModel model = new Gson().fromJson(serverResponse.getBodyAsString(), UploadCompleteModel.class);
        String code = model.getCode();
        String result = model.getResult();
        Log.d(TAG, "code = " + code + ", message = " + result);

        // Only BaseModel.CODE_SUCCESS, compared without case, counts as success. The storage-size
        // code travels inside the stop broadcast with the app's own text instead of a separate
        // error broadcast.
        if (code.equalsIgnoreCase(BaseModel.CODE_SUCCESS)) {
            Log.d(TAG, "upload >> database >> status : " + taskId + ", complete");
            completeBroadcast(taskId, info);
            mDatabase.updateStatusToDatabase(taskId, WHUpdownModel.FILE_STATE_COMPLETE);
        } else {
            mDatabase.updateStatusToDatabase(taskId, WHUpdownModel.FILE_STATE_FAILED);
            // 저장 공간 오류는 앱 문구로 에러팝업/토스트 표시
            if("44010".equals(code)){
                model.setResult(getString(R.string.toast_format_server_error_stroage_size));
                stopBroadcast(taskId, info, model);
            }
            else {
                stopBroadcast(taskId, info);
                errorBroadcast(code, result);
            }
        }
        // 캐쉬 삭제
        if (info.cachePath != null) {
            File file = new File(info.cachePath);
            if (file.exists()) file.delete();
        }
    }
    /**
     * Returns the live list itself, so callers see later changes and are not covered by this
     * service's lock.
     */
    public List getQueue() {
        return mQueue;
    }

    /**
     * The gotev upload was stopped by stopUpload or stopAllUploads, and fromAction decides the
     * outcome. A system pause keeps the task resumable and removes it without starting the next
     * task, so queued tasks after it wait. A user pause records PAUSE_USER and moves on. Anything
     * else, including cancel, deletes the row.
     */
    @Override
    public void onCancelled(UploadInfo uploadInfo) {
        Logger.d(TAG, "upload >> canceled");

        long taskId = Long.valueOf(uploadInfo.getUploadId());
        UpdownInfo info = selectQueue(taskId);

        if (info == null) {
            Logger.e(TAG, "upload >> canceled system error!");
            errorBroadcast(BaseModel.CODE_ERROR_UNKNOWN_SYSTEM_ERROR, getApplicationContext().getString(R.string.toast_unknown_system_error));
            nextQueue(taskId);
            return;
        }

        long uploadSize = uploadInfo.getUploadedBytes() + info.doSize;
        long fileSize = info.fileSize;

        Logger.d(TAG, "upload >> from action : " + info.fromAction + ", upload size: " + uploadSize+"/" + fileSize);

        if (info.fromAction.equals("com.valnetor.webhard.android.upload.pause.system")) {
            mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_PAUSE_SYSTEM);
            removeQueue(info.taskId);
            pauseBroadcast(info);
        } else if (info.fromAction.equals("com.valnetor.webhard.android.upload.pause.user")) {
            mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_PAUSE_USER);
            nextQueue(info.taskId);
            pauseBroadcast(info);
        } else {
            mDatabase.delete(taskId);

            nextQueue(info.taskId);
            cancelBroadcast(info);
        }
    }

    //================================================================================
    // Private
    //================================================================================

    private void nextQueue(long taskId) {
        // removeQueue also clears mCurrentTask when it removes the current task. Whatever is then
        // at the head of mQueue is started.
        if (mQueue.size() > 0) {
            // The size check only skips a scan; removeQueue already returns false for an id it
            // does not hold.
            Logger.d(TAG, "upload >> remove queue");
            removeQueue(taskId);
        }

        if (!mQueue.isEmpty()) {
            Logger.d(TAG, "upload >> next queue");

            // getFirst, not a removal: the started task stays queued until its own outcome calls
            // nextQueue.
            UpdownInfo info = mQueue.getFirst();
            start(info);
        }
    }

    /**
     * Removes the first task with this id, clears mCurrentTask if that was it, refreshes
     * CURRENT_QUEUE_SIZE, and returns whether one was found.
     */
    private boolean removeQueue(long taskId) {
        boolean removeFlag = false;

        for (UpdownInfo updownInfo : mQueue) {
            if (updownInfo.taskId == taskId) {
                synchronized (this) {
                    // The break right after remove ends the for-each before its iterator advances,
                    // which would otherwise throw ConcurrentModificationException.
                    mQueue.remove(updownInfo);
                    if (updownInfo == mCurrentTask) mCurrentTask = null;
                    CURRENT_QUEUE_SIZE = mQueue.size();
                    removeFlag = true;
                    break;
                }
            }
        }

        return removeFlag;
    }

    /**
     * Returns the first queued task with this id, or null; it takes the same lock the queue
     * changes in onStartCommand use.
     */
    private synchronized UpdownInfo selectQueue(long taskId) {
        UpdownInfo info = null;

        for (UpdownInfo updownInfo : mQueue) {
            if (updownInfo.taskId == taskId) {
                info = updownInfo;
                break;
            }
        }

        return info;
    }
    /**
     * Builds a streaming body for a content Uri that skips the bytes already uploaded. The query
     * only confirms the resolver has a row for the Uri, and null comes back when it gives no
     * cursor or an empty one. The stream itself is opened in writeTo, each time the body is
     * written.
     */
    public RequestBody uriToMultipart(Uri uri, Long contentLength, Long skipSize, SinkListener sinkListener, ContentResolver contentResolver){
        Cursor returnCursor =
                contentResolver.query(uri, null, null, null, null);
        if (returnCursor != null) {
            if (returnCursor.moveToNext()) {
                RequestBody requestBody = new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        return MediaType.parse(contentResolver.getType(uri));
                    }

                    @Override
                    public long contentLength() {
                        // Declares only the remaining bytes. Example: contentLength 1000 and
                        // skipSize 400 declare 600, which must match what writeTo sends after
                        // skipping.
                        return contentLength-skipSize;
                    }

                    @Override
                    public void writeTo(BufferedSink bufferedSink) {
                        try {
                            InputStream source = contentResolver.openInputStream(uri); // file uri to stream
                            try {
                                // total counts bytes of this pass only; the listener in
                                // uploadMultipart adds doSize itself.
                                long total = 0;
                                if(skipSize>0){
                                    source.skip(skipSize);
                                }
                                int read;
                                byte[] buffer = new byte[4096];
                                while ((read = source.read(buffer)) != -1) {
                                    bufferedSink.write(buffer, 0, read);
                                    total+=read;
                                    // Called once per read of up to 4096 bytes, with the full file
                                    // length rather than the declared body length.
                                    sinkListener.onRequestProgress(total,contentLength);
                                }
                            } catch (IOException e) {
                                // Errors go to sinkListener.onError instead of out of writeTo.
                                e.printStackTrace();
                                sinkListener.onError();
                            } finally {
                                source.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sinkListener.onError();
                        }
                    }
                };
                // The cursor is closed as soon as the body exists, since it served only as an
                // existence check.
                returnCursor.close();
                return requestBody;
            }
            returnCursor.close();
        }
        return null;
    }
    /**
     * Chooses the transport by source: a Uri with no file path goes through Retrofit with a
     * streaming body, a file path through gotev. Both send the same form fields and, when 0 <
     * doSize < fileSize, resume from doSize.
     */
    private void uploadMultipart(UpdownInfo info) throws IOException{

        String sessionId = mAppPreferences.getSessionId();
        String userId = mAppPreferences.getUserId();

        String path = info.filePath;
        Uri uri = info.uploadUri;

        if ((path == null || path.equals("")) && uri != null) {
            URL serverURL = new URL(info.serverUrl);// 서버 URL
            // Retrofit needs a base URL, so the server URL is split into scheme plus authority,
            // and its path is passed to the call separately.
            String baseUrl = String.format("%s://%s", serverURL.getProtocol(), serverURL.getAuthority());
            String encodedPath = serverURL.getPath();
            mUploadedSize = 0L;

            Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            // The same authorization value is sent on the gotev path below.
            String authorization = String.format("BeforeBearer %s", sessionId);
            //다른 파라미터값들 초기화
            RequestBody uploadManagementNumber = RequestBody.create(
                    MediaType.parse("text/plain"), String.valueOf(info.managementNumber));

            RequestBody certificationKey = RequestBody.create(
                    MediaType.parse("text/plain"), Config.getCertKey(getApplicationContext()));

            RequestBody certificationId = RequestBody.create(
                    MediaType.parse("text/plain"), "webhard3.0");
            RequestBody userIdData = RequestBody.create(
                    MediaType.parse("text/plain"), userId);

            RequestBody folderManagementNumber = RequestBody.create(
                    MediaType.parse("text/plain"), String.valueOf(info.folderNumber));

            RequestBody fileName = RequestBody.create(
                    MediaType.parse("text/plain"), URLEncoder.encode(info.fileName,"UTF-8"));

            RequestBody fileSize = RequestBody.create(
                    MediaType.parse("text/plain"), String.valueOf(info.fileSize));

            RequestBody callType = RequestBody.create(
                    MediaType.parse("text/plain"), PARAM_VALUE_CALL_TYPE_MOBILE);

            // Skip count for the stream; a done size of 0, or of at least the full size, sends the
            // whole file.
            long uploadSize = 0;
            if (info.doSize > 0 && info.doSize < info.fileSize) uploadSize = info.doSize;

            // Progress looks the task up through mCallId rather than the captured info. Example:
            // doSize 400, fileSize 1000 and 250 written give 65; once mCallId is reset the
            // fallback divides 250 by the full size passed as contentLength, giving 25.
            RequestBody requestFile = uriToMultipart(uri, info.fileSize, uploadSize, new SinkListener() {
                @Override
                public void onRequestProgress(long writeBytes, long contentLength) {
                    mUploadedSize = writeBytes;
                    UpdownInfo info = selectQueue(mCallId);
                    int tempProgress;
                    if(info != null){
                        tempProgress = (int) (((float) (mUploadedSize + info.doSize) / info.fileSize) * 100);
                    } else {
                        tempProgress = (int) (((float) (mUploadedSize) / contentLength) * 100);
                    }
                    CURRENT_PROGRESS = tempProgress;
                    progressBroadcast(mCallId, tempProgress);
                }

                @Override
                public void onError() {
                }
            },getContentResolver());

            MultipartBody.Part filePart = MultipartBody.Part.createFormData(PARAM_KEY_FILE_DATA, URLEncoder.encode(info.fileName), requestFile);

            UploadInterface uploadInterface = retrofit.create(UploadInterface.class);
            // The Range is one-based from doSize + 1 to fileSize: doSize 400 and fileSize 1000
            // give bytes=401-1000/1000.
            if (info.doSize > 0 && info.doSize < info.fileSize){
                Locale locale = Locale.getDefault();
                String strRange = String.format(locale, "bytes=%d-%d/%d", info.doSize + 1, info.fileSize, info.fileSize);
                mCall = uploadInterface.uploadResume(encodedPath, authorization,strRange,
                        uploadManagementNumber, //파라미터 매겨변수 값들 입력
                        certificationKey, certificationId, userIdData,
                        folderManagementNumber, fileName, fileSize,callType, filePart);
            }
            else {
                mCall = uploadInterface.upload(encodedPath, authorization,
                        uploadManagementNumber, //파라미터 매겨변수 값들 입력
                        certificationKey, certificationId, userIdData,
                        folderManagementNumber, fileName, fileSize,callType, filePart);
            }
            // Set after the call is built so the progress listener and callbacks can find the
            // task; only one Uri upload is tracked at a time.
            mCallId = info.taskId;
            mCall.enqueue(new Callback() {
                // A 2xx reply is turned into UploadCompleteModel through Gson and JSONObject. Any
                // other status, or a JSON failure, goes to onFailure with no throwable, which
                // counts as a retryable failure because the call was not cancelled.
                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        try {
                            //response 객체를 json 으로 변환
                            JSONObject jsonObject = new JSONObject(new Gson().toJson(response.body()));
                            UploadCompleteModel model = new Gson().fromJson(jsonObject.toString(), UploadCompleteModel.class);

                            // mCallId is cleared before the lookup, so later progress reports from
                            // this call no longer find the task.
                            long taskId = mCallId;
                            mCallId = -1L;
                            UpdownInfo info = selectQueue(taskId);

                            if (info == null) {
                                Logger.e(TAG, "upload >> completed system error");
                                String errorMessage = getApplicationContext().getString(R.string.toast_unknown_system_error);
                                errorBroadcast(BaseModel.CODE_ERROR_UNKNOWN_SYSTEM_ERROR, errorMessage);
                                nextQueue(taskId);
                                return;
                            }

                            // 업로드 데이터 확인
                            mDatabase.updateDoSizeToDatabase(taskId, mUploadedSize);

                            // The queue advances before the result code is read, the same order as
                            // onCompleted.
                            nextQueue(info.taskId);

                            String code = model.getCode();
                            String message = model.getResult();
                            Log.d(TAG, "code = " + code + ", message = " + message);

                            if (code.equalsIgnoreCase(BaseModel.CODE_SUCCESS)) {
                                Log.d(TAG, "upload >> database >> status : " + taskId + ", complete");
                                completeBroadcast(taskId, info);
                                mDatabase.updateStatusToDatabase(taskId, WHUpdownModel.FILE_STATE_COMPLETE);
                            } else {
                                mDatabase.updateStatusToDatabase(taskId, WHUpdownModel.FILE_STATE_FAILED);
                                // 저장 공간 오류는 앱 문구로 에러팝업/토스트 표시
                                if ("44010".equals(code)) {
                                    model.setResult(getString(R.string.toast_format_server_error_stroage_size));
                                    stopBroadcast(taskId, info, model);
                                } else {
                                    stopBroadcast(taskId, info);
                                    errorBroadcast(code, message);
                                }
                            }
                            // 캐쉬 삭제
                            if (info.cachePath != null) {
                                File file = new File(info.cachePath);
                                if (file.exists()) file.delete();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            onFailure(call, null);

                        }
                    } else {
                        onFailure(call, null);
                    }
                }

                // Cancelled calls follow the same fromAction rules as onCancelled. Other failures
                // retry: retryCount counts failures since onRequestSuccess reset it, so the upload
                // is tried at most three times. Example: failures one and two leave counts 1 and 2
                // and retry; the third reaches 3 and marks the task FAILED.
                @Override
                public void onFailure(Call call, Throwable t) {
                    if (call.isCanceled()) {
                        long taskId = mCallId;
                        mCallId = -1L;

                        UpdownInfo info = selectQueue(taskId);

                        if (info == null) {
                            Logger.e(TAG, "upload >> canceled system error!");
                            String errorMessage = getApplicationContext().getString(R.string.toast_unknown_system_error);
                            errorBroadcast(BaseModel.CODE_ERROR_UNKNOWN_SYSTEM_ERROR, errorMessage);
                            nextQueue(taskId);
                            return;
                        }

                        if (info.fromAction.equals("com.valnetor.webhard.android.upload.pause.system")) {
                            mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_PAUSE_SYSTEM);
                            removeQueue(taskId);
                            pauseBroadcast(info);
                        } else if (info.fromAction.equals("com.valnetor.webhard.android.upload.pause.user")) {
                            mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_PAUSE_USER);
                            nextQueue(taskId);
                            pauseBroadcast(info);
                        } else {
                            mDatabase.delete(taskId);

                            nextQueue(taskId);
                            cancelBroadcast(info);
                        }
                    } else {
                        long taskId = mCallId;
                        // info here is the task passed to uploadMultipart and captured by this
                        // callback.
                        info.retryCount++;
                        if (info.retryCount < 3) {
                            try {
                                // A retry rebuilds the whole request from the same doSize, so the
                                // bytes sent by the failed pass are sent again.
                                uploadMultipart(info);
                            }catch (Exception e) {
                                e.printStackTrace();
                                Logger.e(TAG, "upload >> system error", e);

                                mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_FAILED);
                                stopBroadcast(info.taskId, info);
                                if (e instanceof FileNotFoundException) {
                                    errorBroadcast(BaseModel.CODE_ERROR_FILE_NOT_EXIST, getString(R.string.toast_not_found_file));
                                }
                                nextQueue(info.taskId);
                            }
                        } else {
                            mCallId = -1L;

                            // The final failure looks the task up again by id, saves this pass's
                            // byte count as the done size and moves on.
                            UpdownInfo info = selectQueue(taskId);
                            mDatabase.updateStatusToDatabase(taskId, WHUpdownModel.FILE_STATE_FAILED);
                            mDatabase.updateDoSizeToDatabase(taskId, mUploadedSize);

                            nextQueue(taskId);
                            stopBroadcast(taskId, info);
                        }
                    }
                }
            });
        } else {
            // The task id doubles as the gotev upload id, which is how onProgress, onError,
            // onCompleted and onCancelled find the task again.
            MultipartUploadRequest multipartUploadRequest = new MultipartUploadRequest(getApplicationContext(), String.valueOf(info.taskId), info.serverUrl);
            multipartUploadRequest
                    .addHeader(HEADER_KEY_AUTHORIZATION, String.format("BeforeBearer %s", sessionId));

            // For a resume the source is copied into a new cache file named by the current time in
            // milliseconds, with doSize passed to FileUtils.copyFile, and that copy is uploaded
            // with the Range header. The copy's path is stored in the row, and gotev deletes the
            // file after a successful upload.
            if (info.doSize > 0 && info.doSize < info.fileSize) {
                String cache = new File(getApplicationContext().getCacheDir(), String.valueOf(DateTime.now().getMillis())).getPath();
                multipartUploadRequest
                        .addHeader(HEADER_KEY_RANGE, String.format(Locale.getDefault(), "bytes=%d-%d/%d", info.doSize + 1, info.fileSize, info.fileSize));
                multipartUploadRequest
                        .setAutoDeleteFilesAfterSuccessfulUpload(true);
                if (!FileUtils.copyFile(path, cache, info.doSize)) {
                    // A failed copy throws, which onRequestSuccess turns into a FAILED task.
                    throw new IOException("cache file copy failed");
                }
                mDatabase    .updateCacheToDatabase(info.taskId, cache);
                path = cache;
            }
            //다른 파라미터값들 초기화
            String uploadManagementNumber = String.valueOf(info.managementNumber),
                    certificationKey       = Config.getCertKey(getApplicationContext()),
                    certificationId         = "webhard3.0",
                    userIdData               = userId,
                    folderManagementNumber = String.valueOf(info.folderNumber),
                    fileName               = info.fileName,
                    fileSize               = String.valueOf(info.fileSize),
                    callType               = PARAM_VALUE_CALL_TYPE_MOBILE;

            Logger.e(TAG, "info.fileName = " + fileName);
            // The encoded name goes in the fileName field while the file part itself carries the
            // plain name.
            String encFileName = URLEncoder.encode(fileName, "UTF-8");   // 인코딩 파일명 URL-Safe
            Logger.e(TAG, "encFileName = " + encFileName);

            // setMaxRetries(2) lets gotev retry on its own before onError; setDelegate routes
            // every outcome back to this service.
            multipartUploadRequest
                    .addParameter(PARAM_KEY_UPLOAD_MANAGEMENT_NUMBER, uploadManagementNumber)
                    .addParameter(PARAM_KEY_CERTIFICATION_KEY, certificationKey)
                    .addParameter(PARAM_KEY_CERTIFICATION_ID, certificationId)
                    .addParameter(PARAM_KEY_USER_ID, userIdData)
                    .addParameter(PARAM_KEY_FOLDER_MANAGEMENT_NUMBER, folderManagementNumber)
                    .addParameter(PARAM_KEY_FILE_NAME, encFileName)
                    .addParameter(PARAM_KEY_FILE_SIZE, fileSize)
                    .addParameter(PARAM_KEY_CALL_TYPE, callType)
                    .addFileToUpload(path, PARAM_KEY_FILE_DATA, info.fileName, UPLOAD_PROTOCOL_DATA_TYPE)
                    .setMaxRetries(2)
                    .setDelegate(this)
                    .startUpload();
        }
    }

    /**
     * Makes the task current, zeroes the shared progress and asks for an upload server; the upload
     * itself waits for onRequestSuccess. The STARTING status is what the cancel branch and the
     * null-intent recovery look for.
     */
    private void start(UpdownInfo info) {
        mCurrentTask = info;
        CURRENT_PROGRESS = 0;
        mRequestManager.requestUploadServerInfo(info, getApplicationContext(), this);
        mDatabase.updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_STARTING);
    }

    private void startBroadcast(long taskId) {
        // Uses the same action string as the intent that starts a task in the service, but as a
        // broadcast to receivers.
        Intent startIntent = new Intent("com.valnetor.webhard.android.upload.start");
        startIntent.putExtra("com.valnetor.webhard.android.upload::task::id", taskId);

        sendBroadcast(startIntent);
    }

    /**
     * Carries the task's info so receivers get the final name and size set by onRequestSuccess.
     */
    private void completeBroadcast(long taskId, UpdownInfo info) {
        Intent completeIntent = new Intent("com.valnetor.webhard.android.upload.complete");
        completeIntent.putExtra("com.valnetor.webhard.android.upload::task::id", taskId);
        completeIntent.putExtra("com.valnetor.webhard.android.upload::info", Parcels.wrap(UpdownInfo.class, info));

        sendBroadcast(completeIntent);
    }

    private void stopBroadcast(long taskId, UpdownInfo info) {
        stopBroadcast(taskId, info, null);
    }

    /**
     * The error extras are added only when a model is passed, which in this service happens only
     * for the storage-size code.
     */
    private void stopBroadcast(long taskId, UpdownInfo info, UploadCompleteModel model) {
        Intent stopIntent = new Intent("com.valnetor.webhard.android.upload.stop");
        stopIntent.putExtra("com.valnetor.webhard.android.upload::task::id", taskId);
        stopIntent.putExtra("com.valnetor.webhard.android.upload::info", Parcels.wrap(UpdownInfo.class, info));
        // 에러 코드/메시지가 있으면 에러팝업/토스트 용도로 함께 전달
        if(model != null) {
            stopIntent.putExtra("com.valnetor.webhard.android.app.error::code", model.getCode());
            stopIntent.putExtra("com.valnetor.webhard.android.app.error::message", model.getResult());
        }

        sendBroadcast(stopIntent);
    }

    /**
     * Both kinds of pause go out on the pause.system action; the task id and info tell receivers
     * which task stopped.
     */
    private void pauseBroadcast(UpdownInfo info) {
        Intent pauseIntent = new Intent("com.valnetor.webhard.android.upload.pause.system");
        pauseIntent.putExtra("com.valnetor.webhard.android.upload::task::id", info.taskId);
        pauseIntent.putExtra("com.valnetor.webhard.android.upload::info", Parcels.wrap(UpdownInfo.class, info));

        sendBroadcast(pauseIntent);
    }

    /**
     * Addressed to UpdownNotifyReceiver by class, unlike the other broadcasts, which reach any
     * receiver registered for their action.
     */
    private void errorBroadcast(String error_code, String error_message) {
        Intent errorIntent = new Intent(getApplicationContext(), UpdownNotifyReceiver.class);
        errorIntent.setAction("com.valnetor.webhard.android.app.error::service");
        errorIntent.putExtra("com.valnetor.webhard.android.app.error::code", error_code);
        errorIntent.putExtra("com.valnetor.webhard.android.app.error::message", error_message);

        sendBroadcast(errorIntent);
    }

    private void cancelBroadcast(UpdownInfo info) {
        Intent cancelIntent = new Intent("com.valnetor.webhard.android.upload.cancel");
        cancelIntent.putExtra("com.valnetor.webhard.android.upload::task::id", info.taskId);
        cancelIntent.putExtra("com.valnetor.webhard.android.upload::info", Parcels.wrap(UpdownInfo.class, info));

        sendBroadcast(cancelIntent);
    }

    /**
     * Percent is whole-file progress from 0 to 100 as computed by the caller.
     */
    private void progressBroadcast(long taskId, int progress) {
        Intent progressIntent = new Intent("com.valnetor.webhard.android.upload.ing");
        progressIntent.putExtra("com.valnetor.webhard.android.upload::task::id", taskId);
        progressIntent.putExtra("com.valnetor.webhard.android.upload::progress", progress);

        sendBroadcast(progressIntent);
    }

    /**
     * Accepts a reply only with a success code or no code at all, an operation block, a non-empty
     * upload URL, and both management numbers at least 1; a null code passes the first check.
     */
    private boolean verifyServerInfo(UploadServerInfoModel response) {
        String code = response.getCode();

        if (code != null && !code.equals(BaseModel.CODE_SUCCESS)) {
            return false;
        }

        UploadServerInfoModel.FileUploadOperation fileUploadOperation = response.getFileUploadOperation();

        if (fileUploadOperation == null) {
            return false;
        }

        if (fileUploadOperation.uploadUrl == null ||
            fileUploadOperation.uploadUrl.isEmpty() ||
            fileUploadOperation.uploadManagementNumber < 1 ||
            fileUploadOperation.folderManagementNumber < 1) {
            return false;
        }

        return true;
    }

    /**
     * Says whether a resume is possible: sizes must agree and the server must hold fewer bytes
     * than the whole file. Example: local 1000, server 1000 and uploaded 1000 give false, so the
     * upload starts over from 0.
     */
    private boolean checkServerData(UpdownInfo info, UploadServerInfoModel.FileUploadOperation fileUploadOperation) {
        // 데이터 검증
        if (info == null) return false;
        if (info.fileSize != fileUploadOperation.fileSize) return false;
        if (info.fileSize <= fileUploadOperation.uploadSize) return false;
        return true;
    }
}
