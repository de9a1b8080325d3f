package com.valnetor.webhard.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valnetor.webhard.android.R;

/**
 * Warns that data roaming is on before the app goes online. Confirm goes on to the main screen
 * with the extras this activity was started with; cancel closes.
 */
public class RoamingWarningActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog cannot be cancelled, so one of the two buttons ends this activity.
        new AlertDialog.Builder(this)
                .setTitle(R.string.roaming_warning_title)
                .setMessage(R.string.roaming_warning_message)
                .setCancelable(false)
                .setNegativeButton(R.string.roaming_warning_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.roaming_warning_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startMainActivity();
                    }
                })
                .show();
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, WHMainActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        finish();
    }
}
