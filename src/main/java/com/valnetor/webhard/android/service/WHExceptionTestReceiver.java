/*
 * Shows the unknown-system-error toast for any broadcast it receives, ignoring the intent's action
 * and extras.
 */
package com.valnetor.webhard.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.valnetor.webhard.android.R;

public class WHExceptionTestReceiver extends BroadcastReceiver {
    private static final String TAG = WHExceptionTestReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = context.getString(R.string.toast_unknown_system_error);
        // The text comes from string resources, so it follows the device locale.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
