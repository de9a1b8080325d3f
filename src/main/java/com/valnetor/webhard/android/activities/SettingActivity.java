/*
 * Runs the settings screen: it shows the app version and logged-in id, and offers logout, alarm
 * settings, open-source licenses and an in-app update button. onCreate builds the views, then
 * registers with the shared WHWebViewInterface as a listener. The listener is removed in onDestroy
 * and also before leaving through the home or back action. The update button's visibility is
 * decided asynchronously by a Play in-app update query. While isProcessing is true, clicks, home
 * and back are all ignored. Of the web interface callbacks, only close does anything.
 */
package com.valnetor.webhard.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.activities.views.ProgressView;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.valnetor.webhard.android.interfaces.WHWebViewInterface;
import com.valnetor.webhard.android.managers.AppPreferences;
import com.valnetor.webhard.android.utils.AppUpdateHelper;
import com.valnetor.webhard.android.utils.Logger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts both as the click listener for its own views and as a listener for WHWebViewInterface
 * events.
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener, WHWebViewInterface.WebInterfaceListener {

    private static final String TAG = "WHSettingActivity";


    Button logoutButton;
    TextView appVersionText;
    TextView userIdText;
    ViewGroup alarmSettingView;
    ProgressView loadingView;
    TextView openLicenseView;

    WHWebViewInterface webInterface;
    /**
     * Guard checked by onClick, onOptionsItemSelected and onBackPressed; while it is true, user
     * input on this screen is ignored.
     */
    boolean isProcessing = false;

    /*
     * AppUpdateManager를 이용하여  업데이트 기능을 활용하기위한 초기화
     */
    private AppUpdateManager appUpdateManager; //인앱업데이트 초기화
    private Button updateButton;

    /**
     * Counts runs of timerTask.
     */
    int pollCount = 0;

    Timer timer = new Timer();
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            pollCount++;
            // pollCount starts at 0, so the 31st run is the first where it exceeds 30; that run
            // cancels the task and finishes with logout set to false.
            if (pollCount > 30) {
                this.cancel();
                setResultAndFinish(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initViews();
        // The same interface instance must get the matching removeListener call in onDestroy.
        webInterface = WHWebViewInterface.getInstance(this);
        webInterface.addListener(this, this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so the interface no longer calls back into a
        // destroyed activity.
        webInterface.removeListener(this);
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes the event while processing, so the home action cannot leave the screen.
        if (isProcessing) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            // Unregisters before finishing so callbacks stop once the activity starts to close.
            webInterface.removeListener(this);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Swallows back presses while processing.
        if (isProcessing) {
            return;
        }
        webInterface.removeListener(this);
        super.onBackPressed();
    }

    private void initViews() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the up arrow is
        // enabled only if one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadingView = findViewById(R.id.progress_Loading);
        logoutButton = findViewById(R.id.button_Logout);
        appVersionText = findViewById(R.id.textView_AppVersion);
        userIdText = findViewById(R.id.textView_UserId);
        alarmSettingView = findViewById(R.id.viewGroup_AlarmSetting);
        openLicenseView = findViewById(R.id.open_license);
        logoutButton.setOnClickListener(this);
        alarmSettingView.setOnClickListener(this);
        openLicenseView.setOnClickListener(this);

        AppPreferences prefs = AppPreferences.getInstance(getApplicationContext());
        String userId = prefs.getLoginId();

        userIdText.setText(userId);
        updateButton = findViewById(R.id.button_update);
        updateButton.setOnClickListener(this);

        PackageInfo packageInfo = null;
        try {
            // If the package lookup fails, the version text keeps whatever the layout gives it.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String currentVersion = packageInfo.versionName;
            appVersionText.setText(currentVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        /*
         * AppUpdateManager를 이용하여  업데이트 기능을 활용하기위한 초기화
         */
        appUpdateManager = AppUpdateManagerFactory.create(this);
        // The query runs asynchronously. Visibility changes only in the success listener, so on
        // failure the button keeps its layout visibility.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) { //정상적으로 성공 했을 시, 아래와 같은 값들이 도출 한다.
                // The button shows only when an update is available and the immediate flow is
                // allowed; any other state hides it.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) { //업데이트 가능해야 하고, Immediate type : 즉시 업데이트 가능해야 한다.
                    updateButton.setVisibility(View.VISIBLE);
                    Logger.d(TAG, "dev appUpdateInfoTask true " + appUpdateInfo);
                } else {
                    updateButton.setVisibility(View.GONE);
                    Logger.d(TAG, "dev appUpdateInfoTask false" + appUpdateInfo);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (isProcessing) {
            return;
        }
        switch (v.getId()) {
            case R.id.button_Logout:
                // Logs out through the web interface and closes without setting a result.
                webInterface.logout();
                finish();
                break;
            case R.id.button_update:
                // Hands the update flow to AppUpdateHelper with this activity.
                AppUpdateHelper.startUpdate(this); // 인앱업데이트 매니저 시작
                break;
            case R.id.open_license:
                startActivity(new Intent(this, OpenLicenseActivity.class));
                break;
            case R.id.viewGroup_AlarmSetting:
                startActivity(new Intent(SettingActivity.this, PushSettingActivity.class));
                break;
        }
    }

    /**
     * Returns RESULT_OK with a boolean extra telling the caller whether a logout happened.
     */
    private void setResultAndFinish(boolean isLogout) {
        Intent intent = new Intent();
        intent.putExtra("com.valnetor.webhard.android.app::logout", isLogout);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    /**
     * Web interface events that this screen does not handle are left empty.
     */
    @Override
    public void onFirstLogin() {

    }

    @Override
    public void onNetworkError(int errorCode) {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void showShareDialog(String url) {

    }


    @Override
    public void onDownloadFilePick(List<WHUpdownModel> models) {

    }

    @Override
    public void onUploadFilePick(String folderManagementNumber, String path) {

    }

    @Override
    public void startVideoPlayer(String url) {

    }

    @Override
    public void onMoveSetting() {

    }

    @SuppressWarnings("unused")
    @Override
    public void onShowToolbar(boolean show) {

    }

    @Override
    public void onPageFinish(WebView view, String url) {

    }

    @Override
    public void close() {
        // The only web interface callback here that acts: it closes the screen.
        finish();
    }

    @Override
    public void multiSelectOn(boolean multiOn, boolean disableDelBtn) {

    }
}
