/*
 * Holds the core module's shared constants: bundle and intent keys, request and result codes,
 * widget types, colours, and the names of activities to launch. Most activity names are worked out
 * once, during static initialization, by asking MintUtils whether the device is a tablet. On a
 * tablet, many screens collapse onto the overview activity, while a phone gets a screen of its
 * own. These static finals come from runtime calls, so they are fixed for the life of the process.
 * Fields that reuse other fields depend on being declared after them.
 */
package com.lorlemex.core.util;

import android.graphics.Color;

import com.lorlemex.data.util.DataConstants;

/**
 * Extends DataConstants so callers can reach both the data-layer constants and these ones through
 * this one class name.
 */
public class MintConstants extends DataConstants {

    // Tag used in log file
    public static final String TAG = "com.lorlemex.core";
    public static final String SUPRESS_BACK = "supress_back";

    public static final String FEEDBACK_OS_TYPE = "Android";

    public static final String L1_QUERY = "l1_query";
    
    public static final String SELECTED_TXN_ID = "selected_txn";

    public static final int SHOW_FEEDBACK_CARD_MAX_TRIES = 5;


    /**
     * Tablet and phone take different paths here. On a tablet the name goes through
     * MintUtils.getActivityName; on a phone the fully qualified class name string is used as it
     * stands. Many later fields reuse this value, so it must stay declared before all of them.
     */
    public static final String ACTIVITY_OVERVIEW = (MintUtils.isTablet() ? MintUtils.getActivityName("com.lorlemex.core.overview.TabletOverviewActivity") : "com.lorlemex.core.overview.PhoneOverviewActivity");
    public static final String ACTIVITY_ACCOUNT_DETAIL = MintUtils.getActivityName("com.lorlemex.core.account.AccountDetailActivity");
    public static final String ACTIVITY_ACCOUNT_LIST = MintUtils.getActivityName("com.lorlemex.core.account.AccountListActivity");
    public static final String ACTIVITY_FI_ADD = MintUtils.getActivityName("com.lorlemex.core.account.FiAddActivity");
    public static final String ACTIVITY_FI_DETAIL = MintUtils.getActivityName("com.lorlemex.core.account.FiDetailActivity");
    public static final String ACTIVITY_FI_SUMMARY = MintUtils.getActivityName("com.lorlemex.core.account.FiSummaryActivity");
    public static final String ACTIVITY_BUDGET_VIEWER = MintUtils.getActivityName("com.lorlemex.core.budget.BudgetViewerActivity");
    /**
     * On a tablet the cash-flow list has no screen of its own and resolves to ACTIVITY_OVERVIEW;
     * on a phone it names the cash-flow activity. The reference works only because
     * ACTIVITY_OVERVIEW is initialized above. The same pattern repeats in the HNB, advice, alerts,
     * credit, trends and feedback fields below.
     */
    public static final String ACTIVITY_MINT_CASHFLOW_LIST = (MintUtils.isTablet() ? ACTIVITY_OVERVIEW : MintUtils.getActivityName("com.lorlemex.core.cashflow.CashFlowActivity"));
    public static final String ACTIVITY_HNB_CASHFLOW_LIST = (MintUtils.isTablet() ? ACTIVITY_OVERVIEW : MintUtils.getActivityName("com.lorlemex.core.cashflow.HnbCashFlowPhoneActivity"));
    public static final String ACTIVITY_ADVICE_LIST = MintUtils.isTablet() ? ACTIVITY_OVERVIEW : MintUtils.getActivityName("com.lorlemex.core.feed.AdviceListPhoneActivity");
    public static final String ACTIVITY_ALERTS_LIST = MintUtils.isTablet() ? ACTIVITY_OVERVIEW : MintUtils.getActivityName("com.lorlemex.core.feed.AlertListPhoneActivity");
    public static final String ACTIVITY_PHONE_TRIP_DETAILS = MintUtils.getActivityName("com.lorlemex.core.mileage.TripDetailPhoneActivity");
    /**
     * On a tablet, trip details resolve to the trip list activity. On a phone they name the
     * separate detail activity by its literal class name, without going through getActivityName.
     */
    public static final String ACTIVITY_TRIP_DETAILS = MintUtils.isTablet() ? MintUtils.getActivityName("com.lorlemex.core.mileage.TripListActivity") : "com.lorlemex.core.mileage.TripDetailPhoneActivity";
    public static final String ACTIVITY_TRIP_LIST = MintUtils.getActivityName("com.lorlemex.core.mileage.TripListActivity");
    public static final String ACTIVITY_TRIPS_FTU = MintUtils.getActivityName("com.lorlemex.core.mileage.TripsFTUActivity");
    public static final String ACTIVITY_EXT_FILTER = MintUtils.getActivityName("com.lorlemex.core.overview.MintExternalFilterActivity");
    public static final String ACTIVITY_ROUTER = MintUtils.getActivityName("com.lorlemex.core.overview.RouterActivity");
    public static final String ACTIVITY_SETTINGS = MintUtils.getActivityName("com.lorlemex.core.settings.MintPrefsActivity");
    public static final String ACTIVITY_PASSCODE_SET = MintUtils.getActivityName("com.lorlemex.core.settings.PasscodeSetActivity");
    public static final String ACTIVITY_PASSCODE_LOGIN = MintUtils.getActivityName("com.lorlemex.core.settings.PasscodeLoginActivity");
    public static final String ACTIVITY_NET_INCOME_OVER_TIME = MintUtils.getActivityName("com.lorlemex.core.trends.NetIncomeOverTimeActivity");
    public static final String ACTIVITY_SPENDING_OVER_TIME = MintUtils.getActivityName("com.lorlemex.core.trends.SpendingOverTimeActivity");
    public static final String ACTIVITY_SPENDING_PIE = MintUtils.getActivityName("com.lorlemex.core.trends.SpendingPieActivity");
    public static final String ACTIVITY_ATTACHMENT_VIEWER = MintUtils.getActivityName("com.lorlemex.core.txn.AttachmentViewerActivity");
    public static final String ACTIVITY_PHONE_TXN_DETAILS = MintUtils.getActivityName("com.lorlemex.core.txn.TxnDetailPhoneActivity");
    /**
     * Uses the same split as the trip fields: a tablet routes transaction details to the
     * transaction list activity, and a phone to the phone detail activity named directly.
     */
    public static final String ACTIVITY_TXN_DETAILS = MintUtils.isTablet() ? MintUtils.getActivityName("com.lorlemex.core.txn.TxnListActivity") : "com.lorlemex.core.txn.TxnDetailPhoneActivity";
    public static final String ACTIVITY_TXN_LIST = MintUtils.getActivityName("com.lorlemex.core.txn.TxnListActivity");
    public static final String ACTIVITY_GOOGLE_PLACES = MintUtils.getActivityName("com.lorlemex.core.txn.manual.MintGooglePlacesSearchActivity");
    /**
     * This is null when MintUtils.isGoogleMapAvailable() is false at class load, so any code that
     * starts this activity has to check for null first.
     */
    public static final String ACTIVITY_MERCHANT_MAP = MintUtils.isGoogleMapAvailable() ? MintUtils.getActivityName("com.lorlemex.core.txn.manual.MerchantMapActivity") : null ;
    public static final String ACTIVITY_CAMERA = MintUtils.getActivityName("com.lorlemex.core.base.CameraActivity");
    /**
     * These credit fields refer to MintConstants.ACTIVITY_OVERVIEW by its qualified name. Moved
     * above that field's declaration, they would still compile, but they would read null on
     * tablets, because static fields initialize in textual order.
     */
    public static final String ACTIVITY_CREDIT_ROUTER = (MintUtils.isTablet() ? MintConstants.ACTIVITY_OVERVIEW : MintUtils.getActivityName("com.lorlemex.core.creditmonitor.CreditScoreRouterActivity"));
    public static final String ACTIVITY_CREDIT_SCORE = (MintUtils.isTablet() ? MintConstants.ACTIVITY_OVERVIEW : MintUtils.getActivityName("com.lorlemex.core.creditmonitor.CreditScoreActivity"));
    public static final String ACTIVITY_CREDIT_SCORE_REGISTRATION = (MintUtils.isTablet() ? MintConstants.ACTIVITY_OVERVIEW : MintUtils.getActivityName("com.lorlemex.core.creditmonitor.CmRegActivity"));
    public static final String ACTIVITY_CREDIT_REPORT = (MintUtils.isTablet() ? MintConstants.ACTIVITY_OVERVIEW : MintUtils.getActivityName("com.lorlemex.core.creditmonitor.CreditReportActivity"));
    public static final String ACTIVITY_PHONE_TRENDS = MintUtils.isTablet() ? MintConstants.ACTIVITY_OVERVIEW : MintUtils.getActivityName("com.lorlemex.core.trends.PhoneTrendsActivity");
    public static final String ACTIVITY_WEB = MintUtils.getActivityName("com.lorlemex.core.base.MintWebActivity");
    public static final String ACTIVITY_VENMO_SETTINGS = MintUtils.getActivityName("com.lorlemex.core.settings.VenmoActivity");
    public static final String ACTIVITY_VENMO_WEBVIEW = MintUtils.getActivityName("com.lorlemex.core.venmo.VenmoWebviewActivity");
    public static final String ACTIVITY_VENMO_LOGIN = MintUtils.getActivityName("com.lorlemex.core.venmo.VenmoLoginActivity");
    public static final String ACTIVITY_VENMO_PAYMENT = MintUtils.getActivityName("com.lorlemex.core.venmo.VenmoPaymentActivity");
    public static final String ACTIVITY_BILL_REMINDER_LIST = MintUtils.getActivityName("com.lorlemex.core.billreminder.BillReminderListActivity");
    public static final String ACTIVITY_CM_FEEDBACK = MintUtils.getActivityName("com.lorlemex.core.creditmonitor.CmFeedbackActivity");
    public static final String ACTIVITY_FEEDS_FEEDBACK = MintUtils.isTablet() ? MintConstants.ACTIVITY_OVERVIEW : MintUtils.getActivityName("com.lorlemex.core.overview.FeedsFeedbackActivity");

