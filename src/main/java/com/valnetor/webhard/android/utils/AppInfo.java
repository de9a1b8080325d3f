package com.valnetor.webhard.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed app's own package information.
 */
public class AppInfo {

    /** The installed versionName, or null when the package can't be read. */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
