/*
 * Shows one push message in a popup screen and also posts a matching system notification. onCreate
 * and onNewIntent both unwrap the PushInfo and its database row id from the intent extras, then
 * bindPushView fills the text and wires the two buttons. The confirm button and its divider are
 * hidden when the push has no URL; confirm marks the row read in PushMessageTable, reopens the app
 * with the push attached and closes the popup, while the other button just closes it. A
 * notification tap opens the app with the push when there is a URL, and WHMainActivity otherwise.
 */
package com.valnetor.webhard.android.activities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.database.PushMessageTable;
import com.valnetor.webhard.android.service.FCMService;
import com.valnetor.webhard.android.service.model.PushInfo;

import org.parceler.Parcels;

public class PushPopupActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Not used: each push notification's own id is its PendingIntent request code.
     */
    public static final int NOTIFY_ID_PUSH = 6543;
    private static final String TAG = "[WHPushPopupActivity]";
    TextView messageView;
    Button confirmButton, cancelButton;
    View divideLine;

    /**
     * Set only from the "pushMessageDTO" extra.
     */
    private PushInfo pushInfo;
    /**
     * Row id in PushMessageTable; when no extras arrive it stays 0.
     */
    private long pushDbId;
    private boolean restored;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_popup);
        // A non-null savedInstanceState means the screen is being recreated, not shown for a new
        // push.
        restored = savedInstanceState != null;

        Bundle arg = getIntent().getExtras();
        if (arg != null) {
            // pushInfo and pushDbId are read from the "pushMessageDTO" and INTENT_KEY_DBID extras.
            pushInfo = Parcels.unwrap(arg.getParcelable("pushMessageDTO"));
            pushDbId = arg.getLong(FCMService.INTENT_KEY_DBID);
        }

        bindPushView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle arg = intent.getExtras();
        // A new intent without extras keeps the current push and leaves the views as they are.
        if (arg != null) {
            pushInfo = Parcels.unwrap(arg.getParcelable("pushMessageDTO"));
            pushDbId = arg.getLong(FCMService.INTENT_KEY_DBID);
            bindPushView();
        }
    }

    private void bindPushView() {
        // Every bind, including one from onNewIntent, posts a fresh notification, except the first
        // bind of a screen recreated from saved state, whose notification is already posted.
        if (!restored) {
            showNotification();
        }
        restored = false;

        messageView = findViewById(R.id.textView_pushMessage);
        messageView.setText(pushInfo.getBody());
        divideLine = findViewById(R.id.view_DivideLine);
        confirmButton = findViewById(R.id.button_pushConfirm);
        cancelButton = findViewById(R.id.button_pushCancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        String url = pushInfo.getUrl();
        if (url == null || url.isEmpty()) {
            confirmButton.setVisibility(View.GONE);
            divideLine.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Any click that is not confirm, in practice the cancel button, only closes the popup.
        if (view.getId() != R.id.button_pushConfirm) {
            finish();
        } else {
            String url = pushInfo.getUrl();
            if (url != null && !url.isEmpty()) {
                // The push counts as read only when the user confirms it; cancelling leaves the
                // read time unset.
                PushMessageTable.getInstance(getApplicationContext()).updateReadTime(pushDbId);

                // Starts the app's own launcher activity with the push attached, so that screen
                // can act on the push's URL.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.valnetor.webhard.android");
                Bundle arg = new Bundle();
                arg.putParcelable("pushMessageDTO", Parcels.wrap(pushInfo));
                launchIntent.putExtras(arg);
                startActivity(launchIntent);
                finish();
            }
        }
    }

    private void showNotification() {
        Intent intent;
        String url = pushInfo.getUrl();
        if (url != null && !url.isEmpty()) {
            intent = getPackageManager().getLaunchIntentForPackage("com.valnetor.webhard.android");
            Bundle arg = new Bundle();
            arg.putParcelable("pushMessageDTO", Parcels.wrap(pushInfo));
            intent.putExtras(arg);
        } else {
            intent = new Intent(PushPopupActivity.this, WHMainActivity.class);
        }

        // With CLEAR_TOP, if the target activity is already in the task, the activities above it
        // are removed instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Each notification's id is also its request code, so each opens its own push.
        int notifyId = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                PushPopupActivity.this,
                notifyId,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Uses the device's default notification sound; setAutoCancel removes the notification
        // once tapped.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(PushPopupActivity.this)
                .setSmallIcon(R.mipmap.icon_noti)
                .setContentTitle(pushInfo.getTitle())
                .setContentText(pushInfo.getBody())
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing notifyId as the id means each push adds a new notification instead of replacing
        // the previous one.
        notificationManager.notify(notifyId /* ID of notification */, notificationBuilder.build());
    }
}
