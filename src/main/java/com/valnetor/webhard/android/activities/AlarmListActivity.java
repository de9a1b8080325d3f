/*
 * Shows the stored push messages newest first in a paged list read through the push message
 * content provider. Two short-lived loaders feed one adapter: the append loader fetches the next
 * page by page number and adds it, and the update loader re-reads every row up to the current page
 * count and replaces the adapter's cursor. After either load, the row count decides the empty
 * view, the next page number and whether more rows remain, and then the loader is destroyed.
 * Scrolling to the bottom starts an append, while provider changes, resume, delete-all and taps on
 * messages without a URL start an update.
 */
package com.valnetor.webhard.android.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.activities.adapters.base.ItemClickListener;
import com.valnetor.webhard.android.activities.adapters.PushMessageAdapter;
import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.database.PushMessageTable;
import com.valnetor.webhard.android.database.model.WHPushMessageModel;
import com.valnetor.webhard.android.database.provider.PushMessageContentProvider;
import com.valnetor.webhard.android.service.model.PushInfo;
import com.valnetor.webhard.android.utils.Logger;

import org.parceler.Parcels;

/**
 * 알림 메세지 리스트.
 */
public class AlarmListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, ItemClickListener, View.OnClickListener {

    private static final String TAG = "[WHAlarmListActivity] ";

    /**
     * Loader ids double as the load mode: one adds the next page, the other reloads all pages
     * loaded so far.
     */
    private static final int LOADER_REQUEST_ID_DB_APPEND = 2211;
    private static final int LOADER_REQUEST_ID_DB_UPDATE = 2212;

    RecyclerView alarmListView;
    ViewGroup noAlarmView;
    Button deleteAllButton;

    PushMessageAdapter alarmAdapter;
    LoaderManager loaderManager;
    /**
     * One-based number of the next page to fetch, recomputed after every load from the adapter's
     * row count.
     */
    Integer pageNumber = 1;
    /**
     * Set once the adapter holds at least the table's total row count. The scroll listener then
     * stops starting append loads.
     */
    boolean reachedEnd = false;
    PushMessageTable pushMessageTable;
    static String idKey = "id";

    /**
     * The Handler binds callbacks to the thread that constructs the activity. A change anywhere
     * under the watched URI reloads the whole visible range through the update loader.
     */
    ContentObserver dbObserver = new ContentObserver(new Handler()) {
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
            Logger.d(TAG, "alarm >> database change uri : " + uri.toString());

            loaderManager.restartLoader(LOADER_REQUEST_ID_DB_UPDATE, null, AlarmListActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_list);
        setupViews();
        loaderManager = getSupportLoaderManager();
        loaderManager.initLoader(LOADER_REQUEST_ID_DB_APPEND, null, this);
        pushMessageTable = PushMessageTable.getInstance(getApplicationContext());
        ContentResolver resolver = getContentResolver();
        // Passing true also reports changes on URIs below CONTENT_URI, such as single rows or
        // pages, not just the base URI.
        resolver.registerContentObserver(PushMessageContentProvider.CONTENT_URI, true, dbObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs right after onCreate, so a first showing starts both the first-page load
        // and a full update.
        loaderManager.restartLoader(LOADER_REQUEST_ID_DB_UPDATE, null, this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before teardown keeps later provider changes from restarting loaders on a
        // finished activity.
        getContentResolver().unregisterContentObserver(dbObserver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    private void setupViews() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        alarmListView = findViewById(R.id.recycleView_AlarmList);
        noAlarmView = findViewById(R.id.viewGroup_NoAlarm);
        deleteAllButton = findViewById(R.id.button_DeleteAll);

        alarmAdapter = new PushMessageAdapter(this);
        alarmAdapter.setOnItemClickListener(this);
        alarmListView.setAdapter(alarmAdapter);

        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A false result for direction 1 means the list cannot scroll further down. This
                // fires on each scroll event at the bottom, and every call replaces the pending
                // append.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!reachedEnd) {
                        loaderManager.restartLoader(LOADER_REQUEST_ID_DB_APPEND, null, AlarmListActivity.this);
                    }

                }
            }
        };

