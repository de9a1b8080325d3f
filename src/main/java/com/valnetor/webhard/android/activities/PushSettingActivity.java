/*
 * Shows one toggle that turns push notifications on or off for the current user id. The toggle's
 * selected state mirrors the per-user registered flag kept in AppPreferences. A click disables the
 * toggle and sends either a device registration or an unregistration request through
 * RequestManager. The request's callback stops the progress view. It updates the stored flag and
 * the toggle only when the server returns the success code, and it shows a failure toast in most
 * error cases. In every outcome it re-enables the toggle, so a second click cannot start another
 * request before the current one ends.
 */
package com.valnetor.webhard.android.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.activities.views.ProgressView;
import com.valnetor.webhard.android.managers.AppPopupFactory;
import com.valnetor.webhard.android.managers.AppPreferences;
import com.valnetor.webhard.android.managers.RequestManager;
import com.valnetor.webhard.android.network.model.base.BaseModel;
import com.valnetor.webhard.android.network.request.base.RequestListener;
import com.valnetor.webhard.android.utils.AppInfo;
import com.valnetor.webhard.android.utils.DeviceInfo;
import com.valnetor.webhard.android.utils.Logger;

public class PushSettingActivity extends AppCompatActivity {

    private static final String TAG = "WHAlarmSettingActivity";

    AppPreferences appPreferences;
    RequestManager requestManager;

    ProgressView progressView;

