/*
 * Shows the download queue from DownloadContentProvider in a paged RecyclerView and routes row
 * taps to pause, resume and cancel requests through UpdownTrigger.download. Two cursor loaders
 * feed the adapter: APPEND fetches the next page and adds it, while UPDATE re-reads every row
 * shown so far and replaces the list. UPDATE runs on resume and on each provider change
 * notification, and reaching the bottom of the list starts APPEND. A broadcast receiver pushes
 * progress into the adapter while the fragment is visible. A service binding held from onStart to
 * onStop gates the queue-restart path.
 */
package com.valnetor.webhard.android.activities.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.activities.adapters.base.ItemClickListener;
import com.valnetor.webhard.android.activities.adapters.UpdownListAdapter;
import com.valnetor.webhard.android.activities.HiddenMenuActivity;
import com.valnetor.webhard.android.activities.UpDownloadActivity;
import com.valnetor.webhard.android.activities.NetworkPopupActivity;
import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.database.DownloadFileTable;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.valnetor.webhard.android.database.provider.DownloadContentProvider;
import com.valnetor.webhard.android.managers.UpdownTrigger;
import com.valnetor.webhard.android.service.DownloadManagerService;
import com.valnetor.webhard.android.utils.Logger;

import java.util.ArrayList;

public class DownloadFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, ItemClickListener {

    /**
     * Created without a cursor; rows arrive only through appendCursor and swapCursor in
     * onLoadFinished.
     */
    UpdownListAdapter adapter;
    LoaderManager loaderManager;

    DownloadFileTable downloadTable;
    DownloadManagerService downloadManagerService;

    ViewGroup noDataView;
    RecyclerView fileList;
    TextView failedCountView;
    ImageButton clearButton;

    /**
     * The two loader ids select the query in onCreateLoader and the adapter call in
     * onLoadFinished.
     */
    private static final int LOADER_REQUEST_ID_DB_UPDATE = 4211;
    private static final int LOADER_REQUEST_ID_DB_APPEND = 4212;

    /**
     * One-based page that the next APPEND request fetches. UPDATE uses page * Config.PAGE_MAX as
     * its row limit. onLoadFinished recomputes it from the adapter's item count and resets it to 1
     * when the list is empty.
     */
    private int page = 1;

    /**
     * Becomes true once the adapter holds at least as many items as selectAll returns. It stops
     * scrolling from starting APPEND and stops APPEND results from being added.
     */
    boolean allLoaded = false;
    private int tapCount; // 히든 메뉴 진입 카운트 기록 (8회 클릭 하면 진입 >> 7회 부터 카운트)

    private static final String TAG = "DownloadFragment";

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getContext() is non-null here because onCreate runs after the fragment is attached.
        downloadTable = DownloadFileTable.getInstance(getContext());

        adapter = new UpdownListAdapter(getActivity(), null);
        adapter.setOnItemClickListener(this);