        alarmListView.addOnScrollListener(scrollListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        alarmListView.setLayoutManager(layoutManager);


        deleteAllButton.setOnClickListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri;
        switch (id) {
            case LOADER_REQUEST_ID_DB_APPEND:
                uri = PushMessageContentProvider.CONTENT_PAGE_URI;
                // The page number becomes the URI's last path segment. onLoadFinished compares
                // that segment with pageNumber to drop stale pages.
                uri = uri.buildUpon().appendEncodedPath(String.valueOf(pageNumber)).build();
                return new CursorLoader(this, uri, null, null, null, PushMessageTable.COL_ID + " DESC");

            case LOADER_REQUEST_ID_DB_UPDATE:
                uri = PushMessageContentProvider.CONTENT_URI;
                // The LIMIT and OFFSET ride inside the sort order string. For example, with a
                // PAGE_MAX of 20 and pageNumber 3, it reads the newest 60 rows, one page past the
                // 40 full rows counted.
                String order = String.format("%s DESC LIMIT %s OFFSET %s", PushMessageTable.COL_ID, pageNumber * Config.PAGE_MAX, 0);
                return new CursorLoader(this, uri, null, null, null, order);

            default:
                uri = PushMessageContentProvider.CONTENT_URI;
                return new CursorLoader(this, uri, null, null, null, PushMessageTable.COL_ID + " DESC");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        switch (id) {
            case LOADER_REQUEST_ID_DB_APPEND:
                // Only the page the list waits for is added, so a page that an update has already
                // loaded, or any page once every row is loaded, is not added twice.
                if (!reachedEnd && String.valueOf(pageNumber).equals(((CursorLoader) loader).getUri().getLastPathSegment())) {
                    alarmAdapter.appendCursor(data);
                }
                break;

            case LOADER_REQUEST_ID_DB_UPDATE:
                // Replaces the whole list, so rows from earlier appends are superseded rather than
                // duplicated.
                alarmAdapter.swapCursor(data);
                break;
        }

        int length = alarmAdapter.getItemCount();
        // The table's row count, compared with the adapter count, decides reachedEnd.
        int totalLength = pushMessageTable.getTotalAlarmCount();

        if (length > 0) {
            noAlarmView.setVisibility(View.GONE);
            deleteAllButton.setVisibility(View.VISIBLE);
            // Integer division counts full pages. With a PAGE_MAX of 20, 45 rows give 45/20+1 = 3,
            // and 60 rows give 4.
            pageNumber = (length / Config.PAGE_MAX) + 1;
        } else {
            noAlarmView.setVisibility(View.VISIBLE);
            deleteAllButton.setVisibility(View.GONE);
            pageNumber = 1;
        }

        // An empty table gives 0 >= 0, so reachedEnd is true and scrolling starts no append.
        reachedEnd = length >= totalLength;
        // Destroying the finished loader means the next restartLoader with this id builds a new
        // query from the current pageNumber.
        loaderManager.destroyLoader(id);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // destroyLoader after each load lands here; the adapter keeps its copied rows.
    }

    @Override
    public void onItemClick(View view, int position) {
        // Reads the model from the clicked view's tag; the position argument is not used.
        WHPushMessageModel messageDTO = (WHPushMessageModel) view.getTag();
        // The message is marked read before either branch, so both a reload and a return to the
        // caller see the read time.
        pushMessageTable.updateReadTime(messageDTO.getIndex());

        String url = messageDTO.getUrl();
        // A message without a URL stays on this screen, and the list reloads to show its new read
        // state.
        if (url == null || url.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString(idKey, String.valueOf(messageDTO.getIndex()));
            loaderManager.restartLoader(LOADER_REQUEST_ID_DB_UPDATE, bundle, this);
        } else {
            // A message with a URL goes back to the caller as a Parceler-wrapped PushInfo under
            // "pushMessageDTO" with RESULT_OK, and this screen closes.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            PushInfo info = WHPushMessageModel.convertDTO(messageDTO);
            bundle.putParcelable("pushMessageDTO", Parcels.wrap(PushInfo.class, info));
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.button_DeleteAll:
                // After clearing the table, paging restarts at 1 and the update loader empties the
                // adapter, which shows the no-alarm view.
                pushMessageTable.deleteAll();
                pageNumber = 1;
                loaderManager.restartLoader(LOADER_REQUEST_ID_DB_UPDATE, null, this);
                break;
        }
    }
}
