/*
 * Checks the home-screen widgets through the shadow widget manager. place creates a widget for the
 * provider, runs the configurator with that id and clicks one of its rows. It then asserts that
 * the configurator returned OK with the same id and finished. text and tap read the drawn views
 * and capture the activity or service a click starts. The tests cover the four widget types, the
 * provider's path from signed out to disabled to content with its refresh cycle, and the first row
 * link of each list service as it is routed through MintExternalFilterActivity.
 */
package com.lorlemex.core.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import android.net.Uri;
import android.os.Looper;

import com.lorlemex.core.R;
import com.lorlemex.core.overview.MintExternalFilterActivity;
import com.lorlemex.data.service.MintService;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.MintSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AppHost;
import stubs.StubServer;

/** Home-screen widgets: the configurator, the provider's states, list rows and the refresh button. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private StubServer servers;
    private Context context;
    /**
     * Shadow of the app's widget manager, which holds each widget's current drawn view.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        servers = AppHost.startServers();
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /** A widget the home screen places, configured through the configurator's row. */
    private int place(int row) throws Exception {
        // Created with the loading layout, the state before configuration.
        int id = widgets.createWidget(MintWidgetProvider.class, R.layout.mint_widget_loading);
        Activity configurator = Robolectric.buildActivity(WidgetConfigurator.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                .setup().get();
        ListView list = (ListView) configurator.findViewById(R.id.list);
        // populateItems lays the list out so performItemClick finds the row.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(row);
        AppHost.settle();
        // The home screen keeps a widget only when the configurator returns RESULT_OK with the
        // same id, then finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(configurator).getResultCode());
        assertEquals(id, shadowOf(configurator).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(configurator.isFinishing());
        return id;
    }

    private String text(int widget, int viewId) {
        return ((TextView) widgets.getViewFor(widget).findViewById(viewId)).getText().toString();
    }

    /** The intent that a tap on the widget's view sends. */
    private Intent tap(int widget, int viewId) {
        widgets.getViewFor(widget).findViewById(viewId).performClick();
        // Activities are checked first; a tap that started none falls back to the next started
        // service, as the refresh button does.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started != null ? started : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void configuratorOffersFourTypesAndDrawsTheChosenOne() throws Exception {
        AppHost.signIn("demo@example.com", "Demo-pass1");
        MintSharedPreferences.setWidgetAccessEnabled(true);

        // Row 0 is the summary widget, with the app name as title and the cash total.
        int summary = place(0);
        assertEquals(context.getString(R.string.mint_app_name), text(summary, R.id.title));
        assertEquals("$10,684", text(summary, R.id.cashTxt));
        List<String> titles = new ArrayList<String>();
        for (int row = 1; row <= 3; row++) {
            int list = place(row);
            titles.add(text(list, R.id.title));
            // The rows' tap template may take their links (mutable), so it names the app (target SDK 34).
            Object template = widgets.getViewFor(list).findViewById(R.id.list).getTag();
            assertEquals(context.getPackageName(), shadowOf((PendingIntent) template).getSavedIntent().getPackage());
        }
        assertEquals(Arrays.asList("Balances", "Alerts and advice", "Transactions"), titles);
        // The configuration is kept in widgetpreferences under the widget id as a string; the key
        // summary + 3 is checked here.
        assertEquals(Integer.valueOf(2), context.getSharedPreferences("com.lorlemex.core.widgetpreferences", 0)
                .getAll().get(String.valueOf(summary + 3)));
    }

    @Test
    public void providerShowsLoginThenAccessThenContent() throws Exception {
        int id = place(0);
        // Before sign-in the title is the not-logged text, and a tap opens the overview link with
        // source=widget.
        assertEquals(context.getString(R.string.mint_appwidget_notlogged), text(id, R.id.title));
        assertEquals("mint://overview?source=widget", tap(id, R.id.widget_parent).getDataString());

        // Signing in redraws it: widgets are still off.
        AppHost.signIn("demo@example.com", "Demo-pass1");
        assertEquals(context.getString(R.string.mint_appwidget_enable_widget), text(id, R.id.title));
        assertEquals("mint://settings?source=widget", tap(id, R.id.widget_parent).getDataString());

        MintSharedPreferences.setWidgetAccessEnabled(true);
        // Enabling widget access needs a settle before the balances are drawn.
        AppHost.settle();
        assertEquals("$10,684", text(id, R.id.cashTxt));
        assertEquals("-$642", text(id, R.id.debtTxt));

        // The refresh button starts a refresh; the widget shows the spinner until it is done.
        Intent refresh = tap(id, R.id.RefreshButton);
        assertEquals("com.lorlemex.data.service.MintService.refresh", refresh.getAction());
        // The refresh_started broadcast is sent by hand here, which brings up the spinner before
        // the service runs.
        DataUtils.sendBroadcast("com.lorlemex.broadcast.refresh_started");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.RefreshSpinner).getVisibility());
        long before = MintSharedPreferences.getLastUpdateTime();
        // Running the service with the tap's intent does the refresh: afterwards the last update
        // time has advanced and the button is shown again.
        Robolectric.buildService(MintService.class, refresh).create().startCommand(0, 1);
        AppHost.settle();
        assertTrue(MintSharedPreferences.getLastUpdateTime() > before);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.RefreshButton).getVisibility());
    }

    /** The link of the first row of the factory that has one, as the row's tap fills it in. */
    private static Uri firstLink(RemoteViewsService.RemoteViewsFactory factory) {
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // The row's actions are read by reflection: the response of a SetOnClickResponse
            // action carries the fill-in intent, whose data is the link.
            for (Object action : ReflectionHelpers.<List<Object>>getField(row, "mActions")) {
                Object response = action.getClass().getSimpleName().equals("SetOnClickResponse")
                        ? ReflectionHelpers.getField(action, "mResponse") : null;
                if (response != null && ReflectionHelpers.getField(response, "mFillIntent") != null) {
                    return ReflectionHelpers.<Intent>getField(response, "mFillIntent").getData();
                }
            }
        }
        // Null when no row has a fill intent; the caller then fails on getQueryParameter.
        return null;
    }

    @Test
    public void listRowsDeepLinkThroughTheApp() throws Exception {
        AppHost.signIn("demo@example.com", "Demo-pass1");
        MintSharedPreferences.setWidgetAccessEnabled(true);
        List<String> screens = new ArrayList<String>();
        for (Class<? extends RemoteViewsService> cls : Arrays.asList(BalanceWidgetService.class, FeedWidgetService.class,
                TxnWidgetService.class)) {
            RemoteViewsService service = Robolectric.buildService(cls).create().get();
            // The factory lifecycle as the home screen calls it: create, then load the data, then
            // read the rows.
            RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent());
            factory.onCreate();
            factory.onDataSetChanged();
            Uri link = firstLink(factory);
            assertEquals("widget", link.getQueryParameter("source"));
            // The list's tap template with the row's link, as the home screen sends it.
            Robolectric.buildActivity(MintExternalFilterActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // accountId falls back to txnId and then to 0, so one string records which screen each
            // link opened and with which id.
            screens.add(opened.getComponent().getShortClassName() + " " + opened.getLongExtra("accountId",
                    opened.getLongExtra("txnId", 0)));
        }
        // All accounts; the newest alert's account; the newest transaction.
        assertEquals(Arrays.asList("com.lorlemex.core.txn.TxnListActivity 0", "com.lorlemex.core.txn.TxnListActivity 0",
                "com.lorlemex.core.txn.TxnDetailPhoneActivity 60001"), screens);
    }
}
