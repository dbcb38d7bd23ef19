/*
 * Base for the overview screen. Once data exists it fills a shared container with the
 * mini-fragments a subclass lists, plus advice hotspots; without data it shows a no-accounts
 * prompt or a loading view. switchView picks among those three views from the account and
 * transaction counts and the refreshing flag, and the status, refresh-complete and error callbacks
 * update that flag and then call it again. onResume does the per-visit work in a fixed order:
 * version reporting, intent flags, the expiry check, the view switch, auto-refresh, the rate
 * prompt and a visit counter. onCreate also keeps stored counters that decide when an OAuth
 * migration dialog is offered.
 */
package com.lorlemex.core.overview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.TranslateAnimation;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.feed.HotSpotFragment;
import com.lorlemex.core.nav.NavDrawerContent;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dao.AdviceDao;
import com.lorlemex.data.mm.dao.FiLoginDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.AdviceDto;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.DataConstants;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintSharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class BaseOverviewActivity extends MintBaseActivity
        implements DataConstants.Rounding {

    /**
     * Set on the first switchView that finds data, so the fragment transaction is requested at
     * most once per activity instance.
     */
    protected boolean addedFragments;
    View haveNoAccounts;
    View haveAccounts;
    View loadingView;
    
    /**
     * Mirrors the repeat flag of the last status-bar message; while it is true and no data exists,
     * switchView shows the loading view instead of the no-accounts prompt.
     */
    private boolean refreshing;
    /**
     * Start offset in ms for the next child's slide-in; it grows by 200 per added child so entries
     * arrive one after another, and nothing here resets it, so later additions start later still.
     */
    private int startDelay = 0;
    /**
     * Advice items for the overview, read once in onCreate; each is placed just before the
     * mini-fragment whose index equals its priority.
     */
    private List<AdviceDto> hotspotFragments;

    /**
     * Fragment classes from the subclass, in display order; their count also sets how many tablet
     * dividers the hierarchy listener inserts.
     */
    private List<Class<? extends MintBaseFragment>> miniFragments; 
    /**
     * Set by each onResume that passes the expiry check and returned by getLastOverviewActivity.
     */
    private static BaseOverviewActivity lastOverviewActivity;

    /**
     * True unless the launching intent carried extras with refreshData unset or false; autoRefresh
     * clears it once a refresh is started, so one resume starts at most one refresh.
     */
    private boolean needToRefresh;

    /**
     * Slide-in duration in milliseconds for each view added to the fragment container.
     */
    private static final int FEED_ANIM_DURATION = 1200;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.mint_overview_title);

        setContentViewWithNav(R.layout.mint_overview);

        haveAccounts =  findViewById(R.id.have_accounts);
        haveNoAccounts = findViewById(R.id.have_no_accounts);
        loadingView = findViewById(R.id.loading);
        // The view may be absent from the layout, hence the null check, and it only opens the
        // institution list dialog when MintUtils.isMint() holds.
        if (haveNoAccounts != null && MintUtils.isMint()) {
            haveNoAccounts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MintUtils.launchFiListDialog(BaseOverviewActivity.this, false);
                }
            });
        }
        
        miniFragments = getFragmentClasses();
        final AdviceDao adviceDao = AdviceDao.getInstance();
        hotspotFragments = adviceDao.getHotspotList("overview");
        final LayoutInflater inflater = LayoutInflater.from(BaseOverviewActivity.this);
        final ViewGroup fragmentParent = (ViewGroup)findViewById(R.id.fragment_parent);
        // Every view added to the container passes through here, including the dividers this
        // listener adds itself, so dividers and animations follow the order in which fragments are
        // inserted.
        fragmentParent.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            final int divider_id = R.layout.mint_list_divider;

            public void onChildViewAdded(View parent, View child) {
                int n = miniFragments.size();
                // If there aren't given number of mini-fragments in parent and
                // the child we're adding is a non-divider view, then we should
                // insert a divider.
                if (fragmentParent.getChildCount() < 2*n - 1 &&
                    child.getId() != divider_id &&
                    MintUtils.isTablet()) {
                    // Example with three mini-fragments on a tablet: the limit is 5 children, so a
                    // divider follows the first fragment (count 1, then 2) and the second (count
                    // 3, then 4), but not the third (count 5).
                    View divider =
                        inflater.inflate(divider_id, fragmentParent, false);
                    // The divider takes the layout id as its view id, so when addView calls back
                    // into this listener the id test skips it and no chain of dividers forms.
                    divider.setId(divider_id);
                    fragmentParent.addView(divider);
                }
                // Slides each added child, dividers included, up from one parent height below into
                // its final place.
                if (App.getDelegate().supports(Features.SHOW_FEEDS)) {
                    // Animate child
                    TranslateAnimation anim = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
                    anim.setDuration(FEED_ANIM_DURATION);
                    // Staggering example: the first child starts at 0 ms, the second at 200, the
                    // third at 400.
                    anim.setStartOffset(startDelay);
                    anim.setInterpolator(getActivity(), R.anim.mint_slight_overshoot_interpolator);
                    child.startAnimation(anim);
                    startDelay += 200;
                }
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });

        // OAuth visit counter: once it has reached 1 and migration is not yet seen, each onCreate
        // adds one and stores it; a stored 0 stays 0.
        long overviewSeenCount = MintSharedPreferences.getOauthOverviewSeenCount();
        if (overviewSeenCount >= 1 && !MintSharedPreferences.isOauthMigrationSeen()) {
            overviewSeenCount++;
            MintSharedPreferences.setOauthOverviewSeenCount(overviewSeenCount);
        }

        // The migration check runs on every multiple of 3 (0, 3, 6, ...) and, once the later
        // counter has reached 3, on any count of 9 or more; e.g. a stored 9 becomes 10, which
        // passes only under the second rule.
        if (overviewSeenCount % 3 == 0 ||
                (MintSharedPreferences.getOauthLaterCount() >= 3 && overviewSeenCount >= 9)) {
            configureMigrationFlow();
        }

     }


    @Override
    protected void onPause() {
        super.onPause();

        // Clears passcode verification whenever the overview leaves the foreground.
        setPasscodeVerified(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkForMatUpdate();

        // Refresh by default; extras without refreshData turn it off, because Bundle.getBoolean
        // returns false for a missing key.
        needToRefresh = true;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            needToRefresh = extras.getBoolean("refreshData");
            // Removing the flags from the stored intent stops a later resume with the same intent
            // from acting on them again.
            intent.removeExtra("refreshData");
            
            // If this is the callback after HNB is entitled, then launch dialog
            if (extras.getBoolean("hnbEntitling")) {
                MintUtils.showEntitlingDialog(this);
                intent.removeExtra("hnbEntitling");
            }
        }

        // An expired app shows only the blocking dialog and skips everything below, including
        // setting lastOverviewActivity.
        if (MintUtils.isExpired()) {
            new ExpirationDialog().show(this);
        }
        else {
            lastOverviewActivity = this;

            if (App.getDelegate().supports(Features.AB_TESTS)) {
                MintUtils.checkABTestInstructions();
            }
            switchView();
                
            autoRefresh();  

            // Prompt the user to rate the app if all conditions
            // to show the RMA dialog are true.
            if( extras != null &&
                extras.containsKey("overviewFromLogin") &&
                extras.getBoolean("overviewFromLogin")){
                configureRateMyAppDialog();
            }

            // increment number of times we showed overview since login.
            int overviewSeenCount = MintSharedPreferences.getOverviewSeenCount();
            // Also, to avoid further incrementing of counter, only increment 4 times.
            int MAX_OVERVIEW_TIMES_TO_SEE = 3;
            // The counter goes 0, 1, 2, 3, 4 and then stays: at 3 it is written as 4, and at 4 the
            // test fails.
            if (overviewSeenCount <= MAX_OVERVIEW_TIMES_TO_SEE) {
                MintSharedPreferences.setOverviewSeenCount(++overviewSeenCount);
            }
        }
    }

    /**
     * Check if the user opt-ed for oauth migration, show dialog if acceptable.
     */
    protected void configureMigrationFlow() {
        // Looking up the tag first keeps a second migration dialog from stacking on one already
        // shown.
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("migration_dialog");
        if ((dialog == null && !App.getDelegate().supports(Features.OAUTH)) &&
                MintSharedPreferences.isOauthEnabled() && !MintSharedPreferences.isOauthMigrationSeen() &&
                MintSharedPreferences.isOauthThresholdEnabled()) {

            // Each qualifying check advances and stores the counter before comparing, so with a
            // threshold of 2 the first check only counts and the second shows the dialog.
            int thresholdCounter = MintSharedPreferences.getOauthMigrationScreenThresholdCount();
            int threshold = MintSharedPreferences.getOauthThresholdValue();
            thresholdCounter++;
            MintSharedPreferences.setOauthMigrationScreenThresholdCount(thresholdCounter);
            if (thresholdCounter >= threshold) {
                LoggedInMigrationDialog.newInstance("base_overview")
                        .show(getSupportFragmentManager(), "migration_dialog");
            }

        }
    }

    /**
     * Stores the visible version and reports it through onEvent only when it differs from the
     * stored one and no install has been reported. When an install was reported and no version is
     * stored yet, only the version is stored, so the install is not also reported here.
     */
    protected void checkForMatUpdate(){
        String lastVersionNum = MintSharedPreferences.getVersionNumber();
        String currVersionNum = App.getDelegate().getVisibleVersion();
        boolean isInstallCalled = MintSharedPreferences.getMatCallInstall();
        // Report an update when the visible version changed and no install was reported.
        if (!currVersionNum.equals(lastVersionNum) && !isInstallCalled) {
            App.getDelegate().onEvent(4, this);
            MintSharedPreferences.setVersionNumber(currVersionNum);
        }
        if (TextUtils.isEmpty(lastVersionNum) && isInstallCalled) {
            MintSharedPreferences.setVersionNumber(currVersionNum);
        }
    }
    
    /**
     * Picks one of three states. Data (accounts excluding cash, or else transactions matched by a
     * FilterSpec with range 7) shows the fragments; no data while refreshing shows the loading
     * view; no data otherwise shows the prompt to add accounts.
     */
    protected void switchView() {
        int count = AccountDao.getInstance().getAccountCountExcludingCash();
		// A zero account count falls back to counting transactions, so transactions alone are
		// enough to show the overview.
		if (count == 0) {
			FilterSpec spec = new FilterSpec();
			spec.setRange(7);
			count = TxnDao.getTransactionCount(spec);
		}
        if (count == 0) {
            if (refreshing) {
                haveNoAccounts.setVisibility(View.GONE);
                haveAccounts.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
            } else {
                haveNoAccounts.setVisibility(View.VISIBLE);
                haveAccounts.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
            }
        } else {
            if (!addedFragments) {
                // Set before adding, because switchView runs on every status change and the
                // fragments must only be requested once.
                addedFragments = true;
                ViewGroup fragmentParent = (ViewGroup)findViewById(R.id.fragment_parent);
                if (fragmentParent.getChildCount() == 0 || miniFragments != null) {
                    // addFragments skips any fragment whose tag already exists, so fragments the
                    // FragmentManager restored are not added twice.
                    addFragments(miniFragments, R.id.fragment_parent);
                }
            }
            haveNoAccounts.setVisibility(View.GONE);
            haveAccounts.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
        // Re-evaluates the action bar menu for the state just chosen.
        onPrepareOptionsMenu(actionBarMenu);
    }
    
    /**
     * Returns the last overview that passed the expiry check in onResume; it is null until one
     * has.
     */
    public static BaseOverviewActivity getLastOverviewActivity() {
        return lastOverviewActivity;
    }

    /**
     * Subclasses return mini-fragment classes in display order; each needs a public no-argument
     * constructor for newInstance.
     */
    protected abstract List<Class<? extends MintBaseFragment>> getFragmentClasses();
 
    /**
     * Builds one transaction with every fragment not already present: for each index i, hotspots
     * whose priority equals i come first, then fragment i, tagged by its class name. Hotspots are
     * tagged by headline, and one whose priority is below 0 or not less than the list size is
     * never added. The single commit at the end keeps this order for the hierarchy listener.
     */
    protected void addFragments(List<Class<? extends MintBaseFragment>> fragmentClasses, int parent) {
        int n = fragmentClasses.size();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i=0; i<n; i++) {
        	
        	//add the HotSpotFragment if it's has been found in the AdviceDao.
        	if (App.getDelegate().supports(Features.SHOW_FEEDS)) {
        		 for (AdviceDto hotspot : hotspotFragments) {
        	        	if (i == hotspot.getPriority()) {
        	        	
        	                String hsTag = hotspot.getHeadline();
        	                if (fm.findFragmentByTag(hsTag) == null) {
        	                    try {
        	                        HotSpotFragment hsFragment = new HotSpotFragment();
        	                        hsFragment.setHotspotDto(hotspot);
        	                        ft.add(parent, hsFragment, hsTag);
        	                    }
        	                    catch (Exception e) {
        	                        e.printStackTrace();
        	                    }
        	                }
        	        	}
        	     }
            	
            }
        	
            Class<? extends MintBaseFragment> fragmentClass = fragmentClasses.get(i);
            String tag = fragmentClass.getName();
            if (fm.findFragmentByTag(tag) == null) {
                try {
                    // A class that fails to instantiate is printed and left out; the remaining
                    // fragments still commit.
                    MintBaseFragment fragment = fragmentClass.newInstance();
                    ft.add(parent, fragment, tag);
                }
                catch (Exception e) {
                    // Shouldn't happen
                    e.printStackTrace();
                }
            }
        }
        ft.commit();
    }

    /**
     * Shows or hides the container child that holds the tagged fragment's view, and on tablets
     * also the divider beside it; an unknown tag does nothing.
     */
    public void changeFragmentVisibility(String tag, boolean fragmentVisible, boolean dividerVisible) {
        int fragmentShown = fragmentVisible ? View.VISIBLE : View.GONE;
        int dividerShown = dividerVisible ? View.VISIBLE : View.GONE;
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            ViewGroup fragmentParent = (ViewGroup)findViewById(R.id.fragment_parent);
            View v = fragment.getView();
            // Walks up from the fragment's root view to the ancestor that is a direct child of
            // fragment_parent, and stops if the chain reaches a parent that is not a View.
            while(v != null) {
                ViewParent vp = v.getParent();
                if (vp == fragmentParent) {
                    v.setVisibility(fragmentShown);
                    if (MintUtils.isTablet()) {
                        // Always adjust divider that's to the left of these tablet fragments
                        int i = fragmentParent.indexOfChild(v);
                        // The divider to the left sits at i - 1; the first child has none, so the
                        // divider after it at index 1 is used. E.g. i = 4 gives 3, and i = 0 gives
                        // 1.
                        int divId = i == 0 ? 1 : i - 1;
                        View divider = fragmentParent.getChildAt(divId);
                        divider.setVisibility(dividerShown);
                    }
                    break;
                }
                if (!(vp instanceof View)) break;
                v = (View)vp;
            }
        }
    }

    @Override
    public String getOmnitureName() {
        return "overview";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
    
    @Override
    public void setStatusBarInfo(String message, boolean repeat) {
        super.setStatusBarInfo(message, repeat);
        // Treats repeat as the refreshing state: a change stores it and redraws, an unchanged true
        // redraws again, and an unchanged false does nothing.
        if (refreshing == repeat) {
            if (refreshing)
            { switchView(); }
        }
        else {
            refreshing = repeat;
            switchView();
        }
    }
    
    @Override
    public void onRefreshComplete() {
        // Completion, no connection, communication error and login failure all end a refresh in
        // the same way: clear refreshing and redraw so the loading view gives way to data or the
        // prompt.
        super.onRefreshComplete();
        refreshing = false;
        switchView();
    }
    
    @Override
    public void noConnectionDetected() {
        super.noConnectionDetected();
        refreshing = false;
        switchView();
    }
    
    @Override
    public void communicationError(int errCode) {
        super.communicationError(errCode);
        refreshing = false;
        switchView();
    }

    @Override
    public void loginFailure(String msg) {
        super.loginFailure(msg);
        refreshing = false;
        switchView();
    }

    protected void autoRefresh() {
        if (needToRefresh) {
            // Refreshes when this resume wants one and either the app restarted or more than
            // 300000 ms (5 minutes) have passed since the last update; e.g. 4 minutes with no
            // restart gives no refresh.
            long now = System.currentTimeMillis();
            long last = MintSharedPreferences.getLastUpdateTime();
            boolean restart = App.getDelegate().isRestart();
            if (restart || (now - last > 300000)) {
                needToRefresh = false;
                MintUtils.initiateRefresh(this);
                if (restart) {
                    // Resetting the restart flag means later resumes fall back to the time rule.
                    App.getDelegate().resetRestart();
                }
            }
        }
    }

    @Override
    public boolean isActionBarRoot() {
        return true;
    }

    @SuppressLint("SimpleDateFormat")
    public void configureRateMyAppDialog(){
        boolean skipRateAppAlert = MintSharedPreferences.isSkipRateAppAlert();
        //skip alert still not set
        if(!skipRateAppAlert){
            String obj = MintSharedPreferences.getRateMyAppConfig();
            if(obj == null){
                return;
            }
            String rmaConfig = obj.toString();
            // The config is ';;'-separated: field 0 is the required streak and field 2 the
            // required login count. A missing or non-numeric field throws into the catch below
            // before anything is stored.
            String[] config = rmaConfig.split(";;");
            try{
                
                int nConsecutiveSuccessDaysConfig = Integer.parseInt(config[0]);
                int nLoginsConfig = Integer.parseInt(config[2]);
                
                Long numLogins = MintSharedPreferences.getNumberOfLogins();
                Integer nConsecutiveLoginDays = MintSharedPreferences.getNumConsecutiveSuccessLoginDays();
                //shouldn't happen but just in case
                if(numLogins == null || nConsecutiveLoginDays == null){
                    return;
                }
                //set to midnight
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                // Formatting and parsing with a date-only pattern truncates now to local midnight,
                // so the day differences below come out in whole days.
                Date today = sdf.parse(sdf.format(new Date()));
                
                // This overview from a login is one more successful login.
                long nLogins = numLogins.longValue() + 1;
                MintSharedPreferences.setNumberOfLogins(nLogins);
                int nFiLoginsInError = FiLoginDao.getInstance().getBadFiLoginCount();
                int nFIs = FiLoginDao.getInstance().size();
                
                Date prevSuccessLoginDate = MintSharedPreferences.getPrevSuccessLoginDate();
                int nConsecutiveSuccessDays = nConsecutiveLoginDays.intValue();
                
                // An epoch date marks no current streak; with no institution login in error, a new
                // streak starts today at 0.
                if(prevSuccessLoginDate.compareTo(new Date(0))  == 0 && nFiLoginsInError == 0) {
                    //Nth successful login for the first time after failure or Ever
                    MintSharedPreferences.setPrevSuccessLoginDate(today);
                    MintSharedPreferences.setNumConsecutiveSuccessLoginDays(0);
                }
                else if (nFiLoginsInError != 0) {
                    //reset consecutive days setting
                    MintSharedPreferences.setPrevSuccessLoginDate(new Date(0));
                    // Any institution login in error ends the streak: the date goes back to the
                    // epoch and the count to 0.
                    MintSharedPreferences.setNumConsecutiveSuccessLoginDays(0);
                    
                }
                else {
                    //Nth successful login not for the first time
                    long diff = today.getTime() - prevSuccessLoginDate.getTime();
                    // Converts milliseconds to days: yesterday's midnight gives 86400000 / 1000 /
                    // 60 / 60 / 24 = 1, which extends the streak; two or more days reset it to 0;
                    // the same day leaves it unchanged.
                    int nMillis = 1000;
                    int nHours = 60;
                    int nSeconds = 60;
                    int nHoursInADay = 24;
                    long nDaysSinceLastSuccessLogin = Math.abs(diff/nMillis/nHours/nSeconds/nHoursInADay);
                    if(nDaysSinceLastSuccessLogin == 1){
                        //nth consecutive successful day
                        //Add 1 to number of consecutive successful days
                        nConsecutiveSuccessDays = ++nConsecutiveSuccessDays;
                    }
                    else if(nDaysSinceLastSuccessLogin > 1){
                        //non-consecutive successful login day
                        //reset number of consecutive successful days
                        nConsecutiveSuccessDays = 0;
                    }
                    //else case: nDaysSinceLastSuccessLogin == 0
                    //meaning user logged in for the Nth time today
                    //no op
                    
                    MintSharedPreferences.setNumConsecutiveSuccessLoginDays(nConsecutiveSuccessDays);
                    // Today becomes the reference date for the next login's comparison.
                    MintSharedPreferences.setPrevSuccessLoginDate(today);
                    
                }
                
                //checking all conditions
                if(nConsecutiveSuccessDays >= nConsecutiveSuccessDaysConfig 
                  && nFIs > 0
                  && nLogins > nLoginsConfig 
                  && nFiLoginsInError == 0){
                    
                    // Example: with fields 0 and 2 set to 3 and 10, a streak of 3, an 11th login,
                    // at least one institution and none in error show the dialog.
                    RateMyAppDialog.newInstance("rma_question")
                            .show( getSupportFragmentManager(),
                                   "rma_dialog");
                    
                    App.getDelegate().setRmaShowing(true);
                    // With the skip flag set, later calls stop at the first check.
                    MintSharedPreferences.setSkipRateAppAlert(true);
                }
                
            }
            catch(Exception e){
                Log.e("com.lorlemex.core", "Exception occured: " + e.getStackTrace());
                //do nothing
            }
        }
    }

	@Override
	public boolean onNavItemSelected(NavDrawerContent item) {
		boolean navIsUsed = true;
        long id = item.getId();

        // Choosing the overview item while already on the overview only closes the drawer; any
        // other item goes to the base handling.
        if (id == R.string.mint_nav_overview) {
            navDrawer.close(true);
        }
        else {
            navIsUsed = super.onNavItemSelected(item);

        }
        return navIsUsed;
	}

}
