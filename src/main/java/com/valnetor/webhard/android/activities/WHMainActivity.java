/*
 * Hosts the web UI in a WebView and connects it to native uploads, downloads, push alarms and
 * screen navigation, with the web interface calling back into this activity through the listener
 * methods. onCreate loads the start page and opens the intro screen when a network is present. It
 * also registers the transfer and connectivity receivers, observes the push-message provider and
 * binds both transfer services through one shared connection. Transfer broadcasts update a
 * progress area that holds at most one row, either upload or download. Pending notification extras
 * and interrupted transfers are handled once login is known, from the intro result or from
 * onFirstLogin, and onDestroy releases the receivers, observer and binding.
 */
package com.valnetor.webhard.android.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.activities.base.BaseActivity;
import com.valnetor.webhard.android.activities.views.ProgressView;
import com.valnetor.webhard.android.activities.views.FileChooserActivity;
import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.database.DownloadFileTable;
import com.valnetor.webhard.android.database.PushMessageTable;
import com.valnetor.webhard.android.database.UploadFileTable;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.valnetor.webhard.android.database.provider.PushMessageContentProvider;
import com.valnetor.webhard.android.interfaces.WHWebViewInterface;
import com.valnetor.webhard.android.managers.AppPopupFactory;
import com.valnetor.webhard.android.managers.RequestManager;
import com.valnetor.webhard.android.managers.UpdownTrigger;
import com.valnetor.webhard.android.service.DownloadManagerService;
import com.valnetor.webhard.android.service.UpdownNotifyReceiver;
import com.valnetor.webhard.android.service.UploadManagerService;
import com.valnetor.webhard.android.service.downloadmanager.ThinDownloadManager;
import com.valnetor.webhard.android.service.model.PushInfo;
import com.valnetor.webhard.android.service.model.UpdownInfo;
import com.valnetor.webhard.android.utils.FileUtils;
import com.valnetor.webhard.android.utils.NetworkUtils;
import com.valnetor.webhard.android.utils.CameraUtils;
import com.valnetor.webhard.android.utils.UriUtils;
import com.valnetor.webhard.android.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import net.gotev.uploadservice.UploadService;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Serves as the click listener for every footer button and as the listener for web interface and
 * web chrome callbacks. The webInterface, preferences, application and table fields it uses are
 * not declared here and are reached through its supertypes.
 */
public class WHMainActivity extends BaseActivity implements View.OnClickListener, WHWebViewInterface.WebInterfaceListener, WHWebViewInterface.WHWebChromeUIListener {

    private static final String TAG = "[WHMainActivity] ";

    /**
     * Each screen started for a result gets its own request code, so onActivityResult can route
     * the returned data to the right branch.
     */
    private static final int REQUEST_CODE_MOVE_INTRO       = 4423;
    private static final int REQUEST_CODE_MOVE_PUSH_LIST   = 4424;
    private static final int REQUEST_CODE_MOVE_SETTING     = 4425;
    private static final int REQUEST_CODE_DEBUG_SCREEN     = 100;
    private static final int REQUEST_CODE_SHOW_FILE_CHOOSER= 6111;
    private static final int REQUEST_CODE_NETWORK_ERROR    = 5111;
    private static final int REQUEST_CODE_IMAGE_CAPTURE    = 7111;

    /**
     * Set when the intro returns without extras and cleared by onLogout. onFirstLogin does its
     * restart and push handling only while this is true.
     */
    boolean firstLoginPending   = false;
    /**
     * Shared by both service bindings: true once either service connects, false on any disconnect.
     * onDestroy unbinds only while it is true, and the restart checks require it.
     */
    boolean serviceBound        = false;
    /**
     * True between onPause and onResume. It blocks footer clicks, opening settings and the
     * automatic refresh when the network comes back.
     */
    boolean paused              = false;
    /**
     * Last value reported by onShowToolbar. It is reapplied to the footer when the screen returns
     * to portrait, and it gates the progress row's "more" button.
     */
    boolean toolbarVisible;
    /**
     * Mirrors the web page's multi-select state. onResume uses it to cancel a selection left open
     * when the activity was left.
     */
    boolean multiSelectMode;
    /**
     * Starts at -1 before any connectivity broadcast has been seen. A refresh only happens when
     * the previously stored value equals NetworkUtils.TYPE_NONE and the new one does not.
     */
    int lastConnectivityStatus  = -1;
    /**
     * Starts as portrait. onShowToolbar changes the footer only while this is portrait, and
     * onConfigurationChanged keeps it current.
     */
    int lastOrientation         = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Path of the temporary JPEG created by captureImage. The camera result uploads this path, and
     * the upload-complete broadcast deletes the file when the paths match.
     */
    String cameraImagePath;
    /**
     * Upload destination saved by onUploadFilePick and read when the chooser or camera result
     * arrives. The folder number must be a decimal string, because Long.valueOf parses it there.
     */
    String uploadFolderNumber, uploadTargetPath;
    /**
     * Extras from the launching or newest intent, kept until login is known so that the push
     * payload and the up/down page request can be acted on later. They are set to null after
     * handling and on destroy.
     */
    Bundle pendingExtras;

    WebView webView;
    ViewGroup footerArea;
    ViewGroup updownProgressArea;
    ViewGroup alarmArea;
    ProgressView loadingView;

    /**
     * Both rows are inflated from the same layout in bindViews. They are attached to
     * updownProgressArea only by showProgressView, and each broadcast updates its own row.
     */
    View downloadProgressView, uploadProgressView;

    /**
     * Child WebView shown by showPopupWindow inside the main WebView's parent. It is removed and
     * set to null by closePopupWindow.
     */
    WebView popupWebView;

    // footers
    LinearLayout defaultFooter, multiDownloadFooter;

    ImageButton pushAlarmButton, homeButton, menuButton, uploadButton, upDownListButton, refreshButton;
    ImageButton downloadButton, deleteButton, cancelButton;
    TextView alarmCountView;


    /**
     * Set in onServiceConnected from the binder and used for queue checks. Each stays null until
     * its own service has connected.
     */
    UploadManagerService uploadService;
    DownloadManagerService downloadService;

