package com.valnetor.webhard.android.utils;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * In-app update through Play Core.
 */
public class AppUpdateHelper {

    private static final String TAG = "[WHAppUpdateHelper]";

    /**
     * Request code of the update flow's activity result.
     */
    public static final int REQUEST_CODE_UPDATE = 5301;

    /**
     * Asks the store for the update info again and, when an update is available for the immediate
     * flow, starts that flow over the given activity. A failed query starts nothing.
     */
    public static void startUpdate(final Activity activity) {
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, REQUEST_CODE_UPDATE);
                    } catch (IntentSender.SendIntentException e) {
                        Logger.e(TAG, "update >> start failed : " + e.getMessage());
                    }
                }
            }
        });
    }
}
