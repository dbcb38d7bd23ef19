/*
 * Builds Omniture AppMeasurement page-view records and sends them off the calling thread.
 * initializeAppMeasurement fills in the shared app, device, date and user variables, or returns
 * null when there is no app name or tracking is off. The trace and track helpers then adjust a few
 * variables and hand the record to track, which posts it to a worker thread and afterwards
 * notifies CoreDelegate. The static debug flag and the last device id are state shared across
 * calls.
 */
package com.lorlemex.core.util;

import android.util.Log;

import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.MintFormatUtils;
import com.lorlemex.data.util.MintSharedPreferences;
import com.lorlemex.data.util.WorkerThreads;
import com.omniture.AppMeasurement;

import java.util.Date;

public class MintOmnitureTrackingUtility {
    public static final String OVERVIEW_SCREEN_ALERTS = "overview/alerts module";
    public static final String OVERVIEW_SCREEN_BUDGETS = "overview/budgets module";
    public static final String OVERVIEW_SCREEN_SPENDING = "overview/spending module";
    public static final String OVERVIEW_SCREEN_CASHFLOW = "overview/cashflow module";
    public static final String OVERVIEW_SCREEN_ACCTS = "overview/accts module";
    public static final String OVERVIEW_SCREEN_ADVICES = "overview/advices module";
    public static final String OVERVIEW_SCREEN_INVESTMENT = "overview/investment module";
    public static final String OVERVIEW_SCREEN_NET_INCOME = "overview/net_income module";
    public static final String OVERVIEW_SCREEN_YTD_PROFIT = "overview/ytd_profit module";
    public static final String OVERVIEW_SCREEN_NET_PROFIT = "overview/net_profit module";
    public static final String TITLEBAR_TO_OVERVIEW_BUTTON = "titlebar/overview button";
    public static final String OVERVIEW_SCREEN_VIEW = "overview";

    public static final String ALERTS_SCREEN_VIEW = "alerts";

    public static final String ALERTS_EDIT_SCREEN_VIEW = "alerts/edit";

    public static final String ACCOUNTS_SCREEN_VIEW = "accounts";

    public static final String ACCT_DETAIL_SCREEN_VIEW = "account";

    public static final String TXNS_SCREEN_VIEW = "trans";

    public static final String TXN_DETAILS_SCREEN_VIEW = "trans/detail";

    public static final String TXN_DETAILS_EDIT_SCREEN_VIEW = "trans/detail/edit";

    public static final String TXN_DETAILS_SAVE_SCREEN_VIEW = "trans/detail/save";

    public static final String BUDGETS_SCREEN_VIEW = "budgets";

    public static final String CASHFLOW_MERCHANT_SCREEN_VIEW = "cash flow/merchant";

    public static final String CASHFLOW_CATEGORY_SCREEN_VIEW = "cash flow/category";

    public static final String SETTINGS_SCREEN_VIEW = "settings";

    public static final String FIDETAIL_SCREEN_VIEW = "fiacct/detail";

    public static final String FIDETAIL_SCREEN_EDIT = "fiacct/detail/edit";

    public static final String FIDETAIL_SCREEN_DELETE = "fiacct/detail/delete";
    
    public static final String SIGNUP_SCREEN_VIEW = "signup";
    
    public static final String LOGIN_SCREEN_VIEW = "login";
    
    public static final String WELCOME_SCREEN_VIEW = "welcome";
    
    public static final String LOGOUT_SCREEN_VIEW = "logout";
	
    private static boolean debug = true;
    
    private static String deviceId = null;
    
    public static AppMeasurement initializeAppMeasurement(String pageName) {
    	return initializeAppMeasurement(pageName, null);
    }
    
