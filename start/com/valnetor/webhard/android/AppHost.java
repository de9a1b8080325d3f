package com.valnetor.webhard.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.valnetor.webhard.android.service.DownloadManagerService;
import com.valnetor.webhard.android.service.UploadManagerService;
import com.valnetor.webhard.android.utils.SettingsStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.List;

import stubserver.WebhardStubServer;

/**
 * The host's part (what Android and the web page do) for the start command and the tests: it
 * starts the stub server and points the app's settings at it, grants the runtime permissions a user
 * would grant, launches the app from its launcher intent, follows the activities the app starts and
 * hands their results back, and tells the app that a page finished loading.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final WebhardStubServer server;
    /** Activities of the app that are running, the last one on top. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents to screens outside the app (store page, chooser, settings). */
    public final List<Intent> outside = new ArrayList<>();
    private final List<Intent> startIntents = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private int shots;
    /** Prints each screen as it opens (the start command). */
    public boolean printScreens;
    private int startIds;

    public AppHost(File serverFolder, String newestVersion, String mandatory) throws Exception {
        server = new WebhardStubServer(serverFolder, newestVersion, mandatory);
        server.start(0);
        // A device with its shared storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SettingsStore.setString(app, SettingsStore.Cmd.MAIN_URL, server.getBaseUrl());
        SettingsStore.setString(app, SettingsStore.Cmd.API_URL, server.getBaseUrl());
    }

    /** Grants every permission the manifest asks for, except the refused ones. */
    public void grantPermissions(String... refused) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        for (String permission : info.requestedPermissions) {
            if (!Arrays.asList(refused).contains(permission)) {
                shadowOf(app).grantPermissions(permission);
            }
        }
    }

    /** Android creates a service when it is first bound or started: here both transfer services. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
            Intent bind = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, type), controller.get().onBind(bind));
        }
        return controller.get();
    }

    /** Launches the app from its launcher intent, as the home screen does. */
    public Activity launch() {
        service(UploadManagerService.class);
        service(DownloadManagerService.class);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launcher, -1);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and follows started and finished activities until nothing changes. */
    public Activity follow() {
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            // Robolectric records bindService too; the app starts its services with an action.
            if (started != null && started.getAction() == null) {
                changed = true;
                continue;
            }
            if (started != null) {
                changed = true;
                try {
                    Service service = service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class));
                    service.onStartCommand(started, 0, ++startIds);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                continue;
            }
            ShadowActivity.IntentForResult next = nextStarted();
            if (next != null) {
                changed = true;
                if (next.intent.getComponent() != null
                        && app.getPackageName().equals(next.intent.getComponent().getPackageName())) {
                    start(next.intent, next.requestCode);
                } else {
                    outside.add(next.intent);
                }
                continue;
            }
            for (int i = stack.size() - 1; i >= 0 && !changed; i--) {
                if (stack.get(i).get().isFinishing()) {
                    changed = true;
                    finish(i);
                }
            }
        }
        return top();
    }

    /** The next activity the app started, from any of its activities, services or receivers. */
    private static ShadowActivity.IntentForResult nextStarted() {
        try {
            Method next = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivityForResult");
            next.setAccessible(true);
            return (ShadowActivity.IntentForResult) next.invoke(shadowOf(InstrumentationRegistry.getInstrumentation()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app until the condition holds, for at most 20 s of real time. */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            follow();
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The WebView's part: the page at that URL finished loading. */
    public void pageFinished(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    public void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            // A screen started for a result knows its caller, as on Android (Robolectric logs a
            // PendingIntent's start, which has none, with request code 0).
            if (requestCode > 0 && !stack.isEmpty()) {
                shadowOf(controller.get()).setCallingActivity(top().getComponentName());
            }
            stack.add(controller);
            startIntents.add(intent);
            requestCodes.add(requestCode);
            controller.setup();
            if (printScreens) {
                show(controller.get());
            }
            return controller.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void finish(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Intent intent = startIntents.remove(index);
        int requestCode = requestCodes.remove(index);
        Activity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        controller.pause().stop().destroy();
        if (requestCode >= 0 && index > 0) {
            Activity caller = stack.get(index - 1).get();
            shadowOf(caller).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        }
    }

    /** The texts a screen shows: its views' and its open dialog's. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Prints the screen and saves a picture of it (and of its open dialog) under target/screens. */
    public void show(Activity activity) throws Exception {
        System.out.println("screen: " + activity.getClass().getSimpleName() + " " + texts(activity));
        File folder = new File("target/screens");
        folder.mkdirs();
        String name = String.format("%02d-%s", ++shots, activity.getClass().getSimpleName());
        save(activity.getWindow().getDecorView(), new File(folder, name + ".png"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            save(dialog.getWindow().getDecorView(), new File(folder, name + "-dialog.png"));
        }
    }

    private static void save(View view, File file) throws Exception {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void stop() {
        server.stop();
    }
}
