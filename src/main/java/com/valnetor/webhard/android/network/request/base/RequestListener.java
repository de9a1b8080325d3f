package com.valnetor.webhard.android.network.request.base;

import com.android.volley.Request;
import com.android.volley.VolleyError;

/**
 * Base request listener
 * 
 * @param <T> Model class 
 */
public interface RequestListener<T> {
	
	/**
	 * Called when request has been errored
	 */
	void onRequestError(Request request, VolleyError error);
	
	/**
	 * Called when request successfully finished
	 */
	void onRequestSuccess(Request request, T data);
	
	/**
	 * Request cancellation listener 
	 */
	void onRequestCanceled(Request request);
}
