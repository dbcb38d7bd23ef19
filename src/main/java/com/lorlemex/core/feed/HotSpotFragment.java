/*
 * Shows a single advice item as embedded web content. drawFragment sizes a WebView from a height
 * stored in the advice headline and loads the advice body as a URL. The advice must be given
 * through setHotspotDto before drawFragment runs; with none set, nothing is drawn. Links tapped
 * inside the page are handed to an ACTION_VIEW intent instead of loading in place.
 */
package com.lorlemex.core.feed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.data.mm.dto.AdviceDto;

/**
 * Shows a hotspot advice item in a web view
 */
public class HotSpotFragment extends MintBaseFragment {

	private AdviceDto hotspotDto;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int resId = CoreDelegate.getInstance().convertResourceId(R.layout.mint_hotspot_fragment);
		rootView = inflater.inflate(resId, container, false);
		return rootView;
	}

	public void setHotspotDto(AdviceDto hsDto) {
		hotspotDto = hsDto;
	}

	@Override
	protected void getData() {		
	}

	@Override
	protected void drawFragment() {
		if (hotspotDto != null) {
			float scale = getResources().getDisplayMetrics().density;
			// the headline holds the height in dips as its second comma-separated value
			int heightDips = Integer.parseInt(hotspotDto.getHeadline().split("\\s*,\\s*")[1]);
			// Converts dips to pixels with rounding; for example, 120 dips at density 1.5 gives
			// 180.5, truncated to 180.
			heightDips = (int) (heightDips*scale + 0.5);		
			WebView smallWMatWV = (WebView) findViewById(R.id.welcome_mat_webview);
			smallWMatWV.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightDips));
			smallWMatWV.loadUrl(hotspotDto.getBody());
			smallWMatWV.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity (i);
					// Returning true stops the WebView from loading the URL itself after the
					// intent is started.
					return true;
				}

			});
		}
	}
}
