/*
 * Hosts a WebView that fills the screen and loads the intent's data URI into it once, when the
 * activity is created.
 */
package com.lorlemex.core.base;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the intent's data URI inside the app; links stay in this screen.
 */
public class MintWebActivity extends MintBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // Setting any WebViewClient makes the WebView load clicked links itself instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        Uri uri = getIntent().getData();
        // Without data the page stays blank.
        if (uri != null) {
            webView.loadUrl(uri.toString());
        }
    }

    @Override
    public boolean shouldShowActionBarError() {
        return false;
    }
}
