/*
 * Gates the app launch on storage and media permissions, then sends the user to a roaming warning,
 * to the main screen or to a permission guide. Before API 23 it relies on a consent flag kept in
 * AppPreferences; from API 23 on it checks runtime permissions through DeviceInfo.checkPermissions
 * and branches on the returned PermissionResult status. When the guide returns RESULT_OK,
 * onActivityResult either stores the flag or checks a wider list and requests it after a
 * one-second delay, and onRequestPermissionsResult then shows a dialog naming denied permissions
 * or moves on. The roaming and main paths end this activity, or reply RESULT_OK when it was
 * started for a result.
 */
package com.valnetor.webhard.android.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.managers.AppPreferences;
import com.valnetor.webhard.android.utils.NetworkUtils;
import com.valnetor.webhard.android.utils.DeviceInfo;
import com.valnetor.webhard.android.utils.PermissionResult;

public class PermissionCheckActivity extends AppCompatActivity {

    /**
     * Request code given to ActivityCompat.requestPermissions; onRequestPermissionsResult acts
     * only on this code.
     */
    public static final int REQUEST_ID_PERMISSION = 4212;
    /**
     * Request code for the guide activity; onActivityResult acts only on this code.
     */
    public static final int REQUEST_OLD_VER_PERMISSION = 4213;
    private static final String TAG = "[WHPermissionCheckActivity]";
    /**
     * Set in onCreate; onActivityResult writes the consent flag through it on devices below API
     * 23.
     */
    private AppPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = AppPreferences.getInstance(this);
        // Below API 23 permissions are granted at install, so consent is tracked by the app's own
        // stored flag rather than by runtime checks.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {

