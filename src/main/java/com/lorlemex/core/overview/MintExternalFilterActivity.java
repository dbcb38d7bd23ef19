/*
 * Turns an incoming intent into the launch of one of the app's activities. onCreate passes its own
 * intent to processIntent and finishes at once. processIntent sends http/https VIEW and phone/tel
 * DIAL links back out as a plain VIEW intent. Otherwise it picks a DeepLink: login first, then the
 * passcode screen, then a match of the URI against the static UriMatcher built from each DeepLink
 * path. It then falls back to the overview when the device type or feature check fails, and fills
 * in extras for the chosen link. The finally block starts whatever intent is left non-null.
 */
package com.lorlemex.core.overview;

import android.app.Activity;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;

import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.feed.FeedUtils;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.AlertDao;
import com.lorlemex.data.mm.dto.AlertDto;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.MintSharedPreferences;

import java.util.List;

/**
 * Entry point for deep links into the app. Defines all possible deep links into
 * the mobile app.
 *
 */
public class MintExternalFilterActivity extends MintBaseActivity {
    public static final String QUERY_SOURCE = "source";
    public static final String INTEGRATION_CHECK = "check";
    public static final String QUERY_ACCOUNT = "account";
    public static final String QUERY_CATEGORY = "category";
    public static final String QUERY_DATE_RANGE = "date-range";
    public static final String VALUE_UNCATEGORIZED = "uncategorized";

    /**
     * Maps the "date-range" query values to the integer passed as the "filterRange" extra;
     * VALUE_INVALID's -1 is the marker that no value matched.
     */
    enum DateRange {
        // @formatter:off
        VALUE_INVALID(null, -1),
        VALUE_LAST_7_DAYS("last-7days", 8),
        VALUE_THIS_MONTH("this-month", 1),  // Current
        VALUE_LAST_MONTH("last-month", 2),  // Previous
        VALUE_LAST_2MONTHS("last-2months", 3),
        VALUE_LAST_6MONTHS("last-6months", 4),
        VALUE_THIS_YEAR("this-year", 6),
        VALUE_LAST_YEAR("last-year", 5);
        // @formatter:on

        private String value;
        private int range;

        private DateRange(final String value, final int range) {
            this.value = value;
            this.range = range;
        }

        /**
         * Compares without regard to case, so "Last-7Days" yields VALUE_LAST_7_DAYS (range 8). A
         * null or unknown string yields VALUE_INVALID, because equalsIgnoreCase against its null
         * value is false.
         */
        public static DateRange fromValue(final String value) {
            DateRange result = DateRange.VALUE_INVALID;
            if (value != null) {
                for (final DateRange range : DateRange.values()) {
                    if (value.equalsIgnoreCase(range.value)) {
                        result = range;
                        break;
                    }
                }
            }
            return result;
        }

        public int getRange() {
            return range;
        }
    }

    /**
     * Each entry's ordinal is its UriMatcher code, so reordering or inserting entries changes the
     * codes the matcher returns and that fromInt maps back.
     */
    public enum DeepLink {
        // @formatter:off
        URI_NONE(null, null),
        URI_LOGIN("login", null),
        URI_PASSCODE(null, MintConstants.ACTIVITY_PASSCODE_LOGIN),
        URI_SETTINGS("settings", MintConstants.ACTIVITY_SETTINGS),
        URI_ALERT("alerts/#", null),
        URI_ALERTS("alerts", MintConstants.ACTIVITY_ALERTS_LIST, DeviceType.DEVICE_PHONE, 0),
        URI_BUDGETS("budgets", MintConstants.ACTIVITY_BUDGET_VIEWER),
        URI_ACCOUNTS("accounts", MintConstants.ACTIVITY_ACCOUNT_LIST),
        URI_OVERVIEW("overview", MintConstants.ACTIVITY_OVERVIEW),
        URI_CREDIT_SCORE("credit-score", MintConstants.ACTIVITY_CREDIT_SCORE, DeviceType.DEVICE_PHONE, 17),
        URI_TRENDS("trends", MintConstants.ACTIVITY_PHONE_TRENDS, DeviceType.DEVICE_PHONE, 0),
        URI_ADVICE("advice", MintConstants.ACTIVITY_ADVICE_LIST, DeviceType.DEVICE_PHONE, 21),
        URI_CASH_FLOW("cash-flow", MintConstants.ACTIVITY_MINT_CASHFLOW_LIST, DeviceType.DEVICE_PHONE, 0),
        URI_BILL_REMINDERS("bill-reminders", MintConstants.ACTIVITY_BILL_REMINDER_LIST, DeviceType.DEVICE_BOTH, 20),
        URI_TRANSACTION("transactions/#", MintConstants.ACTIVITY_TXN_DETAILS),
        URI_TRANSACTIONS("transactions", MintConstants.ACTIVITY_TXN_LIST),
        URI_GOALS("goals", null),
        URI_INTEGRATIONS("integrations/*", null),
         //@formatter:on
        ;

