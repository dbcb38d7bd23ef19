/*
 * Hands the widget host a new balance list factory for each view-factory request.
 */
package com.lorlemex.core.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class BalanceWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new BalanceWidgetRemoteViewsFactory(this, intent);
	}
}
