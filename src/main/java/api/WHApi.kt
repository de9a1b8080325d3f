package api

import android.content.Context
import androidx.core.content.ContextCompat
import kr.co.obrerex.AppVersionData
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

/**
 * Retrofit interface of the Open API calls made through ApiManager.
 */
interface WHApi {

    /**
     * The app version of the Android app (osCode A), the same call AppVersionInfoRequester builds.
     */
    @GET("app/version?osCode=A")
    fun getAppVersionInfo(): Call<AppVersionData>

    companion object {
        /**
         * Retrofit needs the base URL to end with '/', so one is added when the stored URL has
         * none. Answers are delivered on the main thread, which the callers' dialogs need.
         */
        @JvmStatic
        fun create(context: Context, baseUrl: String): WHApi {
            val url = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
            return Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .build()
                .create(WHApi::class.java)
        }
    }
}