    Button toggleButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_alarm);

        appPreferences = AppPreferences.getInstance(this);
        requestManager = RequestManager.getInstance(this);

        setupViews();

    }

    /**
     * The up arrow enabled in setupViews arrives as android.R.id.home and closes this screen.
     * Other items get the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupViews() {
        // 액션바
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        toggleButton = findViewById(R.id.button_Toggle);
        progressView = findViewById(R.id.progress_Loading);

        // The stored flag is keyed by user id, so each user id shows its own registration state.
        final String userId = appPreferences.getUserId();
        final boolean registered = appPreferences.isPushRegistered(userId);
        toggleButton.setSelected(registered);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The toggle is disabled here and re-enabled in every callback of the request, so
                // a further click waits until the current request ends.
                toggleButton.setEnabled(false);
                // Selected means registered, so a selected toggle sends unregistration. The
                // selected state itself changes only after a successful response.
                if (v.isSelected()) {
                    unregisterPush();
                } else {
                    registerPush();

                }
            }
        });
    }

    private void registerPush() {
        progressView.start();

        // Registration sends the app version and a device UUID in addition to the session id, push
        // token and user id. Unregistration sends only the last three.
        String appVersion = AppInfo.getAppVersion(PushSettingActivity.this);
        String udid = DeviceInfo.getDeviceUUID(PushSettingActivity.this);
        String appToken = appPreferences.getPushToken();
        String sid = appPreferences.getSessionId();

        // userId is captured now, so the callback stores the result for the user who sent the
        // request.
        final String userId = appPreferences.getUserId();
        requestManager.requestDeviceReg(sid, appToken, userId, udid, appVersion, PushSettingActivity.this,
                new RequestListener<BaseModel>() {
                    @Override
                    public void onRequestError(Request request, VolleyError e) {
                        progressView.stop();

                        // A null networkResponse means no HTTP response arrived, for example on a
                        // timeout or with no connection, so only a toast is shown.
                        if (e.networkResponse == null) {
                            Logger.e(TAG, "push >> reg >> error : " + e);
                            AppPopupFactory.toast(PushSettingActivity.this, AppPopupFactory.TOAST_CODE_PUSH_REG_FAIL).show();
                        } else {
                            // A 400 with a body is parsed as a BaseModel so its code and message
                            // can be logged. In this branch no toast is shown unless parsing or
                            // reading the model throws.
                            if (e.networkResponse.statusCode == 400 && e.networkResponse.data != null) {
                                try {
                                    String errorData = new String(e.networkResponse.data);

                                    BaseModel errModel = new Gson().fromJson(errorData, BaseModel.class);
                                    String resultCode = errModel.getCode();
                                    String resultMessage = errModel.getResult();
                                    Logger.e(TAG, "push >> reg >> error : " + resultCode + " / " + resultMessage, e);

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    AppPopupFactory.toast(PushSettingActivity.this, AppPopupFactory.TOAST_CODE_PUSH_REG_FAIL).show();
                                }
                            } else {
                                // Any other status code, or a 400 with no body, gets the generic
                                // failure toast.
                                AppPopupFactory.toast(PushSettingActivity.this, AppPopupFactory.TOAST_CODE_PUSH_REG_FAIL).show();
                            }
                        }

                        // Runs after every error branch, including a parsed 400 that showed no
                        // toast.
                        toggleButton.setEnabled(true);
                    }

                    @Override
                    public void onRequestSuccess(Request request, BaseModel response) {
                        progressView.stop();
                        Logger.d(TAG, "push >> unreg >> : " + response.getResult());
                        String resultCode = response.getCode();
                        // A successful request can still carry a code other than CODE_SUCCESS. In
                        // that case the flag and toggle stay unchanged and the failure toast is
                        // shown.
                        if (resultCode.equals(BaseModel.CODE_SUCCESS)) {
                            appPreferences.putPushRegistered(userId, true);
                            toggleButton.setSelected(true);
                        } else {
                            AppPopupFactory.toast(PushSettingActivity.this, AppPopupFactory.TOAST_CODE_PUSH_REG_FAIL).show();
                        }
                        toggleButton.setEnabled(true);
                    }

                    @Override
                    public void onRequestCanceled(Request request) {
                        // A canceled request changes neither the stored flag nor the toggle's
                        // selected state. It only stops the progress view and allows clicking
                        // again.
                        progressView.stop();
                        toggleButton.setEnabled(true);
                    }
                });
    }

    private void unregisterPush() {
        progressView.start();

        String sid = appPreferences.getSessionId();
        // The push token read here is the same stored value that registration sends.
        String fcmToken = appPreferences.getPushToken();

        final String userId = appPreferences.getUserId();
        requestManager.requestDeviceUnreg(sid, fcmToken, userId, PushSettingActivity.this,
                new RequestListener<BaseModel>() {
                    @Override
                    public void onRequestError(Request request, VolleyError e) {
                        progressView.stop();

                        // Same error handling as registration, but with TOAST_CODE_PUSH_UNREG_FAIL.
                        if (e.networkResponse == null) {
                            Logger.e(TAG, "push >> unreg >> error : " + e);
                            AppPopupFactory.toast(PushSettingActivity.this, AppPopupFactory.TOAST_CODE_PUSH_UNREG_FAIL).show();
                        } else {
                            // Here the raw body text is logged before parsing, so it is recorded
                            // even when parsing fails.
                            if (e.networkResponse.statusCode == 400 && e.networkResponse.data != null) {
                                try {
                                    String errorData = new String(e.networkResponse.data);
                                    Logger.e(TAG, "push >> unreg >> error : ".concat(errorData));

                                    BaseModel errModel = new Gson().fromJson(errorData, BaseModel.class);
                                    String resultCode = errModel.getCode();
                                    String resultMessage = errModel.getResult();
                                    Logger.e(TAG, "push >> unreg >> error : " + resultCode + " / " + resultMessage, e);

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    AppPopupFactory.toast(PushSettingActivity.this, AppPopupFactory.TOAST_CODE_PUSH_UNREG_FAIL).show();
                                }
                            } else {
                                AppPopupFactory.toast(PushSettingActivity.this, AppPopupFactory.TOAST_CODE_PUSH_UNREG_FAIL).show();
                            }
                        }

                        toggleButton.setEnabled(true);
                    }

                    @Override
                    public void onRequestSuccess(Request request, BaseModel response) {
                        progressView.stop();
                        Logger.d(TAG, "push >> unreg >> : " + response.getResult());
                        String resultCode = response.getCode();
                        // On CODE_SUCCESS the per-user flag is cleared and the toggle is
                        // deselected, so reopening the screen shows push as off.
                        if (resultCode.equals(BaseModel.CODE_SUCCESS)) {
                            appPreferences.putPushRegistered(userId, false);
                            toggleButton.setSelected(false);
                        } else {
                            AppPopupFactory.toast(PushSettingActivity.this, AppPopupFactory.TOAST_CODE_PUSH_UNREG_FAIL).show();
                        }
                        toggleButton.setEnabled(true);
                    }

                    @Override
                    public void onRequestCanceled(Request request) {
                        progressView.stop();
                        toggleButton.setEnabled(true);
                    }
                });
    }

}
