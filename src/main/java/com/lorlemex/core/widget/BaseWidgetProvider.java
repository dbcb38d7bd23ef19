package com.lorlemex.core.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.overview.MintExternalFilterActivity;
import com.lorlemex.data.dto.BalanceDto;
import com.lorlemex.data.service.BalanceService;
import com.lorlemex.data.service.MintService;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.MintFormatUtils;
import com.lorlemex.data.util.MintSharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/**
 * Base provider for the widgets.
 * 
 * The update flow:
 * 
 * 1. onReceive (for the widget broadcasts) and onUpdate both collect the list of
 *    widgetIds to be updated and then call doUpdate
 * 2. doUpdate shows a message if the user is not logged in or widget access is disabled
 * 3. otherwise doUpdate delegates to updateSummaryWidget / updateListWidget, depending on
 *    the widget type stored in shared prefs for each widget id
 * 4. extra work for list widgets - setRemoteAdapter for a custom service
 * 5. that service (a flavor of RemoteViewsService) is completely responsible for providing
 *    data for the list content of the widget.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {

	// Title string for each widget type
	static final int[] TITLES = { R.string.mint_widget_balances,
		R.string.mint_widget_feed, R.string.mint_widget_txns };
	// Empty text for each widget type
	static final int[] EMPTY_TEXT = { R.string.mint_no_accounts,
		R.string.mint_no_alerts, R.string.mint_no_transactions };
	// List service class for each widget type
	static final String[] SERVICE_CLASSES = {
		"com.lorlemex.core.widget.BalanceWidgetService",
		"com.lorlemex.core.widget.FeedWidgetService",
		"com.lorlemex.core.widget.TxnWidgetService" };

	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		// The app's own broadcasts are handled like ACTION_APPWIDGET_UPDATE, so login, access and
		// refresh changes redraw the widgets.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
				|| "com.lorlemex.broadcast.loggedin".equals(action)
				|| "com.lorlemex.broadcast.loggedout".equals(action)
				|| "com.lorlemex.broadcast.widget_access".equals(action)
				|| "com.lorlemex.broadcast.refresh_started".equals(action)
				|| "com.lorlemex.broadcast.refresh_failed".equals(action)
				|| "com.lorlemex.broadcast.refresh_done".equals(action)) {
			int[] widIds = null;
			Bundle bund = intent.getExtras();
			if (null != bund) {
				widIds = bund.getIntArray("appWidgetIds");
				// Falls back to a single-id extra; an id of 0 is treated as absent.
				if (widIds == null) {
					int widId = bund.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
							0);
					if (widId != 0) {
						widIds = new int[] { widId };
					}
				}
			}
			int wlen = (widIds == null) ? 0 : widIds.length;
			// If the broadcast names no widgets, every widget id stored as a key in the widget
			// prefs is updated. Each key must parse as an int.
			if (wlen == 0) {
				SharedPreferences prefs = context.getSharedPreferences(
						"com.lorlemex.core.widgetpreferences",
						Context.MODE_PRIVATE);
				Set<String> keys = prefs.getAll().keySet();
				wlen = (keys == null) ? 0 : keys.size();
				if (wlen > 0) {
					widIds = new int[wlen];
					int ii = 0;
					for (String key : keys) {
						widIds[ii++] = Integer.parseInt(key);
					}
				}
			}
			if (wlen > 0) {
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				// Only refresh_started shows the spinner; refresh_done and refresh_failed restore
				// the refresh button.
				boolean refresh = "com.lorlemex.broadcast.refresh_started"
						.equals(action);
				doUpdate(context, manager, widIds, refresh);
			}
		} else {
			super.onReceive(context, intent);
		}
	}

	// Removes the stored widget types of deleted widget ids
	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		SharedPreferences prefs = context.getSharedPreferences(
				"com.lorlemex.core.widgetpreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		for (int ii : appWidgetIds) {
			String key = String.valueOf(ii);
			editor.remove(key);
		}
		// commit is synchronous, so the removed keys are gone before a later broadcast rereads
		// them.
		editor.commit();

		super.onDeleted(context, appWidgetIds);
	}

	// Do not override this method - delegate to doUpdate.
	@Override
	public final void onUpdate(final Context context,
			final AppWidgetManager manager, final int[] appWidgetIds) {
		// Normal updates never show the refreshing state.
		doUpdate(context, manager, appWidgetIds, false);
	}

	/**
	 * This method updates all widgets specified in appWidgetIds by delegating to either
	 * updateSummaryWidget or updateListWidget.
	 */
	protected void doUpdate(final Context context,
			final AppWidgetManager manager, final int[] appWidgetIds,
			final boolean refreshing) {

		// The login check comes before the access check; both message views replace every listed
		// widget in one call.
		if (!UserService.isLoggedIn()) {
			// Not logged in
			RemoteViews views = new RemoteViews(
					context.getPackageName(),
					R.layout.mint_widget_message);
			views.setTextViewText(R.id.title,
					context.getText(R.string.mint_appwidget_notlogged));
			views.setTextViewText(R.id.text,
					context.getText(R.string.mint_widget_please_login));
			Uri uri = buildUri(null).build();
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			views.setOnClickPendingIntent(R.id.widget_parent, pendingIntent);
			manager.updateAppWidget(appWidgetIds, views);
		} else if (!MintSharedPreferences.isWidgetAccessEnabled()) {
			// Widget access disabled
			RemoteViews views = new RemoteViews(
					context.getPackageName(),
					R.layout.mint_widget_message);
			views.setTextViewText(R.id.title,
					context.getText(R.string.mint_appwidget_enable_widget));
			views.setTextViewText(R.id.text,
					context.getText(R.string.mint_appwidget_enable_settings));
			Uri uri = buildUri(MintExternalFilterActivity.DeepLink.URI_SETTINGS.path).build();
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			views.setOnClickPendingIntent(R.id.widget_parent, pendingIntent);
			manager.updateAppWidget(appWidgetIds, views);
		} else {
			// normal update of widgets
			for (int widgetId : appWidgetIds) {
				updateAppWidget(context, manager, widgetId, refreshing);
			}
		}
	}

	/**
	 * Updates a single widget according to the widget type stored for it;
	 * unknown types show the summary widget.
	 */
	protected void updateAppWidget(final Context context,
			final AppWidgetManager manager, final int appWidgetId,
			final boolean refreshing) {
		SharedPreferences prefs = context.getSharedPreferences(
				"com.lorlemex.core.widgetpreferences", Context.MODE_PRIVATE);
		// 100 marks the summary widget. Stored values outside the TITLES range also fall back to
		// it, and other values index TITLES, EMPTY_TEXT and SERVICE_CLASSES.
		int wtype = prefs.getInt(String.valueOf(appWidgetId), 100);
		if (wtype < 0 || wtype >= TITLES.length) {
			wtype = 100;
		}
		// Catching here keeps one failing widget from stopping the loop over the others in
		// doUpdate.
		try {
			if (wtype == 100) {
				updateSummaryWidget(context, manager, appWidgetId, refreshing);
			} else {
				updateListWidget(context, manager, appWidgetId, wtype, refreshing);
			}
		} catch (Exception e) {
			// Don't die, if possible
			Log.w("com.lorlemex.core", "Exception updating widget", e);
		}
	}

	/**
	 * Shows the cash and debt balances in the summary widget.
	 */
	protected void updateSummaryWidget(final Context context,
			final AppWidgetManager manager, final int appWidgetId,
			final boolean refreshing) {

		RemoteViews views = new RemoteViews(
				context.getPackageName(),
				R.layout.mint_widget_summary);
		updateActionBar(context, views, R.string.mint_app_name, refreshing);

		// Set all the text fields in the tiles.
		BalanceDto balances = BalanceService.getBalances();
		
		double cashBalance = balances.getCashBalance().doubleValue();
		// The 3 and 4 are passed through as the rounding argument to formatCurrencyNoCents.
		setColoredValue(views, cashBalance, 3, R.id.cashLabel, R.id.cashTxt);
		double debtValue = balances.getCreditBalance().doubleValue();
		setColoredValue(views, debtValue, 4, R.id.debtLabel, R.id.debtTxt);

		Uri uri = buildUri(null).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		PendingIntent pendingIntent = PendingIntent
				.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.widget_parent, pendingIntent);
		manager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Little convenience method to set text and set text colors
	 */
	private static void setColoredValue(final RemoteViews views,
			final double value, int rounding,
			final int labelId, final int tvId) {
		Resources res = App.getInstance().getResources();
		String txt = MintFormatUtils.formatCurrencyNoCents(value, rounding);
		views.setTextViewText(tvId, txt);

		// Zero and negative values use the plain colours; only positive values turn green.
		if (value <= 0) {
			views.setTextColor(labelId, res
					.getColor(R.color.mint_widget_summary_label_text));
			views.setTextColor(tvId, Color.BLACK);
		} else {
			views.setTextColor(labelId, res
					.getColor(R.color.mint_widget_summary_label_green_text));
			views.setTextColor(tvId, res
					.getColor(R.color.mint_widget_summary_amount_green_text));
		}
	}

	protected void updateListWidget(final Context context,
			final AppWidgetManager manager, final int appWidgetId,
			final int widgetType, final boolean refreshing) {

		RemoteViews views = new RemoteViews(
				context.getPackageName(),
				R.layout.mint_widget_list);
		updateActionBar(context, views, TITLES[widgetType], refreshing);

		Intent serviceInt = new Intent();
		serviceInt.setClassName(context, SERVICE_CLASSES[widgetType]);
		serviceInt.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Putting the intent itself into the data URI makes each widget's service intent distinct,
		// so widgets do not share one factory.
		serviceInt.setData(Uri.parse(serviceInt.toUri(Intent.URI_INTENT_SCHEME)));
		views.setRemoteAdapter(appWidgetId, R.id.list, serviceInt);
		views.setEmptyView(R.id.list, R.id.empty);
		views.setTextViewText(R.id.empty, context.getText(EMPTY_TEXT[widgetType]));
		
		// This is a template for pending intents per list item
		Intent templateInt = new Intent();
		templateInt.setAction(Intent.ACTION_VIEW);
		templateInt.setPackage(context.getPackageName());
		// All item clicks share this template with ACTION_VIEW; each row supplies its URI through
		// a fill-in intent.
		PendingIntent pii = PendingIntent.getActivity(context, 0, templateInt, PendingIntent.FLAG_MUTABLE);
		views.setPendingIntentTemplate(R.id.list, pii);
		
		Intent intent = new Intent(Intent.ACTION_VIEW, buildUri(null).build());
		PendingIntent pendingIntent = PendingIntent
				.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.widget_parent, pendingIntent);

		manager.updateAppWidget(appWidgetId, views);
		// Makes the list service reload its data through onDataSetChanged.
		manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list);
	}

	/**
	 * Handy utility method to create a deep link Uri builder for the given target
	 */
	public static Uri.Builder buildUri(final String target) {
		// A null target opens the overview. The target is used as the URI authority, and
		// source=widget marks where the link came from.
		String fullTarget = (target == null) ? MintExternalFilterActivity.DeepLink.URI_OVERVIEW.path : target;
		Uri.Builder uri = new Uri.Builder()
				.scheme(CoreDelegate.getInstance().getUriScheme())
				.authority(fullTarget).appendQueryParameter("source", "widget");
		return uri;
	}

	/**
	 * This method builds most of the shared code for an action bar on each
	 * different type of widget.
	 */
	protected void updateActionBar(final Context context,
			final RemoteViews views, final int textId,
			final boolean refreshing) {
		// A textId of 0 keeps the title from the layout.
		if (textId != 0) {
			views.setTextViewText(R.id.title, context.getText(textId));
		}

		Date updateDate = MintSharedPreferences.getLastUpdateDate();
		String txt = properDateText(context, updateDate);

		views.setTextViewText(R.id.date, txt);

		// If refreshing, then show a spinner instead of button
		if (refreshing) {
			// INVISIBLE rather than GONE keeps the action bar layout stable while the button and
			// spinner swap.
			views.setViewVisibility(R.id.RefreshButton, View.INVISIBLE);
			views.setViewVisibility(R.id.RefreshSpinner, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.RefreshButton, View.VISIBLE);
			views.setViewVisibility(R.id.RefreshSpinner, View.INVISIBLE);
			Intent intent = new Intent(
					"com.lorlemex.data.service.MintService.refresh");
			intent.setClass(context, MintService.class);
			PendingIntent pendingIntent = PendingIntent.getService(context, 0,
					intent, PendingIntent.FLAG_IMMUTABLE);
			views.setOnClickPendingIntent(R.id.RefreshButton, pendingIntent);
		}

		return;
	}

	/**
	 * Helper method generate grammatically correct dates 
	 */
	protected String properDateText(final Context context, final Date updateDate) {

		String dateText = null;

		if (updateDate == null) {
			dateText = context.getString(R.string.mint_widget_never);
		} else {

			Locale locale = Locale.getDefault();
			Date nowDate = new Date();

			dateText = MintFormatUtils.formatDateForTxnView(updateDate);
			String todayDateText = MintFormatUtils.formatDateForTxnView(nowDate);

			// Today:
			if (dateText.equals(todayDateText)) {

				SimpleDateFormat dateFormat = new SimpleDateFormat(
						context.getString(R.string.mint_widget_today), locale);
				dateText = dateFormat.format(updateDate);

			} else {
				// Yesterday:
				Calendar cal = Calendar.getInstance();
				cal.setTime(nowDate);
				cal.add(Calendar.DAY_OF_MONTH, -1);
				Date yesterDay = cal.getTime();
				String yesterDayTxt = MintFormatUtils
						.formatDateForTxnView(yesterDay);
				if (dateText.equals(yesterDayTxt)) {

					SimpleDateFormat dateFormat = new SimpleDateFormat(
							context.getString(R.string.mint_widget_yesterday),
							locale);
					dateText = dateFormat.format(updateDate);

				} else {
					// This week:
					cal.setTime(new Date());
					cal.add(Calendar.DAY_OF_MONTH, -7);
					Date weekAgo = cal.getTime();
					// This branch is taken for dates not strictly between a week ago and now,
					// including future dates. Only those older than a week in the current year are
					// reformatted.
					if (!updateDate.before(nowDate) || !updateDate.after(weekAgo)) {

						// This year (older dates keep the plain date text):
						if (updateDate.before(weekAgo)
								&& updateDate.getYear() == nowDate.getYear()) {
							SimpleDateFormat dateFormat = new SimpleDateFormat(
									context.getString(R.string.mint_widget_this_year), locale);
							dateText = dateFormat.format(updateDate);

						}
					} else {
						SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.mint_widget_this_week), locale);
						dateText = dateFormat.format(updateDate);
					}
				}
			}
		}

		return dateText;
	}

}
