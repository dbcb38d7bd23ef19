/*
 * Shows unviewed welcome-mat advice entries as web content. An entry whose headline is
 * "mobile_welcome" opens in a dialog with a fixed-size web view; any other entry fills the
 * fragment's own web view at a height taken from its headline. A link tapped in either closes the
 * mat and opens through ACTION_VIEW outside the web view. Closing calls markViewed, so the entry
 * is skipped on later draws, and the fragment hides itself when no small entry is found.
 */
package com.lorlemex.core.feed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.overview.PhoneOverviewActivity;
import com.lorlemex.data.mm.dao.AdviceDao;
import com.lorlemex.data.mm.dto.AdviceDto;
import com.lorlemex.data.service.AdviceService;

import java.util.ArrayList;
import java.util.List;

public class MinWelcomeMatFragment extends MintBaseFragment {

	private List<AdviceDto> welcomeMatList;
	private Dialog dialog;
	/**
	 * Static, so every instance in the process shares it. It blocks a second dialog while one is
	 * open and is cleared only when that dialog is dismissed.
	 */
	private static boolean largeMatDrawn = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		final int resId = CoreDelegate.getInstance().convertResourceId(R.layout.mint_min_welcome_mat_fragment);
		View root = inflater.inflate(resId, container, false);
		return root;
	}

	@Override
	protected void getData() {
		welcomeMatList = AdviceDao.getInstance().getWelcomeMat();
	}

	@Override
	protected void drawFragment() {
		if(welcomeMatList!=null) {
			boolean smallMatFound = false;
			final PhoneOverviewActivity activity = (PhoneOverviewActivity) getActivity();
			final float density = this.getResources().getDisplayMetrics().density;

			for(AdviceDto welcomeMat : welcomeMatList) {
				if(welcomeMat.isViewed()) continue;
				final long offerId = welcomeMat.getOfferId();
				//for large welcome mat
				if(welcomeMat.getHeadline().equalsIgnoreCase("mobile_welcome")) {
					if (!largeMatDrawn) {
						this.dialog = new Dialog(getActivity());
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setCanceledOnTouchOutside(true);
						// Reuses the fragment's layout inside the dialog, with its close button
						// hidden below, so the dialog closes by being cancelled, such as by a
						// touch outside, or by following a link.
						dialog.setContentView(R.layout.mint_min_welcome_mat_fragment);
						WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
						params.x = 0;
						params.y = 20;
						dialog.getWindow().setAttributes(params);

						// Converts dp to pixels with rounding; at density 2.0, 425 dp gives 850 px
						// and 260 dp gives 520 px.
						int height = (int) (425 * density + 0.5);
						int width = (int) (260 * density + 0.5);
						View close = dialog.findViewById(R.id.cls_button);
						close.setVisibility(View.GONE);
						WebView wView = (WebView) dialog.findViewById(R.id.welcome_mat_webview);
						wView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
						wView.loadUrl(welcomeMat.getBody());
						wView.setWebViewClient(new WebViewClient() {

							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								// Dismissing fires the dismiss listener, which clears
								// largeMatDrawn and marks this entry viewed before the link opens.
								MinWelcomeMatFragment.this.dialog.dismiss();
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(intent);
								return true;
							}
						});
						largeMatDrawn = true;
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								largeMatDrawn = false;
								markViewed(offerId);
							}
						});
						dialog.show();
					}
				}
				//for small welcome mat
				else {
					// Small mats all reuse the fragment's single web view and close button, so
					// when several are unviewed, the last one in the list is what stays loaded.
					smallMatFound = true;
					final View close = findViewById(R.id.cls_button);
					String hLine = welcomeMat.getHeadline();

					// The headline carries the height in dp as its second comma-separated field
					String[] temp = hLine.split("\\s*,\\s*");
					// The headline must hold at least two fields, with an integer second. For
					// example, "x, 120" at density 1.5 gives 120 * 1.5 + 0.5 = 180.5, so 180 px.
					int hght = Integer.parseInt(temp[1]);
					int height = (int) (hght * density + 0.5);
					WebView smallWMatWV = (WebView) findViewById(R.id.welcome_mat_webview);
					smallWMatWV.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
					smallWMatWV.loadUrl(welcomeMat.getBody());
					smallWMatWV.setWebViewClient(new WebViewClient() {

						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// Runs the close listener below, which hides the fragment and marks
							// the entry viewed before the link opens.
							close.performClick();
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							return true; // Open the link outside the web view
						}

					});
					close.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							//Change the visibility of welcome mat fragment.
							activity.changeFragmentVisibility(MinWelcomeMatFragment.this.getClass().getName(), false, false);
							markViewed(offerId);
						}
					});
				}
			}
			if(! smallMatFound) {
				//Change the visibility of welcome mat fragment.
				activity.changeFragmentVisibility(getClass().getName(), false, false);
			}
		}
	}

	/**
	 * Updates only the first entry with a matching offer id. It persists that entry as a one-item
	 * list and reports a details-viewed event through AdviceService.
	 */
	protected void markViewed(long offerId) {
		AdviceDao adviceDao = AdviceDao.getInstance();
		for(AdviceDto wMat : welcomeMatList) {
			if(wMat.getOfferId() == offerId) {
				List<AdviceDto> wMats = new ArrayList<>();
				wMat.setViewed(true);
				wMats.add(wMat);
				adviceDao.replaceDtos(wMats, false);
				AdviceService.trackAdvice(wMats, AdviceService.kAdviceDetailsViewedEventType);
				break;
			}
		}

	}
}
