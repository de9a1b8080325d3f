/*
 * Asks the user whether transfers may continue over mobile data. The starting intent's extras
 * choose which transfers are affected (requestType) and whether the transfer page should open
 * (needMove), and onNewIntent widens the choice to both kinds when a later request names a
 * different kind. Confirm clears the application's data-warning flag, optionally opens the
 * transfer page, and restarts the chosen queues through UpdownTrigger. Cancel sets the flag and
 * moves pending upload or download rows to the user-paused state. Every click finishes the
 * activity.
 */
package com.valnetor.webhard.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.WHApplication;
import com.valnetor.webhard.android.database.DownloadFileTable;
import com.valnetor.webhard.android.database.UploadFileTable;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.valnetor.webhard.android.interfaces.WHWebViewInterface;
import com.valnetor.webhard.android.managers.UpdownTrigger;
import com.valnetor.webhard.android.utils.Logger;

public class NetworkPopupActivity extends AppCompatActivity implements View.OnClickListener {

    private final static String TAG = "[WHNetworkPopup] ";
    
    /**
     * Values carried in the request:type extra. BOTH is 0, the value Bundle.getInt returns when
     * the key is absent, so a missing type means both uploads and downloads.
     */
    public final static int REQUEST_TYPE_VALUE_BOTH     = 0;
    public final static int REQUEST_TYPE_VALUE_DOWNLOAD = 3222;
    public final static int REQUEST_TYPE_VALUE_UPLOAD   = 4211;

    @SuppressWarnings("all")
    WHWebViewInterface webViewInterface;

    WHApplication app;

    UploadFileTable uploadFileTable;
    DownloadFileTable downloadFileTable;

    TextView messageView;
    Button confirmButton;
    Button cancelButton;
    
