/*
 * Handles a new Firebase push token. It stores the token and, when a user is logged in, registers
 * the device with the server again and records per user whether that succeeded. The registered
 * flag is cleared before the request and set again only on a success code. So while the request is
 * pending, or after it fails, the user counts as unregistered. Outcomes are logged, a non-success
 * code also shows a toast, and cancellation does nothing.
 */
package com.valnetor.webhard.android.service;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.Gson;
import com.valnetor.webhard.android.managers.AppPopupFactory;
import com.valnetor.webhard.android.managers.AppPreferences;
import com.valnetor.webhard.android.managers.RequestManager;
import com.valnetor.webhard.android.network.model.base.BaseModel;
import com.valnetor.webhard.android.network.request.base.RequestListener;
import com.valnetor.webhard.android.utils.AppInfo;
import com.valnetor.webhard.android.utils.DeviceInfo;
import com.valnetor.webhard.android.utils.Logger;

public class FCMIDService extends FirebaseMessagingService {

	private static final String TAG = "FCMIDService";
	@Override
	public void onNewToken(String token) {
		Logger.d(TAG, "Refreshed token: " + token);

		final AppPreferences preferences = AppPreferences.getInstance(getApplicationContext());
		final String userId = preferences.getUserId();

		// Saved before the user check, so a token that arrives while no user is logged in is still
		// kept.
		preferences.putPushToken(token);

        // A null or empty user id skips registration entirely and leaves the registered flag
        // untouched.
        if(userId != null && userId.length() > 0){
            preferences.putPushRegistered(userId, false);

            String sessionId = preferences.getSessionId();
            String appVersion = AppInfo.getAppVersion(getApplicationContext());
            String UUID = DeviceInfo.getDeviceUUID(getApplicationContext());
            String pushDeviceId = preferences.getPushToken();
            RequestManager.getInstance(getApplicationContext()).requestDeviceReg(
                    sessionId,
                    pushDeviceId,
                    userId,
                    UUID,
                    appVersion,
                    getApplicationContext(),
				new RequestListener<BaseModel>() {

					public void onRequestError(Request request, VolleyError error) {
						// A null networkResponse means no HTTP reply arrived, so there is nothing
						// to parse and only the Volley error is logged.
						if (error.networkResponse == null) {
							Logger.e(TAG, "push >> reg >> error : " + error);
							return;
						}

						// Only a 400 with a body is decoded as a BaseModel to log its code and
						// result; any other status is dropped without a log. Decoding uses the
						// platform default charset. Any exception here, including from a null
						// model when the body is empty, is caught and printed.
						if (error.networkResponse.statusCode == 400 && error.networkResponse.data != null) {
							try {
								String strError = new String(error.networkResponse.data);
								Logger.e(TAG ,"push >> reg >> error : " + strError);

								Gson gson = new Gson();
								BaseModel errors = gson.fromJson(strError, BaseModel.class);

								Logger.e(TAG ,"push >> reg >> error : " + errors.getCode() + " / " + errors.getResult(), error);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onRequestSuccess(Request request, BaseModel data) {
						Logger.d(TAG, "push >> reg >> : " + data.getResult());
						// Only code "00000" sets the flag. Any other code leaves it false and
						// shows TOAST_CODE_PUSH_REG_FAIL.
						if(data.getCode().equals(BaseModel.CODE_SUCCESS)){
							preferences.putPushRegistered(userId, true);
						}else {
							AppPopupFactory.toast(getApplicationContext(), AppPopupFactory.TOAST_CODE_PUSH_REG_FAIL).show();
						}
					}

					@Override
					public void onRequestCanceled(Request request) {

					}
				});
		}
	}
}
