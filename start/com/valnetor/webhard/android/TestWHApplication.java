package com.valnetor.webhard.android;

import androidx.core.content.FileProvider;
import androidx.startup.InitializationProvider;

import com.google.firebase.provider.FirebaseInitProvider;
import com.valnetor.webhard.android.network.volley.VolleySingleton;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The host's part at process start, which Robolectric leaves out: Android creates the manifest's
 * content providers (Firebase's and androidx.startup's) before Application.onCreate, in a new
 * process each time. Robolectric
 * uses this class in place of WHApplication because of its name (Test + the application's name).
 */
public class TestWHApplication extends WHApplication {

    /** The app's singletons of the last test's process, which Robolectric keeps in its sandbox. */
    private static final String[] SINGLETONS = {"managers.AppPreferences", "managers.RequestManager",
            "interfaces.WHWebViewInterface", "network.volley.VolleySingleton", "database.UploadFileTable",
            "database.DownloadFileTable", "database.PushMessageTable"};

    @Override
    public void onCreate() {
        newProcess();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, getPackageName() + ".firebaseinitprovider");
        Robolectric.setupContentProvider(InitializationProvider.class, getPackageName() + ".androidx-startup");
        super.onCreate();
    }

    /** Each test's application is a new process: no static state of an earlier one is left. */
    private static void newProcess() {
        try {
            for (String type : SINGLETONS) {
                Field field = Class.forName("com.valnetor.webhard.android." + type).getDeclaredField("mInstance");
                field.setAccessible(true);
                if (field.get(null) instanceof VolleySingleton) {
                    ((VolleySingleton) field.get(null)).getRequestQueue().stop();
                }
                field.set(null, null);
            }
            // FileProvider keeps the folders of the first application it served.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
