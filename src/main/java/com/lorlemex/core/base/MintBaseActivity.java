/*
 * Base activity that wires an optional action bar helper, a navigation drawer, a status line and
 * page-view tracking into the Android lifecycle, and routes drawer and menu selections to other
 * screens by class name. Static flags shared by every instance hold the passcode state, which is
 * cleared when the screen turns off, and the pending update-prompt state. onCreate records the
 * session token, and onResume compares it against the current one: it relaunches the activity when
 * the two differ, and otherwise traces the page and may raise the update prompt. Registered
 * fragments get menu adjustments, item selections, restored state, transaction updates and refresh
 * completion. A service callback registered between onStart and onStop feeds progress messages and
 * version notices back into this activity.
 */
package com.lorlemex.core.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlemex.core.R;
import com.lorlemex.core.account.FiAddActivity;
import com.lorlemex.core.account.FiSummaryActivity;
import com.lorlemex.core.nav.NavDrawer;
import com.lorlemex.core.nav.NavDrawerContent;
import com.lorlemex.core.nav.NavDrawerItem;
import com.lorlemex.core.nav.NavDrawerListener;
import com.lorlemex.core.overview.LoginActivity;
import com.lorlemex.core.overview.MintExternalFilterActivity;
import com.lorlemex.core.overview.RouterActivity;
import com.lorlemex.core.settings.PasscodeLoginActivity;
import com.lorlemex.core.txn.MintSearchDialog;
import com.lorlemex.core.txn.manual.MtDialog;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintLatencyTracker;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dao.FiLoginDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.AccountDto;
import com.lorlemex.data.service.MintService;
import com.lorlemex.data.service.MobileProtocolVersion;
import com.lorlemex.data.service.UserService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Encryptor;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintSharedPreferences;
import com.lorlemex.data.util.VenmoUserData;
import com.omniture.AppMeasurement;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({ "ValidFragment", "UseSparseArrays" })
abstract public class MintBaseActivity extends FragmentActivity implements ActionBarHelper.Owner,
    TxnDao.TxnUpdateListener, Features, NavDrawerListener {
    static final int           TRANSACTIONS_UPDATE                  = 215;
    // Set by onResume whenever forceUpdate is on, and cleared by newVersionAvailable once the
    // reminder dialog is shown, so that dialog appears at most once per check.
    public static boolean      shouldCheckForUpdate                 = false;

    // These statics are shared by every activity built on this class, so a passcode unlock in one
    // screen holds for all of them until the screen-off receiver resets it.
    private static boolean     passcodeUnlocked                     = false;
    private static boolean     passcodeVerified                     = false;
    // When true, the next onResume turns on shouldCheckForUpdate; onResume clears it again once a
    // stored current version is found outside the login screen.
    private static boolean     forceUpdate                          = false;
    // Last obsolete flag given to newVersionAvailable, passed back to it on later resumes so an
    // obsolete build keeps getting the blocking dialog.
    private static boolean     updateIsObsolete                     = false;
    private ActionBarHelper       actionBarHelper;
    protected Menu               actionBarMenu;
    protected NavDrawer           navDrawer;
    // Lets the resume that follows a verification screen skip verification once; onResume resets
    // it right after that pass.
    private boolean               verifyInProgress        = false;
    private AppMeasurement        appMeasurement          = null;
    // Value is whether the fragment is shown; only entries mapped to true receive
    // onRefreshComplete. HashMap iteration gives no fixed order across fragments.
    protected final Map<MintBaseFragment, Boolean>  fragments = new HashMap<MintBaseFragment, Boolean>();
    // Session token captured at creation and compared on every resume to detect that the session
    // changed underneath this screen.
    private String                creationToken           = null;
    protected boolean             noActionBar;
    protected BroadcastReceiver   receiver;
    protected MyMintServiceCallback callback = new MyMintServiceCallback();
    
    // Recomputed by setStatusBarInfo; drives the visibility of the error menu item.
    private boolean               badAccounts             = false;

    // Shows the last-updated text, then reposts itself on coreHandler every 60000 ms (one minute);
    // onPause and setStatusBarInfo remove it so only one copy stays scheduled.
    private Runnable              updatedRunnable = new Runnable() { 
        public void run() { 
            setStatusMessage(MintUtils.getLastUpdatedString(MintBaseActivity.this)); 
            MintUtils.coreHandler.postDelayed(updatedRunnable, 60000); 
        } 
    }; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // noActionBar is read before super.onCreate, so a subclass must set it before calling
        // super.onCreate for it to take effect; the helper's onCreate runs ahead of the
        // framework's.
        if (!noActionBar) {
            actionBarHelper = ActionBarHelper.createInstance(this);
            actionBarHelper.onCreate(savedInstanceState);
        }

        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(android.R.anim.fade_in);
        creationToken = MintSharedPreferences.getToken();
        // Clearing both static passcode flags on screen-off means every screen demands the
        // passcode again after the device sleeps. The receiver is unregistered in onDestroy.
        receiver = new BroadcastReceiver() { 
            public void onReceive(Context context, Intent intent) { 
                String action = intent.getAction(); 
                if (Intent.ACTION_SCREEN_OFF.equals(action)) { 
                    setPasscodeUnlocked(false); 
                    setPasscodeVerified(false); 
                } 
            } 
        }; 
        IntentFilter filter = new IntentFilter(); 
        filter.addAction(Intent.ACTION_SCREEN_OFF); 
        registerReceiver(receiver, filter); 
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (actionBarHelper != null) {
            actionBarHelper.onPostCreate(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If verifyOnRecent returns an intent, that screen is started and the rest of resume is
        // skipped; the flag keeps the resume that comes after it from launching verification a
        // second time.
        if (!verifyInProgress) {
            Intent it = MintUtils.verifyOnRecent(this);
            if (it != null) {
                verifyInProgress = true;
                startActivity(it);
                return;
            }
        }

        verifyInProgress = false;
        baseResume();

        String currentToken = MintSharedPreferences.getToken();
        // A token changed since onCreate: the activity finishes and restarts with its own intent,
        // so the new instance records the current token in its onCreate.
        if (!MintUtils.nullHandlingEquals(currentToken, creationToken)) {
            Log.e("com.lorlemex.core", "token1 and token2 differ");
            Log.e("com.lorlemex.core", "finishing early because tokens didn't match");
            Intent it = getIntent();
            finish();
            startActivity(it);
        } else {
            tracePage();

            // forceUpdate only arms the check. The prompt fires only when a current version is
            // stored and this is not the login screen, and forceUpdate is cleared at that point so
            // it triggers once.
            if (forceUpdate) {
                shouldCheckForUpdate = true;
            }

            if (shouldCheckForUpdate) {
                String newVersion = MintSharedPreferences.getCurrentVersion();
                if (newVersion != null && !(this instanceof LoginActivity)) {
                    forceUpdate = false;
                    callback.newVersionAvailable(updateIsObsolete);
                 }
            }
        }
    }

    // Overridable resume hook that runs after the verification and before the token comparison.
    protected void baseResume() {
        MintUtils.handleRecents(this);
        setStatusBarInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Routing, passcode and external-filter screens are never recorded as the last seen
        // activity.
        if (!(this instanceof RouterActivity) && !(this instanceof PasscodeLoginActivity) && !(this instanceof MintExternalFilterActivity))
            CoreDelegate.getInstance().setLastSeenActivity(this);
        // Stops the one-minute status refresh while the screen is not in front.
        MintUtils.coreHandler.removeCallbacks(updatedRunnable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The callback is registered only while started, so service progress and errors reach
        // visible activities only.
        App.getDelegate().registerCallback(callback);
        CoreDelegate.getInstance().onActivityStarted(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        App.getDelegate().unregisterCallback(callback);
        CoreDelegate.getInstance().onActivityStopped(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
    
    // The drawer is used only when at least one login exists, the item list is non-empty and the
    // delegate supplies a drawer. A right panel id that converts to 0 means no panel. Any other
    // case falls back to plain setContentView.
    protected void setContentViewWithNav(int layoutId) {
        layoutId = CoreDelegate.getInstance().convertResourceId(layoutId);

        if (FiLoginDao.getInstance().size() > 0) {
            List<NavDrawerContent> items = createNavItems();
            if (items != null && items.size() > 0) {
                navDrawer = CoreDelegate.getInstance().createNavDrawer();

                if (navDrawer != null) {
                    navDrawer.build(this, items, layoutId);
                    int rightPanelLayoutId = getRightPanelLayoutId();
                    rightPanelLayoutId = CoreDelegate.getInstance().convertResourceId(rightPanelLayoutId);
                    if (rightPanelLayoutId != 0)
                      setRightPanelLayout(rightPanelLayoutId);
                    return;
                }
            }
        }

        setContentView(layoutId); //use regular API if no NavDrawer
    }

    protected int getRightPanelLayoutId() {
        return R.layout.mint_account_list_activity;
    }
    
    protected void setRightPanelLayout(int id) {
        if (navDrawer != null)
            navDrawer.setRightPanelLayout(id);
    }
    
    // Builds one drawer item per id the delegate lists; a null list gives an empty menu, which
    // makes setContentViewWithNav skip the drawer.
    protected List<NavDrawerContent> createNavItems() {
        List<NavDrawerContent> menu = new ArrayList<NavDrawerContent>();
        
        List<Integer> navDrawerItems = CoreDelegate.getInstance().getNavigationDrawerItems();
        if (navDrawerItems != null) {
            for (Integer i : navDrawerItems)
                menu.add(NavDrawerItem.create(i));
        }
        return menu;
    }
    
    public Activity getActivity() {
        return this;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (navDrawer != null)
            navDrawer.onConfigurationChanged(newConfig);
    }
    
    // Matches the item's string resource id to a target activity. Investments reuses the account
    // list with an accountType extra, and overview launches and finishes this screen. Unknown ids
    // return false so an override can handle them.
    public boolean onNavItemSelected(NavDrawerContent item) {
        boolean handled = false;
        long itemId = item.getId();
        Intent intent = new Intent();
        if (itemId == R.string.mint_nav_overview) {
            MintUtils.launchOverviewAndFinish(this, false);            
        } else if (itemId == R.string.mint_nav_accounts) {
            intent.setClassName(this, MintConstants.ACTIVITY_ACCOUNT_LIST);
            startActivity(intent);
        } else if (itemId == R.string.mint_nav_budgets) {
            intent.setClassName(this, MintConstants.ACTIVITY_BUDGET_VIEWER);
            startActivity(intent);
        } else if (itemId == R.string.mint_nav_cashflow) {
            intent.setClassName(this, MintConstants.ACTIVITY_MINT_CASHFLOW_LIST);
            startActivity(intent);
        } else if (itemId == R.string.mint_nav_advice) {
            intent.setClassName(this, MintConstants.ACTIVITY_ADVICE_LIST);            
            startActivity(intent);
        } else if (itemId == R.string.mint_nav_alerts) {
            intent.setClassName(this, MintConstants.ACTIVITY_ALERTS_LIST);
            startActivity(intent);
        } else if (itemId == R.string.mint_nav_trends) {
            intent.setClassName(this, MintConstants.ACTIVITY_PHONE_TRENDS);
            startActivity(intent);
        } else if (itemId == R.string.mint_nav_settings) {
            intent.setClassName(this, MintConstants.ACTIVITY_SETTINGS);
            startActivity(intent);
        } else if (itemId == R.string.mint_nav_investments) {
            intent.setClassName(this, MintConstants.ACTIVITY_ACCOUNT_LIST);
            intent.putExtra("accountType", AccountDto.AccountType.INVESTMENT.toInt());
            startActivity(intent);
        } else if (itemId == R.string.mint_nav_credit) {
            intent.setClassName(getActivity(), MintConstants.ACTIVITY_CREDIT_ROUTER);
            startActivity(intent);
        } else {
            return handled;
        }
        return true;
    }    

    @Override
    public ActionBarHelper getActionBarHelper() {
        return actionBarHelper;
    }

    protected int getMenuResourceId() {
        return R.menu.mint_action_menu;
    }
    
    protected void adjustActionBarMenu(Menu menu) {
    }
    
    public boolean isActionBarRoot() {
        return false;
    }
    
    public boolean shouldShowActionBarError() {
        return true;
    }
    
    // No-op until onCreateOptionsMenu has stored the menu, and also when there is no helper or the
    // id is absent.
    public void setActionBarItemVisibility(int itemId, boolean visible) {
        if (actionBarMenu != null) {
            MenuItem menuItem = actionBarMenu.findItem(itemId);
            if (menuItem != null && actionBarHelper != null) {
                actionBarHelper.setItemVisibility(menuItem, visible);
            }
        }
    }
    
    // Prefers the overflow submenu; otherwise adds to the main menu at order 30. Removing the id
    // first keeps repeated calls from creating duplicates.
    public void addToActionBarMenu(int itemId, int stringId) {
        Menu menu = getOverflowMenu();
        if (menu != null) {
            menu.removeItem(itemId);
            menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
        } else if (actionBarMenu != null) {
            int orderInActionBar = 30;
            actionBarMenu.removeItem(itemId);
            actionBarMenu.add(Menu.NONE, itemId, orderInActionBar, stringId);
        }
    }
    
    // Null until the menu exists or when the inflated menu has no overflow item.
    public SubMenu getOverflowMenu() {
        if (actionBarMenu != null) {
            MenuItem overflowItem = actionBarMenu.findItem(R.id.menu_overflow);
            if (overflowItem != null) {
                return overflowItem.getSubMenu();
            }
        }
        return null;
    }
    
    // Lets the helper wrap the framework inflater so inflated items pass through it.
    @Override
    public MenuInflater getMenuInflater() {
        MenuInflater inflater = super.getMenuInflater();
        if (actionBarHelper != null) {
            inflater = actionBarHelper.getMenuInflater(inflater);
        }
        return inflater;
    }

    // Order: store the menu, inflate, let the activity and then each fragment adjust it, then the
    // helper, then super, OR-ing their results. setStatusBarInfo runs last so the error item's
    // visibility is applied to the new menu.
    public boolean onCreateOptionsMenu(Menu menu) {
        actionBarMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(getMenuResourceId(), menu);
        adjustActionBarMenu(menu);
        for (MintBaseFragment fragment: fragments.keySet()) {
            fragment.adjustActionBarMenu(this, menu);
        }
        boolean retValue = false;
        if (actionBarHelper != null) {
            retValue |= actionBarHelper.onCreateOptionsMenu(menu);
        }
        retValue |= super.onCreateOptionsMenu(menu);
        setStatusBarInfo();
        return retValue;
    }
    
    // Logs each top-level item and one level of submenu items, labelled as "i" and "i.j".
    void dump(Menu menu) {
        int n = menu.size();
        for (int i = 0; i < n; i++) {
            MenuItem item = menu.getItem(i);
            Log.d("com.lorlemex.core", "MENU " + i + ":" + item.getTitle());
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int m = subMenu.size();
                for (int j = 0; j < m; j++) {
                    item = subMenu.getItem(j);
                    Log.d("com.lorlemex.core", "MENU " + i + "." + j + ":" + item.getTitle());
                }
            }
        }
    }
    
    // With noActionBar set, neither the helper nor super sees the title change.
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        if (!noActionBar) {
            if (actionBarHelper != null) {
                actionBarHelper.onTitleChanged(title, color);
            }
            super.onTitleChanged(title, color);
        }
    }

    // Items that need data are tied to the account count; for example, a count of 0 hides
    // new-transaction and both search items. Returns false when the menu is null.
    @SuppressLint("InlinedApi")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;

        if (menu != null) {
            int count = AccountDao.getInstance().size();
            MenuItem item = menu.findItem(R.id.menu_error);
            if(item != null) 
                item.setVisible(shouldShowActionBarError() && badAccounts);

            item = menu.findItem(R.id.menu_newtxn);
            if(item != null) 
                item.setVisible(count > 0);

            item = menu.findItem(R.id.menu_search);
            if(item != null)
                item.setVisible(count > 0);

            item = menu.findItem(R.id.search);
            if(item != null)
                item.setVisible(count > 0);

            onPostCreateActionBarMenu(menu);

            result = super.onPrepareOptionsMenu(menu);
        }

        return result;
    }
    
    // The payments item appears only when the feature is supported: at order 10 in the overflow,
    // or at order 20 with an icon in the main bar if there is no overflow. Removing it first keeps
    // one copy across repeated prepares.
    public void onPostCreateActionBarMenu(Menu menu) {
        if (App.getDelegate().supports(Features.VENMO)) {
            Menu overflowMenu = getOverflowMenu();
            if (overflowMenu != null) {
                overflowMenu.removeItem(R.id.menu_payments);
                overflowMenu.add(Menu.NONE, R.id.menu_payments, 10, R.string.mint_menu_payments);
            } else {
                menu.removeItem(R.id.menu_payments);
                MenuItem item = menu.add(Menu.NONE, R.id.menu_payments, 20, R.string.mint_menu_payments);
                item.setIcon(R.drawable.mint_split_bill_ic);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
    }
    
    // Fragments get first refusal, then the drawer, then the ids below; any branch handled here
    // returns true even when it does nothing, as home does on a root activity.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
        for (MintBaseFragment fragment: fragments.keySet()) {
            if (fragment.onOptionsItemSelected(item)) return true;
        }

        int id = item.getItemId();
        if ((navDrawer != null && navDrawer.onOptionsItemSelected(item))) {
            return true;
        } else if (id == android.R.id.home) {
            if (!isActionBarRoot()) {
                String pgName = "titlebar/overview button/" + getClass().getSimpleName();
                AppMeasurement measurement = MintOmnitureTrackingUtility.initializeAppMeasurement(pgName);
                MintOmnitureTrackingUtility.track(measurement);
                MintUtils.launchOverviewAndFinish(this, false);
            }
        } else if (id == R.id.menu_error) {
            // Tapping the error item is tracked only when bad accounts exist and the current
            // screen is not the account summary itself.
            if (badAccounts && !getClass().getName().equals(MintConstants.ACTIVITY_FI_SUMMARY)) {
                MintOmnitureTrackingUtility.track(MintOmnitureTrackingUtility.initializeAppMeasurement("fi_tap_to_fix"));
            }
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tablets open settings with the account-management section selected instead of the
            // summary screen.
            if (MintUtils.isTablet()) {
                intent.putExtra("select", "act_mgmt");
                intent.setClassName(this, MintConstants.ACTIVITY_SETTINGS);
            } else {
                intent.setClassName(this, MintConstants.ACTIVITY_FI_SUMMARY);
            }
            startActivity(intent);
        } else if (id == R.id.menu_refresh) {
            // Starts the refresh latency timer that MyMintServiceCallback.onRefreshComplete reads
            // back with a second ping.
            MintLatencyTracker.ping("refresh");
            boolean refreshing = MintSharedPreferences.isRefreshing();
            // A tap during an ongoing refresh does nothing; with no connected or connecting
            // network a toast is shown and the item is still consumed.
            if(!refreshing) { 
                ConnectivityManager connectivityManager = 
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo(); 
                if (ni == null || !ni.isConnectedOrConnecting()) { 
                    Toast.makeText(App.getInstance(), R.string.mint_no_connection, Toast.LENGTH_SHORT).show(); 
                    return true;
                } 

                MintUtils.initiateRefresh();
                setRefreshAnimation(true);
            } 
        } else if (id == R.id.menu_payments) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A stored access token sends the user to the payment screen; without one the web view
            // screen opens instead.
            if (VenmoUserData.getString("_venmoaccesstoken") != null) {
                intent.setClassName(this, MintConstants.ACTIVITY_VENMO_PAYMENT);
            } else {
                intent.setClassName(this, MintConstants.ACTIVITY_VENMO_WEBVIEW);
            }
            startActivity(intent);
        } else if (id == R.id.menu_newtxn) {
            FragmentManager fm = getSupportFragmentManager();
            // The tag check keeps a second manual-transaction dialog from being stacked on an open
            // one.
            if (fm.findFragmentByTag("mt_dialog") == null) {
                MtDialog mtDialog = new MtDialog();
                mtDialog.resetLastActivityTime();
                mtDialog.show(fm, "mt_dialog");
            }
        } else if (id == R.id.menu_search) {
            MintSearchDialog dialog = new MintSearchDialog();
            dialog.show(getSupportFragmentManager(), "search");
        } else if (id == R.id.menu_accounts) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (MintUtils.isTablet()) {
                intent.putExtra("select", "act_mgmt");
                intent.setClassName(this, MintConstants.ACTIVITY_SETTINGS);
            } else {
                intent.setClassName(this, MintConstants.ACTIVITY_FI_SUMMARY);
            }
            startActivity(intent);
        } else if (id == R.id.menu_settings) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClassName(this, MintConstants.ACTIVITY_SETTINGS);
            startActivity(intent);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    // Only has an effect when the action bar helper exists.
    void setRefreshAnimation(boolean visible) {
        if (actionBarHelper != null) {
            actionBarHelper.setRefreshActionItemState(visible);
        }
    }
    
    @Override
    public boolean onSearchRequested() {
        startSearch(null, false, null, true);
        return true;
    }

    // Lazily created and cached, so pageName counts only on the first call; later calls return the
    // cached object whatever name they pass.
    AppMeasurement getAppMeasurement(String pageName) {
        if (appMeasurement == null) 
            appMeasurement = MintOmnitureTrackingUtility.initializeAppMeasurement(pageName);
        return appMeasurement;
    }
    
    // Subclasses add page properties through addOmnitureProperties, which by default returns the
    // object unchanged.
    public AppMeasurement getAppMeasurement() {
        return addOmnitureProperties(getAppMeasurement(getOmnitureName()));
    }

    public AppMeasurement addOmnitureProperties(AppMeasurement am) {
        return am;
    }
    
    public void tracePage() {
        tracePage(getOmnitureName());
    }

    // Clearing the cache first makes the given name take effect, and a fresh measurement is
    // tracked on each call.
    public void tracePage(String pageName) {
        this.appMeasurement = null;
        getAppMeasurement(pageName);
        if (appMeasurement != null)
            MintOmnitureTrackingUtility.track(appMeasurement);
    }

    public void tracePageWithReset() {
        this.appMeasurement = null;
        tracePage();
    }

    // Splits the cached page name at its first "|": "Home|phone" with details "chart" becomes
    // "Home/chart|phone". With no "|", or one at index 0, both parts stay empty and the result is
    // "/chart". The same value goes into prop26 and eVar26.
    public void tracePageDetails(String details) {
        getAppMeasurement();
        if (appMeasurement != null) {
            String pageName = "";
            String suffix = "";
            String temp = appMeasurement.pageName;
            int index = temp.indexOf("|");
            if (index > 0) {
                pageName = temp.substring(0, index);
                suffix = temp.substring(index);
            }
            appMeasurement.prop26 = appMeasurement.eVar26 = pageName + "/" + details + suffix; 
            MintOmnitureTrackingUtility.track(appMeasurement);
        }
    }
    
    public void setStatusBarInfo() {
        setStatusBarInfo(MintSharedPreferences.getStatusMsg(), MintSharedPreferences.isRefreshing());
    }

    // badAccounts is reset first, so it stays false while refreshing, when offline, and on the
    // account summary and add screens. A null message restarts the one-minute last-updated timer
    // at once; a non-null message is shown directly. The view's tag records whether a refresh is
    // running.
    public void setStatusBarInfo(String message, boolean isRefreshing) {
        badAccounts = false;
        TextView statusMessage = getStatusTextView();
        if(statusMessage != null) {
            if(message == null) {
                MintUtils.coreHandler.removeCallbacks(updatedRunnable);
                updatedRunnable.run();
            } else {
                setStatusMessage(message);
            }
            statusMessage.setTag(Boolean.valueOf(isRefreshing));
        }

        setRefreshAnimation(isRefreshing);

        if (!isRefreshing && MintUtils.checkNetworkConnection() && !(this instanceof FiSummaryActivity) && !(this instanceof FiAddActivity)) {
            try {
                int badCounts = FiLoginDao.getInstance().getBadFiLoginCount();
                badAccounts = badCounts != 0;
            } catch (Encryptor.DecryptionError e) {
                finish();
            }
        }
        
        setActionBarItemVisibility(R.id.menu_error, shouldShowActionBarError() && badAccounts);
    }
    
    public boolean isBadAccounts() {
        return badAccounts;
    }
    
    // Null when the current layout has no status view; callers check for this.
    public TextView getStatusTextView() {
        return (TextView) findViewById(R.id.mint_actionbar_message);
    }
    
    public void setStatusMessage(String message) {
        TextView statusMessage = getStatusTextView();
        if (statusMessage != null) {
            statusMessage.setText(message);
        }
    }
    
    public String getOmnitureName() {
        return getClass().getSimpleName();
    }
    
    // A null show adds the fragment as hidden only if it is absent, so register(f, true) followed
    // by register(f, null) keeps true; a non-null value always overwrites.
    public void registerFragment(MintBaseFragment fragment, Boolean show) {
        if (show == null) {
            if (!fragments.containsKey((fragment)))
                fragments.put((fragment), false);
        }
        else
            fragments.put((fragment), show);
    }

    // These accessors read and write the static flags, so a change made through any instance is
    // seen by all of them.
    public boolean getPasscodeVerified() {
        return passcodeVerified;
    }

    public void setPasscodeVerified(boolean value) {
        passcodeVerified = value;
    }

    public boolean getPasscodeUnlocked() {
        return passcodeUnlocked;
    }

    public void setPasscodeUnlocked(boolean value) {
        passcodeUnlocked = value;
    }

    public boolean getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean value) {
        forceUpdate = value;
    }

    // Also unregisters the service callback; onStart registers it again.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState.isEmpty())
        {
            // make sure the saved state bundle is never empty
            outState.putBoolean("bug:fix", true);
        }
        App.getDelegate().unregisterCallback(callback);
    }
    
    // Each registered fragment restores from the same bundle the activity received.
    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        for (MintBaseFragment fragment: fragments.keySet()) {
            fragment.onRestoreInstanceState(state);
        }
    }

    // Runs on coreHandler and refreshes each registered fragment that listens for transactions.
    // Given a filter, an update is skipped when it lies wholly outside it: a filter spanning days
    // 1 to 31 skips an update spanning days 40 to 45. Because after() is strict, an update
    // starting exactly at the exclusive end still runs. Without a filter every listening fragment
    // refreshes.
    public void update(final TxnDao.TxnUpdateInfo updateInfo) {
        if (fragments.size() == 0) return;

        MintUtils.coreHandler.post(new Runnable() {
            public void run() {
                for (MintBaseFragment fragment: fragments.keySet()) {
                    if (fragment instanceof TxnDao.TxnUpdateListener) {
                        FilterSpec filterSpec = getFilterSpec();
                        if (filterSpec != null) {
                            Date startDate = filterSpec.getStartOfDateRangeInclusive();
                            Date endDate = filterSpec.getEndOfDateRangeExclusive();
                            Date updateStartDate = updateInfo.getStartDate();
                            Date updateEndDate = updateInfo.getEndDate();

                            // skip updates that lie entirely outside the filtered date range
                            if (updateStartDate != null && endDate != null && updateStartDate.after(endDate) 
                                    || updateEndDate != null && startDate != null && startDate.after(updateEndDate)) continue;
                        }
                        fragment.backgroundQueryAndUpdate(false);
                    }
                }
            }
        });
    }
    
    // Default of null disables the date check in update.
    public FilterSpec getFilterSpec() {
        return null;
    }

    // The delegate, which must be a CoreDelegate for the cast to succeed, may veto the launch. A
    // missing target is logged instead of thrown, and launches use the fade transition.
    @Override
    public void startActivity(Intent intent) {
        if(((CoreDelegate) App.getDelegate()).startingActivity(intent)) {
            try {
                super.startActivity(intent);
                overridePendingTransition(R.anim.mint_fadein, R.anim.mint_fadeout); 
            } catch (ActivityNotFoundException e) {
                Log.w("com.lorlemex.core", "Activity not found: " + intent.toString(), e);
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if(((CoreDelegate) App.getDelegate()).startingActivity(intent)) {
            try {
                super.startActivityForResult(intent, requestCode);
                overridePendingTransition(R.anim.mint_fadein, R.anim.mint_fadeout); 
            } catch (ActivityNotFoundException e) {
                Log.w("com.lorlemex.core", "Activity not found: " + intent.toString(), e);
            }
        }
    }

    // Uses only a fade-out because there is no incoming animation on finish.
    public void finish() {
        super.finish();   
        overridePendingTransition(0, R.anim.mint_fadeout); 
    }
    
    public void showProgressSpinner(boolean show) {
        View v = findViewById(R.id.progress_spinner);
        if(v != null) {
            v.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    // Only one "dialog"-tagged fragment is kept: any existing one is closed before the new one is
    // added to the back stack. If the show throws IllegalStateException, the dialog is not shown.
    public void showDialog(DialogFragment dialog) {
        closeDialogs();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        try {
            dialog.show(ft, "dialog");
        } catch (IllegalStateException ise) { // avoid a crash
        }
    }
    
    // Affects only the "dialog" tag; the manual-transaction and search dialogs use other tags and
    // stay open.
    public void closeDialogs() {
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalStateException ise) { // avoid a crash
            }
        }
    }

    public void showErrorAlert(int stringId) {
        showDialog(new ErrorDialogFragment(getString(stringId)));
    }

    public void showErrorAlert(String msg) {
        showDialog(new ErrorDialogFragment(msg));
    }

    public void showProgressDialog(int stringId) {
        showProgressDialog(stringId, true);
    }
    
    public void showProgressDialog(int stringId, boolean cancelable) {
        showDialog(new ProgressDialogFragment(getString(stringId), cancelable));
    }
    
    // Draws the app icon at the origin of the thumbnail canvas and returns true so it is used.
    public boolean onCreateThumbnail(Bitmap bitmap, Canvas canvas) {
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.mint_icon);
        canvas.drawBitmap(b, 0, 0, new Paint());
        return true;
    }
    
    // The no-argument constructor lets the fragment manager recreate the fragment; the message
    // constructor is used by showErrorAlert.
    public static class ErrorDialogFragment extends DialogFragment {
        private String errorMessage;
        
        public ErrorDialogFragment() {
            super();
        }
        
        public ErrorDialogFragment(String msg) {
            super();
            errorMessage = msg;         
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(errorMessage);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss(); // if the keyboard is showing in the background, hide it sometime around now
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, 0);
                }
            });
            builder.setCancelable(true);        
            return builder.create();
        }
    }
    
    // Indeterminate spinner; the cancelable flag controls both the back key and touches outside
    // the dialog.
    public static class ProgressDialogFragment extends DialogFragment {
        private String message;
        private boolean isCancelable = true;
        
        public ProgressDialogFragment() {
            super();
        }
        public ProgressDialogFragment(String msg, boolean cancelable) {
            super();
            message = msg;          
            this.isCancelable = cancelable;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            dialog.setMessage(message);
            dialog.setCancelable(isCancelable);
            dialog.setCanceledOnTouchOutside(isCancelable);
            return dialog;
        }
    }    
    
    // fragments.get is unboxed here; registerFragment never stores null, so each key yields true
    // or false.
    public void onRefreshComplete() {
        for (MintBaseFragment fragment: fragments.keySet()) {
            if(fragments.get(fragment)) {
                fragment.onRefreshComplete();
            }
        }
    }    
    
    public void noConnectionDetected() {
    }
    
    public void communicationError(int statusCode) {
    }
    
    // Closes any "dialog"-tagged fragment, such as a progress dialog, when login fails.
    public void loginFailure(String msg) {
        closeDialogs();
    }
    
    // Forwards service events to the enclosing activity; registered only between onStart and
    // onStop, and also dropped in onSaveInstanceState.
    class MyMintServiceCallback implements MintService.Callback {
        public void updateProgress(String message, boolean isAnimating) {
            setStatusBarInfo(message, isAnimating);
            // Once progress stops animating, any "dialog"-tagged dialog is closed.
            if (!isAnimating)
                closeDialogs();
        }
        public void onRefreshComplete() {
            MintBaseActivity activity = MintBaseActivity.this;
            // Fragments are not notified when checkClearAllData returns true; the latency metric
            // is recorded in either case.
            if (!MintUtils.checkClearAllData(activity)) {
                activity.onRefreshComplete();
            }
            MintLatencyTracker.recordNRMetric("Refresh", "latency", MintLatencyTracker.ping("refresh"));
        }
        public void noConnectionDetected() {
            MintBaseActivity.this.noConnectionDetected();
        }
        public void communicationError(int statusCode) {
            MintBaseActivity.this.communicationError(statusCode);
        }
        public void onLoginFailure(String msg) {
            MintBaseActivity.this.loginFailure(msg);
        }
        /**
         * An obsolete build gets a dialog that cannot be dismissed, whose only button logs out and
         * opens the store page. Otherwise the reminder dialog appears only when a check is armed,
         * this is not the login screen, the available version is newer than the ignored one, and
         * reminders are on.
         */
        public void newVersionAvailable(final boolean isObsolete) {
            updateIsObsolete = isObsolete;

             // Store details URI built from this app's package name.
             final String marketUrl = "market://details?id=" + App.getInstance().getPackageName();    
            final MintBaseActivity owner = MintBaseActivity.this;
            MintBaseActivity activity = MintBaseActivity.this;

            if (isObsolete) {
                AlertDialog alert = new AlertDialog.Builder(MintBaseActivity.this)
                    .setMessage(R.string.mint_new_version_message)
                    .setTitle(R.string.mint_new_version_title)             
                    .setCancelable(false)
                    .setPositiveButton(R.string.mint_go_get_it, new DialogInterface.OnClickListener() {             
                        public void onClick(DialogInterface dialog, int id) {
                            UserService.logoutUser(owner);
                            Uri link = Uri.parse(marketUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, link);
                            owner.startActivity(intent);
                        }
                    })
                    .create();
                alert.show();

            } else if (MintBaseActivity.shouldCheckForUpdate && !(activity instanceof LoginActivity)) {
                
                String ignoreVersion = MintSharedPreferences.getIgnoreVersionUpdate();
                String newVersionStr = MintSharedPreferences.getCurrentVersion();
                // With no stored version, the app's own full version is compared instead.
                if (newVersionStr == null) {
                    newVersionStr = App.getDelegate().getFullVersion();
                }
                MobileProtocolVersion newVersion = new MobileProtocolVersion(newVersionStr);
                MobileProtocolVersion ignoredVersion = new MobileProtocolVersion(ignoreVersion);
                
                if(newVersion.isNewer(ignoredVersion)) {
                    if(MintSharedPreferences.shouldRemindOfVersionUpdate()) {
                        // Disarms the check so the reminder appears once per armed check.
                        MintBaseActivity.shouldCheckForUpdate = false;
                        AlertDialog alert = new AlertDialog.Builder(MintBaseActivity.this)
                             .setMessage(R.string.mint_just_released_message)
                             .setTitle(R.string.mint_new_version_title)             
                             .setCancelable(false)
                             // If they tell us to ignore for next time, don't show this again,
                             // unless the version changes 
                             .setPositiveButton(R.string.mint_go_get_it, new DialogInterface.OnClickListener() { 
                                 public void onClick(DialogInterface dialog, int id) {                         
                                     Uri link = Uri.parse(marketUrl);
                                     Intent intent = new Intent(Intent.ACTION_VIEW, link);
                                     owner.startActivity(intent);
                                 }
                             })
                            .setNeutralButton(R.string.mint_remind_me_later, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Keeps reminders on, so the dialog can return on the next
                                    // armed check.
                                    MintSharedPreferences.setShouldRemindOfUpdate(true);
                                }
                            })
                            .setNegativeButton(R.string.mint_ignore, new DialogInterface.OnClickListener() {             
                                public void onClick(DialogInterface dialog, int id) {
                                    // Stores the current version as ignored and turns reminders
                                    // off.
                                    String newVersion = MintSharedPreferences.getCurrentVersion();
                                    MintSharedPreferences.setShouldRemindOfUpdate(false);
                                    MintSharedPreferences.setIgnoreVersionUpdate(newVersion);
                                }
                            })
                             .create();
                         alert.show();
                        }
                   }
            }            
        }
    }
}
