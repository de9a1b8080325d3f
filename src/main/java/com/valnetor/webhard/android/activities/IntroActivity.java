/*
 * Splash screen that runs a fixed start-up sequence and ends with a result or a closed process.
 * After the push-token request completes, successfully or not, it registers as a web-interface
 * listener, starts a one-second tick timer and empties the upload and download tables. Whichever
 * comes first, a finished page or the timer passing ten ticks, posts proceedRunnable to the main
 * thread; introStarted lets the flow run once. That flow checks runtime permissions, then the
 * network, then the server's app version, and either shows an update dialog or finishes with
 * RESULT_OK. elapsedSeconds is written by the timer thread and read in onPageFinish to size the
 * minimum splash delay.
 */
package com.valnetor.webhard.android.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import api.ApiManager;
import api.OnResultListener;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.activities.listener.DialogClickListener;
import com.valnetor.webhard.android.activities.views.UpdatePopupDialog;
import com.valnetor.webhard.android.database.DownloadFileTable;
import com.valnetor.webhard.android.database.UploadFileTable;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.valnetor.webhard.android.interfaces.WHWebViewInterface;
import com.valnetor.webhard.android.managers.AppPreferences;
import com.valnetor.webhard.android.utils.JsonUtils;
import com.valnetor.webhard.android.utils.NetworkUtils;
import com.valnetor.webhard.android.utils.SettingsStore;
import com.valnetor.webhard.android.utils.DeviceInfo;
import com.valnetor.webhard.android.utils.PermissionResult;
import com.valnetor.webhard.android.utils.VersionUtil;
import com.valnetor.webhard.android.utils.Logger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.obrerex.AppVersionData;

/**
 * Implements the web-interface listener only to learn when a page has finished loading and when
 * the web side asks to close.
 */
public class IntroActivity extends AppCompatActivity implements WHWebViewInterface.WebInterfaceListener {
    private static final String TAG = "[WHIntroActivity]";

    WHWebViewInterface webInterface;
    UpdatePopupDialog updateDialog;
    /**
     * Set only inside proceedRunnable on the main thread; also checked in onPageFinish so a late
     * page finish posts nothing.
     */
    boolean introStarted = false;

    /**
     * Counts timer ticks; the first tick runs at once, so it reads 1 at start and about n+1 after
     * n seconds.
     */
    int elapsedSeconds = 0;
    Timer timer = new Timer();
    /**
     * Fallback path when no page finishes: ticks run at 0, 1, 2 ... seconds, and on the eleventh
     * tick (about 10 seconds in) the count reaches 11, the task cancels its own repeats and hands
     * off to the main thread.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            ++elapsedSeconds;
            if (elapsedSeconds > 10) {
                cancel();

                new Handler(Looper.getMainLooper()).post(proceedRunnable);
            }
        }
    };

    /**
     * Must run on the main thread because it starts activities and finishes this one. introStarted
     * stops onPageFinish from posting it again, and a post that was already waiting from running
     * the flow a second time.
     */
    Runnable proceedRunnable = new Runnable() {

        @Override
        public void run() {
            if (introStarted) return;
            introStarted = true;
            PermissionResult permissionResult = new PermissionResult();

            // Before Tiramisu the array always holds two entries: a phone permission and external
            // storage write.
            String[] permissions = new String[2];
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                permissions = new String[] {
                        Manifest.permission.READ_PHONE_NUMBERS,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.POST_NOTIFICATIONS,
                };
            }else {
                // READ_PHONE_NUMBERS exists from R onward; older releases use READ_PHONE_STATE
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    permissions[0] = Manifest.permission.READ_PHONE_NUMBERS;
                else
                    permissions[0] = Manifest.permission.READ_PHONE_STATE;

                permissions[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            }

            DeviceInfo.requestPermissions(IntroActivity.this, permissions, permissionResult);

            // The branch reads the status left on permissionResult after requestPermissions
            // returns; any status other than GRANTED, REQUEST or REJECT ends the process.
            if (permissionResult.status == PermissionResult.Status.GRANTED) {
                checkNetwork();
            } else if (permissionResult.status == PermissionResult.Status.REQUEST
                    || permissionResult.status == PermissionResult.Status.REJECT) {
                Intent intent = new Intent(IntroActivity.this, PermissionCheckActivity.class);
                startActivityForResult(intent, 1222);
            } else {
                finish();
                System.exit(0);
            }
        }
    };
    /**
     * Created on the first version request; it is kept only in this field.
     */
    private ApiManager apiManager = null;
    private Context context = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // Held so the anonymous listeners below can pass this activity as a Context.
        context = IntroActivity.this;