    /**
     * Standard Android res-auto namespace URI, under which app-defined XML attributes are looked
     * up by namespace and name.
     */
    public static final String RES_NAME_SPACE = "http://schemas.android.com/apk/res-auto";

    public static final String WIDGET_PREFERENCES = "com.lorlemex.core.widgetpreferences";
    public static final String TARGET_ACTIVITY = "widget_target_activity";

    public static final String ACCOUNT_NAME = ".account_name";
    public static final String FI_NAME = ".fi_name";
    public static final String ACCOUNTID = "accountid";

    //Values for account type filter
    public static final String ACCOUNT_TYPE_SOURCE_ALL = "all";

    // Request Codes
    public static final int REQUEST_ADD_FI_ACCT = 0x101;
    /**
     * Request codes are chained off the first one. 0x101 is 257, so REQUEST_CLOSE_FI_LIST is 257 +
     * 15 = 272 and REQUEST_MAP is 272 + 16 = 288. Changing the base shifts both, and any new
     * request code must avoid these values.
     */
    public static final int REQUEST_CLOSE_FI_LIST = REQUEST_ADD_FI_ACCT + 15;
    public static final int REQUEST_MAP = REQUEST_CLOSE_FI_LIST + 16;


    /**
     * Widget type ids are not contiguous: the first three use 0 to 2, while the summary type jumps
     * to 100, so these ids cannot index a small array.
     */
    public static final int WIDGET_TYPE_BALANCES = 0;
    public static final int WIDGET_TYPE_FEED = 1;
    public static final int WIDGET_TYPE_TXNS = 2;
    public static final int WIDGET_TYPE_SUMMARY = 100;

