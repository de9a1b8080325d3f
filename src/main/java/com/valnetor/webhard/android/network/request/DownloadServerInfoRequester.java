/*
 * Asks the open API, with a GET to download/server, for a file's metadata and its file server
 * record, and parses the reply into DownloadServerInfoModel. createUri puts the user, file number,
 * owner, call type M and status 1 in the query. The constructors keep the session id for the
 * WHAuth Authorization header that getHeaders builds. The second constructor also takes a byte
 * count and a total size, which turn into a Range header.
 */
package com.valnetor.webhard.android.network.request;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.network.model.DownloadServerInfoModel;
import com.valnetor.webhard.android.network.request.base.GsonRequest;
import com.valnetor.webhard.android.network.request.base.RequestListener;
import com.valnetor.webhard.android.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * download/server 요청 Requester
 * <pre>
 * parameter
 *     userId                     String    사용자 아이디
 *     fileOwnerId                String    파일 소유자 아이디
 *     fileManagementNumber       String    파일 관리번호
 *     callType                   String    호출구분 (M)
 *     fileStatusCode             String    파일 상태값 (1)
 * </pre>
 */
public class DownloadServerInfoRequester extends GsonRequest {

    private static final String TAG = DownloadServerInfoRequester.class.getSimpleName();

    private static final String HEADER_KEY_AUTH = "Authorization";
    private static final String HEADER_RANGE = "Range";

    private static final String HEADER_VALUE_FORMAT_AUTH_CERT = "WHAuth whauth_session_id=%s, whauth_certification_id=%s, whauth_certification_key=%s";
    private static final String HEADER_VALUE_FORMAT_RANGE = "bytes=%d-%d/%d";

    private static final int METHOD = Request.Method.GET;
    public static final String PATH = "download/server";

    public static final String BODY_VALUE_CALL_TYPE = "M";
    private static final String BODY_KEY_CALL_TYPE = "callType";

    private static final String BODY_KEY_USER_ID = "userId";
    private static final String BODY_KEY_FILE_OWNER_ID = "fileOwnerId";
    private static final String BODY_KEY_FILE_NUMBER = "fileManagementNumber";

    private static final String BODY_KEY_FILE_STATUS_CODE = "fileStatusCode";
    private static final String BODY_VALUE_FILE_STATUS_CODE_2 = "2";
    private static final String BODY_VALUE_FILE_STATUS_CODE_1 = "1";

    public static final String BODY_VALUE_ENCRYPT_ALTER_N = "N";

    private String mSessionId;
    private Context mContext;

    /**
     * The first constructor leaves this at -1. Any value of 0 or below leaves the Range header
     * out.
     */
    private long mDoSize = -1;
    private long mTotalSize = 0;

    public DownloadServerInfoRequester(Context context, String url, String sessionId,
                                       RequestListener listener) {
        super(METHOD, url, DownloadServerInfoModel.class, listener);
        mContext = context;
        mSessionId = sessionId;
        Logger.d(TAG, "download >> request >> url : " + url);
    }

    /**
     * doSize and fileSize feed only the Range header. With doSize 0, this request is the same as
     * one from the other constructor.
     */
    public DownloadServerInfoRequester(Context context, String url, String sessionId, long doSize, long fileSize,
                                       RequestListener listener) {
        super(METHOD, url, DownloadServerInfoModel.class, listener);
        mContext = context;
        mSessionId = sessionId;
        mDoSize = doSize;
        mTotalSize = fileSize;
        Logger.d(TAG, "download >> request >> url : " + url);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        // A null session id is formatted as the text null; it is not rejected.
        String cert = String.format(HEADER_VALUE_FORMAT_AUTH_CERT, mSessionId,
                "webhard3.0", Config.getCertKey(mContext));

        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_KEY_AUTH, cert);
        headers.put("Content-Type", "application/json; charset=utf-8");
        // The range starts one past mDoSize, ends at the total, and repeats the total after a
        // slash. For example, doSize 1000 and fileSize 5000 give bytes=1001-5000/5000.
        if (mDoSize > 0) {
            headers.put(HEADER_RANGE, String.format(HEADER_VALUE_FORMAT_RANGE, mDoSize + 1,
                    mTotalSize, mTotalSize));
        }
        Logger.d(TAG, "download >> request >> headers : \n");

        // HashMap order is unspecified, so the two or three header lines may be logged in any
        // order. The Authorization value is masked.
        Iterator<String> iterator = headers.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();

            // the auth header carries the session id and certification key
            Logger.d(TAG, "download >> request >> headers >> " + key + " : "
                    + (HEADER_KEY_AUTH.equals(key) ? "****" : headers.get(key)));
        }

        return headers;
    }

    /**
     * The arguments take the owner before the file number, but the query appends the number before
     * the owner. All three are Strings, so swapped arguments still compile. appendQueryParameter
     * percent-encodes each value.
     */
    public static String createUri(String userId, String fileOwnerId,
                                   String fileManageNumber, Context context) {

        Uri.Builder builder = Uri.parse(Config.getOpenApiUrl(context))
                .buildUpon();
        builder.appendEncodedPath(PATH);
        builder.appendQueryParameter(BODY_KEY_USER_ID, userId);
        builder.appendQueryParameter(BODY_KEY_FILE_NUMBER, fileManageNumber);
        builder.appendQueryParameter(BODY_KEY_FILE_OWNER_ID, fileOwnerId);
        builder.appendQueryParameter(BODY_KEY_CALL_TYPE, BODY_VALUE_CALL_TYPE);
        // callType and fileStatusCode are fixed at M and 1 for every URL built here.
        builder.appendQueryParameter(BODY_KEY_FILE_STATUS_CODE, BODY_VALUE_FILE_STATUS_CODE_1);
        return builder.build().toString();
    }
}
