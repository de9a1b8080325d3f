/*
 * Checks three helpers that start-up decides by. NetworkUtils reads the active network, DeviceInfo
 * fills a PermissionResult from permission checks, and VersionUtil compares a server version with
 * the installed one and opens the store page. Each test sets device state through Robolectric
 * shadows on the runner's application and reads the helper's answer.
 */
package com.valnetor.webhard.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

/** The rules the entry gate and the intro decide by. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Replaces the active network on the ConnectivityManager shadow, then asks NetworkUtils for
     * its status. A null info leaves no active network.
     */
    private int statusWith(NetworkInfo info) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        return NetworkUtils.getConnectivityStatus(app);
    }

    private static NetworkInfo network(int type, NetworkInfo.State state) {
        // A CONNECTED state gets DetailedState.CONNECTED and any other state gets DISCONNECTED.
        // The network is always reported as available.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        return ShadowNetworkInfo.newInstance(detailed, type, 0, true, state);
    }

    @Test
    public void connectivityStatusNamesWifiMobileOrNone() {
        int wifi = statusWith(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        int mobile = statusWith(network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkUtils.TYPE_WIFI, wifi);
        assertEquals(NetworkUtils.TYPE_MOBILE, mobile);
        // Only Wi-Fi and mobile are named. A disconnected mobile network and a connected Ethernet
        // one both give TYPE_NONE, while no network at all gives DISCONNECTED, a separate value.
        assertEquals(NetworkUtils.TYPE_NONE, statusWith(network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED)));
        assertEquals(NetworkUtils.TYPE_NONE, statusWith(network(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.State.CONNECTED)));
        assertEquals(NetworkUtils.DISCONNECTED, statusWith(null));
        // Runs with no active network, left by the previous call.
        assertFalse(NetworkUtils.isRoaming(app));
    }

    @Test
    public void checkPermissionsGivesGrantedRequestOrReject() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] permissions = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA};
        // Only the image permission is granted, so CAMERA is the one denied.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        // Never asked yet: the system may still be asked.
        PermissionResult result = new PermissionResult();
        // The same result object is passed to every call below. The empty denied list at the end
        // shows that each call refills it.
        DeviceInfo.requestPermissions(activity, permissions, result);
        assertEquals(PermissionResult.Status.REQUEST, result.status);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), result.deniedPermissions);
        // Only the missing CAMERA permission goes to the system request; the granted image
        // permission does not.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // Asked and refused with "don't ask again" (no rationale) is REJECT; with a rationale
        // the system may be asked again.
        DeviceInfo.checkPermissions(activity, permissions, result);
        assertEquals(PermissionResult.Status.REJECT, result.status);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        DeviceInfo.checkPermissions(activity, permissions, result);
        assertEquals(PermissionResult.Status.REQUEST, result.status);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        DeviceInfo.checkPermissions(activity, permissions, result);
        assertEquals(PermissionResult.Status.GRANTED, result.status);
        assertEquals(0, result.deniedPermissions.size());
    }

    @Test
    public void versionAboveTheInstalledOneIsMajorOrMinorAndTheStoreOpens() {
        // The installed version is 1.2.2.
        String[] versions = {"2.0.0", "1.3.0", "1.2.10", "1.2.3", "1.2.2", "1.1.9", "0.9.9"};
        // 1.2.10 counts above 1.2.3, so the parts compare as numbers, not as strings. A higher
        // first or second part gives MAJOR, a higher third part gives MINOR, and an equal or lower
        // version gives NONE.
        String[] expected = {"MAJOR", "MAJOR", "MINOR", "MINOR", "NONE", "NONE", "NONE"};
        for (int i = 0; i < versions.length; i++) {
            // The version is the assertion message, so a failure names its case.
            assertEquals(versions[i], expected[i], VersionUtil.appVersionCal(app, versions[i]));
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // openStore starts an ACTION_VIEW intent on the market URI for the app's package, read
        // back here from the activity shadow.
        VersionUtil.openStore(activity);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.valnetor.webhard.android", store.getDataString());
    }
}
