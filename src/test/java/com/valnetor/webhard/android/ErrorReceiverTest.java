/*
 * Sends the error test action as a broadcast aimed at the app's own package and checks that the
 * latest toast shows the unknown-error text.
 */
package com.valnetor.webhard.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The manifest's error test receiver answers its action with the unknown-error toast.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorReceiverTest {

    @Test
    public void broadcastShowsUnknownErrorToast() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.valnetor.webhard.android.app.error.test").setPackage(app.getPackageName()));
        // The receiver runs on the main looper, so the looper is idled before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.toast_unknown_system_error), ShadowToast.getTextOfLatestToast());
    }
}
