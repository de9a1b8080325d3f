package com.valnetor.webhard.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Camera checks.
 */
public class CameraUtils {

    /** True when the device has any camera, front or back. */
    public static boolean checkCameraHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
