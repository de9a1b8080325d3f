/*
 * Builds the GET request for the app version check. createUri makes the URL from the configured
 * open API base, and the constructor hands that URL to GsonRequest with AppVersionInfoModel as the
 * model class. Unlike the other requesters, it sends no Authorization header.
 */
package com.valnetor.webhard.android.network.request;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.network.model.AppVersionInfoModel;
import com.valnetor.webhard.android.network.request.base.GsonRequest;
import com.valnetor.webhard.android.network.request.base.RequestListener;
import com.valnetor.webhard.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class AppVersionInfoRequester extends GsonRequest {

    private static final String TAG = AppVersionInfoRequester.class.getSimpleName();

    private static final int METHOD = Request.Method.GET;
    public static final String PATH = "app/version";

    private static final String BODY_KEY_OS_CODE = "osCode";

    private Context mContext;

    public AppVersionInfoRequester(Context context, String url,
                                   RequestListener listener) {
        super(METHOD, url, AppVersionInfoModel.class, listener);
        mContext = context;
        Logger.d(TAG, "download >> request >> url : " + url);
    }

    /**
     * Volley reads these headers when sending the request; only the JSON Content-Type is set here.
     */
    @Override
    public Map<String, String> getHeaders() {

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        return headers;
    }

    public static String createUri(Context context) {

        Uri.Builder builder = Uri.parse(Config.getOpenApiUrl(context))
                .buildUpon();
        builder.appendEncodedPath(PATH);
        // The osCode value is fixed at A, so the result is the base URL followed by
        // app/version?osCode=A.
        builder.appendQueryParameter(BODY_KEY_OS_CODE, "A");

        return builder.build().toString();
    }
}