        /**
         * Path relative to the package authority. In UriMatcher patterns "#" matches one numeric
         * segment and "*" any segment.
         */
        public final String path;
        /**
         * When null, no class name is set on the outgoing intent, so the case handling in
         * processIntent decides what is launched.
         */
        public final String activityName;
        public final DeviceType deviceType;
        /**
         * Zero means no feature check. Otherwise the link falls back to the overview unless the
         * delegate supports this value.
         */
        public final int feature;

        DeepLink(final String path, final String activityName) {
            this(path, activityName, DeviceType.DEVICE_BOTH, 0);
        }

        DeepLink(final String path, final String activityName, final DeviceType deviceType, final int feature) {
            this.path = path;
            this.activityName = activityName;
            this.deviceType = deviceType;
            this.feature = feature;
        }

        /**
         * UriMatcher.NO_MATCH is -1, which equals no ordinal, so an unmatched URI comes back as
         * null here.
         */
        public static DeepLink fromInt(final int ordinal) {
            DeepLink result = null;
            for (final DeepLink link : DeepLink.values()) {
                if (ordinal == link.ordinal()) {
                    result = link;
                    break;
                }
            }

            return result;
        }

        public static DeepLink fromUri(final Uri uri) {
            if (uri == null) {
                return null;
            }

            // links whose authority isn't our package are rewritten so the
            // package becomes the authority and the old authority leads the path
            Uri uriToMatch = null;
            final String authority = uri.getAuthority(); // what follows the schema ://
            final String pkg = App.getInstance().getPackageName();
            if (pkg.equals(authority)) {
                uriToMatch = uri;
            } else {
                uriToMatch = new Uri.Builder().scheme(uri.getScheme()).authority(pkg).path(authority + uri.getPath()).build();
            }

            final int ordinal = sUriMatcher.match(uriToMatch);
            return fromInt(ordinal);
        }
    }

    enum DeviceType {
        DEVICE_BOTH, DEVICE_PHONE, DEVICE_TABLET
    }

