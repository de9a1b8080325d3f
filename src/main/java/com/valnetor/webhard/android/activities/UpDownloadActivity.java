/*
 * Hosts the upload list and the download list as two pages of a ViewPager, with two toggle buttons
 * acting as tabs. Tapping a toggle moves the pager, and a page change sets the toggles and saves
 * the page in preferences. The opening page comes from an intent extra when extras are present,
 * otherwise from the saved page. The same rule applies again when a new intent reaches a running
 * instance.
 */
package com.valnetor.webhard.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.activities.base.BaseActivity;
import com.valnetor.webhard.android.activities.fragments.DownloadFragment;
import com.valnetor.webhard.android.activities.fragments.UploadFragment;

/**
 * 업로드 리스트, 다운로드 리스트
 */
public class UpDownloadActivity extends BaseActivity {

    private static final String TAG = "WHUpDownloadActivity";

    /**
     * Page positions shared by the pager adapter, the page-change listener, the tab toggles and
     * restorePage.
     */
    public static final int INDEX_PAGE_UPLOAD_LIST = 0;
    public static final int INDEX_PAGE_DOWNLOAD_LIST = 1;

    private static int lastPosition = -1;
    ViewPager viewPager;
    private ToggleButton uploadTapButton;
    private ToggleButton downloadTapButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_updownload);

        setupViews();

        restorePage(getIntent().getExtras());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        restorePage(intent.getExtras());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The page on screen is saved at teardown as well as on each page change, so the next
        // launch without extras reopens it.
        preferences.putLastUpdownPage(viewPager.getCurrentItem());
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
            // The up button shows an X icon and finishes the activity through
            // onOptionsItemSelected.
            actionBar.setHomeAsUpIndicator(R.drawable.btn_x);
        }

        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Each selected page checks its own toggle and unchecks the other. Positions
                // outside 0 and 1 leave both toggles as they are but are still saved.
                switch (position) {
                    case INDEX_PAGE_UPLOAD_LIST: {
                        uploadTapButton.setChecked(true);
                        downloadTapButton.setChecked(false);
                        break;
                    }
                    case INDEX_PAGE_DOWNLOAD_LIST: {
                        uploadTapButton.setChecked(false);
                        downloadTapButton.setChecked(true);
                        break;
                    }
                }

                preferences.putLastUpdownPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        uploadTapButton = findViewById(R.id.toggleButton_UploadTap);
        downloadTapButton = findViewById(R.id.toggleButton_DownloadTap);

        // A ToggleButton flips itself on click, so both states are set here. Tapping the tab
        // already selected therefore keeps it checked instead of clearing it.
        uploadTapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                downloadTapButton.setChecked(false);
                uploadTapButton.setChecked(true);
                // Switching to a different page fires onPageSelected, which saves the page.
                viewPager.setCurrentItem(INDEX_PAGE_UPLOAD_LIST);
            }
        });
        downloadTapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                uploadTapButton.setChecked(false);
                downloadTapButton.setChecked(true);
                viewPager.setCurrentItem(INDEX_PAGE_DOWNLOAD_LIST);
            }
        });
    }

    private void restorePage(Bundle extras) {

        int position = 0;

        if (extras != null) {
            // Bundle.getInt returns 0 for a missing key. Extras without this key therefore open
            // the upload list.
            position = extras.getInt("com.valnetor.webhard.android.notify::updown::page");
        } else {
            position = preferences.getLastUpdownPage();
        }

        // When the pager is already on this position, onPageSelected does not fire, so the toggle
        // is also checked below.
        viewPager.setCurrentItem(position);

        // Any position other than the download index checks the upload toggle.
        if (position == INDEX_PAGE_DOWNLOAD_LIST) {
            downloadTapButton.setChecked(true);
        } else {
            uploadTapButton.setChecked(true);
        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Holds the fragment last built for each position. FragmentPagerAdapter calls getItem only
         * when it needs a new fragment for that position.
         */
        public SparseArray<Fragment> fragments = new SparseArray<>();

        @Override
        public Fragment getItem(int position) {
            // Positions other than the two page indexes return null.
            Fragment fragment = null;

            switch (position) {
                case INDEX_PAGE_UPLOAD_LIST: {
                    fragment = UploadFragment.newInstance();
                    break;
                }

                case INDEX_PAGE_DOWNLOAD_LIST: {
                    fragment = DownloadFragment.newInstance();
                    break;
                }
            }

            fragments.put(position, fragment);

            return fragment;
        }

        /**
         * The fixed count matches the two page indexes, 0 and 1.
         */
        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }
}
