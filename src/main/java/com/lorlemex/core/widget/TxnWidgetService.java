/*
 * Hands the widget host a new transaction list factory for each view-factory request.
 */
package com.lorlemex.core.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TxnWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new TxnWidgetRemoteViewsFactory(this, intent);
	}
}
