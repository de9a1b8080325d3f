/*
 * Sets up process-wide services at startup and holds a little shared state that other code reads
 * through the application object. onCreate calls NEJni.call__process2, initializes Joda time
 * support, creates the disk and two-level caches, and then observes the whole process's lifecycle.
 * When the process stops, it schedules a call to UpdownTrigger.pause two minutes later, and a
 * return to the foreground cancels that call. The class also records the latest status of each
 * activity class and decides whether the mobile-data warning flag applies.
 */
package com.valnetor.webhard.android;

import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.app.jni.NEJni;
import com.valnetor.webhard.android.managers.UpdownTrigger;
import com.valnetor.webhard.android.utils.NetworkUtils;
import com.valnetor.webhard.android.utils.Logger;
import com.valnetor.webhard.android.utils.loader.cache.TwoLevelCacheManager;
import com.valnetor.webhard.android.utils.loader.cache.exception.CacheCreateException;
import com.valnetor.webhard.android.utils.loader.cache.exception.CacheStorageException;
import com.valnetor.webhard.android.utils.loader.cache.file.DiskCacheManager;

import java.util.LinkedHashMap;

import net.danlew.android.joda.JodaTimeAndroid;

public class WHApplication extends MultiDexApplication {

    private static final String TAG = "WHApplication";

    public enum ActivityStatus { CREATE, RESUME, PAUSE, DESTROY, NOT_EXIST }

    /**
     * Holds the latest status for each activity class. A repeated put replaces the value, and
     * entries are never removed here, so a destroyed activity reads as DESTROY rather than
     * NOT_EXIST.
     */
    private LinkedHashMap<Class, ActivityStatus> mActivities;

    private boolean mShowDataWarningFlag;
    /**
     * Read and written only on the main thread, because the lifecycle callbacks and the delayed
     * runnable both run on the main looper.
     */
    private boolean isAppBackground;
    /**
     * Runs the delayed pause. Coming back to the foreground drops the pending one.
     */
    private final Handler mPauseHandler = new Handler(Looper.getMainLooper());

    public WHApplication() {
        super();
        mActivities = new LinkedHashMap<Class, ActivityStatus>();
        isAppBackground = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NEJni.call__process2(this);
        // Loads the AsyncTask class here, on the main thread, during startup. A missing class is
        // only printed.
        try { Class.forName("android.os.AsyncTask"); } catch (ClassNotFoundException e) { e.printStackTrace(); } 
        JodaTimeAndroid.init(this);

        DiskCacheManager.init(this);
        // If either cache cannot be created, the exception is printed and startup continues.
        try {
            DiskCacheManager.getInstance().create("webhard3", 67108864);
            TwoLevelCacheManager.getInstance().createTwoLevelCache("webhard3", 12582912);
        } catch (CacheCreateException | CacheStorageException e) {
            e.printStackTrace();
        }

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            void onAppBackgrounded() {
                // App in background
                Logger.d(TAG, "bjj onAppBackgrounded ON_STOP");
                isAppBackground = true;

                // The delay is 120000 ms. The runnable checks the flag again, so the pause runs
                // only if the process is still in the background when the delay ends.
                mPauseHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Logger.d(TAG, "bjj run");
                        // 2분 후에 업다운로드 중지
                        if (isAppBackground) {
                            Log.d(TAG, "bjj Updown Pause");
                            UpdownTrigger.pause(WHApplication.this);
                        }

                    }
                }, 1000 * 120);

            }

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            void onAppForegrounded() {
                // App in foreground
                Logger.d(TAG, "bjj onAppForegrounded ON_START");
                isAppBackground = false;
                // Passing null removes every pending runnable on this handler, and the delayed
                // pause is the only thing posted to it.
                mPauseHandler.removeCallbacksAndMessages(null);
            }
        });

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * On Wi-Fi this always returns false, whatever was stored. On any other network status it
     * returns the stored flag, which stays false until setShowDataWarningFlag is called.
     */
    public boolean isShowDataWarningFlag() {
        final int networkStatus = NetworkUtils.getConnectivityStatus(getApplicationContext());
        if (networkStatus == NetworkUtils.TYPE_WIFI) {
            return false;
        } else {
            return mShowDataWarningFlag;
        }
    }

    public void setShowDataWarningFlag(boolean showDataWarningFlag) {
        this.mShowDataWarningFlag = showDataWarningFlag;
    }

    public void putActivityStatus(Class activityClass, ActivityStatus activityStatus){
        
        mActivities.put(activityClass, activityStatus);


    }

    /**
     * Returns NOT_EXIST for a class that was never recorded with putActivityStatus.
     */
    public ActivityStatus getActivityStatus(Class activityClass){
        if(mActivities.containsKey(activityClass)){
            return mActivities.get(activityClass);
        }else{
            return ActivityStatus.NOT_EXIST;
        }
    }


}