    /**
     * Opaque black in ARGB form, with the alpha byte 0xFF set; read as a signed int the value is
     * negative, -16777216.
     */
    public static final int COLOR_BLACK = 0xFF000000;

    /**
     * Color.rgb packs these channel bytes into an opaque ARGB int with alpha 0xFF, so these three
     * status colours need no separate alpha.
     */
    public static final int COLOR_BAD = Color.rgb(0xD5, 0x4C, 0x46);
    public static final int COLOR_WARNING = Color.rgb(0xDC, 0xBA, 0x38);
    public static final int COLOR_GOOD = Color.rgb(0x4B, 0xA9, 0x0A);

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Twenty-four days, 2,073,600,000,
     * still fits in an int, but multiplying by 25 or more as an int overflows, so widen to long
     * for longer spans.
     */
    public static final int DAY_IN_MILISECONDS = 86400000;

    public static final String BUNDLE_TXN_ID = "txnId";
    public static final String BUNDLE_TXN_ID_LIST = "txnIdList";
    public static final String BUNDLE_TXN_ID_INDEX = "txnIdIndex";
    public static final String BUNDLE_ACCOUNT_ID = "accountId";
    public static final String BUNDLE_ACCOUNT_IDS = "accountIds";
    public static final String BUNDLE_ACCOUNT_TYPE = "accountType";
    public static final String BUNDLE_ACCOUNT_TYPE_SOURCE = "accountTypeSource";
    /**
     * Unlike the plain keys, this one is built from the resolved account-list activity name plus
     * ".type". It therefore depends on ACTIVITY_ACCOUNT_LIST being initialized earlier, and it
     * changes whenever that name changes.
     */
    public static final String BUNDLE_ACCOUNT_XLIST_TYPE = ACTIVITY_ACCOUNT_LIST + ".type";
    public static final String BUNDLE_ACTIVITY_NAME = "activityName";
    public static final String BUNDLE_WIDGET = "widget";
    public static final String BUNDLE_LAYOUT_ID = "layoutId";
    public static final String BUNDLE_TOP_STATUS = "topStatus";
    public static final String BUNDLE_BOTTOM_STATUS = "bottomStatus";
    public static final String BUNDLE_MERCHANT_NAME = "merchantName";
    public static final String BUNDLE_FILTER_DATE = "filterDate";
    public static final String BUNDLE_FILTER_MONTH = "filterMonth";
    public static final String BUNDLE_FILTER_RANGE = "filterRange";
    public static final String BUNDLE_BUTTON_NAME = "buttonName";
    public static final String BUNDLE_CATEGORY_ID = "categoryId";
    public static final String BUNDLE_SELECTED_ACCT_ID = "selectedAcctId";
    public static final String BUNDLE_TRIP_ID = "tripId";
    public static final String BUNDLE_TRIP_ID_LIST = "tripIdList";
    public static final String BUNDLE_TRIP_ID_INDEX = "tripIdIndex";
    /**
     * BUNDLE_FI_LOGIN_ID and BUNDLE_FILOGINID hold the same string, "fiLoginId", and
     * BUNDLE_FI_LOGIN_NAME and BUNDLE_FILOGIN_NAME share "fiLoginName". A value put under either
     * name of a pair is read back under the other, so changing one string alone separates them.
     */
    public static final String BUNDLE_FI_LOGIN_ID = "fiLoginId";
    public static final String BUNDLE_FI_LOGIN_NAME = "fiLoginName";
    public static final String BUNDLE_LAUNCHER_REFERRING_SOURCE = "referringActivity";
    public static final String BUNDLE_PROVIDE_CREDENTIALS = "provideCredentials";
    public static final String BUNDLE_FILOGINID = "fiLoginId";
    public static final String BUNDLE_FILOGIN_NAME = "fiLoginName";
	public static final String BUNDLE_BREAD_CRUMBS = "breadCrumbs";
    public static final String BUNDLE_TITLE = "title";
    public static final String BUNDLE_BLOB_CREDENTIALS = "blobCredentials";
    public static final String BUNDLE_DISABLE_TYPE = "disableType";
    public static final String BUNDLE_ALL_ACCTS = "allAccts";
    public static final String BUNDLE_CHANGE_TYPE = "changeType";
    public static final String BUNDLE_UPDATE_ACCT = "updateAcct";
    public static final String BUNDLE_UPDATE_PASSWORD = "updatePassword";
    public static final String BUNDLE_TYPE = "type";
    public static final String BUNDLE_NEW_TYPE = "newType";
    public static final String BUNDLE_SESSION_TYPE = "sessionType";
    public static final String BUNDLE_PASSCODE = "passcode";
    public static final String BUNDLE_VERIFY_PASSCODE_SESSION = "verifyPasscodeSession";
    public static final String BUNDLE_NEW_PASSCODE_SESSION = "newPasscodeSession";
    public static final String COMING_FROM_BASE_OVERVIEW = "base_overview";
    public static final String COMING_FROM_CREDIT_SCORE_ROUTER = "credit_score_router";
    public static final String ON_OVERVIEW_FROM_LOGIN = "overviewFromLogin";

    public static final String FRAGMENT_NAME = "fragment_name";

    // Attachment operation result codes
    public static final int ATTACH_OP_SUCCESS = 400;
    /**
     * Attachment operation results run consecutively: 400 for success, then 401 for a file read
     * error and 402 for running out of memory.
     */
    public static final int FILE_READ_ERROR = 401;
    public static final int OUT_OF_MEMORY = 402;

    /**
     * Twelve chart colours stored as ARGB ints, each with alpha 0xFF so all are opaque. The field
     * is package-private, and only the array reference is final, so code in this package can still
     * change its elements in place.
     */
    static final int[] CHART_COLORS = new int[]{
    	    0xFFFF0000,
    	    0xFFFFCC00,
    	    0xFFFF9F00,
    	    0xFF00E5FF,
    	    0xFF00B3CB,
    	    0xFFFF95EC,
    	    0xFFA061FF,
    	    0xFFFF6429,
    	    0xFF0092DB,
    	    0xFFFF45D5,
    	    0xFFD6FF50,
    	    0xFF6ACD00,
    	};
    

    public static final String AFTER_RECENT = "RetFromRecents";

}