        /* token init */
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    String token = task.getResult();
                    Logger.i(TAG, "push >> token : " + token);
                    AppPreferences.getInstance(getApplicationContext()).putPushToken(token);
                }
                // Registered whether or not the token request succeeded, so start-up goes on
                // without a token.
                webInterface = WHWebViewInterface.getInstance(IntroActivity.this);
                webInterface.addListener(IntroActivity.this, IntroActivity.this);

                updateDialog = new UpdatePopupDialog(IntroActivity.this);
                timer.schedule(timerTask, 0, 1000);
                UploadFileTable.getInstance(getApplicationContext()).deleteAll();
                DownloadFileTable.getInstance(getApplicationContext()).deleteAll();
            }
        });


    }

    @Override
    protected void onDestroy() {
        // the listener is only registered once the push token request has completed
        if (webInterface != null)
            webInterface.removeListener(this);
        // Stops any remaining ticks so the timer thread does not post proceedRunnable after the
        // screen is gone.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only RESULT_CANCELED exits; requestCode is not checked. Any other result continues to the
        // network check.
        if (resultCode == RESULT_CANCELED) {
            finish();
            System.exit(0);
        } else
            checkNetwork();
    }

    private void checkNetwork() {
        int networkStatus = NetworkUtils.getConnectivityStatus(getApplicationContext());

        // With no network there is no version to check, so the intro ends with RESULT_OK. A
        // connection goes on to the version check.
        if (networkStatus == NetworkUtils.DISCONNECTED) {
            setResult(RESULT_OK);
            finish();
        } else {
            requestAppVersion();
        }
    }

    /**
     * The intro acts only on onPageFinish and close; this and the other empty listener callbacks
     * do nothing here.
     */
    @Override
    public void onLogout() {

    }

    @Override
    public void onFirstLogin() {

    }

    @Override
    public void startVideoPlayer(String url) {

    }

    @Override
    public void showShareDialog(String url) {

    }

    /**
     * An empty body means the back key is ignored while the intro is showing.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onMoveSetting() {

    }

    @Override
    public void onNetworkError(int code) {

    }

    @Override
    public void onPageFinish(WebView view, String url) {
        // Cancelling the Timer ends the fallback path; it is never scheduled again.
        timer.cancel();

        if (!introStarted) {
            // Keeps the splash up about three seconds: with elapsedSeconds at 2 the post waits
            // 3000 - 2000 = 1000 ms, at 3 it waits 0 ms, and above 3 it is posted at once.
            if (elapsedSeconds > 3)
                new Handler(Looper.getMainLooper()).post(proceedRunnable);
            else
                new Handler(Looper.getMainLooper()).postDelayed(proceedRunnable, 3000 - (elapsedSeconds * 1000));
        }
    }

    @Override
    public void multiSelectOn(boolean multiOn, boolean disableDelBtn) {

    }

    @Override
    public void onUploadFilePick(String folderManagementNumber, String path) {

    }

    @Override
    public void onDownloadFilePick(List<WHUpdownModel> selectedItems) {

    }

    @Override
    public void onShowToolbar(boolean show) {

    }

    @Override
    public void close() {
        finish();
    }
    private void requestAppVersion(){
        // A non-empty stored API URL replaces the built-in default base URL.
        String apiUrl = SettingsStore.getString(context, SettingsStore.Cmd.API_URL);
        String baseUrl = "https://openapi.service.example";

        if (apiUrl == null || apiUrl.equals(""))
            baseUrl = baseUrl;
        else
            baseUrl = apiUrl;

        apiManager = ApiManager.getInstance(IntroActivity.this);
        apiManager.getAppVersionInfo(new OnResultListener() {
            @Override
            public void onResult(Object result, int api) {
                // Serialising the result to JSON and parsing it back turns whatever object the
                // listener delivers into an AppVersionData.
                AppVersionData data = JsonUtils.fromJson(JsonUtils.toJson(result), AppVersionData.class);

                Logger.e(TAG, "xyz checkAppVersionNew : onResult "+data.getAppVerInfo().getVersion()+" ^ "+data.getAppVerInfo().getMandatory());

                // The dialog is shown only when both the version and the OS code are non-empty;
                // otherwise the intro ends with RESULT_OK.
                if(!data.getAppVerInfo().getVersion().isEmpty() && !data.getAppVerInfo().getOsCode().isEmpty()){
                    showUpdateDialog(data.getAppVerInfo().getVersion(), data.getAppVerInfo().getMandatory());
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
            @Override
            public void onFail(Object result, int api) {
                // A failed version request does not block start-up; the intro ends as if no update
                // were available.
                Logger.e(TAG, "xyz checkAppVersionNew : onFail "+result);
                setResult(RESULT_OK);
                finish();
            }

        }, baseUrl);
    }
    private void showUpdateDialog(String newVersion, String mandatory){

        // Only a MAJOR or MINOR result from the version comparison leads to a dialog; every other
        // value ends the intro with RESULT_OK.
        String versionChange = VersionUtil.appVersionCal(context, newVersion);

        if (versionChange.equals("MAJOR") || versionChange.equals("MINOR")) {
        } else {
            setResult(RESULT_OK);
            finish();
            return;
        }

        // The dialog's major state comes from the server's mandatory flag being "Y", not from
        // whether the version change was MAJOR.
        Boolean isMajor = false;

        if(mandatory.equals("Y"))
            isMajor = true;
        else
            isMajor = false;

        // One dialog instance is reused, so a visible one is dismissed before its listeners are
        // replaced.
        if (updateDialog.isShowing())
            updateDialog.dismiss();

        updateDialog.setPositiveListener(new DialogClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                // Choosing update opens the store and ends the process rather than returning a
                // result.
                VersionUtil.openStore(context);
                finish();
                System.exit(0);
            }
        });
        updateDialog.setNegativeListener(new DialogClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // Showing a dialog over an activity that is already finishing can fail with a bad window
        // token, so the dialog is skipped then.
        if (!IntroActivity.this.isFinishing()) {
            updateDialog.setMajorState(isMajor);
            updateDialog.show();
        }
    }
}