    /**
     * Filled once in the static block below and shared by every fromUri call.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String pkg = MintUtils.getApplicationPackage();
        for (final DeepLink link : DeepLink.values()) {
            // Entries are added in declaration order, each under the application package as
            // authority.
            sUriMatcher.addURI(pkg, link.path, link.ordinal());
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The passcode check is requested here; other callers may pass false to skip it.
        processIntent(this, getIntent(), true);
        finish();
    }

    /**
     * Every path, including the early returns, ends in the finally block, which starts myIntent if
     * it is non-null. Setting myIntent to null is how a branch avoids launching anything.
     */
    public static void processIntent(final Activity activity, final Intent intent, final boolean showPasscode) {
        Intent myIntent = null;
        final String packageName = activity.getPackageName();
        try {

            final Uri uri = intent.getData();

            final String action = intent.getAction();

            // If this is a link we don't handle, let another app handle it
            if (uri != null && action != null) {
                final String urlScheme = uri.getScheme();
                boolean sendIntentForResult = false;
                if (urlScheme != null) {
                    // Only VIEW with http or https, or DIAL with phone or tel, is forwarded. Any
                    // other action or scheme goes on to deep-link handling.
                    if ((Intent.ACTION_VIEW.equals(action) && urlScheme.equalsIgnoreCase("http"))
                            || Intent.ACTION_VIEW.equals(action) && urlScheme.equalsIgnoreCase("https")
                            || (Intent.ACTION_DIAL.equals(action) && urlScheme.equalsIgnoreCase("phone"))
                            || (Intent.ACTION_DIAL.equals(action) && urlScheme.equalsIgnoreCase("tel"))) {
                        sendIntentForResult = true;
                    }
                }

                if (sendIntentForResult) {
                    // A DIAL link is also resent with ACTION_VIEW. The return still reaches the
                    // finally block, which starts it.
                    myIntent = new Intent(Intent.ACTION_VIEW, uri);
                    return;
                }
            }

            // default
            DeepLink link = DeepLink.URI_NONE;

            // make sure we're logged in
            if (!UserService.isLoggedIn()) {
                link = DeepLink.URI_LOGIN;
            }
            // verify the passcode if required, as long as it doesn't include
            // our passcode deep link
            else if (showPasscode && MintSharedPreferences.isPasscodeEnabled() && MintUtils.getShowPasscode()) {
                link = DeepLink.URI_PASSCODE;
            }
            // see if the intent has a deep link
            else {
                // A null uri gives a null link here and so takes the fallback below.
                link = DeepLink.fromUri(uri);

                // if we didn't get a match, fall back to the default link
                // as long as we're not coming back from the recent apps
                if (link == null) {
                    // A MAIN launch always opens the overview. Other unmatched intents open it
                    // unless the extra marks a return from recents, in which case nothing is
                    // started.
                    if (action != null && action.equals(Intent.ACTION_MAIN)) {
                        link = DeepLink.URI_OVERVIEW;
                    } else {
                        // The flag is read from the activity's own intent, not from the intent
                        // argument.
                        boolean fromRecents = activity.getIntent().getBooleanExtra("RetFromRecents", false);
                        if (!fromRecents) {
                            link = DeepLink.URI_OVERVIEW;
                        } else {
                            link = DeepLink.URI_NONE;
                        }
                    }
                }
            }

            // validate the device type
            switch (link.deviceType) {
            case DEVICE_PHONE:
                if (MintUtils.isTablet()) {
                    link = DeepLink.URI_OVERVIEW;
                }
                break;
            case DEVICE_TABLET:
                if (!MintUtils.isTablet()) {
                    link = DeepLink.URI_OVERVIEW;
                }
                break;
            }

            // validate features
            if (link.feature != 0 && !App.getDelegate().supports(link.feature)) {
                link = DeepLink.URI_OVERVIEW;
            }
            String source = null;
            if (uri != null) {
                source = uri.getQueryParameter(QUERY_SOURCE);
            }
            final Bundle extras = intent.getExtras();
            // The new intent keeps the incoming data URI and extras, so the target activity can
            // read the same query and extras.
            myIntent = new Intent();
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            myIntent.setData(uri);
            myIntent.replaceExtras(extras);

            if (link.activityName != null) {
                myIntent.setClassName(packageName, link.activityName);
            }

            // fill out the intent for this uri
            switch (link) {
            case URI_LOGIN:
                // The built intent is kept by the delegate. myIntent stays non-null, so the
                // finally block starts it as well.
                CoreDelegate.getInstance().setLoginIntent(myIntent);
                break;
            case URI_TRANSACTION:
                try {
                    // The "#" pattern ensures digits, but a number too large for a long throws
                    // NumberFormatException and falls back to the overview.
                    long id = Long.parseLong(uri.getLastPathSegment());
                    myIntent.putExtra("txnId", id);
                    myIntent.putExtra("selected_txn", id);
                } catch (final NumberFormatException e) {
                    myIntent.putExtra("overviewFromLogin", true);
                    MintUtils.setOverviewClass(activity, myIntent, true);
                }
                break;
            case URI_TRANSACTIONS:
                processTxnFilters(uri, myIntent);
                break;
            case URI_ALERT:
                // need to do special work for alerts
                try {
                    long id = Long.parseLong(uri.getLastPathSegment());
                    AlertDto alert = AlertDao.getInstance().getDto(id);
                    if (alert == null || !FeedUtils.onClickAlert(activity, alert)) {
                        myIntent.putExtra("overviewFromLogin", true);
                        MintUtils.setOverviewClass(activity, myIntent, true);
                    } else {
                        // A true result from FeedUtils.onClickAlert means the alert was handled
                        // there, so nothing more is started.
                        myIntent = null;
                    }
                } catch (Exception e) {
                    myIntent.putExtra("overviewFromLogin", true);
                    MintUtils.setOverviewClass(activity, myIntent, true);
                }
                break;
            case URI_GOALS:
            case URI_OVERVIEW:
                myIntent.putExtra("overviewFromLogin", true);
                MintUtils.setOverviewClass(activity, myIntent, true);
                break;
            case URI_NONE:
                myIntent = null;
                break;
            // Integrations never start myIntent; processIntegration decides what happens.
            case URI_INTEGRATIONS:
                myIntent = null;
                processIntegration(activity, uri);
                break;
            }

            if (myIntent == null) {
                return;
            }
        } finally {
            if (myIntent != null) {
                // Start next activity
                activity.startActivity(myIntent);
            }
        }
    }