    /**
     * Turns service transfer broadcasts into progress-row updates and tracks connectivity changes.
     * Actions registered in registerUpdownReceivers that have no branch here, such as ready,
     * resume and the pause actions, arrive and are ignored.
     */
    BroadcastReceiver updownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A finishing activity may already have released its views, so broadcasts that arrive
            // then are dropped.
            if (isFinishing()) return;
            String action = intent.getAction();
            if (action.equals("com.valnetor.webhard.android.upload.start")) {
                // The row is shown first and then set to an indeterminate bar. If showProgressView
                // returns early, the state still goes to the detached row.
                showProgressView(uploadProgressView);
                updateProgressState(getString( R.string.text_uploading), uploadProgressView);
            } else if (action.equals("com.valnetor.webhard.android.upload.ing")) {
                // The progress value is set before the row is shown, so a row added here already
                // shows the current percentage.
                int progress = intent.getExtras().getInt("com.valnetor.webhard.android.upload::progress");
                updateProgressState(getString(R.string.text_uploading), progress, uploadProgressView);
                showProgressView(uploadProgressView);
            } else if (action.equals("com.valnetor.webhard.android.upload.stop")) {
                // Failure and completion show the state text and the decoded file name, and hide
                // the bar.
                UpdownInfo info = Parcels.unwrap(intent.getParcelableExtra("com.valnetor.webhard.android.upload::info"));
                updateProgressState(getString(R.string.text_upload_failed), info.fileName, uploadProgressView);
            } else if (action.equals("com.valnetor.webhard.android.upload.complete")) {
                UpdownInfo info = Parcels.unwrap(intent.getParcelableExtra("com.valnetor.webhard.android.upload::info"));
                updateProgressState(getString(R.string.text_upload_complete), info.fileName, uploadProgressView);
                // Passes the folder number to the web page as text, so the page can react to the
                // finished upload in that folder.
                webInterface.uploadComplete(String.valueOf(info.folderNumber));
                // Deletes the last captured photo once its own upload completes. The path is not
                // reset, so exists() guards a second completion of the same file.
                if ((cameraImagePath != null) && cameraImagePath.equals(info.filePath)) {
                    File cameraImage = new File(cameraImagePath);
                    if (cameraImage.exists()) cameraImage.delete();
                }
            } else if (action.equals("com.valnetor.webhard.android.upload.cancel")) {
                // A cancelled transfer takes its row out of the area. If the row is not attached,
                // removeView does nothing.
                updownProgressArea.removeView(uploadProgressView);
            } else if (action.equals("com.valnetor.webhard.android.download.start")) {
                showProgressView(downloadProgressView);
                updateProgressState(getString(R.string.text_downloading), downloadProgressView);
            } else if (action.equals("com.valnetor.webhard.android.download.ing")) {
                // Download progress is read from a different extra key than upload progress, and
                // the two must stay in step with the sending service.
                int progress = intent.getExtras().getInt("com.valnetor.webhard.android.download::ing");
                updateProgressState(getString(R.string.text_downloading), progress, downloadProgressView);
                showProgressView(downloadProgressView);
            } else if (action.equals("com.valnetor.webhard.android.download.stop")) {
                UpdownInfo info = Parcels.unwrap(intent.getParcelableExtra("com.valnetor.webhard.android.download::info"));
                updateProgressState(getString(R.string.text_download_failed), info.fileName, downloadProgressView);
            } else if (action.equals("com.valnetor.webhard.android.download.complete")) {
                UpdownInfo info = Parcels.unwrap(intent.getParcelableExtra("com.valnetor.webhard.android.download::info"));
                updateProgressState(getString(R.string.text_download_complete), info.fileName, downloadProgressView);
            } else if (action.equals("com.valnetor.webhard.android.download.cancel")) {
                updownProgressArea.removeView(downloadProgressView);
            } else if (action.equals("com.valnetor.webhard.android.push.alarm")) {
                updateAlarmCount();
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                int status = NetworkUtils.getConnectivityStatus(WHMainActivity.this);
                if (lastConnectivityStatus == NetworkUtils.TYPE_NONE && status != NetworkUtils.TYPE_NONE && !paused) {
                    webInterface.refresh();
                }
                // Stored after the comparison, so the next broadcast is compared against this one.
                lastConnectivityStatus = status;
            }
        }
    };

    /**
     * Registered in registerUpdownReceivers for upload stop, download complete and the service
     * error action. It therefore gets two actions that updownReceiver also receives.
     */
    private UpdownNotifyReceiver notifyReceiver = new UpdownNotifyReceiver();

    /**
     * The Handler is created while the activity is being constructed, on the main thread, so
     * onChange runs there and may touch views.
     */
    ContentObserver pushObserver = new ContentObserver(new Handler()) {

        // Defers to the framework default.
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        // Only calls the parent. The badge update lives in the two-argument overload below.
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            // Any change under the push-message content URI, including descendants because
            // registration passes true, recounts the unread alarms.
            Logger.d(TAG, "alarm >> database change uri : " + uri.toString());
            updateAlarmCount();
        }
    };

    /**
     * One connection object serves both bindService calls, so each callback tells the services
     * apart by the connected component's class name.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Logger.d(TAG, "app >> bind service : "+className.getClassName());
            // Both services return a binder that is also an UpdownTrigger, from which the service
            // instance itself is taken.
            UpdownTrigger trigger = (UpdownTrigger) binder;
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(WHMainActivity.this);
            if (className.getClassName().equals(UploadManagerService.class.getName())) {
                uploadService = (UploadManagerService) trigger.getService();
                UploadFileTable uploadFileTable = UploadFileTable.getInstance(WHMainActivity.this);
                int uploadPrepareCount = uploadFileTable.size(WHUpdownModel.FILE_STATE_STARTING);
                // Rows still in status 101 while the freshly bound service has an empty queue have
                // no running transfer behind them. They are moved to status 103, and the matching
                // ongoing notification (NOTIFY_ID_UPLOADING, NOTIFY_ID_DOWNLOADING) is cancelled.
                if (uploadService.getQueue().isEmpty() && (uploadPrepareCount > 0)) {
                    uploadFileTable.updateWithStatus(WHUpdownModel.FILE_STATE_STARTING, WHUpdownModel.FILE_STATE_PAUSE_SYSTEM);
                    notificationManagerCompat.cancel(UpdownNotifyReceiver.NOTIFY_ID_UPLOADING);
                }
            } else if (className.getClassName().equals(DownloadManagerService.class.getName())) {
                downloadService = (DownloadManagerService) trigger.getService();
                DownloadFileTable downloadFileTable = DownloadFileTable.getInstance(WHMainActivity.this);
                int downloadPrepareCount = downloadFileTable.size(WHUpdownModel.FILE_STATE_STARTING);
                if (downloadService.getQueue().isEmpty() && (downloadPrepareCount > 0)) {
                    downloadFileTable.updateWithStatus(WHUpdownModel.FILE_STATE_STARTING, WHUpdownModel.FILE_STATE_PAUSE_SYSTEM);
                    notificationManagerCompat.cancel(UpdownNotifyReceiver.NOTIFY_ID_DOWNLOADING);
                }
            }
            // Becomes true after the first of the two services connects, while the other field may
            // still be null. That is why the restart checks also test each service field.
            serviceBound = true;
            // Runs after every connection, so normally twice. When auto login is off, it clears
            // the web session and logs the page out each time.
            clearWebSession();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The one flag covers both services, so losing either one marks the activity as
            // unbound.
            serviceBound = false;
            Logger.d(TAG, "app >> unbind service");
        }
    };



    /**
     * Landscape hides both the footer and the progress area. Portrait brings the footer back
     * according to toolbarVisible, and the progress area only when it holds a row.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFooterVisible(false);
            setProgressAreaVisible(false);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setFooterVisible(toolbarVisible);
            setProgressAreaVisible(updownProgressArea.getChildCount() > 0);
        }

        // Stored for onShowToolbar, which applies footer changes only in portrait.
        lastOrientation = newConfig.orientation;
    }

    //=========================================================================
    // android default override methods
    //=========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views must be bound before webInterface.init, because init receives webView and
        // setProgressView receives loadingView.
        bindViews();
        webInterface.init(this, webView, this);
        webInterface.addListener(this, this);
        webInterface.setProgressView(loadingView);

        // Kept here because a push or up/down page request can only be served after login. It is
        // handled later from the intro result or onFirstLogin.
        pendingExtras = getIntent().getExtras();

        // The intro screen opens only when a network is available. Its result is the step that
        // marks the first login as pending.
        if (NetworkUtils.getConnectivityStatus(this) != NetworkUtils.TYPE_NONE) {
            Intent introIntent = new Intent(WHMainActivity.this, IntroActivity.class);
            startActivityForResult(introIntent, REQUEST_CODE_MOVE_INTRO);
        }
        // The start page loads behind the intro screen, so it may be ready when the intro returns.
        webView.loadUrl(Config.getWebUrl(this));

        application.setShowDataWarningFlag(true);

        // Receivers and the observer are registered before the services are bound, so broadcasts
        // sent right after binding are not missed.
        registerUpdownReceivers();
        getContentResolver().registerContentObserver(PushMessageContentProvider.CONTENT_URI, true, pushObserver);
        Intent uploadServiceIntent = new Intent(this, UploadManagerService.class);
        // Both services share serviceConnection, and BIND_AUTO_CREATE creates a service that is
        // not yet running.
        bindService(uploadServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        Intent downloadServiceIntent = new Intent(this, DownloadManagerService.class);
        bindService(downloadServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The debug screen reloads the start page with cleared history whatever its result,
            // because it returns before the result-code check.
            case REQUEST_CODE_DEBUG_SCREEN:
                webView.clearHistory();
                webView.loadUrl(Config.getWebUrl(this));
                return;
        }
        // A non-OK result ends handling here. Only request 1001 acts on it: its pending file-path
        // callback gets null so the page's chooser finishes, and then the callback is cleared.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 1001) {
                webInterface.getWhWebViewChrome().getFilePathCallback().onReceiveValue(null);
                webInterface.getWhWebViewChrome().setFilePathCallback(null);
            }
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_DEBUG_SCREEN:
                webView.clearHistory();
                webView.loadUrl(Config.getWebUrl(this));
                break;
            case REQUEST_CODE_MOVE_INTRO:
                // Only an intro that returns no extras continues into the login steps; one with
                // extras skips to the network toast.
                if (data != null && data.getExtras() != null) {}
                else {
                    // Marks first login as pending so that onFirstLogin, if login happens later,
                    // runs the same restart and push steps.
                    firstLoginPending= true;
                    updateAlarmCount();
                    // When already logged in, the steps run now. Otherwise they wait for
                    // onFirstLogin.
                    if (webInterface.isLogin()) {
                        Logger.d(TAG, "app >> is destroyed : " + preferences.isDestroyed());
                        boolean updownRequest = false;
                        // Interrupted transfers restart only if the last session did not pass
                        // through onDestroy, which sets the destroyed flag. A restart request
                        // suppresses the up/down page, since it may open its own network popup.
                        if (!preferences.isDestroyed()) updownRequest = restartUpdownIfNeeded(this);
                        Logger.d(TAG, "app >> is updown request : " + updownRequest);
                        if (!updownRequest) openUpdownPageIfNeeded(pendingExtras);
                        handlePushBundle(pendingExtras);
                        pendingExtras = null;
                        preferences.putDestroyed(false);
                    }
                }
                // The connection-type toast is shown after the intro whichever branch ran above.
                if (NetworkUtils.getConnectivityStatus(this) == NetworkUtils.TYPE_MOBILE) AppPopupFactory.toast(this, AppPopupFactory.TOAST_CODE_STATUS_MOBILE).show();
                else if (NetworkUtils.getConnectivityStatus(this) == NetworkUtils.TYPE_WIFI) AppPopupFactory.toast(this, AppPopupFactory.TOAST_CODE_STATUS_WIFI).show();
                break;
            case REQUEST_CODE_MOVE_SETTING:
                // Settings returning without extras changes nothing.
                if (data == null || data.getExtras() == null) break;
                else {
                    boolean logout = data.getExtras().getBoolean("com.valnetor.webhard.android.app::logout");
                    if (logout) {
                        // On logout the progress rows and footer are removed here. Any other
                        // return from settings shows TOAST_CODE_SYSTEM_ERROR and reloads the start
                        // page.
                        removeProgressViews();
                        setFooterVisible(false);
                        // On logout the progress rows and footer are removed. Any other return
                        // from settings shows TOAST_CODE_SYSTEM_ERROR and reloads the start page.
                        break;
                    } else {
                        AppPopupFactory.toast(this, AppPopupFactory.TOAST_CODE_SYSTEM_ERROR).show();
                        webView.loadUrl(Config.getWebUrl(this));
                        break;
                    }
                }
            case REQUEST_CODE_MOVE_PUSH_LIST:
                // The selected alarm comes back as a wrapped PushInfo under "pushMessageDTO", and
                // handlePushInfo opens its URL.
                PushInfo pushInfo = Parcels.unwrap(data.getParcelableExtra("pushMessageDTO"));
                if (pushInfo != null) handlePushInfo(pushInfo);
                break;
            case 1001:
                // The chosen Uri is passed to the page's file-path callback as a one-element
                // array, and then the callback is cleared.
                Uri uri = data.getData();
                webInterface.getWhWebViewChrome().getFilePathCallback().onReceiveValue(new Uri[]{uri});
                webInterface.getWhWebViewChrome().setFilePathCallback(null);
                break;
            case REQUEST_CODE_NETWORK_ERROR:
                // An OK result from the network error screen reloads the current page.
                webView.reload();
                break;
            case REQUEST_CODE_SHOW_FILE_CHOOSER:
            case REQUEST_CODE_IMAGE_CAPTURE:
                // The chooser and the camera share this case. The chooser result may carry several
                // items or a single Uri, while the camera result uses cameraImagePath.
                if (requestCode == REQUEST_CODE_SHOW_FILE_CHOOSER) {
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        long count = clipData.getItemCount();
                        // More than 100 selected items are refused before anything is queued. For
                        // example, 101 items show the queue-limit alert and start nothing.
                        if (count > 100) {
                            AppPopupFactory.alert(this, AppPopupFactory.POPUP_CODE_MAX_UPDOWN_QUEUE, null, null).show();
                            return;
                        }
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri uriTemp = item.getUri();
                            // Each item is first resolved to a readable filesystem path. An
                            // unreadable path is dropped, so the item falls back to its content
                            // Uri.
                            String realPath = UriUtils.getRealPath(this, uriTemp);
                            if (realPath != null) {
                                if (!(new File(realPath)).canRead()) realPath = null;
                            }
                            if (realPath != null) {
                                Logger.d(TAG, "upload >> multi file path = " + realPath);
                                // The queue size is checked before each item. When it exceeds 99
                                // the method returns, and items queued earlier in this loop stay
                                // queued.
                                if (UploadManagerService.CURRENT_QUEUE_SIZE > 99) {
                                    AppPopupFactory.alert(this, AppPopupFactory.POPUP_CODE_MAX_UPDOWN_QUEUE, null, null).show();
                                    return;
                                }
                                // Index 0 starts the upload and every later index is enqueued
                                // behind it.
                                if (i == 0)
                                    UpdownTrigger.upload.start(this, realPath, Long.valueOf(uploadFolderNumber), uploadTargetPath);
                                else
                                    UpdownTrigger.upload.enqueue(this, realPath, Long.valueOf(uploadFolderNumber), uploadTargetPath);
                            } else if (uriTemp != null) {
                                // Persisted read access is taken on the Uri, so the upload service
                                // can still open it after this result has been handled.
                                getContentResolver().takePersistableUriPermission(uriTemp, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                if (UploadManagerService.CURRENT_QUEUE_SIZE > 99) {
                                    AppPopupFactory.alert(this, AppPopupFactory.POPUP_CODE_MAX_UPDOWN_QUEUE, null, null).show();
                                    return;
                                }
                                if (i == 0)
                                    UpdownTrigger.upload.start(this, uriTemp, Long.valueOf(uploadFolderNumber), uploadTargetPath);
                                else
                                    UpdownTrigger.upload.enqueue(this, uriTemp, Long.valueOf(uploadFolderNumber), uploadTargetPath);
                            } else {
                                // An item with neither a path nor a Uri shows a not-found toast,
                                // and the loop goes on to the next item.
                                AppPopupFactory.toast(this, AppPopupFactory.TOAST_CODE_NOT_FOUND_FILE).show();
                            }
                        }
                    } else {
                        // Single selection follows the same order: filesystem path first, then
                        // content Uri, then the not-found toast.
                        Uri uriTemp = data.getData();
                        String realPath = UriUtils.getRealPath(this, uriTemp);
                        if (realPath != null) {
                            if (!(new File(realPath)).canRead()) realPath = null;
                        }
                        if (realPath != null) {
                            Logger.d(TAG, "upload >> single file path = " + realPath);
                            if (UploadManagerService.CURRENT_QUEUE_SIZE > 99) {
                                AppPopupFactory.alert(this, AppPopupFactory.POPUP_CODE_MAX_UPDOWN_QUEUE, null, null).show();
                                return;
                            }
                            UpdownTrigger.upload.start(this, realPath, Long.valueOf(uploadFolderNumber), uploadTargetPath);
                        }
                        else if (uriTemp != null) {
                            Logger.d(TAG, "upload >> single file path = " + uriTemp);
                            if (UploadManagerService.CURRENT_QUEUE_SIZE > 99) {
                                AppPopupFactory.alert(this, AppPopupFactory.POPUP_CODE_MAX_UPDOWN_QUEUE, null, null).show();
                                return;
                            }
                            // In this branch the Uri permission is taken only after the
                            // queue-limit check has passed.
                            getContentResolver().takePersistableUriPermission(uriTemp, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            UpdownTrigger.upload.start(this, uriTemp, Long.valueOf(uploadFolderNumber), uploadTargetPath);
                        } else {
                            AppPopupFactory.toast(this, AppPopupFactory.TOAST_CODE_NOT_FOUND_FILE).show();
                        }
                    }
                } else {
                    // The camera result uploads the temporary file created by captureImage. The
                    // intent data is not read.
                    if (UploadManagerService.CURRENT_QUEUE_SIZE > 99) {
                        AppPopupFactory.alert(this, AppPopupFactory.POPUP_CODE_MAX_UPDOWN_QUEUE, null, null).show();
                        return;
                    }
                    UpdownTrigger.upload.start(this, cameraImagePath, Long.valueOf(uploadFolderNumber), uploadTargetPath);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are dropped when no upload or download is starting, complete or failed.
        clearProgressIfIdle();
        // A multi-selection still open when the user left is cancelled on both the native footer
        // and the web page.
        if (multiSelectMode) {
            multiSelectOn(false, false);
            webInterface.goMultiCancel();
        }
        paused = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The newest intent's extras replace any pending ones. When already logged in they are
        // handled at once; otherwise onFirstLogin handles them after login.
        pendingExtras = intent.getExtras();
        if (webInterface.isLogin()) {
            handlePushBundle(pendingExtras);
            openUpdownPageIfNeeded(pendingExtras);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        // The web session is cleared before receivers and the observer are removed.
        clearWebSession();
        unregisterReceiver(updownReceiver);
        unregisterReceiver(notifyReceiver);
        application.setShowDataWarningFlag(true);
        // Marks the session as ended through onDestroy. The next login then skips the automatic
        // restart of interrupted transfers.
        preferences.putDestroyed(true);
        Logger.d(TAG, "app >> mPreferences.isDestroyed() : "+preferences.isDestroyed()+" ^ "+serviceBound);
        pendingExtras = null;
        getContentResolver().unregisterContentObserver(pushObserver);
        // Unbinding happens only while serviceBound is true, which onServiceConnected sets and
        // onServiceDisconnected clears.
        if (serviceBound) unbindService(serviceConnection);

        webInterface.removeListener(this);
        // Only the upload service is stopped here, after the binding has been released.
        stopService(new Intent(this, UploadManagerService.class));
        super.onDestroy();
    }

    /**
     * When auto login is off, this clears the WebView cache, history and all cookies and then logs
     * the web side out. With auto login on it does nothing.
     */
    private void clearWebSession() {
        Logger.d(TAG, "app >> mPreferences.removeCookieTask() : "+ preferences.isAutoLogin());

        // 1) 자동로그인이 아닐때, WebView {history, cache, session} 삭제
        if (!preferences.isAutoLogin()) {
            // runOnUiThread runs the block at once when called on the main thread and posts it
            // otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.clearCache(true);
                    webView.clearHistory();

                    // Removal happens between startSync and stopSync, and flush writes the cookie
                    // store's changes to storage.
                    CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(WHMainActivity.this);
                    cookieSyncManager.startSync();
                    CookieManager cookieManager = CookieManager.getInstance();

                    cookieManager.removeAllCookie();
                    cookieManager.removeSessionCookie();
                    cookieManager.flush();
                    
                    cookieSyncManager.stopSync();
                    webInterface.logout();
                }
            });
        }
    }
    //=========================================================================
    // GUI Event
    //=========================================================================
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled entirely here and always returns false. Other keys go to the
        // default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // On these two URL prefixes the back key does nothing in this method.
            if(webInterface.getUrl().contains("https://nice.checkplus.co.kr")
                    || webInterface.getUrl().contains("https://cert.vno.co.kr")){
                return false;
            }
            // On the login page, history and child views are cleared before the back handling
            // below, so back cannot return to pages from before login.
            if(webInterface.getUrl().contains("https://files.example/login")){//로그인 URL 확인하여 webView 초기화
                if(webView != null){
                    webView.clearHistory();
                    webView.removeAllViews();
                }
            }
            // When the web interface is available, the page is asked whether it can go back, and
            // hasGoBack is read in a runnable posted 20 ms after checkHasGoBack.
            if(webInterface.isAvailable()){
                webInterface.checkHasGoBack();
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(webInterface.hasGoBack()){
                            webInterface.goBack();
                            // Going back during multi-select restores the default footer.
                            if (multiSelectMode) setMultiFooter(false, false);
                        } else {
                            // Exit needs two presses within 2 seconds. The first shows the warning
                            // toast and sets backPressWarned, and a handler clears it after 2000
                            // ms. A second press inside that window finishes the activity.
                            if(!backPressWarned){
                                Toast.makeText(WHMainActivity.this, R.string.text_finish_warning, Toast.LENGTH_SHORT).show();
                                backPressWarned = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        backPressWarned = false;
                                    }
                                }, 2000);
                            } else {
                                finish();
                            }
                        }
                    }
                }, 20);
            } else {
                // Without the web interface, the WebView's own history is used, with the same
                // two-press rule at the start of history.
                if(webView.canGoBack()){
                    webView.goBack();
                } else {
                    if(!backPressWarned){
                        Toast.makeText(WHMainActivity.this, R.string.text_finish_warning, Toast.LENGTH_SHORT).show();
                        backPressWarned = true;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                backPressWarned = false;
                            }
                        }, 2000);
                    } else {
                        finish();
                    }
                }
            }
            return false;
        } else{
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while the activity is paused.
        if(paused) return;
        switch (v.getId()) {
            case R.id.button_pushAlarm:
                Intent pushIntent = new Intent(this, AlarmListActivity.class);
                startActivityForResult(pushIntent, REQUEST_CODE_MOVE_PUSH_LIST);
                break;
            case R.id.button_home:
                // History is cleared before loading the start page, so back cannot return to the
                // earlier pages.
                webView.clearHistory();
                webView.loadUrl(Config.getWebUrl(WHMainActivity.this));
                break;
            case R.id.button_refresh:
                webInterface.refresh();
                break;
            case R.id.button_upload:
                webInterface.startUpload();
                break;
            case R.id.button_menu:
                webInterface.showMenu();
                break;
            case R.id.button_upDownList:
                startActivity(new Intent(this, UpDownloadActivity.class));
                break;
            case R.id.button_delete:
                webInterface.goMultiDelete();
                break;
            case R.id.button_download:
                webInterface.goMultiDownload();
                break;
            case R.id.button_cancel:
                // Cancels the web page's selection and restores the default footer.
                webInterface.goMultiCancel();
                setMultiFooter(false, false);
                break;
        }
    }

    @Override
    public void onShowToolbar(boolean show) {
        Logger.d(TAG, "onShowToolbar : "+show);
        // The footer changes only in portrait. The value is always stored, so rotating back to
        // portrait applies it.
        if (lastOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setFooterVisible(show);
        }
        toolbarVisible = show;
    }

    @Override
    public void onMoveSetting() {
        // Settings open only while the activity is in the foreground. Its result is handled under
        // REQUEST_CODE_MOVE_SETTING.
        if (!paused){
            Intent intent = new Intent(this, SettingActivity.class);
            startActivityForResult(intent, REQUEST_CODE_MOVE_SETTING);
        }
    }

    @Override
    public void onNetworkError(int type) {
        // The error type is not used, and an OK result from this screen reloads the page.
        Intent intent = new Intent(this, NetworkErrorActivity.class);
        startActivityForResult(intent, REQUEST_CODE_NETWORK_ERROR);
    }

    @Override
    public void onFirstLogin() {
        // Runs the same restart, up/down page and push steps as the intro branch, only after the
        // intro has set firstLoginPending. The flag is not cleared here, so a later call finds
        // pendingExtras null and can repeat only the restart check.
        if(firstLoginPending) {
            Logger.d(TAG, "app >> mPreferences.isDestroyed() : "+preferences.isDestroyed());
            boolean updownRequest = false;
            if (!preferences.isDestroyed()) updownRequest = restartUpdownIfNeeded(this);
            Logger.d(TAG, "app >> is updown request : " + updownRequest);
            if (!updownRequest) openUpdownPageIfNeeded(pendingExtras);
            handlePushBundle(pendingExtras);
            preferences.putDestroyed(false);
            pendingExtras = null;
        }
    }

    @Override
    public void onLogout() {
        // Cancels network requests, empties the upload, download and push tables, stops all
        // transfers, cancels every notification and clears the external cache.
        RequestManager.getInstance(getApplicationContext()).cancelAll();
        UploadFileTable.getInstance(getApplicationContext()).deleteAll();
        DownloadFileTable.getInstance(getApplicationContext()).deleteAll();
        PushMessageTable.getInstance(getApplicationContext()).deleteAll();
        UploadService.stopAllUploads();
        ThinDownloadManager.getInstance().cancelAll();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        FileUtils.clearExternalCacheDir(getApplicationContext());
        FileUtils.clearExternalCache(getApplicationContext());

        // The session, push token and user id are read before clearUserInfo, because the
        // device-unregister request needs them.
        String sessionId = preferences.getSessionId();
        String pushToken = preferences.getPushToken();
        String userId = preferences.getUserId();

        // 디바이스 언레지스터
        RequestManager.getInstance(getApplicationContext()).requestDeviceUnreg(sessionId, pushToken, userId, this, null);

        preferences.clearUserInfo();
        removeProgressViews();
        // Clearing the flag stops onFirstLogin from acting until the intro sets it again.
        firstLoginPending = false;
    }

    @Override
    public void onUploadFilePick(String folderNumber, String targetPath) {
        // The destination is stored first, because the chooser or camera result arrives later and
        // reads these fields.
        uploadFolderNumber = folderNumber;
        uploadTargetPath = targetPath;

        boolean cameraPick = false;
        boolean filePick = false;

        // The camera option counts only when the device has camera hardware and some app handles
        // the capture intent.
        if (CameraUtils.checkCameraHardware(this)) {
            Intent picCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (picCaptureIntent.resolveActivity(getPackageManager()) != null) {
                cameraPick = true;
            }
        }

        // This GET_CONTENT intent is only used to test whether a picker exists. The file option
        // itself opens FileChooserActivity.
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.setType("*/*");
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        if (fileIntent.resolveActivity(getPackageManager()) != null) {
            filePick = true;
        }

        // With both options a dialog lets the user choose, and with one option it runs directly.
        // With none, the not-supported toast is shown.
        if (cameraPick && filePick) {
            // A dialog already on screen is left alone rather than stacked.
            if (uploadPopupDialog != null) {
                if (uploadPopupDialog.isShowing()) return;
            }
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.dialog_upload_popup, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uploadPopupDialog.dismiss();
                }
            });
            v.findViewById(R.id.layout_camera_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each choice starts its activity and then dismisses the dialog.
                    captureImage();
                    uploadPopupDialog.dismiss();
                }
            });
            v.findViewById(R.id.layout_file_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickFile();
                    uploadPopupDialog.dismiss();
                }
            });
            builder.setView(v);
            uploadPopupDialog = builder.create();
            uploadPopupDialog.show();
        } else if (cameraPick) {
            captureImage();
        } else if (filePick) {
            pickFile();
        } else {
            AppPopupFactory.toast(this, AppPopupFactory.TOAST_CODE_NOT_SUPPORT_UPLOAD).show();
        }
    }

    /**
     * Kept so a second request can see the dialog is showing, and so the button listeners can
     * dismiss it.
     */
    private AlertDialog uploadPopupDialog;

    @Override
    public void onDownloadFilePick(List<WHUpdownModel> files) {
        // Records the batch size and resets the completed count in shared static fields before
        // anything is queued. An empty list sets both to 0 and queues nothing.
        DownloadManagerService.MULTI_DOWNLOAD_COUNT = files.size();
        UpdownNotifyReceiver.CURRENT_DOWNLOAD_COUNT = 0;
        if(files.size() == 1) {
            // A single file aborts with the queue-limit alert when more than 99 transfers are
            // queued.
            if (DownloadManagerService.CURRENT_QUEUE_SIZE > 99) {
                AppPopupFactory.alert(this, AppPopupFactory.POPUP_CODE_MAX_UPDOWN_QUEUE, null, null).show();
                return;
            }
            WHUpdownModel model = files.get(0);
            UpdownTrigger.download.start(WHMainActivity.this, model.getFileName(), model.getFileSize(), model.getFileNumber(), model.getServerPath(), model.getFileOwnerId());
        } else {
            for(int i = 0; i < files.size(); i++){
                // In a batch the limit is checked per item without returning, so each item met
                // while the queue is over 99 shows the alert and is skipped. Index 0 starts the
                // download and later indexes are enqueued.
                if (DownloadManagerService.CURRENT_QUEUE_SIZE > 99) {
                    AppPopupFactory.alert(this, AppPopupFactory.POPUP_CODE_MAX_UPDOWN_QUEUE, null, null).show();
                } else {
                    WHUpdownModel model = files.get(i);
                    if(i == 0) UpdownTrigger.download.start(WHMainActivity.this, model.getFileName(), model.getFileSize(), model.getFileNumber(), model.getServerPath(), model.getFileOwnerId());
                    else UpdownTrigger.download.enqueue(WHMainActivity.this, model.getFileName(), model.getFileSize(), model.getFileNumber(), model.getServerPath(), model.getFileOwnerId());
                }
            }
        }
    }

    @Override
    public void showShareDialog(String url) {
        // Shares the URL as plain text through the system chooser.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        Intent shareIntent = Intent.createChooser(intent, "보내기");
        startActivity(shareIntent);
    }

    @Override
    public void multiSelectOn(boolean on, boolean disableDelBtn) {
        // Stores the flag that onResume and the back key consult, then swaps the footers.
        Logger.d(TAG, "multiSelectOn = "+on+", disableDelBtn = "+disableDelBtn);
        multiSelectMode = on;
        setMultiFooter(on, disableDelBtn);
    }

    @Override
    public void startVideoPlayer(String url) {
        // Shows the URL in a toast and then asks another app to view it with the video/mp4 type.
        // setDataAndType sets the data and type together.
        Toast.makeText(this, "startVideoPlayer url = " + url, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setDataAndType(Uri.parse(url), "video/mp4");
        startActivity(intent);
    }

    @Override
    public void close() {
        finish();
    }

    /**
     * On, the multi footer replaces the default one and the delete button is hidden when
     * disableDelBtn is true. Off restores the default footer, and delete visibility is set again
     * on the next switch to on.
     */
    private void setMultiFooter(boolean on, boolean disableDelBtn) {
        if (on) {
            defaultFooter.setVisibility(View.GONE);
            multiDownloadFooter.setVisibility(View.VISIBLE);

            if (disableDelBtn) deleteButton.setVisibility(View.GONE);
            else deleteButton.setVisibility(View.VISIBLE);
        } else {
            defaultFooter.setVisibility(View.VISIBLE);
            multiDownloadFooter.setVisibility(View.GONE);
        }
    }
    //=========================================================================
    // Common UI methods
    //=========================================================================
    private void bindViews() {
        // Finds the layout views and inflates the two progress rows without a parent.
        // showProgressView attaches them later.
        loadingView = findViewById(R.id.progress_Loading);
        webView = findViewById(R.id.webview);

        updownProgressArea = findViewById(R.id.viewGroup_UpdownProgressArea);
        downloadProgressView = LayoutInflater.from(this).inflate(R.layout.item_progress_notify, null);
        uploadProgressView = LayoutInflater.from(this).inflate(R.layout.item_progress_notify, null);

        footerArea = findViewById(R.id.viewGroup_footerArea);

        // footers for multiSelectMode
        defaultFooter = findViewById(R.id.footer_default);
        multiDownloadFooter = findViewById(R.id.footer_multi_download);

        alarmArea = findViewById(R.id.viewGroup_AlarmArea);
        pushAlarmButton = findViewById(R.id.button_pushAlarm);
        alarmCountView = findViewById(R.id.textView_AlarmCount);
        homeButton = findViewById(R.id.button_home);
        menuButton = findViewById(R.id.button_menu);
        uploadButton = findViewById(R.id.button_upload);
        upDownListButton = findViewById(R.id.button_upDownList);
        refreshButton = findViewById(R.id.button_refresh);

        downloadButton = findViewById(R.id.button_download);
        deleteButton = findViewById(R.id.button_delete);
        cancelButton = findViewById(R.id.button_cancel);

        // Nothing in this class makes the alarm area visible again.
        alarmArea.setVisibility(View.GONE);

        // All nine buttons share onClick, which tells them apart by view id.
        pushAlarmButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
        upDownListButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Reads a wrapped PushInfo under "pushMessageDTO". Null or empty extras, or a missing payload,
     * do nothing.
     */
    private void handlePushBundle(@Nullable Bundle extras) {
        if (extras == null || extras.isEmpty()) return;
        PushInfo pushInfo = Parcels.unwrap(extras.getParcelable("pushMessageDTO"));
        if (pushInfo == null) return;
        else handlePushInfo(pushInfo);
    }

    private void openUpdownPageIfNeeded(@Nullable Bundle extras) {
        if (extras == null || extras.isEmpty()) return;
        // Only the presence of the page key matters here. The whole bundle is forwarded, so
        // UpDownloadActivity reads the page index itself.
        Object updownPage = extras.get("com.valnetor.webhard.android.notify::updown::page");
        if (updownPage == null) return;
        else {
            // Without login the request is dropped here, and the extras stay in pendingExtras
            // until they are cleared.
            if (!webInterface.isLogin()) return;
            Intent intent = new Intent(WHMainActivity.this, UpDownloadActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    /**
     * A POST push with a non-empty param string posts its JSON keys as a form body. Anything else
     * simply loads the URL.
     */
    private void handlePushInfo(PushInfo pushInfo) {
        final String url = pushInfo.getUrl();
        if("POST".equals(pushInfo.getMethod()) && pushInfo.getParam() != null && pushInfo.getParam().length() > 0) {
            String encodingStr = "";
            try {
                JSONObject paramJson = new JSONObject(pushInfo.getParam());
                Iterator<String> iterator = paramJson.keys();
                // Builds key=value pairs joined by "&" and then trims the last "&". For example,
                // {"a":"1","b":"x y"} gives "a=1&b=x+y", with pair order following
                // JSONObject.keys.
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    encodingStr += URLEncoder.encode(key, "UTF-8") +"=" + URLEncoder.encode(paramJson.getString(key), "UTF-8") + "&";
                }
                encodingStr = encodingStr.substring(0, encodingStr.lastIndexOf("&"));
            } catch (Exception e) {
                e.printStackTrace();
                AppPopupFactory.toast(this, AppPopupFactory.TOAST_CODE_SYSTEM_ERROR).show();
            }
            Logger.d(TAG, "encodingStr >> "+encodingStr);
            final String paramString = encodingStr;
            // Loading is posted to the WebView's message queue, so it runs on the main thread
            // after the current work.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.postUrl(url, paramString.getBytes());
                }
            });
        } else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }
    }

    /**
     * Sets the badge from the unread count. Below 1 it shows no text and the plain icon, 1 to 99
     * show the number, and above 99 it shows "99+", so 150 becomes "99+".
     */
    private void updateAlarmCount() {
        PushMessageTable pushTable = PushMessageTable.getInstance(getApplicationContext());
        int alarmCount = pushTable.getUnreadAlarmCount();
        if (alarmCount < 1) {
            alarmCountView.setText("");
            pushAlarmButton.setBackgroundResource(R.drawable.selector_pushalarm_button);
        }
        else if (alarmCount > 99) {
            alarmCountView.setText("99+");
            pushAlarmButton.setBackgroundResource(R.drawable.selector_pushalarm_n_button);
        }
        else {
            alarmCountView.setText(String.valueOf(alarmCount));
            pushAlarmButton.setBackgroundResource(R.drawable.selector_pushalarm_n_button);
        }
    }

    private void clearProgressIfIdle() {
        // Rows that are paused or ready do not keep the progress views, since only starting,
        // complete and failed rows are counted.
        int activeUploadCount = uploadTable.size(WHUpdownModel.FILE_STATE_STARTING) + uploadTable.size(WHUpdownModel.FILE_STATE_COMPLETE) + uploadTable.size(WHUpdownModel.FILE_STATE_FAILED);
        int activeDownloadCount = downloadTable.size(WHUpdownModel.FILE_STATE_STARTING) + downloadTable.size(WHUpdownModel.FILE_STATE_COMPLETE) + downloadTable.size(WHUpdownModel.FILE_STATE_FAILED);
        if ((activeUploadCount + activeDownloadCount) < 1) removeProgressViews();
    }

    private void setFooterVisible(boolean visible) {
        footerArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setProgressAreaVisible(boolean visible) {
        updownProgressArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Once the dismiss button sets progressDismissed, nothing in this class clears it, so no row
     * is added again for the life of this activity instance.
     */
    private void showProgressView(View itemView) {
        if (progressDismissed) return;

        // Listeners are attached again on every call, each replacing the one before.
        itemView.findViewById(R.id.button_ProgressDismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDismissed = true;
                removeProgressViews();
            }
        });
        itemView.findViewById(R.id.button_UpdownMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's "more" button works only while the toolbar is shown, and opens the
                // up/down list at the upload or download page.
                if (!toolbarVisible) return;
                Intent moreIntent = new Intent(WHMainActivity.this, UpDownloadActivity.class);
                // Page index for UpDownloadActivity: its upload view or its download view.
                if (itemView.equals(uploadProgressView)) {
                    moreIntent.putExtra("com.valnetor.webhard.android.notify::updown::page", UpDownloadActivity.INDEX_PAGE_UPLOAD_LIST);
                } else {
                    moreIntent.putExtra("com.valnetor.webhard.android.notify::updown::page", UpDownloadActivity.INDEX_PAGE_DOWNLOAD_LIST);
                }
                startActivity(moreIntent);
            }
        });
        ProgressBar progressBar = itemView.findViewById(R.id.progressBar_Updown);

        // The indeterminate and determinate drawables get the same tint, so the bar keeps its
        // color when it switches mode.
        int color = ContextCompat.getColor(this, R.color.color46488C);
        progressBar.getIndeterminateDrawable().setColorFilter(color,PorterDuff.Mode.SRC_IN);
        progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // The area holds at most one row, because addView below runs only when it is empty.
        View visibleView = updownProgressArea.getChildAt(0);

        if (visibleView != null) {
            // An upload row always replaces a visible download row.
            if (itemView.equals(uploadProgressView) && visibleView.equals(downloadProgressView)) {
                updownProgressArea.removeView(downloadProgressView);
            }
            TextView stateView = visibleView.findViewById(R.id.textView_ProgressState);
            // A download row replaces a visible upload row only when that row no longer shows the
            // uploading text. For example, after "upload complete" the download row takes over.
            if (itemView.equals(downloadProgressView) && visibleView.equals(uploadProgressView)) {
                // 업로드 중엔 다운로드 progress 가 show 되지 않도록
                if (!stateView.getText().toString().equals(getString(R.string.text_uploading))) {
                    updownProgressArea.removeView(uploadProgressView);
                }
            }
        }

        // When the other row is still attached, this row is not added, and its later updates go to
        // the detached view.
        if (updownProgressArea.getChildCount() == 0) updownProgressArea.addView(itemView);
    }

    /**
     * Clears every row, the same path used by logout, dismiss and the idle check.
     */
    private void removeProgressViews() {
        if (updownProgressArea.getChildCount() > 0) updownProgressArea.removeAllViews();
    }

    /**
     * Shows the finished or failed state with the file name URL-decoded, and hides the bar. A
     * malformed or null name falls back to setting the raw value.
     */
    private void updateProgressState(String state, String subText, View itemView) {
        TextView stateView = itemView.findViewById(R.id.textView_ProgressState);
        TextView subTextView = itemView.findViewById(R.id.textView_UpdownFileName);
        ProgressBar progressBar = itemView.findViewById(R.id.progressBar_Updown);

        stateView.setText(state);

        try { subTextView.setText(URLDecoder.decode(subText, "UTF-8")); }
        catch (Exception e) { subTextView.setText(subText); }

        subTextView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows a determinate bar at the given progress and hides the file name.
     */
    private void updateProgressState(String state, int progress, View itemView) {
        TextView stateView = itemView.findViewById(R.id.textView_ProgressState);
        TextView subTextView = itemView.findViewById(R.id.textView_UpdownFileName);
        ProgressBar progressBar = itemView.findViewById(R.id.progressBar_Updown);

        stateView.setText(state);
        progressBar.setProgress(progress);
        progressBar.setIndeterminate(false);

        subTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

    }

    /**
     * Shows the starting state as an indeterminate bar reset to 0, with the file name hidden.
     */
    private void updateProgressState(String state, View itemView) {
        TextView stateView = itemView.findViewById(R.id.textView_ProgressState);
        TextView subTextView = itemView.findViewById(R.id.textView_UpdownFileName);
        ProgressBar progressBar = itemView.findViewById(R.id.progressBar_Updown);

        stateView.setText(state);

        subTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressBar.setIndeterminate(true);
    }

    /**
     * backPressWarned is open for 2 seconds after the first back press at the start of history.
     * progressDismissed is set by a row's dismiss button.
     */
    boolean backPressWarned = false;
    boolean progressDismissed = false;

    /**
     * One filter takes the system connectivity change together with the upload and download
     * actions, so updownReceiver handles both kinds.
     */
    private void registerUpdownReceivers() {
        IntentFilter updownFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        // upload actions
        updownFilter.addAction("com.valnetor.webhard.android.upload.start");
        updownFilter.addAction("com.valnetor.webhard.android.upload.ready");
        updownFilter.addAction("com.valnetor.webhard.android.upload.resume");
        updownFilter.addAction("com.valnetor.webhard.android.upload.pause.system");
        updownFilter.addAction("com.valnetor.webhard.android.upload.pause.user");
        updownFilter.addAction("com.valnetor.webhard.android.upload.complete");
        updownFilter.addAction("com.valnetor.webhard.android.upload.ing");
        updownFilter.addAction("com.valnetor.webhard.android.upload.stop");
        updownFilter.addAction("com.valnetor.webhard.android.upload.cancel");

        //download actions
        updownFilter.addAction("com.valnetor.webhard.android.download.start");
        updownFilter.addAction("com.valnetor.webhard.android.download.ready");
        updownFilter.addAction("com.valnetor.webhard.android.download.resume");
        updownFilter.addAction("com.valnetor.webhard.android.download.pause.system");
        updownFilter.addAction("com.valnetor.webhard.android.download.complete");
        updownFilter.addAction("com.valnetor.webhard.android.download.ing");
        updownFilter.addAction("com.valnetor.webhard.android.download.stop");
        updownFilter.addAction("com.valnetor.webhard.android.download.cancel");

        // Besides the system's connectivity change, only the app itself (its services) sends these.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 onward the receiver is registered as not exported.
            registerReceiver(updownReceiver, updownFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updownReceiver, updownFilter);
        }

        // A second filter and receiver handle the notification-side events. The upload stop and
        // download complete actions reach both receivers.
        IntentFilter notifyFilter = new IntentFilter();
        notifyFilter.addAction("com.valnetor.webhard.android.upload.stop");
        notifyFilter.addAction("com.valnetor.webhard.android.download.complete");
        notifyFilter.addAction("com.valnetor.webhard.android.app.error::service");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(notifyReceiver, notifyFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notifyReceiver, notifyFilter);
        }
    }

    private void pickFile() {
        // Opens the in-app chooser, whose result is handled under REQUEST_CODE_SHOW_FILE_CHOOSER.
        Intent filePickIntent = new Intent(this, FileChooserActivity.class);
        startActivityForResult(filePickIntent, REQUEST_CODE_SHOW_FILE_CHOOSER);
    }

    /**
     * Does nothing when no app can capture images. Otherwise it creates a temporary JPEG in the
     * external cache dir and passes it to the camera app as the output file.
     */
    private void captureImage() {
        File image = null;
        // Create an empty file to catch the picture
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (imageCaptureIntent.resolveActivity(getPackageManager()) != null) {
            // Create an image file name
            String imageFileName = DateTime.now().toString("yyyyMMdd_HHmmss");
            File storageDir = this.getExternalCacheDir();
            try {
                image = File.createTempFile(
                        imageFileName,  /* prefix */
                        ".jpg",         /* suffix */
                        storageDir      /* directory */
                );

            } catch (IOException e) {
                e.printStackTrace();
            }
            if (image != null) {
                // The path is saved before launching the camera, because the capture result and
                // the later upload-complete cleanup both read it.
                cameraImagePath = image.getPath();
                // The FileProvider authority used is the package name itself.
                Uri photoUri = FileProvider.getUriForFile(this,
                        getPackageName(), image);
                imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // Read and write access to the photo Uri is granted to every activity that can
                // handle the capture intent.
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(imageCaptureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                startActivityForResult(imageCaptureIntent, REQUEST_CODE_IMAGE_CAPTURE);
            } else {
                // If the temp file could not be created, the system-error toast is shown and no
                // camera is started.
                AppPopupFactory.toast(this, AppPopupFactory.TOAST_CODE_SYSTEM_ERROR).show();
            }
        }

    }

    /**
     * Checks both transfer kinds. When the data warning applies, NetworkPopupActivity opens with
     * the matching type and the move flag false; otherwise the work restarts directly. Returns
     * true whenever restart work was found, even if only the popup opened.
     */
    private boolean restartUpdownIfNeeded(Context context) {
        boolean downloadRequest = hasDownloadRestartWork();
        boolean uploadRequest = hasUploadRestartWork();
        boolean dataWarning = UpdownTrigger.checkDataWarning(context);
        if (downloadRequest && uploadRequest) {
            if (dataWarning) {
                Intent networkIntent = new Intent(this, NetworkPopupActivity.class);
                networkIntent.putExtra("com.valnetor.webhard.android.restart::request:type", NetworkPopupActivity.REQUEST_TYPE_VALUE_BOTH);
                networkIntent.putExtra("com.valnetor.webhard.android.restart::request:move", false);
                startActivity(networkIntent);
            } else UpdownTrigger.restart(context, false);
        } else if (downloadRequest) {
            if (dataWarning) {
                Intent networkIntent = new Intent(this, NetworkPopupActivity.class);
                networkIntent.putExtra("com.valnetor.webhard.android.restart::request:type", NetworkPopupActivity.REQUEST_TYPE_VALUE_DOWNLOAD);
                networkIntent.putExtra("com.valnetor.webhard.android.restart::request:move", false);
                startActivity(networkIntent);
            } else UpdownTrigger.download.restart(context);
        } else if (uploadRequest) {
            if (dataWarning) {
                Intent networkIntent = new Intent(this, NetworkPopupActivity.class);
                networkIntent.putExtra("com.valnetor.webhard.android.restart::request:type", NetworkPopupActivity.REQUEST_TYPE_VALUE_UPLOAD);
                networkIntent.putExtra("com.valnetor.webhard.android.restart::request:move", false);
                startActivity(networkIntent);
            } else UpdownTrigger.upload.restart(context);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Restart work exists only when the download service is bound, its queue is empty and the user
     * is logged in. There must be system-paused, ready or starting rows and no user-paused row.
     * For example, 2 system-paused rows and 1 user-paused row give false.
     */
    private boolean hasDownloadRestartWork() {
        if (serviceBound && downloadService != null && downloadService.getQueue().isEmpty()) {
            if (!webInterface.isLogin()) return false;
            DownloadFileTable downloadTable = DownloadFileTable.getInstance(this);
            int downloadCheckCount = downloadTable.size(WHUpdownModel.FILE_STATE_PAUSE_SYSTEM) + downloadTable.size(WHUpdownModel.FILE_STATE_READY) + downloadTable.size(WHUpdownModel.FILE_STATE_STARTING);
            int downloadUserPauseCheckCount = downloadTable.size(WHUpdownModel.FILE_STATE_PAUSE_USER);
            Logger.d(TAG, "downloadCheckCount : " + downloadCheckCount);
            Logger.d(TAG, "downloadUserPauseCheckCount : " + downloadUserPauseCheckCount);
            return ((downloadCheckCount > 0) && (downloadUserPauseCheckCount < 1));
        }
        return false;
    }

    /**
     * Same rule as the download check, applied to the upload service and upload table.
     */
    private boolean hasUploadRestartWork() {
        if (serviceBound && uploadService != null && uploadService.getQueue().isEmpty()) {
            if (!webInterface.isLogin()) return false;
            UploadFileTable uploadTable = UploadFileTable.getInstance(this);
            int uploadCheckCount = uploadTable.size(WHUpdownModel.FILE_STATE_PAUSE_SYSTEM) + uploadTable.size(WHUpdownModel.FILE_STATE_READY) + uploadTable.size(WHUpdownModel.FILE_STATE_STARTING);
            int uploadUserPauseCheckCount = uploadTable.size(WHUpdownModel.FILE_STATE_PAUSE_USER);
            return ((uploadCheckCount > 0) && (uploadUserPauseCheckCount < 1));
        }
        return false;
    }

    @Override
    public void showPopupWindow(WebView childWebView){
        // The child WebView is added to the same parent as the main WebView and kept so
        // closePopupWindow can remove it.
        popupWebView = childWebView;
        ((ViewGroup) webView.getParent()).addView(popupWebView);
    }

    @Override
    public void closePopupWindow(WebView childWebView){
        // Removes the stored popup, not the argument, and then calls webInterface.init on the main
        // WebView again.
        ViewGroup layout = (ViewGroup) webView.getParent();
        if (popupWebView != null) {
            layout.removeView(popupWebView);
            popupWebView = null;
        }
        webInterface.init(this, webView, this);
    }

    /**
     * No action is taken when a page finishes loading.
     */
    @Override
    public void onPageFinish(WebView view, String url){

    }
}