            if (preferences.isPermissionAllowed() == true) {
                if (NetworkUtils.isRoaming(this) == true) {
                    startRoamingWarningActivity();
                } else {
                    startMainActivity();
                }
            } else {
                startPermissionGuideActivity();
            }
        } else {
            getWindow().setBackgroundDrawableResource(R.drawable.intro_img);
            // API 23 to 32 checks only external storage writing; from API 33 (TIRAMISU) the three
            // media read permissions replace it, so on API 34 images, audio and video are checked.
            String[] permissionList = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionList = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO};
            }
            PermissionResult result = new PermissionResult();
            DeviceInfo.checkPermissions(this, permissionList, result);
            // REJECT and REQUEST both lead to the guide; any other status counts as granted.
            switch (result.status) {
                case REJECT:
                case REQUEST:
                    startPermissionGuideActivity();
                    break;
                default:
                    if (NetworkUtils.isRoaming(this) == true) {
                        startRoamingWarningActivity();
                    } else {
                        startMainActivity();
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_ID_PERMISSION: {
                // Collects comma-separated labels of blocking denials and stays null when none
                // were denied.
                String permissionNames = null;
                for (int i=0; i < permissions.length; i++){
                    // Denied notification and phone permissions are ignored here, so only storage
                    // and media denials block the launch; grantResults is indexed in step with
                    // permissions.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS) && !permissions[i].equals(Manifest.permission.READ_PHONE_NUMBERS) && !permissions[i].equals(Manifest.permission.READ_PHONE_STATE)){
                        if (permissionNames == null) {
                            permissionNames = DeviceInfo.getPermissionLabel(this, permissions[i]);
                        } else {
                            String permissionName = DeviceInfo.getPermissionLabel(this, permissions[i]);
                            // A label already in the list is not added again, so denied
                            // permissions sharing a label appear once; contains is a substring
                            // test, so a label found inside a longer one is skipped too.
                            if (permissionNames.contains(permissionName) == false) {
                                permissionNames = permissionNames + ", " + permissionName;
                            }
                        }
                    }
                }

                // Any blocking denial shows the dialog; otherwise the flow continues as if all
                // were granted.
                if (permissionNames != null && permissionNames.length() > 0) {
                    String msgInfo = getResources().getString(R.string.popup_text_appinfo_etc);
                    // Devices whose Build.MANUFACTURER matches LGE, ignoring case, get a different
                    // settings hint.
                    if ("LGE".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
                        msgInfo = getResources().getString(R.string.popup_text_appinfo_lg);
                    }
                    // Arguments go in as denied labels, app name and settings hint, and must match
                    // the placeholder order in the string resource.
                    String message = String.format(getResources().getString(R.string.popup_message_permission_not_allowed),permissionNames,getResources().getString(R.string.app_name), msgInfo);

                    // Not cancelable, so the user must choose close or settings, and both buttons
                    // finish the activity.
                    AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
                            .setNegativeButton(R.string.text_close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setPositiveButton(R.string.text_setting, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens this app's details page in system settings so
                                    // permissions can be granted by hand; the package name is
                                    // fixed in the URI and has to match the installed package.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:com.valnetor.webhard.android"));
                                    startActivity(intent);
                                    finish();
                                }
                            }).create();
                    alertDialog.show();
                } else {
                    if (NetworkUtils.isRoaming(this) == true) {
                        startRoamingWarningActivity();
                    } else {
                        startMainActivity();
                    }
                }
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only RESULT_OK from the guide continues; any other result closes the gate.
            case REQUEST_OLD_VER_PERMISSION: {
                if (resultCode == RESULT_OK) {
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                        // Storing the flag lets the next onCreate skip the guide on these
                        // versions.
                        preferences.putPermissionAllowed(true);
                        if (NetworkUtils.isRoaming(this) == true) {
                            startRoamingWarningActivity();
                        } else {
                            startMainActivity();
                        }
                    } else {
                        // Wider than the onCreate list: phone state plus storage, phone numbers
                        // from API 30 (R), and from API 33 phone numbers, media and notifications;
                        // only storage and media denials block in onRequestPermissionsResult.
                        String[] permissionList = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            permissionList = new String[]{ Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        }
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permissionList = new String[]{Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS};
                        }
                        PermissionResult result = new PermissionResult();
                        DeviceInfo.checkPermissions(this, permissionList, result);
                        switch (result.status) {
                            case REJECT:
                            case REQUEST:
                                // Effectively final copy so the anonymous Runnable can capture the
                                // array.
                                String[] finalPermissionList = permissionList;
                                // A Handler made here uses the main thread's looper, and the
                                // system request is posted to run 1000 ms later.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        ActivityCompat.requestPermissions(PermissionCheckActivity.this, finalPermissionList, REQUEST_ID_PERMISSION);
                                    }
                                }, 1000);

                                break;
                            default:
                                if (NetworkUtils.isRoaming(this) == true) {
                                    startRoamingWarningActivity();
                                } else {
                                    startMainActivity();
                                }
                                break;
                        }
                    }
                } else {
                    finish();
                }
            }
            break;
        }
    }

    /**
     * Started for a result (by the intro), the gate answers RESULT_OK through startMainActivity
     * instead of showing the warning again.
     */
    private void startRoamingWarningActivity() {
        if (getCallingActivity() != null) {
            startMainActivity();
            return;
        }
        Intent intent = new Intent(this, RoamingWarningActivity.class);
        if (getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        // Finishing removes the gate from the back stack.
        finish();
    }

    /**
     * Launch extras are forwarded so the main screen sees the original intent's data. Started for
     * a result (by the intro), the gate answers RESULT_OK instead of opening another main screen.
     */
    private void startMainActivity() {
        if (getCallingActivity() != null) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        Intent intent = new Intent(this, WHMainActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        finish();
    }

    /**
     * The guide is started for a result and this activity stays open, so its answer reaches
     * onActivityResult under REQUEST_OLD_VER_PERMISSION.
     */
    private void startPermissionGuideActivity() {
        Intent intent = new Intent(this, PermissionAllowBackupActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivityForResult(intent, REQUEST_OLD_VER_PERMISSION);
    }
}
