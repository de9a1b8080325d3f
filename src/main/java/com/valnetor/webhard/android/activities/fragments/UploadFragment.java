/*
 * Shows the upload queue as a paged list read from the upload content provider, leaving out
 * cancelled rows. Two CursorLoaders feed one adapter. The append loader adds the next page when
 * the list reaches its bottom. The update loader re-reads everything loaded so far whenever the
 * provider reports a change. Both paths share the page and allLoaded fields, which are recomputed
 * after every load, while progress broadcasts and the bound upload service drive the progress
 * display and resuming.
 */
package com.valnetor.webhard.android.activities.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.activities.adapters.base.ItemClickListener;
import com.valnetor.webhard.android.activities.adapters.UpdownListAdapter;
import com.valnetor.webhard.android.activities.NetworkPopupActivity;
import com.valnetor.webhard.android.activities.UpDownloadActivity;
import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.database.UploadFileTable;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.valnetor.webhard.android.database.provider.UploadContentProvider;
import com.valnetor.webhard.android.managers.UpdownTrigger;
import com.valnetor.webhard.android.service.UploadManagerService;
import com.valnetor.webhard.android.utils.Logger;

import java.util.ArrayList;

public class UploadFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ItemClickListener {

    private static final String TAG = "UploadFragment";

    /**
     * Loader ids; each id picks a query in onCreateLoader and a handling branch in onLoadFinished.
     */
    private static final int LOADER_REQUEST_ID_DB_UPDATE = 3211;
    private static final int LOADER_REQUEST_ID_DB_APPEND = 4212;

    UpdownListAdapter adapter;

    RecyclerView recyclerView;

    ImageButton clearButton;
    ViewGroup noDataView;
    TextView failedCountView;

    /**
     * Next page to request, starting at 1; recomputed from the adapter's item count in
     * onLoadFinished.
     */
    private int page = 1;
    /**
     * Set once the adapter holds at least as many items as selectAll returns from the table; while
     * set, appends are skipped.
     */
    boolean allLoaded = false;

    LoaderManager loaderManager;

    UploadFileTable uploadFileTable;

    public static UploadFragment newInstance() {
        return new UploadFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uploadFileTable = UploadFileTable.getInstance(getContext());
        adapter = new UpdownListAdapter(getActivity(), null);
        adapter.setOnItemClickListener(this);
        // Kept for the fragment's life so the scroll listener, the observer and the loader
        // callbacks all use the same manager.
        loaderManager = getLoaderManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_upload, container, false);

