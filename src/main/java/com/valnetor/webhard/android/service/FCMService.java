/*
 * Firebase messaging service that keeps the device's push registration current and turns incoming
 * data messages into stored records and a popup. onNewToken stores the token and, for a logged-in
 * user, clears the registered flag, asks the server to register the device and sets the flag again
 * only on a success code. onMessageReceived depends on that flag: it drops messages unless the
 * current user is registered and the data carries both a title and a body. An accepted message is
 * written to the push message table. Its row id and the message then go to PushPopupActivity, and
 * a broadcast announces the arrival.
 */
package com.valnetor.webhard.android.service;

import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.valnetor.webhard.android.activities.PushPopupActivity;
import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.database.PushMessageTable;
import com.valnetor.webhard.android.managers.AppPopupFactory;
import com.valnetor.webhard.android.managers.AppPreferences;
import com.valnetor.webhard.android.managers.RequestManager;
import com.valnetor.webhard.android.network.model.base.BaseModel;
import com.valnetor.webhard.android.network.request.base.RequestListener;
import com.valnetor.webhard.android.service.model.PushInfo;
import com.valnetor.webhard.android.utils.AppInfo;
import com.valnetor.webhard.android.utils.DeviceInfo;
import com.valnetor.webhard.android.utils.Logger;

import java.util.Map;

import org.parceler.Parcels;

public class FCMService extends FirebaseMessagingService {

	private static final String TAG = "FCMService";

	private static final String MESSAGE_KEY_TITLE = "title";
	private static final String MESSAGE_KEY_BODY = "body";
	private static final String MESSAGE_KEY_METHOD = "method";
	private static final String MESSAGE_KEY_PARAM = "param";
	private static final String MESSAGE_KEY_URL = "url";

	/**
	 * Extra key under which the id of the inserted table row is passed to the popup activity.
	 */
	public static final String INTENT_KEY_DBID = "dbid";

	@Override
	public void onNewToken(String token) {
        // Anything thrown while storing the token or starting the registration request is caught
        // as a Throwable and logged, instead of escaping the callback.
        try {
            super.onNewToken(token);

            Logger.d(TAG, "Refreshed token: " + token);

            final AppPreferences preferences = AppPreferences.getInstance(getApplicationContext());
            final String userId = preferences.getUserId();

            preferences.putPushToken(token);

            if(userId == null || userId.length() <= 0){
                return;
            }

            // Cleared before the request so that onMessageReceived drops messages until the server
            // confirms this registration.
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
                    // A null networkResponse means no HTTP reply arrived, so only the Volley error
                    // is logged.
                    if (error.networkResponse == null) {
                        Logger.e(TAG, "push >> reg >> error : " + error);
                        return;
                    }

                    // Only a 400 with a body is parsed, as a BaseModel, to log its code and
                    // result; other statuses pass silently. Any parse problem, including from a
                    // null model when the body is empty, is caught and printed.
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
                    // Any code other than BaseModel.CODE_SUCCESS leaves the flag false, as set
                    // before the request, and shows the push registration failure toast.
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
        catch (Throwable t) {
            Logger.e(TAG, "push >> reg >> error", t);
        }
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		final String userId = AppPreferences.getInstance(getApplicationContext()).getUserId();
		// Keyed by the current user id, the same key onNewToken writes. Messages are therefore
		// ignored until registration has succeeded for the user who is now logged in.
		if (!AppPreferences.getInstance(getApplicationContext()).isPushRegistered(userId)) {
			return;
		}

		if (!verifyPushData(remoteMessage)) {
			Logger.e(TAG, "push >> invalid push data");
			return;
		}

		final String title = remoteMessage.getData().get(MESSAGE_KEY_TITLE);
		final String body = remoteMessage.getData().get(MESSAGE_KEY_BODY);
		final String url = remoteMessage.getData().get(MESSAGE_KEY_URL);
		final String method = remoteMessage.getData().get(MESSAGE_KEY_METHOD);
		final String param = remoteMessage.getData().get(MESSAGE_KEY_PARAM);
		final String loginId = AppPreferences.getInstance(getApplicationContext()).getLoginId();
		final String webUrl = Config.getWebUrl(getApplicationContext());

		PushInfo info = new PushInfo();
		info.setTitle(title);
		info.setBody(body);
		// A null or empty url stays null. Otherwise it is joined to the web base url, adding a
		// slash only when the url lacks a leading one, so with base W both "/a" and "a" become
		// W/a.
		info.setUrl(url != null && url.length() > 0 ? url.startsWith("/") ? webUrl + url : webUrl + "/" + url : null);
		info.setMethod(method);
		info.setParam(param);

		PushMessageTable table = PushMessageTable.getInstance(getApplicationContext());
		// The insert returns a Uri whose last path segment is taken as the new row id;
		// Long.valueOf throws if that segment is not a number.
		long dbId = Long.valueOf(table.insert(PushInfo.convertModel(info, loginId)).getLastPathSegment());
		sendPushNotification(info, dbId);
	}
	private void sendPushNotification(PushInfo info, long dbId) {
		Intent intent = new Intent(this, PushPopupActivity.class);

		// Needed because the activity is started from a service, which has no activity task of its
		// own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// PushInfo is wrapped with Parceler so the activity can unwrap it from the pushMessageDTO
		// extra.
		intent.putExtra("pushMessageDTO", Parcels.wrap(info));
		intent.putExtra(INTENT_KEY_DBID, dbId);

		startActivity(intent);

		// Sent after the popup is started and carries no extras, so receivers learn only that a
		// push arrived.
		sendBroadcast(new Intent("com.valnetor.webhard.android.push.alarm"));
	}

	private boolean verifyPushData(RemoteMessage remoteMessage) {
		final Map<String, String> messageData = remoteMessage.getData();
		// Only title and body are required. The url, method and param keys may be absent, in which
		// case Map.get yields null for them in onMessageReceived.
		return messageData.containsKey(MESSAGE_KEY_BODY) && messageData.containsKey(MESSAGE_KEY_TITLE);
	}
}
