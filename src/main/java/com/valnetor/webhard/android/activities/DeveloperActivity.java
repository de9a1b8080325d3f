/*
 * Provides a developer settings screen that picks which server base URL the app uses for the Open
 * API and for the web hard, each from a list of development, operation and custom entries.
 * onCreate places PreferenceFragment in the window content. The fragment attaches one change
 * listener to both list preferences and rebuilds their labels and summaries through
 * updateOpenApiUrlEntries and updateWebHardUrlEntries. Picking a custom entry opens a dialog that
 * edits the stored custom URL. The reset item returns both lists to their first entry and rewrites
 * both custom URLs.
 */
package com.valnetor.webhard.android.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.managers.AppPopupFactory;
import com.valnetor.webhard.android.managers.AppPreferences;
import com.valnetor.webhard.android.utils.Logger;

public class DeveloperActivity extends AppCompatActivity {

    AppPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer);

        preferences = AppPreferences.getInstance(this);

        // The fragment goes into android.R.id.content, the container that also holds the layout
        // set just above, and a new one is committed on every onCreate.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new PreferenceFragment(), null)
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Owns the preference views and keeps each list's entry labels in step with the stored custom
     * URLs; both update methods read fields set in onCreatePreferences, so they must not run
     * before it.
     */
    public static class PreferenceFragment extends PreferenceFragmentCompat {

        private final static String TAG = "PreferenceFragment";

        ListPreference openApiUrlPreference;
        ListPreference webHardUrlPreference;
        Preference resetPreference;

        AppPreferences preferences;

        /**
         * Shared by both list preferences. The value is written here with setValue and the method
         * returns false, so the framework does not apply newValue a second time; the changed
         * preference's title becomes the dialog title.
         */
        Preference.OnPreferenceChangeListener urlChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                Logger.d(TAG, "newValue >> " + newValue.toString());
                Logger.d(TAG, "title >> " + preference.getTitle());

                final AppPreferences appPreferences = AppPreferences.getInstance(getContext());
                final String title = preference.getTitle().toString();
                final String value = newValue.toString();

                ((ListPreference) preference).setValue(value);

                // The chosen entry value is compared with the custom-entry keys from
                // AppPreferences: a custom choice opens a URL editor prefilled with the stored
                // custom URL, and any other choice only refreshes the labels.
                if(value.equals(AppPreferences.PREF_KEY_WEBHARD_URL_CUSTOM)) {
                    final EditText urlEditText = new EditText(getContext());
                    urlEditText.setText(appPreferences.getWebHardCustomURL());
                    urlEditText.setSelectAllOnFocus(true);

                    // Not cancelable, so the dialog closes only through OK or Cancel. Only OK with
                    // a valid URL stores it; otherwise TOAST_CODE_URL_ERROR is shown and the stored
                    // URL is kept.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setView(urlEditText)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String prefValue = urlEditText.getText().toString();
                                    Logger.d(TAG, "prefValue >> " + prefValue);

                                    if(URLUtil.isValidUrl(prefValue)) {
                                        appPreferences.putWebHardCustomURL(prefValue);
                                        // Rebuilds the labels so the custom entry and the summary
                                        // show the URL just stored.
                                        updateWebHardUrlEntries();
                                    } else {
                                        AppPopupFactory.toast(getContext(), AppPopupFactory.TOAST_CODE_URL_ERROR).show();
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .setCancelable(false)
                            .show();
                } else if(value.equals(AppPreferences.PREF_KEY_OPENAPI_URL_CUSTOM)) {
                    final EditText urlEditText = new EditText(getContext());
                    urlEditText.setText(appPreferences.getOpenAPICustomURL());
                    urlEditText.setSelectAllOnFocus(true);

                    // Same flow as the dialog above, but it reads and stores the Open API custom
                    // URL and refreshes only the Open API list.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setView(urlEditText)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String prefValue = urlEditText.getText().toString();
                                    Logger.d(TAG, "prefValue >> " + prefValue);

                                    if(URLUtil.isValidUrl(prefValue)) {
                                        appPreferences.putOpenAPICustomURL(prefValue);
                                        updateOpenApiUrlEntries();
                                    } else {
                                        AppPopupFactory.toast(getContext(), AppPopupFactory.TOAST_CODE_URL_ERROR).show();
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .setCancelable(false)
                            .show();
                } else {
                    // A fixed server was chosen; both lists are refreshed so the changed one shows
                    // its new entry as the summary.
                    updateOpenApiUrlEntries();
                    updateWebHardUrlEntries();
                }

                return false;
            }
        };

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The lookups below assume the XML defines these keys as ListPreference and
            // Preference; a missing key makes findPreference return null and the listener setup
            // fail.
            setPreferencesFromResource(R.xml.develop_preferences, rootKey);
            preferences = AppPreferences.getInstance(getContext());

            openApiUrlPreference = (ListPreference) findPreference(getString(R.string.pref_key_openapi_url));
            webHardUrlPreference = (ListPreference) findPreference(getString(R.string.pref_key_webhard_url));
            resetPreference = findPreference(getString(R.string.pref_key_reset));

            openApiUrlPreference.setOnPreferenceChangeListener(urlChangeListener);
            webHardUrlPreference.setOnPreferenceChangeListener(urlChangeListener);

            // setValueIndex(0) selects the first entry value, paired with the development label,
            // and does not pass through the change listener, so the entries are refreshed
            // explicitly afterwards.
            resetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Logger.d(TAG, "title >> " + preference.getTitle());

                    openApiUrlPreference.setValueIndex(0);
                    webHardUrlPreference.setValueIndex(0);

                    // Both custom URLs are rewritten to the same literals the update methods show
                    // for the fixed servers.
                    preferences.putOpenAPICustomURL("https://api.filebox.example");
                    preferences.putWebHardCustomURL("https://web.filebox.example");

                    updateWebHardUrlEntries();
                    updateOpenApiUrlEntries();

                    return false;
                }
            });

            // Sets labels, entry values and summaries before the screen is shown; setValueIndex in
            // the reset handler relies on the entry values set by these calls.
            updateWebHardUrlEntries();
            updateOpenApiUrlEntries();
        }

        /**
         * Builds three labels from format strings, in the order development, operation, custom.
         * ListPreference pairs labels with R.array.pref_key_openapi_urls by index, so that array
         * must list its values in the same order.
         */
        private void updateOpenApiUrlEntries() {
            final String formatDev              = getString(R.string.text_format_url_dev);
            final String formatOperation        = getString(R.string.text_format_url_oper);
            final String formatCustom           = getString(R.string.text_format_url_custom);

            final String openAPITestServer      = "https://api.filebox.example";
            final String openAPIOperationServer = "https://api.filebox.example";

            final CharSequence[] entries = {
                    String.format(formatDev, openAPITestServer),
                    String.format(formatOperation, openAPIOperationServer),
                    String.format(formatCustom, preferences.getOpenAPICustomURL())
            };

            openApiUrlPreference.setEntries(entries);
            openApiUrlPreference.setEntryValues(R.array.pref_key_openapi_urls);

            // The current value must be one of the entry values, because findIndexOfValue returns
            // -1 otherwise and the array lookup throws. With the custom value stored, valueIndex
            // is 2 and the summary is the custom label with the stored URL.
            int valueIndex = openApiUrlPreference.findIndexOfValue(openApiUrlPreference.getValue());
            openApiUrlPreference.setSummary(entries[valueIndex]);

            Logger.d(TAG, "valueIndex >> " + valueIndex);
        }

        /**
         * Same construction as updateOpenApiUrlEntries, using the web hard literals, the stored
         * web hard custom URL and R.array.pref_key_webhard_urls.
         */
        private void updateWebHardUrlEntries() {
            final String formatDev              = getString(R.string.text_format_url_dev);
            final String formatOperation        = getString(R.string.text_format_url_oper);
            final String formatCustom           = getString(R.string.text_format_url_custom);

            final String webHardServer      = "https://web.filebox.example";
            final String webHardOperationServer = "https://web.filebox.example";

            final CharSequence[] entries = {
                    String.format(formatDev, webHardServer),
                    String.format(formatOperation, webHardOperationServer),
                    String.format(formatCustom, preferences.getWebHardCustomURL())
            };

            webHardUrlPreference.setEntries(entries);
            webHardUrlPreference.setEntryValues(R.array.pref_key_webhard_urls);

            int valueIndex = webHardUrlPreference.findIndexOfValue(webHardUrlPreference.getValue());
            webHardUrlPreference.setSummary(entries[valueIndex]);

            Logger.d(TAG, "valueIndex >> " + valueIndex);
        }
    }
}