    int requestType = REQUEST_TYPE_VALUE_BOTH;
    /**
     * Whether Confirm also opens the transfer page; it is read only in onCreate, so a later intent
     * does not change it.
     */
    boolean needMove = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_base_popup);
        
        messageView = findViewById(R.id.textView_Message);
        confirmButton = findViewById(R.id.button_Confirm);
        cancelButton = findViewById(R.id.button_Cancel);

        messageView.setText(R.string.popup_mobile_data_warning);
        confirmButton.setText(android.R.string.ok);
        cancelButton.setText(android.R.string.cancel);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The application object must be a WHApplication, or this cast throws.
        app = (WHApplication) getApplication();

        uploadFileTable = UploadFileTable.getInstance(this);
        downloadFileTable = DownloadFileTable.getInstance(this);
        webViewInterface = WHWebViewInterface.getInstance(this);

        Bundle bundle = this.getIntent().getExtras();
        // Without extras, requestType stays BOTH and needMove stays false. A bundle that lacks
        // either key gives the same values, because getInt defaults to 0 and getBoolean to false.
        if(bundle != null) {
            requestType = bundle.getInt("com.valnetor.webhard.android.restart::request:type");
            needMove = bundle.getBoolean("com.valnetor.webhard.android.restart::request:move");

            Logger.d(TAG, "mRequestType >> " + requestType);
            Logger.d(TAG, "mIsNeedMove >> " + needMove);
        }
    } // onCreate

    /**
     * Runs when an existing instance receives a new intent instead of being recreated, and only
     * the type is compared. For example, a popup open for REQUEST_TYPE_VALUE_UPLOAD that receives
     * a download request switches to BOTH, so Confirm restarts both queues; a bundle without the
     * type key reads 0 and also switches to BOTH.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.d(TAG, "call onNewIntent");

        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            int extraValue = bundle.getInt("com.valnetor.webhard.android.restart::request:type");

            if(requestType != extraValue) {
                requestType = REQUEST_TYPE_VALUE_BOTH;
            }
        }
    } // onNewIntent

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Confirm clears the flag, opens the transfer page if requested, and then restarts
            // only the queues named by requestType. A requestType outside the three constants
            // matches no case and only clears the flag.
            case R.id.button_Confirm :  app.setShowDataWarningFlag(false);

                                        if(needMove) {
                                            openAppPage(requestType);
                                        }

                                        switch (requestType) {
                                            case REQUEST_TYPE_VALUE_BOTH :      UpdownTrigger.upload.restart(this);
                                                                                UpdownTrigger.download.restart(this);
                                                                                break;

                                            case REQUEST_TYPE_VALUE_UPLOAD :    UpdownTrigger.upload.restart(this);
                                                                                break;

                                            case REQUEST_TYPE_VALUE_DOWNLOAD :  UpdownTrigger.download.restart(this);
                                                                                break;
                                        }
                                        break;

            // Cancel moves rows in PAUSE_SYSTEM, READY or STARTING to PAUSE_USER in each affected
            // table. These are the same three states that isDownloadRestartAvailable and
            // isUploadRestartAvailable count as restartable.
            case R.id.button_Cancel :   app.setShowDataWarningFlag(true);

                                        switch (requestType) {
                                            case REQUEST_TYPE_VALUE_BOTH :      downloadFileTable.updateWithStatus(WHUpdownModel.FILE_STATE_PAUSE_SYSTEM, WHUpdownModel.FILE_STATE_PAUSE_USER);
                                                                                downloadFileTable.updateWithStatus(WHUpdownModel.FILE_STATE_READY, WHUpdownModel.FILE_STATE_PAUSE_USER);
                                                                                downloadFileTable.updateWithStatus(WHUpdownModel.FILE_STATE_STARTING, WHUpdownModel.FILE_STATE_PAUSE_USER);

                                                                                uploadFileTable.updateWithStatus(WHUpdownModel.FILE_STATE_PAUSE_SYSTEM, WHUpdownModel.FILE_STATE_PAUSE_USER);
                                                                                uploadFileTable.updateWithStatus(WHUpdownModel.FILE_STATE_READY, WHUpdownModel.FILE_STATE_PAUSE_USER);
                                                                                uploadFileTable.updateWithStatus(WHUpdownModel.FILE_STATE_STARTING, WHUpdownModel.FILE_STATE_PAUSE_USER);
                                                                                break;

                                            case REQUEST_TYPE_VALUE_UPLOAD :    uploadFileTable.updateWithStatus(WHUpdownModel.FILE_STATE_PAUSE_SYSTEM, WHUpdownModel.FILE_STATE_PAUSE_USER);
                                                                                uploadFileTable.updateWithStatus(WHUpdownModel.FILE_STATE_READY, WHUpdownModel.FILE_STATE_PAUSE_USER);
                                                                                uploadFileTable.updateWithStatus(WHUpdownModel.FILE_STATE_STARTING, WHUpdownModel.FILE_STATE_PAUSE_USER);
                                                                                break;

                                            case REQUEST_TYPE_VALUE_DOWNLOAD :  downloadFileTable.updateWithStatus(WHUpdownModel.FILE_STATE_PAUSE_SYSTEM, WHUpdownModel.FILE_STATE_PAUSE_USER);
                                                                                downloadFileTable.updateWithStatus(WHUpdownModel.FILE_STATE_READY, WHUpdownModel.FILE_STATE_PAUSE_USER);
                                                                                downloadFileTable.updateWithStatus(WHUpdownModel.FILE_STATE_STARTING, WHUpdownModel.FILE_STATE_PAUSE_USER);
                                                                                break;
                                        }
                                        break;
        }
        // Reached for every click, so the popup closes whichever button is pressed.
        finish();
    }

    /**
     * Restarts both sides through UpdownTrigger.restart with isNeedMove when both are ready,
     * otherwise only downloads or only uploads, and returns whether any restart was requested.
     * isDataWarning is only logged. For example, downloads ready while one upload is user-paused
     * restarts downloads alone and returns true.
     */
    private boolean requestUpdownRestart(boolean isNeedMove, Context context) {
        Logger.d(TAG, "call requestUpdownRestart");

        boolean result = false;

        boolean isDownloadRestartAvailable  = this.isDownloadRestartAvailable(context);
        boolean isUploadRestartAvailable    = this.isUploadRestartAvailable(context);
        boolean isDataWarning               = UpdownTrigger.checkDataWarning(context);

        Logger.d(TAG, "isDownloadRestartAvailable >> " + isDownloadRestartAvailable);
        Logger.d(TAG, "isUploadRestartAvailable >> " + isUploadRestartAvailable);
        Logger.d(TAG, "checkDataWarning >> " + isDataWarning);

        if(isDownloadRestartAvailable && isUploadRestartAvailable) {
            result = true;
            UpdownTrigger.restart(context, isNeedMove);
        } else if(isDownloadRestartAvailable) {
            result = true;
            UpdownTrigger.download.restart(context);
        } else if(isUploadRestartAvailable) {
            result = true;
            UpdownTrigger.upload.restart(context);
        }

        return result;
    } // requestUpdownRestart

    /**
     * True when at least one download is in PAUSE_SYSTEM, READY or STARTING and none is in
     * PAUSE_USER. For example, 2 ready rows plus 1 system-paused row give a count of 3 and true,
     * but a single user-paused row makes it false.
     */
    private boolean isDownloadRestartAvailable(Context context) {
        DownloadFileTable downloadFileTable = DownloadFileTable.getInstance(context);

        int downloadCheckCount = downloadFileTable.size(WHUpdownModel.FILE_STATE_PAUSE_SYSTEM)
                                    + downloadFileTable.size(WHUpdownModel.FILE_STATE_READY)
                                    + downloadFileTable.size(WHUpdownModel.FILE_STATE_STARTING);

        int downloadUserPauseCheckCount = downloadFileTable.size(WHUpdownModel.FILE_STATE_PAUSE_USER);

        Logger.d(TAG, "downloadCheckCount : " + downloadCheckCount);
        Logger.d(TAG, "downloadUserPauseCheckCount : " + downloadUserPauseCheckCount);

        return downloadCheckCount > 0 && downloadUserPauseCheckCount < 1;
    } // isDownloadRestartAvailable

    /**
     * Same rule as isDownloadRestartAvailable, applied to the upload table.
     */
    private boolean isUploadRestartAvailable(Context context) {
        UploadFileTable uploadFileTable = UploadFileTable.getInstance(context);

        int uploadCheckCount = uploadFileTable.size(WHUpdownModel.FILE_STATE_PAUSE_SYSTEM)
                + uploadFileTable.size(WHUpdownModel.FILE_STATE_READY)
                + uploadFileTable.size(WHUpdownModel.FILE_STATE_STARTING);

        int uploadUserPauseCheckCount = uploadFileTable.size(WHUpdownModel.FILE_STATE_PAUSE_USER);

        return uploadCheckCount > 0 && uploadUserPauseCheckCount < 1;
    } // isUploadRestartAvailable

    /**
     * A WHMainActivity in RESUME or PAUSE is started directly; otherwise the package's launch
     * intent starts the app from its entry point.
     */
    private void openAppPage(int requestType) {
        WHApplication app = (WHApplication) getApplicationContext();
        WHApplication.ActivityStatus activityStatus = app.getActivityStatus(WHMainActivity.class);
        // Any status other than RESUME or PAUSE counts as not created.
        boolean isActivityCreated = activityStatus.equals(WHApplication.ActivityStatus.RESUME) || activityStatus.equals(WHApplication.ActivityStatus.PAUSE);

        Logger.d(TAG, "isCreated >> " + isActivityCreated);
        Logger.d(TAG, "activityStatus >> " + activityStatus);

        PackageManager packageManager = getPackageManager();
        Intent intent = isActivityCreated
                ? new Intent(this, WHMainActivity.class)
                : packageManager.getLaunchIntentForPackage("com.valnetor.webhard.android");

        // Only a download request opens the download list; BOTH and UPLOAD both open the upload
        // list.
        if(requestType == REQUEST_TYPE_VALUE_DOWNLOAD) {
            intent.putExtra("com.valnetor.webhard.android.notify::updown::page", UpDownloadActivity.INDEX_PAGE_DOWNLOAD_LIST);
        } else {
            intent.putExtra("com.valnetor.webhard.android.notify::updown::page", UpDownloadActivity.INDEX_PAGE_UPLOAD_LIST);
        }
        startActivity(intent);
    } // openAppPage
}