    /**
     * The last path segment names the integration. Only "check" has an action; any other name does
     * nothing.
     */
    private static void processIntegration(Activity activity, Uri uri) {
        String app = uri.getLastPathSegment();
        if (INTEGRATION_CHECK.equals(app)) {
            MinCheckAppFragment.onIntegrationClick(activity, uri);
        }
    }

    /**
     * For each of the three filters the last usable value wins, and a value of 0 (or -1 for the
     * range) means no extra is added.
     */
    private static void processTxnFilters(final Uri uri, final Intent myIntent) {
        if (uri != null) {
            long value = 0;

            List<String> accountValues = uri.getQueryParameters(QUERY_ACCOUNT);
            // Example: account=12&account=x keeps 12, because the failed parse leaves the value
            // unchanged, while account=12&account=34 gives 34.
            for (final String accountValue : accountValues) {
                try {
                    value = Long.parseLong(accountValue);
                } catch (final NumberFormatException ignored) {
                }
            }

            // An account id of 0 cannot be passed, since 0 is also the no-value marker.
            if (value != 0) {
                myIntent.putExtra("accountId", value);
            }

            // Reset so that an account id does not carry over into the category.
            value = 0;
            List<String> categoryValues = uri.getQueryParameters(QUERY_CATEGORY);
            for (final String categoryValue : categoryValues) {
                // The match is exact and case-sensitive, so "Uncategorized" is parsed as a number,
                // fails, and leaves the previous value in place.
                if (categoryValue.equals(VALUE_UNCATEGORIZED)) {
                    value = 20L;
                } else {
                    try {
                        value = Long.parseLong(categoryValue);
                    } catch (final NumberFormatException ignored) {
                    }
                }
            }

            if (value != 0) {
                myIntent.putExtra("categoryId", value);
            }

            // Example: date-range=this-month&date-range=bogus gives 1, since invalid values are
            // skipped rather than clearing an earlier match.
            int range = -1;
            List<String> dateRangeValues = uri.getQueryParameters(QUERY_DATE_RANGE);
            for (final String dateRangeValue : dateRangeValues) {
                DateRange dr = DateRange.fromValue(dateRangeValue);
                if (dr != DateRange.VALUE_INVALID) {
                    range = dr.getRange();
                }
            }

            if (range != -1) {
                myIntent.putExtra("filterRange", range);
            }
        }
    }
}
