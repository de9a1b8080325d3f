/*
 * Registers the device for push with a POST to push/device. Callers build the URL with createUri
 * and the JSON body with createBody, then pass both, with the session id, to the constructor. When
 * the request is sent, getHeaders builds a WHAuth Authorization header from that session id and
 * the certification key in Config. It logs the header with the value masked.
 */
package com.valnetor.webhard.android.network.request;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.network.model.base.BaseModel;
import com.valnetor.webhard.android.network.request.base.GsonRequest;
import com.valnetor.webhard.android.network.request.base.RequestListener;
import com.valnetor.webhard.android.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * device 정보 등록용 Requester
 */
public class DeviceRegisteredRequester extends GsonRequest {

    private static final String TAG = DeviceRegisteredRequester.class.getSimpleName();

    private static final String HEADER_KEY_AUTH = "Authorization";
    /**
     * The three %s slots are filled in order with the session id, a fixed certification id and the
     * certification key. A null session id is written as the text null.
     */
    private static final String HEADER_VALUE_FORMAT_AUTH_CERT = "WHAuth whauth_session_id=%s, whauth_certification_id=%s, whauth_certification_key=%s";

    private static final int METHOD = Request.Method.POST;
    public static final String PATH = "push/device";

    private static final String BODY_KEY_DEVICE_TOKEN = "deviceToken";
    private static final String BODY_KEY_SERVICE_KEY = "serviceKey";
    private static final String BODY_KEY_DEVICE_ID = "deviceId";
    private static final String BODY_KEY_PUSH_TYPE = "pushType";
    private static final String BODY_KEY_VERSION = "version";

    private static final String BODY_VALUE_PUSH_TYPE = "A";

    private String mSessionId;
    private Context mContext;

    public DeviceRegisteredRequester(Context context, String url, String sessionId,
                                     String requestBody, RequestListener listener) {
        // The prepared body string is passed through unchanged. BaseModel is given as the model
        // class, and it holds only a code and a message.
        super(METHOD, url, requestBody, BaseModel.class, listener);
        mContext = context;
        mSessionId = sessionId;
        Logger.d(TAG, "push >> request >> url : " + url);
        // Logs the whole body, device token included.
        Logger.d(TAG, "push >> request >> body : \n" + requestBody);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        String cert = String.format(HEADER_VALUE_FORMAT_AUTH_CERT, mSessionId,
                "webhard3.0", Config.getCertKey(mContext));

        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_KEY_AUTH, cert);
        Logger.d(TAG, "push >> request >> headers : \n");

        // The map holds only the Authorization entry, so this logs a single line with its value
        // replaced by asterisks.
        Iterator<String> iterator = headers.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();

            // the auth header carries the session id and certification key
            Logger.d(TAG, "push >> request >> header >> " + key + " : "
                    + (HEADER_KEY_AUTH.equals(key) ? "****" : headers.get(key)));
        }

        return headers;
    }

    public static String createUri(Context context) {

        Uri.Builder builder = Uri.parse(Config.getOpenApiUrl(context))
                .buildUpon();
        builder.appendEncodedPath(PATH);

        return builder.build().toString();
    }

    /**
     * JSONObject.put drops a key whose value is null, so a null token, service key, device id or
     * version is left out of the body instead of being sent as null. pushType is always A.
     */
    public static String createBody(String deviceToken, String serviceKey, String deviceId, String version)
            throws JSONException {

        JSONObject body = new JSONObject();
        body.put(BODY_KEY_DEVICE_TOKEN, deviceToken);
        body.put(BODY_KEY_SERVICE_KEY, serviceKey);
        body.put(BODY_KEY_DEVICE_ID, deviceId);
        body.put(BODY_KEY_PUSH_TYPE, BODY_VALUE_PUSH_TYPE);
        body.put(BODY_KEY_VERSION, version);

        return body.toString();
    }
}
