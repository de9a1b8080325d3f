package com.valnetor.webhard.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valnetor.webhard.android.R;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Runtime permission state and the device id sent with push registration.
 */
public class DeviceInfo {

    private static final String TAG = "[WHDeviceInfo]";

    private static final String PREF_NAME = "device_info";
    private static final String PREF_KEY_DEVICE_UUID = "device::uuid";
    /**
     * Set for a permission once requestPermissions has asked the system for it. Before the first
     * ask the system shows no rationale either, so only an asked permission can count as refused
     * for good.
     */
    private static final String PREF_KEY_PERMISSION_ASKED = "permission::asked::";

    private static final int REQUEST_CODE_PERMISSIONS = 4214;

    /**
     * Fills result for the given permissions: GRANTED when all are granted; otherwise the missing
     * ones go to deniedPermissions and the status is REQUEST if any of them can still be asked
     * for, REJECT if every one was asked for and the system no longer shows a rationale ("don't
     * ask again").
     */
    public static void checkPermissions(Activity activity, String[] permissions, PermissionResult result) {
        SharedPreferences prefs = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean canAsk = false;
        result.deniedPermissions.clear();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                result.deniedPermissions.add(permission);
                boolean asked = prefs.getBoolean(PREF_KEY_PERMISSION_ASKED + permission, false);
                if (!asked || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    canAsk = true;
                }
            }
        }

        if (result.deniedPermissions.isEmpty()) {
            result.status = PermissionResult.Status.GRANTED;
        } else if (canAsk) {
            result.status = PermissionResult.Status.REQUEST;
        } else {
            result.status = PermissionResult.Status.REJECT;
        }
        Logger.d(TAG, "permission >> check : " + result.status + " " + result.deniedPermissions);
    }

    /**
     * Checks like checkPermissions and, when the status is REQUEST, asks the system for the
     * missing permissions. The answer goes to the activity's onRequestPermissionsResult; result
     * keeps the state from before the request.
     */
    public static void requestPermissions(Activity activity, String[] permissions, PermissionResult result) {
        checkPermissions(activity, permissions, result);
        if (result.status == PermissionResult.Status.REQUEST) {
            SharedPreferences.Editor editor = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
            for (String permission : result.deniedPermissions) {
                editor.putBoolean(PREF_KEY_PERMISSION_ASKED + permission, true);
            }
            editor.apply();
            ActivityCompat.requestPermissions(activity, result.deniedPermissions.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
        }
    }

    /**
     * The name shown to the user for a permission: the phone and storage names of the permission
     * guide, so the three media permissions share one name; any other permission has the
     * system's label.
     */
    public static String getPermissionLabel(Context context, String permission) {
        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE:
            case Manifest.permission.READ_PHONE_NUMBERS:
                return context.getString(R.string.text_permission_phone);
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_MEDIA_IMAGES:
            case Manifest.permission.READ_MEDIA_AUDIO:
            case Manifest.permission.READ_MEDIA_VIDEO:
                return context.getString(R.string.text_permission_storage);
            default:
                PackageManager pm = context.getPackageManager();
                try {
                    return pm.getPermissionInfo(permission, 0).loadLabel(pm).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    return permission;
                }
        }
    }

    /**
     * A UUID derived from Settings.Secure.ANDROID_ID, which stays the same for this app on this
     * device. Where the system gives no ANDROID_ID, a random UUID is made once and kept.
     */
    public static String getDeviceUUID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && androidId.length() > 0) {
            return UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(PREF_KEY_DEVICE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_KEY_DEVICE_UUID, uuid).apply();
        }
        return uuid;
    }
}
