package com.valnetor.webhard.android;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import com.valnetor.webhard.android.activities.IntroActivity;
import com.valnetor.webhard.android.activities.WHMainActivity;
import com.valnetor.webhard.android.constant.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The start command: `mvn -B -q test -Dtest=AppStart`. Starts the stub server (its files in
 * target/stub-server), launches the app as a user would and prints each screen it reaches, with a
 * picture of each under target/screens. Options: -Dstart.refuse=PERMISSION,.. refuses those
 * permissions; -Dstart.version=1.3.0 and -Dstart.mandatory=Y set the newest version the server
 * offers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        File folder = new File("target/stub-server");
        folder.mkdirs();
        File sample = new File(folder, "sample.txt");
        if (!sample.exists()) {
            Files.write(sample.toPath(), "webhard sample file\n".getBytes("UTF-8"));
        }
        AppHost host = new AppHost(folder, System.getProperty("start.version", "1.2.2"),
                System.getProperty("start.mandatory", "N"));
        String refuse = System.getProperty("start.refuse", "");
        host.grantPermissions(refuse.isEmpty() ? new String[0] : refuse.split(","));
        try {
            File[] old = new File("target/screens").listFiles();
            for (int i = 0; old != null && i < old.length; i++) {
                old[i].delete();
            }
            host.printScreens = true;
            host.launch();
            Activity shown = null;
            Dialog dialog = null;
            boolean pageLoaded = false;
            // Runs until the screen stays the same after the intro (or its dialog) for 3 steps;
            // each step is one second of the app's clock and half a second of real time, which
            // the libraries' background threads (Firebase, HTTP) need.
            for (int step = 0, quiet = 0; step < 60 && quiet < 3; step++) {
                Activity top = host.follow();
                if (top == null) {
                    System.out.println("screen: (the app closed)");
                    break;
                }
                Dialog latest = ShadowDialog.getLatestDialog();
                boolean newDialog = latest != null && latest != dialog && latest.isShowing();
                if ((top != shown && shown != null) || newDialog) {
                    host.show(top);
                    quiet = 0;
                }
                boolean settled = !(top instanceof IntroActivity) || (latest != null && latest.isShowing());
                quiet = settled ? quiet + 1 : 0;
                shown = top;
                dialog = latest;
                WebView webView = findWebView(host);
                if (webView != null && !pageLoaded) {
                    // The start page the app opened has finished loading.
                    pageLoaded = true;
                    host.pageFinished(webView, Config.getWebUrl(host.app));
                }
                host.idleFor(1000);
                Thread.sleep(500);
            }
            for (android.content.Intent intent : host.outside) {
                System.out.println("outside the app: " + intent);
            }
        } finally {
            host.stop();
        }
    }

    private static WebView findWebView(AppHost host) {
        for (int i = 0; i < host.stack.size(); i++) {
            Activity activity = host.stack.get(i).get();
            if (activity instanceof WHMainActivity) {
                return activity.findViewById(R.id.webview);
            }
        }
        return null;
    }
}
