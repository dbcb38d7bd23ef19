package com.lorlemex.core.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorlemex.core.R;
import com.lorlemex.core.nav.NavDrawer;
import com.lorlemex.core.nav.NavDrawerStandard;
import com.lorlemex.core.settings.BaseSettingsFragment;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.util.App;
import com.omniture.AppMeasurement;

import java.util.ArrayList;
import java.util.List;

/**
 * Core application delegate, registered with {@link App}.
 */
public abstract class CoreDelegate extends App.Delegate {
    /**
     * The tag that will prefix all core log messages.
     */
    private static final String TAG = "com.lorlemex.core";

    /**
     * String form of the last activity seen.
     */
    private String lastSeenActivity;

    /**
     * Get this Android application's configured {@link CoreDelegate} instance.
     *
     * @return Our CoreDelegate subclass instance, or null.
     */
    public static CoreDelegate getInstance() {
        // Null when no delegate is registered; throws ClassCastException if the registered
        // delegate is not a CoreDelegate.
        return (CoreDelegate) App.Delegate.getInstance();
    }


    /**
     * Construct the main application singleton.
     *
     * @param app The Application that owns this singleton.
     */
    public CoreDelegate(Application app) {
        super(app);
    }

    /**
     * Whether the activity for the given intent should be started.
     * @return true by default
     */
    public boolean startingActivity(Intent intent) {
        return true;
    }
    /**
     * Get the tag used for log messages.
     *
     * @return The log tag for this application.
     */
    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Default returns null, not the passed list; subclasses supply the fragments.
     */
    public List<Class<? extends MintBaseFragment>> getPhoneOverviewFragments(List<Class<? extends MintBaseFragment>> fragmentList) {
        return null;
    }

    public List<Class<? extends MintBaseFragment>> getTabletOverviewFragments(List<Class<? extends MintBaseFragment>> fragmentList) {
        return null;
    }

    public List<Class<? extends BaseSettingsFragment>> getSettingsFragments(List<Class<? extends BaseSettingsFragment>> fragmentList) {
        return null;
    }

    public List<Integer> getNavigationDrawerItems() {
        // A new list each call; callers may modify it freely.
        List<Integer> navigationDrawerItems = new ArrayList<Integer>();
        navigationDrawerItems.add(R.string.mint_nav_overview);
        navigationDrawerItems.add(R.string.mint_nav_accounts);
        navigationDrawerItems.add(R.string.mint_nav_budgets);
        // Phones get two extra entries, so positions after budgets differ between phone and
        // tablet.
        if (!MintUtils.isTablet()) {
            navigationDrawerItems.add(R.string.mint_nav_cashflow);
            navigationDrawerItems.add(R.string.mint_nav_alerts);
        }
        navigationDrawerItems.add(R.string.mint_nav_settings);
        return navigationDrawerItems;
    }

    public int[] getTabletBalanceFragmentAccounts() {
        return null;
    }

    /**
     * Remembers the given activity as the last one seen.
     * @param act
     */
    public void setLastSeenActivity(Activity act) {
        // Compares by toString(), which by default includes the identity hash, so only the same
        // instance matches.
        lastSeenActivity = act.toString();
    }

    /**
     * Whether the given activity is the last one seen.
     * @param act
     */
    public boolean isReturnedFromRecents(Activity act) {
        // False before any activity has been recorded, since equals(null) is false.
        return act.toString().equals(lastSeenActivity);
    }

    /**
     * Points the intent at the login activity, creating a new intent if null.
     * @param intent
     * @return the login intent
     */
    public Intent setLoginIntent(Intent intent) {
        if (intent == null) {
            intent = new Intent();
        }
        // The class is resolved by name at runtime; a wrong name fails only when the intent is
        // started.
        intent.setClassName(app, MintUtils.getActivityName("com.lorlemex.core.overview.LoginActivity"));
        return intent;
    }

    @Override
    public void relaunchApp(Bundle bundle) {
        MintUtils.launchRouter(app, bundle);
    }
    
    @Override
    public void onLogout(Context ctx){
        super.onLogout(ctx);
        // Logout always ends by relaunching the app through the router with no extras.
        relaunchApp(null);
    }

    /**
     * A hook that is called when any activity starts on the app.
     *
     * @param activity
     */
    public void onActivityStarted(MintBaseActivity activity) {
        // no default behavior needed
    }

    /**
     * A hook that is called when any activity stops on the app.
     *
     * @param activity
     */
    public void onActivityStopped(MintBaseActivity activity) {
        // no default behavior needed
    }

    /**
     * A hook that is called on the first draw of the fragment.
     *
     * @param fragment
     */
    public void onFragmentDrawn(MintBaseFragment fragment) {
        // no default behavior needed
    }

    /**
     * A hook that is called when a DialogFragment starts on the app.
     *
     * @param dialog
     */
    public void onDialogStarted(MintDialogFragment dialog) {
        // no default behavior needed
    }

    /**
     * A hook that is called when a DialogFragment is dismissed on the app.
     *
     * @param dialog
     */
    public void onDialogDismissed(MintDialogFragment dialog) {
        // no default behavior needed
    }

    public boolean isTrackingEnabled() {
        // Missing or non-"true" values parse to false, so tracking is off unless explicitly
        // enabled.
        return Boolean.parseBoolean(getProperty("enableTracking"));
    }

    public String getOmnitureAppName() {
        return null;
    }

    public String getOmnitureProductName() {
        return null;
    }

    public AppMeasurement adjustAppMeasurement(AppMeasurement m) {
        return m;
    }

    public void onTrack(AppMeasurement m) {
    }

    public void onTrackLatency(String group, String tag) {
    }

    @Override
    public void tracePage(String pageName) {
        // Page tracing is a no-op unless tracking is enabled.
        if (isTrackingEnabled()) {
            MintOmnitureTrackingUtility.tracePage(pageName);
        }
    }

    /**
     * Creates the NavDrawer object.
     * @return a standard nav drawer
     */
    public NavDrawer createNavDrawer() {
        return new NavDrawerStandard();
    }

    /**
     * The URI scheme of the app; the package name by default.
     * @return the scheme
     */
    public String getUriScheme() {
        // Defaults to the package name, so the scheme changes if the package does.
        return App.getInstance().getPackageName();
    }

    /**
     * Whether the widget option is shown. False by default.
     * @return false
     */
    public  boolean showWidgetOption() {
        return false;
    }

    /**
     * Convert a resource id to a possibly different resourceId. The default is to return the same id.
     * @param id
     * @return the converted id
     */
    public int convertResourceId(int id) {
        return id;
    }

}
