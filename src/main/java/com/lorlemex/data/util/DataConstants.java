/*
 * Holds shared constants for the data layer: the logging tag, form-submission URLs, the shared
 * preferences name, refresh reasons, version-check states, top-level category ids, date
 * formatters, rounding modes, intent actions and broadcast names, bundle keys, numeric event codes
 * and A/B-testing keys. The String and int fields are compile-time constants, including the URLs
 * built by concatenation. Java inlines such constants into the classes that use them, so changing
 * one needs those classes recompiled too. The id array and the two date formatters are created
 * when the class is initialized.
 */
package com.lorlemex.data.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DataConstants {

    /*
     * A TAG to use for Data Logging
     */
    public static final String TAG = "com.lorlemex.data";

    /*
     * Google doc endpoints for feedback collection
     */
    public static final String GOOGLE_DOC_BASE_URL = "https://docs.google.com";
    public static final String FEEDBACK_DOC_URL = "/forms/d/FEEDBACK_FORM_ID/formResponse";
    /**
     * Each *_URL joins the shared base with its own form path, so editing the base changes all
     * three URLs together.
     */
    public static final String FEEDBACK_URL = GOOGLE_DOC_BASE_URL + FEEDBACK_DOC_URL;
    public static final String MIGRATION_DOC_URL = "/forms/d/MIGRATION_FORM_ID/formResponse";
    public static final String MIGRATION_URL = GOOGLE_DOC_BASE_URL + MIGRATION_DOC_URL;
    public static final String FEEDS_FEEDBACK_DOC_URL = "/forms/d/FEEDS_FEEDBACK_FORM_ID/formResponse";
    public static final String FEEDS_FEEDBACK_URL = GOOGLE_DOC_BASE_URL + FEEDS_FEEDBACK_DOC_URL;


    /*
     * Configuration / preferences IO
     */
    public static final String SHARED_PREFERENCES = "com.lorlemex.sharedpreferences";

    /*
     * Used to indicate why a refresh is being triggered.
     */
    public static final String REFRESH_TYPE_LOGIN = "login";
    /**
     * Each refresh reason is a distinct string, so one value identifies exactly one trigger.
     */
    public static final String REFRESH_TYPE_BACKGROUND = "background";
    public static final String REFRESH_TYPE_BUTTON_PRESS = "userInitiated";

    /*
     * Values for version check
     */
    public static final int VERSION_STATUS_CURRENT = 0;
    /**
     * The three version statuses are distinct ints rising from current to obsolete, so a larger
     * value means a less current version.
     */
    public static final int VERSION_STATUS_DEPRECATED = 1;
    public static final int VERSION_STATUS_OBSOLETE = 2;

    /**
     * The level 1 categories which directly map to (non-credit) assets.
     */
    public static final long[] EXCLUDED_L1 = {3, 18, 21, 30, 40, 50, 60};

    /**
     * SimpleDateFormat to output Month Year.
     */
    public static SimpleDateFormat SDF_MONTH_YEAR = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    /**
     * Both formatters read Locale.getDefault() once, at class initialization, so a later change of
     * the default locale does not change the month names they produce.
     */
    public static SimpleDateFormat SDF_MONTH_ONLY = new SimpleDateFormat("MMMM", Locale.getDefault());

    /**
     * Constant to indicate how values should be rounded (or not) when being displayed, similar to number formatting.
     */
    public interface Rounding {
        /**
         * Rounding modes are plain ints 0 through 7, each distinct, so they fit a switch; a new
         * mode needs a value not already used.
         */
        public static final int NEAREST_INTEGER = 0;
        public static final int SPENDING = 1;
        public static final int INCOME = 2;
        public static final int BALANCE_CASH = 3;
        public static final int BALANCE_CREDIT = 4;
        public static final int BALANCE_NET = 5;
        public static final int BUDGET_REMAINING = 6;
        public static final int BUDGET_ACCRUAL_SAVED = 7;
    }

    // Notification Stuff
    public static final String ACTION_REFRESH = "com.lorlemex.notification.DATA_REFRESHED";
    public static final String ACTION_ALARM = "com.lorlemex.notification.ALARM";
    public static final String ACTION_ALERT = "com.lorlemex.notification.ALERT_CLICKED";
    public static final String ACTION_ENABLED = "com.lorlemex.notification.ACTION_ENABLED";
    /**
     * Unlike the app-prefixed actions above it, ACTION_BOOT holds the platform's boot-completed
     * action string.
     */
    public static final String ACTION_BOOT = "android.intent.action.BOOT_COMPLETED";

    public static final String BROADCAST_ALERTS_CHANGED = "com.lorlemex.broadcast.alerts_changed";

    public static final String BROADCAST_LOGGED_IN = "com.lorlemex.broadcast.loggedin";
    public static final String BROADCAST_LOGGED_OUT = "com.lorlemex.broadcast.loggedout";

    /**
     * Refresh start, completion and failure are three separate broadcast names, so a receiver must
     * register for each one it wants.
     */
    public static final String BROADCAST_REFRESH_DONE = "com.lorlemex.broadcast.refresh_done";
    public static final String BROADCAST_REFRESH_STARTED = "com.lorlemex.broadcast.refresh_started";
    public static final String BROADCAST_REFRESH_FAILED = "com.lorlemex.broadcast.refresh_failed";

    public static final String BROADCAST_WIDGET_ACCESS = "com.lorlemex.broadcast.widget_access";

    public static final String FILTER_SPEC = "filter_spec";

    /*
     * Bundle variables
     */
    public static final String BUNDLE_CLOSE_OVERVIEW = "closeOverview";

    public static final String BUNDLE_HNB_ENTITLING = "hnbEntitling";

    public static final String BUNDLE_NO_PASSCODE = "noPasscode";

    public static final String BUNDLE_LAUNCHER_NEED_REFRESH = "refreshData";

    /*
     * Event codes
     */
    public static final int EVENT_ROUTER_RESUMED = 1;

    /**
     * The general event codes run 1 to 5, well below the migration codes, which begin at 101.
     */
    public static final int EVENT_FI_ADDED = 2;

    public static final int EVENT_MAT_INSTALLED = 3;

    public static final int EVENT_MAT_UPDATED = 4;

    public static final int EVENT_SIGNUP_SUCCESS = 5;

    /**
     * Migration codes group by hundreds, following their names: 1xx screen display, 2xx the user's
     * choice, 3xx login and logout, 4xx the migration result.
     */
    public static final int EVENT_MIGRATION_SCREEN_DISPLAYED = 101;
    public static final int EVENT_MIGRATION_SCREEN_STUCK = 102;
    public static final int EVENT_MIGRATION_LATER = 202;
    /**
     * The order of declaration does not matter here; only the int values distinguish these events.
     */
    public static final int EVENT_MIGRATION_STARTED = 201;
    public static final int EVENT_MIGRATION_FORGOT_PASSWORD = 203;
    public static final int EVENT_MIGRATION_LOGIN_MINT_SUCCESS = 301;
    public static final int EVENT_MIGRATION_LOGIN_MINT_FAILED = 302;
    public static final int EVENT_MIGRATION_MINT_SHOW_MIGRATION_TRUE = 303;
    public static final int EVENT_MIGRATION_LOGOUT = 304;
    public static final int EVENT_MIGRATION_SUCCESS = 401;
    public static final int EVENT_MIGRATION_ERROR = 402;
    public static final int EVENT_MIGRATION_WEAK_PW = 403;

    public static final String EQUIFAX_CREDIT_VENDOR_DATA = "com.lorlemex.credit.vendor.equifax";

    // AB Testing Constants
    public static final String AB_TESTING_PREFS = "AB_TESTING_PREFS";

    /**
     * Each A/B-testing key string is identical to its constant's name, and all of them share the
     * AB_TESTING_ prefix.
     */
    public static final String AB_TESTING_PREFS_BUCKETS = "AB_TESTING_PREFS_BUCKETS";

    public static final String AB_TESTING_LAST_UPDATE = "AB_TESTING_LAST_UPDATE";

    public static final String AB_TESTING_PREFS_CHANGED = "AB_TESTING_PREFS_CHANGED";

    public static final String AB_TESTING_PREFS_BUCKET_SET = "AB_TESTING_PREFS_BUCKET_SET";

}
