/*
 * Tests server URL selection in two screens and reads the results back through Config. The first
 * test drives DeveloperActivity's preference fragment: it fires the custom webhard entry through
 * the list preference's change listener and types a URL into the dialog that opens. It then checks
 * the summary, Config and the page the main screen loads, and goes on to an invalid URL and the
 * reset preference. The second test opens HiddenMenuActivity from the download list, sets the main
 * and API URLs through its list and text dialogs, and saves. A temporary SecurityManager turns the
 * exit on saving into an exception, so the test can check what was stored and what was started.
 * The helpers find a dialog's text field and click list entries, idling the main looper after
 * each.
 */
package com.valnetor.webhard.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.valnetor.webhard.android.activities.DeveloperActivity;
import com.valnetor.webhard.android.activities.HiddenMenuActivity;
import com.valnetor.webhard.android.activities.PermissionCheckActivity;
import com.valnetor.webhard.android.activities.UpDownloadActivity;
import com.valnetor.webhard.android.activities.WHMainActivity;
import com.valnetor.webhard.android.activities.fragments.DownloadFragment;
import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.service.DownloadManagerService;
import com.valnetor.webhard.android.service.UploadManagerService;
import com.valnetor.webhard.android.utils.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/**
 * Choosing the servers in DeveloperActivity and HiddenMenuActivity, read back by Config.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerChoiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The value for the webhard list's custom entry; passing it to callChangeListener is what
     * leads to the URL dialog that enter fills in.
     */
    private static final String WEB_CUSTOM = "app::url::webhard::custom";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(folder.getRoot(), "1.2.2", "N");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the open dialog's field and confirms it. */
    private static void enter(String text) {
        // Works on the most recent dialog Robolectric recorded, so it must come after the step
        // that opened that dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = field(dialog.getWindow().getDecorView());
        field.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static EditText field(View view) {
        // A depth-first search in child order: the first EditText found wins, and a view that is
        // neither an EditText nor a group containing one gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    @Test
    public void developerCustomServerIsStoredAndLoaded() {
        DeveloperActivity developer = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) developer.getSupportFragmentManager().getFragments().get(0);
        ListPreference web = fragment.findPreference(developer.getString(R.string.pref_key_webhard_url));
        ListPreference api = fragment.findPreference(developer.getString(R.string.pref_key_openapi_url));
        assertArrayEquals(new CharSequence[]{"개발 서버 (https://web.filebox.example)",
                "운영 서버 (https://web.filebox.example)", "직접 입력 (https://web.storage.example)"}, web.getEntries());
        assertEquals("운영 서버 (https://web.filebox.example)", web.getSummary());
        assertEquals(3, api.getEntries().length);

        // Choosing the custom entry as the list dialog does, then typing a URL.
        String custom = host.server.getBaseUrl() + "custom/";
        // Calling the change listener directly stands in for picking the entry in the list dialog.
        web.callChangeListener(WEB_CUSTOM);
        idle();
        enter(custom);
        assertEquals(custom, Config.getWebUrl(host.app));
        assertEquals("직접 입력 (" + custom + ")", web.getSummary());
        // The upload and download services are set up through the host before the main screen is
        // built, as in the hidden-menu test.
        host.service(UploadManagerService.class);
        host.service(DownloadManagerService.class);
        WHMainActivity main = Robolectric.buildActivity(WHMainActivity.class).setup().get();
        WebView webView = main.findViewById(R.id.webview);
        // Opening the screen loads the start page, then logs the page's session out; home loads it again.
        main.findViewById(R.id.button_home).performClick();
        assertEquals(custom, shadowOf(webView).getLastLoadedUrl());

        // An invalid URL is refused with the URL error.
        web.callChangeListener(WEB_CUSTOM);
        idle();
        enter("not a url");
        assertEquals(developer.getString(R.string.toast_url_error), ShadowToast.getTextOfLatestToast());
        // The refused URL leaves the custom URL stored earlier in place.
        assertEquals(custom, Config.getWebUrl(host.app));

        // Reset goes back to the first entries and the default custom URLs.
        fragment.findPreference(developer.getString(R.string.pref_key_reset)).performClick();
        assertEquals("app::url::webhard::dev", web.getValue());
        assertEquals("app::url::openapi::dev", api.getValue());
        assertEquals("개발 서버 (https://web.filebox.example)", web.getSummary());
        // After the reset, Config yields the stub server's base URL, the same value the hidden
        // menu shows at its start.
        assertEquals(host.server.getBaseUrl(), Config.getWebUrl(host.app));
    }

    @Test
    public void hiddenMenuSavesBothUrlsAndRestarts() {
        // Eight taps on the download list's label open the hidden menu.
        host.service(UploadManagerService.class);
        // After these services are set up, the transfer list screen is built and the main looper
        // is idled so its fragments exist.
        host.service(DownloadManagerService.class);
        UpDownloadActivity list = Robolectric.buildActivity(UpDownloadActivity.class).setup().get();
        idle();
        DownloadFragment downloads = null;
        // The last DownloadFragment among the activity's fragments is kept; if there is none,
        // downloads stays null and the click below fails.
        for (Fragment fragment : list.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DownloadFragment) {
                downloads = (DownloadFragment) fragment;
            }
        }
        for (int i = 0; i < 8; i++) {
            downloads.getView().findViewById(R.id.textView_FilesLabel).performClick();
        }
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(HiddenMenuActivity.class.getName(), opened.getComponent().getClassName());

        HiddenMenuActivity menu = Robolectric.buildActivity(HiddenMenuActivity.class, opened).setup().get();
        TextView mainUrl = menu.findViewById(R.id.textview_main_url);
        TextView apiUrl = menu.findViewById(R.id.textview_api_url);
        // Both fields start at the stub server's base URL, the value the host configured.
        assertEquals(host.server.getBaseUrl(), mainUrl.getText().toString());
        assertEquals(host.server.getBaseUrl(), apiUrl.getText().toString());

        // "기타" (the last entry) lets the main URL be typed; an empty one is refused on saving.
        menu.findViewById(R.id.btn_main_url_change).performClick();
        // Position 2 is the last entry, which opens the text dialog that enter then fills in.
        choose(2);
        enter("");
        // R.id.button is the save button; it is pressed again further down to save for real.
        menu.findViewById(R.id.button).performClick();
        assertEquals("home main 주소를 선택하세요", ShadowToast.getTextOfLatestToast());

        String typed = host.server.getBaseUrl() + "home/";
        menu.findViewById(R.id.btn_main_url_change).performClick();
        choose(2);
        enter(typed);
        menu.findViewById(R.id.btn_api_url_change).performClick();
        // Position 0 of the API list fills the API field with its fixed URL, without any text
        // dialog.
        choose(0);
        assertEquals("https://api.service.example", apiUrl.getText().toString());

        // Saving confirms, stores both and restarts through the entry gate (the process exit is
        // stopped here).
        menu.findViewById(R.id.button).performClick();
        // The current security manager is kept so the finally block can put it back whatever the
        // outcome.
        SecurityManager kept = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Allowing every other permission check lets the rest of the code run normally under
            // this manager.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            // Confirming the save dialog leads to the exit; reaching fail means no exit was
            // attempted.
            enter("");
            fail("no exit");
        } catch (SecurityException expected) {
            // System.exit(0)
        } finally {
            // Restored in finally so that later tests run under the previous security manager.
            System.setSecurityManager(kept);
        }
        // SettingsStore and Config both give the typed main URL, and Config gives the API URL
        // chosen from the list.
        assertEquals(typed, SettingsStore.getString(host.app, SettingsStore.Cmd.MAIN_URL));
        assertEquals(typed, Config.getWebUrl(host.app));
        assertEquals("https://api.service.example", Config.getOpenApiUrl(host.app));
        // By the time the exit was stopped, the menu had finished and started
        // PermissionCheckActivity.
        assertTrue(menu.isFinishing());
        assertEquals(PermissionCheckActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    /** Picks an entry of the open list dialog. */
    private static void choose(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // performItemClick needs a row view, so one is built from the adapter for that position;
        // the position is also passed as the ID.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }
}
