/*
 * Shows the open source licence web page in a WebView, with an image button that closes the
 * screen. The activity registers a listener with the shared web interface instance while it lives.
 * Of that listener's callbacks, only close does anything: it finishes the activity.
 */
package com.valnetor.webhard.android.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.valnetor.webhard.android.interfaces.WHWebViewInterface;

import java.util.List;

/**
 * open source licence page
 */
public class OpenLicenseActivity extends AppCompatActivity {

    WHWebViewInterface webInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_license);

        WebView webView = findViewById(R.id.webview);
        ImageView backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenLicenseActivity.this.finish();
            }
        });

        //interface
        webInterface = WHWebViewInterface.getInstance(this);
        // The listener is keyed by this activity, and onDestroy removes it under the same key.
        webInterface.addListener(this, webListener);
        // A fixed address is loaded directly, and this page applies no extra WebView settings.
        webView.loadUrl("https://files.example/support/openSourceInfo");
    }

    @Override
    protected void onDestroy() {
        webInterface.removeListener(this);
        super.onDestroy();
    }

    /**
     * Every callback is an empty body except close, so this screen ignores logout, network error,
     * file pick and toolbar events.
     */
    private WHWebViewInterface.WebInterfaceListener webListener = new WHWebViewInterface.WebInterfaceListener() {
        @Override
        public void onPageFinish(WebView view, String url) {

        }

        @Override
        public void onLogout() {

        }

        @Override
        public void onNetworkError(int resultCode) {

        }

        @Override
        public void onUploadFilePick(String folderManagementNumber, String path) {

        }

        @Override
        public void onDownloadFilePick(List<WHUpdownModel> updownModels) {

        }

        @Override
        public void onMoveSetting() {

        }

        @Override
        public void onFirstLogin() {

        }

        @Override
        public void showShareDialog(String url) {

        }

        @Override
        public void startVideoPlayer(String url) {

        }

        @Override
        public void multiSelectOn(boolean multiOn, boolean disableDelBtn) {

        }

        @Override
        public void close() {
            // Lets the web side close this screen, the same as the back button.
            finish();
        }

        @Override
        public void onShowToolbar(boolean show) {

        }
    };
}
