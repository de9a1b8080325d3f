/*
 * Turns upload and download broadcasts into status-bar notifications, toasts and a network popup.
 * onReceive picks a branch by action string. Start and progress actions go to showProgressNotify,
 * which keeps a single ongoing notification. Finish, stop and cancel actions clear the shared
 * progress state and use showCompleted or cancelNotification to replace the ongoing entry with a
 * dismissible one under a time-based id. The static fields CURRENT_NOTIFY_ID and IS_PROGRESSING
 * decide which transfer owns the ongoing notification, and an upload displaces a download.
 * getPendingIntent builds each notification's tap target, which opens the matching transfer list.
 */
package com.valnetor.webhard.android.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.WHApplication;
import com.valnetor.webhard.android.activities.WHMainActivity;
import com.valnetor.webhard.android.activities.NetworkPopupActivity;
import com.valnetor.webhard.android.activities.UpDownloadActivity;
import com.valnetor.webhard.android.database.DownloadFileTable;
import com.valnetor.webhard.android.managers.AppPopupFactory;
import com.valnetor.webhard.android.network.model.base.BaseModel;
import com.valnetor.webhard.android.service.model.UpdownInfo;
import com.valnetor.webhard.android.utils.FileSizeUtils;
import com.valnetor.webhard.android.utils.Logger;

import java.net.URLDecoder;

import org.joda.time.DateTime;
import org.parceler.Parcels;

public class UpdownNotifyReceiver extends BroadcastReceiver {
    private static final String TAG = UpdownNotifyReceiver.class.getSimpleName();

    /**
     * Used both as notification ids and as PendingIntent request codes, so the upload and download
     * tap intents stay separate.
     */
    public static final int NOTIFY_ID_DOWNLOADING = 4223;
    public static final int NOTIFY_ID_UPLOADING = 5222;

