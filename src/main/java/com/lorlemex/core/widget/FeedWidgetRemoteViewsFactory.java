/*
 * Supplies the rows of the feed list widget from the list FeedFragment returns. Alerts and advice
 * get a titled row with an icon, and any other object becomes a banner showing its text. Each
 * row's fill-in intent is merged by the host with the list's template: alerts deep-link to the
 * alert by id, banners to the overview, and advice to its offer link when getAdviceIntent finds a
 * usable one. The list is loaded on onCreate and onDataSetChanged, and getViewAt reloads it if it
 * is still null.
 */
package com.lorlemex.core.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.lorlemex.core.R;
import com.lorlemex.core.feed.FeedFragment;
import com.lorlemex.core.feed.FeedListAdapter;
import com.lorlemex.core.overview.MintExternalFilterActivity;
import com.lorlemex.core.util.MintBitmapCache;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dto.AdviceDto;
import com.lorlemex.data.mm.dto.AlertDto;

import java.net.URI;
import java.util.List;

import org.jsoup.Jsoup;

class FeedWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context mContext;
	List<Object> feedList;

	public FeedWidgetRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
	}

	
	public void onCreate() {
		getData();
	}

	public void onDestroy() {
	// In onDestroy() you should tear down anything that was setup for your
	// data source,
	// eg. cursors, connections, etc.
	}

	private void getData() {
		feedList = FeedFragment.getFeedList(mContext);
	}
	
	public int getCount() {
		return feedList.size();
	}

	public RemoteViews getViewAt(int position) {
		if (feedList == null) {getData();}
		
		RemoteViews rv = null;
		
		// Positions past the end of the list yield no view.
		if (position >= feedList.size()) {
			return null;
		}
		String packageName = mContext.getPackageName();
		Intent intent;
		Object obj = feedList.get(position);

		
		if (obj instanceof AlertDto) {
			AlertDto alert = (AlertDto) obj;
			rv = new RemoteViews(packageName,
					R.layout.mint_feed_row_widget);
			rv.setTextViewText(R.id.list_row_title,
					alert.getAlertTitle(mContext));
			rv.setTextViewText(R.id.list_row_subtitle, alert.getDetails());

			int resId = FeedListAdapter.getLargeAlertIcon(alert);
			rv.setImageViewResource(R.id.list_row_icon, resId);
			Long alertId = alert.getId();
			Uri.Builder builder = BaseWidgetProvider.buildUri(MintExternalFilterActivity.DeepLink.URI_ALERTS.path);
			// The alert id is appended as a path segment, e.g. id 42 adds "/42" after the alerts
			// deep link.
			Uri uri = builder.appendPath(alertId.toString()).build();
			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		} else if (obj instanceof AdviceDto) {

			rv = new RemoteViews(packageName,
					R.layout.mint_feed_row_widget);
			AdviceDto advice = (AdviceDto) obj;
			rv.setTextViewText(R.id.list_row_title, advice.getHeadline());
			// the body is html, show it as plain text
			rv.setTextViewText(R.id.list_row_subtitle, Jsoup.parse(advice.getBody()).text());

			// get large image
			URI uri = advice.getLargeImageUrl();
			// The image comes only from the in-memory bitmap cache, keyed by the URL string.
			if (uri != null) {
				Bitmap bmp = MintBitmapCache.getInstance()
						.getBitmapFromMemCache(uri.toString());
				rv.setImageViewBitmap(R.id.list_row_icon, bmp);
			}

			intent = getAdviceIntent(advice);

		} else {
			// Items that are neither alerts nor advice are shown by their toString text.
			String banner = obj.toString();
			rv = new RemoteViews(packageName,
					R.layout.mint_list_banner);
			rv.setTextViewText(R.id.list_banner_text, banner);
			intent = new Intent(Intent.ACTION_VIEW, BaseWidgetProvider.buildUri(null).build());
		}
		// Advice without a usable link has a null intent, so its row gets no click action.
		if (intent != null) {
			rv.setOnClickFillInIntent(R.id.list_row, intent);
		}

		return rv;
	}
	
	/**
	 * Prefers the first offer link and falls back to the second only when the first is null.
	 * Returns a view intent for http or https, a dial intent for phone or tel when the device
	 * supports phone, and null for anything else.
	 */
	private Intent getAdviceIntent(AdviceDto dto) {
		Intent intent = null;
		// open the dialer for phone links, else open the website
		URI url = dto.getOfferLink();
		if (url == null) {
			url = dto.getOfferLink2();
		}
		if (url == null) {
			return null;
		}
		String urlScheme = url.getScheme();
		// A URI without a scheme, such as a relative one, gets no intent.
		if (TextUtils.isEmpty(urlScheme)) {
			return null;
		}
		if (urlScheme.equalsIgnoreCase("http")
				|| urlScheme.equalsIgnoreCase("https")) {
			Uri uri = Uri.parse(url.toString());
			intent = new Intent(Intent.ACTION_VIEW, uri);

		} else if ((urlScheme.equalsIgnoreCase("phone") || urlScheme
				.equalsIgnoreCase("tel")) && MintUtils.isPhoneSupported()) {
			String urlString = url.toString();
			if (urlScheme.equalsIgnoreCase("phone")) {
				// e.g. "phone:123" becomes "tel:123" so the dialer receives a tel URI.
				urlString = urlString.replace("phone", "tel");
			}
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlString));
		}

		return intent;
	}

	public RemoteViews getLoadingView() {
		// You can create a custom loading view (for instance when getViewAt()
		// is slow.) If you
		// return null here, you will get the default loading view.
		return null;
	}

	public int getViewTypeCount() {
		return 3;
	}

	public long getItemId(int position) {
		// Ids are plain row positions.
		return position;
	}

	public boolean hasStableIds() {
		return true;
	}

	public void onDataSetChanged() {
		getData();
	}

}