	/**
	 * Returns null, not an empty record, when CoreDelegate has no Omniture app name or reports
	 * tracking disabled, so callers must handle null. Otherwise the product and device are
	 * appended to the page name. For page "trans", product "P" and a phone, the page name becomes
	 * "trans |P:android"; with detail "list", prop26 becomes "list/trans |P:android".
	 */
	public static AppMeasurement initializeAppMeasurement(String pageName, String pageDetail) {
        CoreDelegate coreDelegate = CoreDelegate.getInstance();
        String appName = coreDelegate.getOmnitureAppName();
        AppMeasurement s = null;
        if(appName != null && coreDelegate.isTrackingEnabled()) {
	        s = new AppMeasurement(App.getInstance());
	        String productName = coreDelegate.getOmnitureProductName();
	        String deviceName = MintUtils.isTablet() ? "android_tablet" : "android";

	        // set app specific variables
	        s.account = appName;
	        // deviceId is assigned from MintUtils.getDeviceId() here, and visitorID is set to it.
	        deviceId = MintUtils.getDeviceId();
	        // The static deviceId is overwritten on every initialization that passes the check
	        // above.
	        s.visitorID = deviceId;
	        
	        
	        // section 2
	        String section2 = productName;
	        s.prop2 = section2;
	        s.eVar2 = section2;

	        // section 4, 3
	        String section4 = productName + ":" + deviceName;
	        s.prop3 = section4;
	        s.eVar3 = section4;
	        s.pageName = pageName + " |" + section4;
	        s.prop4 = s.pageName;
	        s.eVar4 = s.pageName;
	        
	        // Stamps the record with the current time, formatted by MintFormatUtils, at the moment
	        // it is built rather than when the worker thread later sends it.
	        s.prop15 = MintFormatUtils.formatDateForOmniture(new Date());
	        s.eVar15 = s.prop15;

	        // An empty detail string is treated the same as null, which leaves prop26 equal to the
	        // page name.
	        if ( pageDetail != null && pageDetail.length() > 0 ) {
	            s.prop26 = pageDetail + "/" + s.pageName;
	            s.eVar26 = s.prop26;
	        } else {
	        	s.prop26 = s.pageName;
	            s.eVar26 = s.pageName;
	        }

	        // set user id
	        String userId = MintSharedPreferences.getGuid();
	        if (userId == null) {
	        	// When no GUID is stored, falls back to the user id; concatenating it with ""
	        	// turns it into a String.
	        	userId = MintSharedPreferences.getUserId()+"";
	        }
	        
	        s.prop43 = userId;
	        s.eVar43 = userId;
	        
	        s.currencyCode = "USD";
	
	        
	        s.debugTracking = debug;
	        // The delegate gets the final say, and the object it returns, not necessarily s, is
	        // what callers receive.
	        s = coreDelegate.adjustAppMeasurement(s);
        }
        
        return s;
                
	}
    
    /**
     * Does nothing for null, so callers may pass initializeAppMeasurement's result straight in, as
     * tracePage does. The send happens later on WorkerThreads.executors, so any change made to m
     * after this call can race with the send.
     */
    public static void track(final AppMeasurement m) {
		if(m != null) {
            WorkerThreads.executors.execute(new Runnable() {
                @Override
                public void run() {
                    // debug starts true and nothing in this class changes it, so every tracked
                    // record is logged.
                    if(debug) {
                        Log.d("Tracking", "tracked page name: "  + m.pageName + ", page detail: " + m.prop26 + ", site section: " + m.prop4 + ", products: " + m.products);
                    }
                    m.track();
                    // The delegate is told about the record only after m.track() returns, on the
                    // same worker thread.
                    CoreDelegate.getInstance().onTrack(m);
                }
            });
         }
     }
    
    public static void trackAdviceAlerts(String pageName,String action) {
		AppMeasurement mv = initializeAppMeasurement(pageName);
		if(mv != null) {
	        // No separator sits between the action and the product name: action "advice swiped"
	        // with product "P" gives "advice swipedP:android". This value replaces the
	        // page-name-based values set during initialization.
	        String trackVarVal = action + MintUtils.getOmnitureProductName() + ":" + "android";
	        mv.eVar4 = trackVarVal;
	        mv.prop4 = trackVarVal;
	        mv.eVar26 = trackVarVal;
	        mv.prop26 = trackVarVal;
	        track(mv);
		}
	}
	
	public static void tracePage(String screenName) {
		 AppMeasurement appMeasurement = initializeAppMeasurement(screenName);
		 track(appMeasurement);
	}
	
	public static void trackLatency(String screenName, String time) {
		AppMeasurement appMeasurement = initializeAppMeasurement(screenName);
		if (appMeasurement != null) {
			appMeasurement.prop32 = screenName + "|" + time;
			track(appMeasurement);
		}
		// Runs even when tracking is off and no record was built, so the delegate still receives
		// every latency report. prop32 holds the screen name and time, for example "overview|2.5".
		CoreDelegate.getInstance().onTrackLatency(screenName, time);
	}
	
	public static final String OM_ADVICE = "advice";
    public static final String OM_ADVICE_SCROLLED = "advice scrolled";
    public static final String OM_ADVICE_SWIPED = "advice swiped";
    public static final String OM_ADVICE_DELETED = "advice deleted";
    public static final String OM_ADVICE_OFFER = "advice offer";
    public static final String OM_ADVICE_OFFER_CLICKED = "advice offer clicked";
    public static final String OM_ADVICE_OFFER_NOT_READY = "advice offer not ready";
	
	public static void trackCrash() {
		 AppMeasurement appMeasurement = initializeAppMeasurement("app crash detected");
		 // A crash is reported through Omniture only when tracking is enabled; beyond the
		 // defaults, the events field is the only variable set.
		 if(appMeasurement != null) {
			 appMeasurement.events = "event94=1";
			 track(appMeasurement);
		 }
	}
}