    /**
     * -1 means no notification is tracked. Otherwise it holds the id of the ongoing progress
     * notification, or, after a finish or cancel, the time-based id returned for that entry. It is
     * static so it lasts across broadcasts, which may reach different receiver instances.
     */
    private static int CURRENT_NOTIFY_ID = -1;
    /**
     * Counts finished downloads in the current batch. It is compared with
     * DownloadManagerService.MULTI_DOWNLOAD_COUNT and reset to 0 when they match.
     */
    public static int CURRENT_DOWNLOAD_COUNT = 0;
    /**
     * True once showProgressNotify has posted an ongoing notification, until clearProgressState
     * runs; while it is true, progress for the other transfer id is not shown.
     */
    private static boolean IS_PROGRESSING = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d(TAG, "notify >> action : " + action);
        Logger.d(TAG, "notify >> is Progressing : " + IS_PROGRESSING);
        // Actions are tested in order; an action matching none of them does nothing beyond the log
        // lines.
        if (action.equals("com.valnetor.webhard.android.upload.cancel")) {
            clearProgressState();
            // Finish, stop, cancel and pause branches read an UpdownInfo wrapped with Parceler
            // under the upload or download info key.
            UpdownInfo info = Parcels.unwrap(intent.getParcelableExtra("com.valnetor.webhard.android.upload::info"));
            info.fileName = urlDecode(info.fileName);
            // Replaces the ongoing upload notification with a dismissible cancel entry and
            // remembers the new entry's id.
            CURRENT_NOTIFY_ID = cancelNotification(context, NOTIFY_ID_UPLOADING, context.getString(R.string.text_upload_cancel));
            AppPopupFactory.toast(context, AppPopupFactory.TOAST_CODE_UPLOAD_CANCEL, info.fileName).show();
        } else if (action.equals("com.valnetor.webhard.android.upload.pause.system")) {
            clearProgressState();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(NOTIFY_ID_UPLOADING);
            // A user pause is announced with this action too; only a system pause shows the popup.
            UpdownInfo info = Parcels.unwrap(intent.getParcelableExtra("com.valnetor.webhard.android.upload::info"));
            if (action.equals(info.fromAction)) startNetworkPopupActivity(context, NetworkPopupActivity.REQUEST_TYPE_VALUE_UPLOAD);
        } else if (action.equals("com.valnetor.webhard.android.upload.start")) {
            // No percentage is known yet, so the bar starts indeterminate at 0.
            showProgressNotify(context, NOTIFY_ID_UPLOADING, context.getString(R.string.text_uploading), 0, true);
        } else if (action.equals("com.valnetor.webhard.android.upload.ing")) {
            // Progress is on a 0 to 100 scale to match setProgress(100, ...); a missing extra
            // reads as 0.
            int progress = intent.getExtras().getInt("com.valnetor.webhard.android.upload::progress");
            showProgressNotify(context, NOTIFY_ID_UPLOADING, context.getString(R.string.text_uploading), progress, false);
        } else if (action.equals("com.valnetor.webhard.android.upload.complete")) {
            // Progress state is cleared first so the next start of either transfer can post its
            // own progress notification.
            clearProgressState();
            UpdownInfo info = Parcels.unwrap(intent.getParcelableExtra("com.valnetor.webhard.android.upload::info"));
            info.fileName = urlDecode(info.fileName);
            CURRENT_NOTIFY_ID = showCompleted(context, NOTIFY_ID_UPLOADING, context.getString(R.string.text_upload_completed), info.fileName, info.fileSize);
            AppPopupFactory.toast(context, AppPopupFactory.TOAST_CODE_UPLOAD_SUCCESS, info.fileName).show();
        } else if (action.equals("com.valnetor.webhard.android.upload.stop")) {
            clearProgressState();
            UpdownInfo info = Parcels.unwrap(intent.getParcelableExtra("com.valnetor.webhard.android.upload::info"));
            info.fileName = urlDecode(info.fileName);
            CURRENT_NOTIFY_ID = showCompleted(context, NOTIFY_ID_UPLOADING, context.getString(R.string.text_upload_failed), info.fileName, info.fileSize);
            String errorCode = null;
            String errorMessage = null;
            if (intent.hasExtra("com.valnetor.webhard.android.app.error::code")) {
                errorCode = intent.getStringExtra("com.valnetor.webhard.android.app.error::code");
            }
            if (intent.hasExtra("com.valnetor.webhard.android.app.error::message")) {
                errorMessage = intent.getStringExtra("com.valnetor.webhard.android.app.error::message");
            }
            // Both code and message non-empty: the server message is shown with its code. A code
            // alone, e.g. code "E1" with message "", shows the default server-error text with that
            // code. No code gives the upload-failure toast with the file name, whatever the
            // message.
            if ((errorCode != null && errorCode.length() > 0) && (errorMessage != null && errorMessage.length() > 0)) {
                // server api error message
                AppPopupFactory.toast(context, AppPopupFactory.TOAST_CODE_SERVER_ERROR, errorMessage, errorCode).show();
            } else if ((errorCode != null && errorCode.length() > 0) && (errorMessage == null || errorMessage.length() < 1)) {
                // server api error message
                AppPopupFactory.toast(context, AppPopupFactory.TOAST_CODE_SERVER_ERROR, context.getString(R.string.toast_format_server_error_default), errorCode).show();
            } else {
                AppPopupFactory.toast(context, AppPopupFactory.TOAST_CODE_UPLOAD_FAIL, info.fileName).show();
            }
        } else if (action.equals("com.valnetor.webhard.android.download.cancel")) {
            clearProgressState();
            UpdownInfo info = Parcels.unwrap(intent.getParcelableExtra("com.valnetor.webhard.android.download::info"));
            info.fileName = urlDecode(info.fileName);
            CURRENT_NOTIFY_ID = cancelNotification(context, NOTIFY_ID_DOWNLOADING, context.getString(R.string.text_download_cancel));
            AppPopupFactory.toast(context, AppPopupFactory.TOAST_CODE_DOWNLOAD_CANCEL, info.fileName).show();
        } else if (action.equals("com.valnetor.webhard.android.download.pause.system")) {
            clearProgressState();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(NOTIFY_ID_DOWNLOADING);
            // A user pause is announced with this action too; only a system pause shows the popup.
            UpdownInfo info = Parcels.unwrap(intent.getParcelableExtra("com.valnetor.webhard.android.download::info"));
            if (action.equals(info.fromAction)) startNetworkPopupActivity(context, NetworkPopupActivity.REQUEST_TYPE_VALUE_DOWNLOAD);
        } else if (action.equals("com.valnetor.webhard.android.download.start")) {
            showProgressNotify(context, NOTIFY_ID_DOWNLOADING, context.getString(R.string.text_downloading), 0, true);
        } else if (action.equals("com.valnetor.webhard.android.download.ing")) {
            // Download progress is read from its own key and also defaults to 0 when absent.
            int progress = intent.getExtras().getInt("com.valnetor.webhard.android.download::ing");
            showProgressNotify(context, NOTIFY_ID_DOWNLOADING, context.getString(R.string.text_downloading), progress, false);
        } else if (action.equals("com.valnetor.webhard.android.download.complete")) {
            clearProgressState();
            UpdownInfo info = Parcels.unwrap(intent.getParcelableExtra("com.valnetor.webhard.android.download::info"));
            info.fileName = urlDecode(info.fileName);
            CURRENT_NOTIFY_ID = showCompleted(context, NOTIFY_ID_DOWNLOADING, context.getString(R.string.text_download_completed), info.fileName, info.fileSize);

            Logger.d(TAG, "pauseCount = " + DownloadFileTable.getInstance(context).getPauseCount());

            // While any download is paused, no completion is counted and no batch toast appears.
            if (DownloadFileTable.getInstance(context).getPauseCount() > 0) {
                return;
            }

            CURRENT_DOWNLOAD_COUNT++;

            Logger.d(TAG, "CURRENT_DOWNLOAD_COUNT = " + CURRENT_DOWNLOAD_COUNT + ", MULTI_DOWNLOAD_COUNT = " + DownloadManagerService.MULTI_DOWNLOAD_COUNT);
            // A single-file download gets no success toast here, only the completed notification.
            if (DownloadManagerService.MULTI_DOWNLOAD_COUNT == 1 ) {
                return;
            }

            // With MULTI_DOWNLOAD_COUNT 3, the third counted completion takes the count from 2 to
            // 3, shows the success toast with "3" and resets the count to 0. Stop and cancel
            // broadcasts leave the count unchanged.
            if (DownloadManagerService.MULTI_DOWNLOAD_COUNT == CURRENT_DOWNLOAD_COUNT) {
                AppPopupFactory.toast(context, AppPopupFactory.TOAST_CODE_DOWNLOAD_SUCCESS, String.valueOf(DownloadManagerService.MULTI_DOWNLOAD_COUNT)).show();
                CURRENT_DOWNLOAD_COUNT = 0;
            }
        } else if (action.equals("com.valnetor.webhard.android.download.stop")) {
            clearProgressState();
            UpdownInfo info = Parcels.unwrap(intent.getParcelableExtra("com.valnetor.webhard.android.download::info"));
            info.fileName = urlDecode(info.fileName);
            CURRENT_NOTIFY_ID = showCompleted(context, NOTIFY_ID_DOWNLOADING, context.getString(R.string.text_download_failed), info.fileName, info.fileSize);
            AppPopupFactory.toast(context, AppPopupFactory.TOAST_CODE_DOWNLOAD_FAIL, info.fileName).show();
        } else if (action.equals("com.valnetor.webhard.android.app.error::service")) {
            String code = intent.getStringExtra("com.valnetor.webhard.android.app.error::code");
            String message = intent.getStringExtra("com.valnetor.webhard.android.app.error::message");
            // Known error codes map to fixed toasts; any other code shows the server-error toast
            // with the sent message and code.
            if (code.equals(BaseModel.CODE_ERROR_UNKNOWN_SYSTEM_ERROR)) {
                AppPopupFactory.toast(context, AppPopupFactory.TOAST_CODE_SYSTEM_ERROR).show();
            } else if (code.equals(BaseModel.CODE_ERROR_STORAGE_SPACE_LACK)) {
                AppPopupFactory.toast(context, AppPopupFactory.TOAST_CODE_STORAGE_ERROR).show();
            } else if (code.equals(BaseModel.CODE_ERROR_UPLOAD_STORAGE_NOT_ENOUGH)) {
                AppPopupFactory.toast(context, AppPopupFactory.TOAST_CODE_UPLOAD_STORAGE_NOT_ENOUGH, code, message).show();
            } else {
                AppPopupFactory.toast(context, AppPopupFactory.TOAST_CODE_SERVER_ERROR, message, code).show();
            }
        }
    }

    /**
     * Posts or updates the ongoing progress notification for notifyId, with upload taking
     * precedence. While a download is shown, an upload broadcast cancels it and takes over. While
     * an upload is shown, download progress is dropped until a finish, stop, cancel or pause
     * clears the state.
     */
    private void showProgressNotify(Context context,
                                    int notifyId,
                                    String title,
                                    int progress,
                                    boolean isIndeterminate) {
        PendingIntent contentIntent = getPendingIntent(context, notifyId);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Logger.d(TAG, "notification id >> " + notifyId);
        // Ongoing and at maximum priority, so the user cannot swipe it away while the transfer
        // runs.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.icon_noti)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setProgress(100, progress, isIndeterminate)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true);

        if (CURRENT_NOTIFY_ID == NOTIFY_ID_DOWNLOADING && notifyId == NOTIFY_ID_UPLOADING) {
            // downloading을 하는 도중에 업로드가 진행이 되면, downloading notify를 제외하고, uploading notify를 표시한다.
            notificationManager.cancel(NOTIFY_ID_DOWNLOADING);
            clearProgressState();
        }

        if (!IS_PROGRESSING || CURRENT_NOTIFY_ID == notifyId) {
            // notify가 실행된적이 없거나, 그 다음 작업 중인 notify가 현재의 notify와 같은 경우(uploading >> uploading, uploading complete 등),
            // 업데이트 해준다.
            notificationManager.notify(notifyId, builder.build());
            CURRENT_NOTIFY_ID = notifyId;
            IS_PROGRESSING = true;
        }
    }

    /**
     * Swaps the ongoing entry for notifyId for a dismissible result entry showing the title, file
     * name and formatted size. It returns the new entry's id, which the caller stores in
     * CURRENT_NOTIFY_ID.
     */
    private int showCompleted(Context context,
                              int notifyId,
                              String title,
                              String fileName,
                              long fileSize) {
        PendingIntent contentIntent = getPendingIntent(context, notifyId);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        String fileSizeFormatted = "";
        // A size of 0 or less leaves the size text empty rather than formatting it.
        if (fileSize > 0) {
            fileSizeFormatted = FileSizeUtils.fileSizeFormatter(fileSize);
        }
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.addLine(fileName);
        inboxStyle.addLine(fileSizeFormatted);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.icon_noti)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setContentText(fileName)
                .setContentInfo(fileSizeFormatted)
                .setAutoCancel(true);

        // 완료된 항목을 다시 더해서 표시하기 위해, notifyId를 사용하지 않는다.
        int currentNotifyId = (int) DateTime.now().getMillis();
        // The id above keeps only the low 32 bits of the epoch milliseconds, so it may be
        // negative; entries posted in different milliseconds within about 49 days get different
        // ids. The progress entry is cancelled first so its bar does not linger beside the result.
        notificationManager.cancel(notifyId);
        notificationManager.notify(currentNotifyId, builder.build());
        return currentNotifyId;
    }

    /**
     * Same swap as showCompleted, but the entry has only a title; used by the cancel actions.
     */
    private int cancelNotification(Context context, int notifyId, String title) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        PendingIntent contentIntent = getPendingIntent(context, notifyId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.icon_noti)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setAutoCancel(true);
        // 취소 항목을 다시 더해서 표시하기 위해, notifyId를 사용하지 않는다.
        int currentNotifyId = (int) DateTime.now().getMillis();
        notificationManager.cancel(notifyId);
        notificationManager.notify(currentNotifyId, builder.build());
        return currentNotifyId;
    }

    /**
     * Builds the tap action for a notification. notifyId doubles as the request code, and
     * FLAG_UPDATE_CURRENT makes a later call with the same id replace the extras of the existing
     * PendingIntent.
     */
    private PendingIntent getPendingIntent(Context context, int notifyId) {
        boolean isInApp = false;
        // If WHMainActivity is resumed or paused, the tap opens it directly. Otherwise the
        // package's launch intent starts the app normally, and if there is none the intent is null
        // and putExtra throws.
        WHApplication.ActivityStatus activityStatus = ((WHApplication)context.getApplicationContext()).getActivityStatus(WHMainActivity.class);
        if (activityStatus.equals(WHApplication.ActivityStatus.RESUME) || activityStatus.equals(WHApplication.ActivityStatus.PAUSE)) {
            isInApp = true;
        }

        Intent intent;
        if (isInApp) {
            intent = new Intent(context, WHMainActivity.class);
        } else {
            PackageManager packageManager = context.getPackageManager();
            intent = packageManager.getLaunchIntentForPackage("com.valnetor.webhard.android");
        }

        // The download id opens the download list; any other id, including the upload id, opens
        // the upload list.
        if (notifyId == NOTIFY_ID_DOWNLOADING) {
            intent.putExtra("com.valnetor.webhard.android.notify::updown::page", UpDownloadActivity.INDEX_PAGE_DOWNLOAD_LIST);
        } else {
            intent.putExtra("com.valnetor.webhard.android.notify::updown::page", UpDownloadActivity.INDEX_PAGE_UPLOAD_LIST);
        }
        // An explicit mutability flag is required when targeting Android 12 or later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        return PendingIntent.getActivity(context, notifyId, intent, flags);
    }

    /**
     * Returns to the no-tracked-notification state. Called by every finish, stop, cancel and pause
     * branch, and when an upload displaces a download.
     */
    private static void clearProgressState() {
        CURRENT_NOTIFY_ID = -1;
        IS_PROGRESSING = false;
    }

    /**
     * requestType tells the popup which transfer paused: REQUEST_TYPE_VALUE_UPLOAD or
     * REQUEST_TYPE_VALUE_DOWNLOAD.
     */
    private void startNetworkPopupActivity(Context context, int requestType) {
        Logger.d(TAG, "call startNetworkPopupActivity");
        Intent intent = new Intent(context, NetworkPopupActivity.class);
        intent.putExtra("com.valnetor.webhard.android.restart::request:type", requestType);
        intent.putExtra("com.valnetor.webhard.android.restart::request:move", false);
        // The context here belongs to a receiver, not an activity, so the activity must start in a
        // new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Decodes percent escapes and '+' as UTF-8, e.g. "my%20file+1.txt" becomes "my file 1.txt". If
     * decoding throws, as on a stray "%" or a null name, the input is returned unchanged.
     */
    private String urlDecode(String fileName) {
        try {
            return URLDecoder.decode(fileName, "UTF-8");
        } catch (Exception ignore) {
        }
        return fileName;
    }

    /**
     * Lets other code check whether a progress notification has been posted since the last clear.
     */
    public static boolean isProgressing() {
        return IS_PROGRESSING;
    }
}