        // This single manager serves both loader ids.
        loaderManager = getLoaderManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_download, container, false);

        fileList = view.findViewById(R.id.list_Files);
        fileList.setLayoutManager(new LinearLayoutManager(getActivity()));

        noDataView = view.findViewById(R.id.viewGroup_UpdownNoData);

        clearButton = view.findViewById(R.id.button_FileCompletedClear);
        failedCountView = view.findViewById(R.id.textView_FileFailedCount);

        TextView headerTitle = view.findViewById(R.id.textView_FilesLabel);
        headerTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count is never reset except on entry, so taps spread over the fragment's
                // life add up. Resetting before opening means the next entry again needs eight
                // taps.
                tapCount++;
                if (tapCount > 7) {
                    tapCount = 0;
                    openHiddenMenu();
                }
            }
        });

        fileList.setLayoutManager(new LinearLayoutManager(getActivity()));
        fileList.setAdapter(adapter);
        adapter.setPage(UpDownloadActivity.INDEX_PAGE_DOWNLOAD_LIST);
        fileList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false at the bottom. restartLoader is used so a new
                // query with the current page runs each time, since onLoadFinished destroys the
                // loader after every result.
                if (!recyclerView.canScrollVertically(1) && !allLoaded) {
                    loaderManager.restartLoader(LOADER_REQUEST_ID_DB_APPEND, null, DownloadFragment.this);
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only completed rows are removed. Failed and paused rows stay and keep counting
                // in failedCountView.
                downloadTable.deleteWithStatus(WHUpdownModel.FILE_STATE_COMPLETE);
            }
        });

        // The label sums failed and user-paused files; system-paused files are not counted. For
        // example, 2 failed plus 1 user-paused shows 3.
        int failCount = downloadTable.size(WHUpdownModel.FILE_STATE_FAILED);
        int pausedCount = downloadTable.size(WHUpdownModel.FILE_STATE_PAUSE_USER);
        failedCountView.setText(String.format(getString(R.string.text_failed_files), failCount + pausedCount));

        // The first APPEND runs with page = 1, which fills the initial page.
        loaderManager.initLoader(LOADER_REQUEST_ID_DB_APPEND, null, this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getContext(), DownloadManagerService.class);
        // The connection arrives asynchronously in serviceConnection, so serviceBound stays false
        // until onServiceConnected runs.
        getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart always binds, so the binding is released here whether or not the service is
        // connected.
        getContext().unbindService(serviceConnection);
        // While stopped, resumeDownload does nothing because it checks this flag.
        serviceBound = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver and observer are registered here and removed in onPause, so progress and
        // change updates arrive only while the fragment is resumed.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valnetor.webhard.android.download.start");
        intentFilter.addAction("com.valnetor.webhard.android.download.ing");
        // Only the app itself (the download service) sends these.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The RECEIVER_NOT_EXPORTED constant exists only from API 33, hence the version check.
            getActivity().registerReceiver(progressReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(progressReceiver, intentFilter);
        }

        // With notifyForDescendants set to true, a change to any URI under CONTENT_URI also
        // triggers onChange.
        getActivity().getContentResolver().registerContentObserver(DownloadContentProvider.CONTENT_URI, true, contentObserver);

        if (isAdded()) {
            // Changes made while paused went unobserved, so the shown rows are re-read in full.
            loaderManager.restartLoader(LOADER_REQUEST_ID_DB_UPDATE, null, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // These calls must stay paired with the registrations in onResume, because unregistering a
        // receiver that is not registered throws.
        getActivity().unregisterReceiver(progressReceiver);
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    }

    /**
     * new Handler() binds to the looper of the thread that constructs the fragment, and onChange
     * is delivered on that thread.
     */
    ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            Logger.d(TAG, "download >> database change uri : " + uri.toString());
            // Every change notification replaces the list with the first page * PAGE_MAX rows,
            // which keeps the loaded depth while picking up status changes.
            loaderManager.restartLoader(LOADER_REQUEST_ID_DB_UPDATE, null, DownloadFragment.this);
        }
    };

    BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Logger.d(TAG, "download >> ui >> action : " + action);

            // A start broadcast resets the adapter's progress to 0. An in-progress broadcast
            // carries the percentage and a task id; only the percentage reaches the adapter, and
            // the id is only logged.
            if (action.equalsIgnoreCase("com.valnetor.webhard.android.download.start")) {
                adapter.setProgress(0);
            } else if (action.equalsIgnoreCase("com.valnetor.webhard.android.download.ing")) {
                int progress = intent.getExtras().getInt("com.valnetor.webhard.android.download::ing");
                long taskId = intent.getExtras().getLong("com.valnetor.webhard.android.download::task::id");
                Logger.d(TAG, "download >> ui >> taskId : " + taskId);
                Logger.d(TAG, "download >> ui >> progress : " + progress);
                adapter.setProgress(progress);
            }
        }
    };

    boolean serviceBound = false;
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service hands out an UpdownTrigger binder, and its getService() returns the
            // download service instance.
            UpdownTrigger binder = (UpdownTrigger) service;
            downloadManagerService = (DownloadManagerService) binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // All loaders exclude cancelled rows with this one bound argument.
        String[] filters = {String.valueOf(WHUpdownModel.FILE_STATE_CANCEL)};

        switch (id) {
            case LOADER_REQUEST_ID_DB_APPEND:
                // The page number is appended as the last path segment, so page 3 requests
                // CONTENT_PAGE_URI/3, and the provider decides which rows that page holds.
                return new CursorLoader(getContext(), DownloadContentProvider.CONTENT_PAGE_URI.buildUpon().appendPath(String.valueOf(page)).build(), null, "status != ?", filters, null);
            case LOADER_REQUEST_ID_DB_UPDATE:
                // LIMIT and OFFSET ride inside the sort-order string. If PAGE_MAX were 20 and page
                // 3, this gives "<COL_ID> ASC LIMIT 60 OFFSET 0", which is every row shown so far.
                String sortOrder = String.format("%s ASC LIMIT %s OFFSET %s", DownloadFileTable.COL_ID, page * Config.PAGE_MAX, 0);
                return new CursorLoader(getContext(), DownloadContentProvider.CONTENT_URI, null, "status != ?", filters, sortOrder);
            default:
                return new CursorLoader(getContext(), DownloadContentProvider.CONTENT_URI, null, "status != ?", filters, null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        switch (id) {
            case LOADER_REQUEST_ID_DB_APPEND:
                // Once everything is loaded, a late APPEND result is discarded so no rows are
                // added twice.
                if (!allLoaded) adapter.appendCursor(data);
                break;
            case LOADER_REQUEST_ID_DB_UPDATE:
                adapter.swapCursor(data);
                break;
            default:
                break;
        }

        int size = adapter.getItemCount();
        ArrayList<WHUpdownModel> all = downloadTable.selectAll();
        // A null from selectAll counts as 0 rows, so an empty table marks the list fully loaded.
        int total = all != null ? all.size() : 0;
        allLoaded = size >= total;

        // The static CURRENT_PROGRESS restores the running percentage after a reload, without
        // waiting for the next broadcast.
        adapter.setProgress(DownloadManagerService.CURRENT_PROGRESS);

        if (size > 0) {
            noDataView.setVisibility(View.GONE);
            // next page to request, based on the rows already shown
            int next = (size / Config.PAGE_MAX) + 1;
            // The result uses integer division. If PAGE_MAX were 20, 45 rows shown gives 45 / 20 +
            // 1 = 3, and 40 rows also gives 3.
            if (next != page) {
                page = next;
            }
        } else {
            noDataView.setVisibility(View.VISIBLE);
            // An empty list restarts paging from the first page.
            page = 1;
        }

        int failCount = downloadTable.size(WHUpdownModel.FILE_STATE_FAILED);
        int pausedCount = downloadTable.size(WHUpdownModel.FILE_STATE_PAUSE_USER);
        failedCountView.setText(String.format(getString(R.string.text_failed_files), failCount + pausedCount));

        // A fresh loader is built on the next request, so onCreateLoader runs again with the
        // current page instead of reusing a loader made for an earlier one.
        loaderManager.destroyLoader(id);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter keeps copies of the rows (swapCursor closes the cursor), and onLoadFinished
        // destroys each loader, which resets it: the rows stay.
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes the adapter's item list, and an empty or null list ignores the tap.
        ArrayList<WHUpdownModel> files = adapter.getItems();
        if (files != null && !files.isEmpty()) {
            WHUpdownModel model = files.get(position);
            if (model == null) {
                return;
            }

            long idx = model.getIdx();
            int status = model.getStatus();

            switch (view.getId()) {
                // A thumbnail tap resumes a failed file directly, while either paused state
                // restarts the whole queue through resumeDownload.
                case R.id.imageView_UpdownThumbnail:
                    if (status == WHUpdownModel.FILE_STATE_FAILED) {
                        UpdownTrigger.download.resume(getContext(), model);
                    } else if (status == WHUpdownModel.FILE_STATE_PAUSE_USER || status == WHUpdownModel.FILE_STATE_PAUSE_SYSTEM) {
                        resumeDownload();
                    } else {
                        Logger.e(TAG, "download >> can't not resume : " + status);
                    }
                    break;
                // The pause/resume control pauses a starting file. It resumes a user-paused or
                // failed file individually, and sends a system-paused file through the queue
                // restart.
                case R.id.layout_PauseResume:
                    if (model.getStatus() == WHUpdownModel.FILE_STATE_STARTING) {
                        UpdownTrigger.download.pauseUser(getContext(), model);
                    } else if (status == WHUpdownModel.FILE_STATE_PAUSE_USER) {
                        UpdownTrigger.download.resume(getContext(), model);
                    } else if (status == WHUpdownModel.FILE_STATE_PAUSE_SYSTEM) {
                        resumeDownload();
                    } else if (status == WHUpdownModel.FILE_STATE_FAILED) {
                        UpdownTrigger.download.resume(getContext(), model);
                    } else {
                        Logger.e(TAG, "download >> can't not resume : " + status);
                    }
                    break;
                case R.id.layout_UpdownCancel:
                    // Cancel is requested by row index alone, whatever the file's status.
                    UpdownTrigger.download.cancel(getContext(), idx);
                    break;
            }
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    /**
     * This acts only while the service is bound. When checkDataWarning returns true,
     * NetworkPopupActivity opens for a download request with move set to false instead of
     * restarting right away.
     */
    private void resumeDownload() {
        if (serviceBound) {
            if (UpdownTrigger.checkDataWarning(getContext())) {
                Intent intent = new Intent(getContext(), NetworkPopupActivity.class);
                intent.putExtra("com.valnetor.webhard.android.restart::request:type", NetworkPopupActivity.REQUEST_TYPE_VALUE_DOWNLOAD);
                intent.putExtra("com.valnetor.webhard.android.restart::request:move", false);
                startActivity(intent);
            } else {
                UpdownTrigger.download.restart(getContext());
            }
        }
    }

    /**
     * This is opened after eight taps on the list header.
     */
    private void openHiddenMenu() {
        Intent intent = new Intent(getContext(), HiddenMenuActivity.class);
        startActivity(intent);
    }
}
