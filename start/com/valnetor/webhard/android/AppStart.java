package com.valnetor.webhard.android;

import android.app.Activity;
import android.webkit.WebView;

import com.valnetor.webhard.android.activities.WHMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
            host.launch();
            Activity shown = null;
            String loaded = null;
            for (int step = 0; step < 20; step++) {
                Activity top = host.follow();
                if (top == null) {
                    System.out.println("screen: (the app closed)");
                    break;
                }
                if (top != shown) {
                    host.show(top);
                    shown = top;
                }
                WebView webView = findWebView(host);
                if (webView != null && webView.getUrl() != null && !webView.getUrl().equals(loaded)) {
                    // The page the app opened has finished loading.
                    loaded = webView.getUrl();
                    host.pageFinished(webView);
                }
                host.idleFor(1000);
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
