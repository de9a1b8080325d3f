package com.valnetor.webhard.android;

import androidx.startup.InitializationProvider;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

/**
 * The host's part at process start, which Robolectric leaves out: Android creates the manifest's
 * content providers (Firebase's and androidx.startup's) before Application.onCreate. Robolectric
 * uses this class in place of WHApplication because of its name (Test + the application's name).
 */
public class TestWHApplication extends WHApplication {

    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, getPackageName() + ".firebaseinitprovider");
        Robolectric.setupContentProvider(InitializationProvider.class, getPackageName() + ".androidx-startup");
        super.onCreate();
    }
}