        recyclerView = view.findViewById(R.id.list_Files);
        noDataView = view.findViewById(R.id.viewGroup_UpdownNoData);
        clearButton = view.findViewById(R.id.button_FileCompletedClear);
        failedCountView = view.findViewById(R.id.textView_FileFailedCount);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        adapter.setPage(UpDownloadActivity.INDEX_PAGE_UPLOAD_LIST);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list can't move further down, so the
                // last row is in view; restartLoader replaces any append load of the same id that
                // is still pending.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!allLoaded) {
                        loaderManager.restartLoader(LOADER_REQUEST_ID_DB_APPEND, null, UploadFragment.this);
                    }
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only deletes rows; the list isn't reloaded here, and reloading depends on the
                // content observer.
                uploadFileTable.deleteWithStatus(WHUpdownModel.FILE_STATE_COMPLETE);
            }
        });

        // failed uploads are counted over both failure statuses
        int failCount = uploadFileTable.size(WHUpdownModel.FILE_STATE_FAILED);
        int pausedCount = uploadFileTable.size(WHUpdownModel.FILE_STATE_PAUSE_USER);

        // The sum fills the one placeholder in the failed-files string; onLoadFinished repeats the
        // same count after every load.
        failedCountView.setText(String.format(getString(R.string.text_failed_files), failCount + pausedCount)    );

        // Starts the first page load; onLoadFinished destroys each loader, so this creates a fresh
        // one rather than returning a cached result.
        loaderManager.initLoader(LOADER_REQUEST_ID_DB_APPEND, null, this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valnetor.webhard.android.upload.start");
        filter.addAction("com.valnetor.webhard.android.upload.ing");
        // Only the app itself (the upload service) sends these.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(progressReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(progressReceiver, filter);
        }

        ContentResolver resolver = getActivity().getContentResolver();
        // Passing true also reports changes to URIs below CONTENT_URI, and every report restarts
        // the update loader.
        resolver.registerContentObserver(UploadContentProvider.CONTENT_URI, true, contentObserver);

        // Re-reads the loaded pages on each return to the foreground, since the observer was
        // unregistered while paused and missed any changes made then.
        if (isAdded()) {
            loaderManager.restartLoader(LOADER_REQUEST_ID_DB_UPDATE, null, UploadFragment.this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getContext(), UploadManagerService.class);
        // serviceBound turns true only when onServiceConnected runs, so resumeUpload does nothing
        // until the connection is made.
        getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart always binds, connected or not yet.
        getContext().unbindService(serviceConnection);
        // Cleared here because onServiceDisconnected isn't called for an unbind the client itself
        // asks for.
        serviceBound = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registrations in onResume; unregistering a receiver that isn't
        // registered throws, so both must stay in these matching callbacks.
        getActivity().unregisterReceiver(progressReceiver);
        ContentResolver resolver = getActivity().getContentResolver();
        resolver.unregisterContentObserver(contentObserver);

    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle bundle) {

        // Every query below excludes cancelled rows through this one argument.
        String [] selectionArgs = new String [] {String.valueOf(WHUpdownModel.FILE_STATE_CANCEL)};

        if (id == LOADER_REQUEST_ID_DB_APPEND) {
            // Append asks the page URI for one page, with the page number carried as the last path
            // segment.
            return new CursorLoader(getContext(), UploadContentProvider.CONTENT_PAGE_URI.buildUpon().appendPath(String.valueOf(page)).build(), null, "status != ?" , selectionArgs, null);
        } else if (id == LOADER_REQUEST_ID_DB_UPDATE) {

            // LIMIT and OFFSET ride in the sort-order argument after the ORDER BY column; with
            // page 3 and a page size of 20 it reads "_id ASC LIMIT 60 OFFSET 0" style, the first
            // 60 rows by id.
            String sortOrder = String.format("%s ASC LIMIT %s OFFSET %s", UploadFileTable.COL_ID, page * Config.PAGE_MAX, 0);

            // Update re-reads the rows of the pages loaded so far, replacing what was appended.
            return new CursorLoader(getContext(), UploadContentProvider.CONTENT_URI, null, "status != ?" , selectionArgs, sortOrder);
        } else {
            // Fallback for any other id; only the two ids above are requested anywhere here.
            return new CursorLoader(getContext(), UploadContentProvider.CONTENT_URI, null, "status != ?" , selectionArgs, null);
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {

        int requestId = loader.getId();

        switch (requestId) {
            case LOADER_REQUEST_ID_DB_UPDATE:
                // Update replaces the adapter's contents with the fresh rows from the start.
                adapter.swapCursor(cursor);
                break;
            case LOADER_REQUEST_ID_DB_APPEND:
                // Checked again because a load that finished after this one was started may
                // already have set allLoaded.
                if (!allLoaded) {
                    adapter.appendCursor(cursor);
                }
                break;
        }

        int itemCount = adapter.getItemCount();

        ArrayList<WHUpdownModel> updownModels = uploadFileTable.selectAll();
        // The total comes from a full table read, repeated on every load; a null result counts as
        // zero.
        int totalCount = updownModels != null ? updownModels.size() : 0;

        // For example, 40 items shown against 40 table rows sets allLoaded and stops appends,
        // while 40 against 41 keeps them going.
        allLoaded = itemCount >= totalCount;

        // CURRENT_PROGRESS is read straight from the service class, not through the binding, so
        // reloaded rows show the latest progress at once.
        adapter.setProgress(UploadManagerService.CURRENT_PROGRESS);

        if (itemCount > 0) {
            noDataView.setVisibility(View.GONE);
            // Integer division: with a page size of 20, 40 items give page 3, the first page not
            // yet shown.
            page = (itemCount / Config.PAGE_MAX) + 1;
        } else {
            noDataView.setVisibility(View.VISIBLE);
            // An empty list resets paging so the next append starts again from the first page.
            page = 1;
        }

        int failCount = uploadFileTable.size(WHUpdownModel.FILE_STATE_FAILED);
        int pausedCount = uploadFileTable.size(WHUpdownModel.FILE_STATE_PAUSE_USER);

        failedCountView.setText(String.format(getString(R.string.text_failed_files), failCount + pausedCount));

        // With the loader destroyed after each result, later data changes aren't delivered through
        // it; reloads happen only through restartLoader or initLoader.
        loaderManager.destroyLoader(requestId);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The adapter keeps copies of the rows (swapCursor closes the cursor), and onLoadFinished
        // destroys each loader, which resets it: the rows stay.
    }

    /**
     * The no-argument Handler uses the looper of the thread that creates the fragment, so onChange
     * runs there.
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
            Logger.d(TAG, "upload >> database change uri : " + uri.toString());
            // Each change re-reads every loaded page rather than patching the one changed row.
            loaderManager.restartLoader(LOADER_REQUEST_ID_DB_UPDATE, null, UploadFragment.this);
        }
    };

    BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Actions match ignoring case; the start action resets the progress to 0 before any
            // progress events arrive.
            if (action.equalsIgnoreCase("com.valnetor.webhard.android.upload.start")) {
                adapter.setProgress(0);
            } else if (action.equalsIgnoreCase("com.valnetor.webhard.android.upload.ing")) {
                // The progress value goes to the adapter unchanged; its range is set by the
                // sender.
                int progress = intent.getExtras().getInt("com.valnetor.webhard.android.upload::progress");
                intent.getExtras().getLong("com.valnetor.webhard.android.upload::task::id");
                adapter.setProgress(progress);
            }
        }
    };

    boolean serviceBound = false;
    UploadManagerService uploadService;
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be an UpdownTrigger; the service it returns is kept in
            // uploadService.
            UpdownTrigger binder = (UpdownTrigger) iBinder;
            uploadService = (UploadManagerService) binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    @Override
    public void onItemClick(View view, int position) {

        // position indexes the adapter's item list; a null or empty list ends the click without
        // any action.
        ArrayList<WHUpdownModel> files = adapter.getItems();
        if (files == null || files.isEmpty()) {
            return;
        }
        WHUpdownModel fileModel = files.get(position);
        if (fileModel == null) {
            return;
        }
        long id = fileModel.getIdx();
        int status = fileModel.getStatus();

        // The tapped child view picks the action. Failed and user-paused rows resume just that
        // file. System-paused rows go through resumeUpload, whose restart call takes no file.
        switch (view.getId()) {
            case R.id.imageView_UpdownThumbnail:
                if (status == WHUpdownModel.FILE_STATE_FAILED) {
                    UpdownTrigger.upload.resume(getContext(), fileModel);
                } else if (status == WHUpdownModel.FILE_STATE_PAUSE_SYSTEM) {
                    resumeUpload();
                } else if (status == WHUpdownModel.FILE_STATE_PAUSE_USER) {
                    UpdownTrigger.upload.resume(getContext(), fileModel);
                } else {
                    Logger.e(TAG, "upload >> can't not resume : " + status);
                }
                break;
            case R.id.layout_UpdownCancel:
                // Cancel uses only the row id, whatever the row's status.
                UpdownTrigger.upload.cancel(getContext(), id);
                break;
            case R.id.layout_PauseResume:
                // A starting upload is paused at the user's request; other states follow the same
                // resume rules as the thumbnail tap.
                if (fileModel.getStatus() == WHUpdownModel.FILE_STATE_STARTING) {
                    UpdownTrigger.upload.pauseUser(getContext(), fileModel);
                } else if (status == WHUpdownModel.FILE_STATE_PAUSE_USER) {
                    UpdownTrigger.upload.resume(getContext(), fileModel);
                } else if (status == WHUpdownModel.FILE_STATE_PAUSE_SYSTEM) {
                    resumeUpload();
                } else if (status == WHUpdownModel.FILE_STATE_FAILED) {
                    UpdownTrigger.upload.resume(getContext(), fileModel);
                } else {
                    Logger.e(TAG, "upload >> can't not resume : " + status);
                }
                break;
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    private void resumeUpload() {

        // Nothing happens while the service isn't bound, so a system-paused row tapped before the
        // connection completes stays paused.
        if (serviceBound) {
            // When the data warning applies, the restart goes through the network popup with the
            // upload request type instead of restarting directly.
            if (UpdownTrigger.checkDataWarning(getContext())) {
                Intent intent = new Intent(getContext(), NetworkPopupActivity.class);
                intent.putExtra("com.valnetor.webhard.android.restart::request:type", NetworkPopupActivity.REQUEST_TYPE_VALUE_UPLOAD);
                intent.putExtra("com.valnetor.webhard.android.restart::request:move", false);
                startActivity(intent);
            } else {
                UpdownTrigger.upload.restart(getContext());
            }
        }
    }
}
