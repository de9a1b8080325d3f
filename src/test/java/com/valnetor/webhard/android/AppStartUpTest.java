package com.valnetor.webhard.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.valnetor.webhard.android.service.DownloadManagerService;
import com.valnetor.webhard.android.utils.loader.cache.TwoLevelCacheManager;
import com.valnetor.webhard.android.utils.loader.cache.file.DiskCacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** WHApplication.onCreate, which Robolectric runs before each test. */
@RunWith(RobolectricTestRunner.class)
public class AppStartUpTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startUpMakesTheCaches() {
        DiskCacheManager.DiskCache disk = DiskCacheManager.getInstance().getCache("webhard3");
        assertNotNull(disk);
        assertTrue(new File(app.getCacheDir(), "webhard3").isDirectory());
        // The thumbnail cache keeps a bitmap in memory and writes it through to the disk cache.
        TwoLevelCacheManager.getInstance().getTwoLevelCache("webhard3")
                .putBitmap("thumb", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertNotNull(disk.get("thumb"));
    }

    /** The actions of the services started since the last call. */
    private List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            actions.add(i.getAction());
        }
        return actions;
    }

    private static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void transfersPauseTwoMinutesInTheBackgroundUnlessTheAppComesBack() {
        // What ProcessLifecycleOwner does when the app's last activity stops and when one starts
        // again (it is wired to the first application of the JVM only, so it is driven here).
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        Lifecycle.State before = process.getCurrentState();
        // Downloads are running, no uploads.
        DownloadManagerService.CURRENT_QUEUE_SIZE = 1;
        try {
            process.handleLifecycleEvent(Lifecycle.Event.ON_START);
            startedActions();

            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            idleFor(119);
            assertEquals(new ArrayList<String>(), startedActions());
            idleFor(1);
            // (Earlier tests' applications observe the same process lifecycle: one action each.)
            assertEquals(Collections.singleton("com.valnetor.webhard.android.download.pause.system"),
                    new HashSet<>(startedActions()));

            process.handleLifecycleEvent(Lifecycle.Event.ON_START);
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            idleFor(60);
            process.handleLifecycleEvent(Lifecycle.Event.ON_START);
            idleFor(120);
            assertEquals(new ArrayList<String>(), startedActions());
        } finally {
            DownloadManagerService.CURRENT_QUEUE_SIZE = 0;
            if (!before.isAtLeast(Lifecycle.State.STARTED)) {
                process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            }
        }
    }
}
