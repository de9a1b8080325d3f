/*
 * Checks, step by step, the order in which Config picks its URLs: values stored through
 * SettingsStore, then custom URLs chosen in the default shared preferences, then the default read
 * before anything is written. Each step writes one source and asserts what getWebUrl and
 * getOpenApiUrl return, so the steps must run in this order. The last step resets only the web
 * choice, which shows that the web and API URLs are picked independently.
 */
package com.valnetor.webhard.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import com.valnetor.webhard.android.constant.Config;
import com.valnetor.webhard.android.managers.AppPreferences;
import com.valnetor.webhard.android.utils.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server choice Config reads: DeveloperActivity's custom URL, else HiddenMenuActivity's, else the default. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void urlsComeFromTheCustomChoiceThenTheStoredServerThenTheDefault() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Read before any setting is written, so it is the default that the final step expects
        // back.
        String defaultWeb = Config.getWebUrl(app);

        // Port 1 marks the stored-server values and port 2 marks the custom ones, so each
        // assertion shows which source won.
        SettingsStore.setString(app, SettingsStore.Cmd.MAIN_URL, "http://127.0.0.1:1/web/");
        SettingsStore.setString(app, SettingsStore.Cmd.API_URL, "http://127.0.0.1:1/api/");
        assertEquals("http://127.0.0.1:1/web/", Config.getWebUrl(app));
        assertEquals("http://127.0.0.1:1/api/", Config.getOpenApiUrl(app));

        // DeveloperActivity's lists store the chosen entry value under their keys.
        AppPreferences preferences = AppPreferences.getInstance(app);
        preferences.putWebHardCustomURL("http://127.0.0.1:2/web/");
        preferences.putOpenAPICustomURL("http://127.0.0.1:2/api/");
        // commit writes synchronously, so Config sees the new list choice on the very next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_webhard_url), AppPreferences.PREF_KEY_WEBHARD_URL_CUSTOM)
                .putString(app.getString(R.string.pref_key_openapi_url), AppPreferences.PREF_KEY_OPENAPI_URL_CUSTOM)
                .commit();
        assertEquals("http://127.0.0.1:2/web/", Config.getWebUrl(app));
        assertEquals("http://127.0.0.1:2/api/", Config.getOpenApiUrl(app));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_webhard_url), AppPreferences.PREF_KEY_WEBHARD_URL_OPER)
                .commit();
        // With the web list back on its operator entry and the stored web URL blanked, the web URL
        // falls through to the default while the API list still picks its custom URL.
        SettingsStore.setString(app, SettingsStore.Cmd.MAIN_URL, "");
        assertEquals(defaultWeb, Config.getWebUrl(app));
        assertEquals("http://127.0.0.1:2/api/", Config.getOpenApiUrl(app));
    }
}
