/*
 * Asks the open API how to upload a file, with a GET to upload/server, and parses the reply into
 * UploadServerInfoModel. That model holds the upload operation and a file record. createUri puts
 * the user, target folder, file name, size, call type M and encryptAlternative N into the query.
 * getHeaders adds the WHAuth Authorization header from the session id given to the constructor.
 */
package com.valnetor.webhard.android.network.request;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.network.model.UploadServerInfoModel;
import com.valnetor.webhard.android.network.request.base.GsonRequest;
import com.valnetor.webhard.android.network.request.base.RequestListener;
import com.valnetor.webhard.android.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UploadServerInfoRequester extends GsonRequest {

    private static final String TAG = UploadServerInfoRequester.class.getSimpleName();

    private static final int METHOD = Request.Method.GET;
    public static final String PATH = "upload/server";

    private static final String HEADER_KEY_AUTH = "Authorization";
    private static final String HEADER_RANGE = "Range";
    private static final String HEADER_VALUE_FORMAT_AUTH_CERT = "WHAuth whauth_session_id=%s, whauth_certification_id=%s, whauth_certification_key=%s";
    private static final String HEADER_VALUE_FORMAT_RANGE = "bytes=%d-%d/%d";

    private static final String BODY_KEY_USER_ID = "userId";

    private static final String BODY_KEY_FOLDER_NUMBER = "folderManagementNumber";
    private static final String BODY_KEY_FILE_NAME = "fileName";
    private static final String BODY_KEY_FILE_SIZE = "fileSize";
    private static final String BODY_KEY_CALL_TYPE = "callType";
    private static final String BODY_KEY_ENC_ALTER = "encryptAlternative";

    public static final String BODY_VALUE_CALL_TYPE = "M";
    public static final String BODY_VALUE_ENCRYPT_ALTER_N = "N";

    private String mSessionId;
    private Context mContext;
    private long mDoSize = -1;
    private long mTotalSize = 0;

    public UploadServerInfoRequester(Context context, String url, String sessionId,
                                     RequestListener listener) {
        super(METHOD, url, UploadServerInfoModel.class, listener);
        mContext = context;
        mSessionId = sessionId;
        Logger.d(TAG, "upload >> request >> url : " + url);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Built on each call from the session id and Config.getCertKey; a null session id becomes
        // the text null.
        String cert = String.format(HEADER_VALUE_FORMAT_AUTH_CERT, mSessionId,
                "webhard3.0", Config.getCertKey(mContext));

        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_KEY_AUTH, cert);
        if (mDoSize > 0) {
            headers.put(HEADER_RANGE, String.format(HEADER_VALUE_FORMAT_RANGE, mDoSize,
                    mTotalSize, mTotalSize));
        }
        Logger.d(TAG, "upload >> request >> headers : \n");

        // Logs each key with the Authorization value masked. Unlike the other requesters, these
        // lines carry no upload prefix.
        Iterator<String> iterator = headers.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();

            // the auth header carries the session id and certification key
            Logger.d(TAG, key + " : " + (HEADER_KEY_AUTH.equals(key) ? "****" : headers.get(key)));
        }
        // Added after the logging loop, so Content-Type is sent but never appears in the log.
        headers.put("Content-Type", "application/json; charset=utf-8");

        return headers;
    }

    /**
     * folderManageNumber arrives as a String, while fileSize is a long turned into decimal text.
     * For example, 2228772 becomes fileSize=2228772.
     */
    public static String createUri(String userId, String folderManageNumber,
                                   String fileName, long fileSize, Context context) {

        Uri.Builder builder = Uri.parse(Config.getOpenApiUrl(context))
                .buildUpon();
        builder.appendEncodedPath(PATH);
        builder.appendQueryParameter(BODY_KEY_USER_ID, userId);

        builder.appendQueryParameter(BODY_KEY_FOLDER_NUMBER, folderManageNumber);
        // appendQueryParameter percent-encodes the name, so spaces become %20 and non-ASCII
        // characters become their UTF-8 escapes.
        builder.appendQueryParameter(BODY_KEY_FILE_NAME, fileName);
        builder.appendQueryParameter(BODY_KEY_FILE_SIZE, String.valueOf(fileSize));
        builder.appendQueryParameter(BODY_KEY_CALL_TYPE, BODY_VALUE_CALL_TYPE);
        // callType M and encryptAlternative N are the same for every upload URL built here.
        builder.appendQueryParameter(BODY_KEY_ENC_ALTER, BODY_VALUE_ENCRYPT_ALTER_N);

        return builder.build().toString();
    }
}
