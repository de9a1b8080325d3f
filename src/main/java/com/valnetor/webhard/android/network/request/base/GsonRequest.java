/*
 * Volley request that sends an optional string body as UTF-8 JSON and turns the response bytes
 * into an instance of the given class with Gson. Volley calls parseNetworkResponse first, then
 * deliverResponse or deliverError. Each of those, like cancel, forwards to the single
 * RequestListener, passing the request itself so one listener can tell requests apart. Volley's
 * own error listener is passed as null, so errors reach callers only through the listener.
 */
package com.valnetor.webhard.android.network.request.base;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valnetor.webhard.android.utils.Logger;

import java.io.UnsupportedEncodingException;

public class GsonRequest<T> extends Request<T> {
    private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=utf-8";

    private final Gson mGson;
    private final Class<T> mClazz;
    private final RequestListener<T> mListener;
    /**
     * Not final: only the body-taking constructor sets it, so the other two constructors leave it
     * null and getBody then sends no body.
     */
    private String mBody;

    /**
     * Make a request with a JSON body and return a parsed object from JSON.
     *
     * @param url        URL of the request to make
     * @param clazz      Relevant class object, for Gson's reflection
     */
    public GsonRequest(int method, String url, String body, Class<T> clazz, RequestListener<T> listener) {
        super(method, url, null);

        mBody = body;
        mClazz = clazz;
        mListener = listener;
        mGson = new Gson();
    }

    /**
     * Make a request and return a parsed object from JSON.
     *
     * @param url        URL of the request to make
     * @param clazz      Relevant class object, for Gson's reflection
     */
    public GsonRequest(int method, String url, Class<T> clazz, RequestListener<T> listener) {
    	super(method, url, null);
    	mClazz = clazz;
    	mListener = listener;
    	mGson = new Gson();
    }

	/**
	 * Same as the body-less constructor, but it uses a Gson supplied by the caller, so the caller
	 * controls how responses are deserialized.
	 */
	public GsonRequest(int method, String url, Class<T> clazz, RequestListener<T> listener, Gson gson) {
		super(method, url, null);
    	mClazz = clazz;
    	mListener = listener;
    	mGson = gson;
	}

	@Override
	public void cancel() {
		super.cancel();
		if (mListener != null) {
			mListener.onRequestCanceled(this);
		}
	}

	@Override
	protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onRequestSuccess(this, response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if (mListener != null) {
            mListener.onRequestError(this, error);
        }
    }

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the response's Content-Type header, with Volley's default
			// when none is given. The cache entry built from the same headers travels with the
			// parsed result.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			Logger.d("GsonRequest", "network >> response : " + json);
			return Response.success(mGson.fromJson(json, mClazz), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Both a decoding failure and malformed JSON become a ParseError, which Volley passes
			// to deliverError and so to onRequestError.
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		if (mBody != null) {
			try {
				// Encoded as UTF-8 to match the charset declared by getBodyContentType.
				return mBody.getBytes("utf-8");
			} catch (UnsupportedEncodingException uee) {
				uee.printStackTrace();
				return null;
			}
		}
		return null;
	}

	@Override
	public String getBodyContentType() {
		return PROTOCOL_CONTENT_TYPE;
	}
}
