/*
 * Hands the widget host a new feed list factory for each view-factory request.
 */
package com.lorlemex.core.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FeedWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new FeedWidgetRemoteViewsFactory(this, intent);
	}
}
