/*
 * Stand-in for the app's native library (com.app.jni.NEJni), which cannot be had here. It holds only
 * the member the app calls, and that call does nothing, so the app starts without the library.
 */
package com.app.jni;

import android.content.Context;

/**
 * Entry points of the native library, as the app calls them.
 */
public class NEJni {

    /**
     * Called once from the application's onCreate. Does nothing here.
     */
    public static void call__process2(Context context) {
    }
}
