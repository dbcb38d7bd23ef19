/*
 * Shows a web page in a full-screen WebView, taking the URL from the launching intent's "content"
 * extra; the WebViewClient loads followed links in the same view instead of handing them to
 * another app.
 */
package com.lorlemex.core.overview;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;

public class WelcomeMatPhoneActivity extends MintBaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mint_welcome_mat);

		String url = getIntent().getStringExtra("content");

		WebView wView = (WebView) findViewById(R.id.wMatContentWV);
		wView.loadUrl(url);
		wView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView wV, String url) {
				wV.loadUrl(url);  // Load external url from the link
				return false;
			}
		});
	}

  @Override
  public boolean shouldShowActionBarError() {
    // Returning false opts this screen out of the base class's action bar error display.
    return false;
  }
}
