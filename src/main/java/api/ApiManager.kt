/*
 * Fetches app version data from a server through WHApi and hands the outcome to an
 * OnResultListener. Every callback is tagged with Constants.WEBHARD_APP_VERSION_DATA. One
 * ApiManager is kept in the companion object. getAppVersionInfo builds a WHApi for the given base
 * URL and enqueues the request, so the result arrives later through Retrofit's Callback. Success
 * passes the parsed AppVersionData. An HTTP-level failure passes the Response and a transport
 * failure passes the Throwable, both through onFail.
 */
package api

import android.content.Context
import kr.co.obrerex.AppVersionData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApiManager(val context: Context) {
    companion object {
        @Volatile
        private var instance: ApiManager? = null
        @JvmStatic
        fun getInstance(context: Context): ApiManager {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside synchronized stops two threads from each creating one.
            // Later calls return the first instance even when given a different context.
            return instance ?: synchronized(this) {
                instance ?: ApiManager(context).also {
                    instance = it
                }
            }
        }
    }

    fun getAppVersionInfo(listener: OnResultListener<Any>, baseUrl: String) {
        // A fresh WHApi is built on every call, so each request may target a different baseUrl.
        val api = WHApi.create(context, baseUrl)
        api.getAppVersionInfo()
            .enqueue(object : Callback<AppVersionData> {
                override fun onResponse(
                    call: Call<AppVersionData?>,
                    response: Response<AppVersionData?>
                ) {
                    // Only status 200 with a non-null body reaches onResult; any other response
                    // reaches onFail.
                    if (response.code() == 200) {
                        if (response.body() != null) {
                            val appVersionData =
                                response.body() as AppVersionData
                            listener.onResult(appVersionData, Constants.WEBHARD_APP_VERSION_DATA)
                            return
                        }
                    }
                    // For example, a 404, or a 200 with an empty body, passes the Response object
                    // itself as the error.
                    listener.onFail(response, Constants.WEBHARD_APP_VERSION_DATA)
                }

                override fun onFailure(call: Call<AppVersionData?>, t: Throwable) {
                    // Network or conversion errors end here, and the listener's Any type lets the
                    // Throwable go through the same onFail.
                    listener.onFail(t, Constants.WEBHARD_APP_VERSION_DATA)
                }
            })
    }

}
