/*
 * Base for the app's activities. On creation it caches the application object and the shared
 * preferences, upload-table, download-table and web-view interface singletons in protected fields
 * for subclasses. At each lifecycle step it reports the subclass's state to the application.
 */
package com.valnetor.webhard.android.activities.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valnetor.webhard.android.WHApplication;
import com.valnetor.webhard.android.database.DownloadFileTable;
import com.valnetor.webhard.android.database.UploadFileTable;
import com.valnetor.webhard.android.interfaces.WHWebViewInterface;
import com.valnetor.webhard.android.managers.AppPreferences;

/**
 * Base Activity
 */
public class BaseActivity extends AppCompatActivity {

    protected WHApplication application;
    protected AppPreferences preferences;

    protected UploadFileTable uploadTable;
    protected DownloadFileTable downloadTable;
    protected WHWebViewInterface webInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the manifest's application class to be WHApplication; otherwise it
        // throws ClassCastException.
        application = (WHApplication) getApplication();
        preferences = AppPreferences.getInstance(this);
        uploadTable = UploadFileTable.getInstance(this);
        downloadTable = DownloadFileTable.getInstance(this);
        webInterface = WHWebViewInterface.getInstance(this);
        // getClass() returns the runtime subclass, so the status is recorded for the concrete
        // activity rather than for BaseActivity.
        application.putActivityStatus(getClass(), WHApplication.ActivityStatus.CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        application.putActivityStatus(getClass(), WHApplication.ActivityStatus.RESUME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        application.putActivityStatus(getClass(), WHApplication.ActivityStatus.PAUSE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        application.putActivityStatus(getClass(), WHApplication.ActivityStatus.DESTROY);
    }
}
