package com.valnetor.webhard.android.utils;

import android.os.Environment;

import java.io.File;

/**
 * External storage: where downloads go and how much room is left there.
 */
public class MemoryUtils {

    private static final String TAG = MemoryUtils.class.getSimpleName();

    /**
     * The shared Download folder of external storage, where finished downloads are moved.
     */
    public static String getDownloadDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    }

    /** True when external storage is mounted for reading and writing. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Bytes the app can still write to external storage. */
    public static long getExternalAvailableSize() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    /** Logs the state and the free and total size of external and internal storage. */
    public static void logMemoryStatus() {
        File external = Environment.getExternalStorageDirectory();
        File internal = Environment.getDataDirectory();
        Logger.d(TAG, "memory >> external state : " + Environment.getExternalStorageState());
        Logger.d(TAG, "memory >> external : " + external.getUsableSpace() + " / " + external.getTotalSpace());
        Logger.d(TAG, "memory >> internal : " + internal.getUsableSpace() + " / " + internal.getTotalSpace());
    }
}
