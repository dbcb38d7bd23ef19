/*
 * Shows a filtered list of transactions, with a balance bar when the filter targets one account.
 * onCreateView builds the FilterSpec from saved state, a JSON string in the intent extras or VIEW
 * data, or separate extras, and registers for new-transaction completions. The overridden getData
 * queries TxnDao, drops locally deleted ids and loads the account. drawFragment reads the txnRefs
 * and account that getData filled, sets up the balance bar, rebuilds the adapter and restores the
 * selection. The selection is kept as both a transaction id and a list position, and when the list
 * is rebuilt the id decides the position.
 */
package com.lorlemex.core.txn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.comp.TimeRangeListener;
import com.lorlemex.core.txn.manual.MtDialog;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dao.FiLoginDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.AccountDto;
import com.lorlemex.data.mm.dto.FiLoginDto;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.mm.dto.TxnRef;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintFormatUtils;
import com.lorlemex.data.util.MintSharedPreferences;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Subclasses supply only the balance bar's view id; the list, filter, selection and balance
 * display are handled here.
 */
public abstract class TxnListFragment extends MintBaseFragment implements TxnConstants, TimeRangeListener,
        OnTxnChangedListener, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Bundle key for the selected list position, written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String STATE_POSITION = "position";

    protected Activity activity;
    protected View rootView;

    protected ListView txnLV;
    protected TextView amountTV;

    protected TxnListAdapter adapter;
    protected AccountDto account;

    /**
     * -1 means no row is selected, and selectedTxnId 0 means no transaction is selected; getData
     * and onSelectedItemDeleted reset both together.
     */
    protected int selectedPosition;
    protected long selectedTxnId;
    /**
     * When true, selectItem marks the row selected in the adapter instead of only scrolling to it.
     */
    protected boolean requestSelection;
    protected double totalAmount;
    /**
     * True only when the filter targets a single non-investment account; onClick ignores
     * balance-bar clicks otherwise.
     */
    protected boolean barClickable;
    /**
     * Chooses between the available and the current balance in fillBalanceData, in the title and
     * in the adapter.
     */
    protected boolean available;
    protected boolean isManual;

    protected FilterSpec filterSpec;

    protected View balanceBar;

    protected List<TxnRef> txnRefs = null;

    /**
     * getData removes these ids from every fresh query result, so a row removed by
     * onDeleteTransaction stays hidden even if a later query still returns it.
     */
    protected ArrayList<Long> deletedTxnIds = new ArrayList<Long>(); //For deleted txns, also track deleted ids to update from bkgnd
    
    /**
     * Registered in onCreateView, so the completion of the action under this key reaches
     * onActionComplete and triggers a re-query.
     */
    protected AsyncAction.Key newTxnActionKey = new AsyncAction.Key(TxnDto.class, 0L);

    public TxnListFragment() {
        selectedPosition = -1;
        selectedTxnId = 0;
        requestSelection = false;
        isManual = false;
        available = true;
    }

    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        rootView = inflater.inflate(R.layout.mint_txn_list_fragment, container, false);
        rootView.setTag(this);

        txnLV = (ListView) rootView.findViewById(android.R.id.list);
        View emptyView = rootView.findViewById(android.R.id.empty);
        if (emptyView != null) {
            txnLV.setEmptyView(emptyView);
        }

        amountTV = (TextView) rootView.findViewById(R.id.amount);

        balanceBar = rootView.findViewById(getBalanceBarRootId());
        balanceBar.setOnClickListener(this);

        Intent activityIntent = activity.getIntent();
        Bundle extras = activityIntent.getExtras();
        // Saved state takes priority over the launching intent's extras, and a VIEW intent's data
        // string below overrides both.
        String filterJson = null;
        if (savedInstanceState != null) {
            // restore the data
            filterJson = savedInstanceState.getString("filter_spec");
        }
        else if (extras != null)
        {
            filterJson = extras.getString("filter_spec");
            
            // The selected_txn extra is read only on a fresh creation; a restored fragment uses
            // its saved position instead.
            if (extras.containsKey("selected_txn")) {
                selectedTxnId = extras.getLong("selected_txn");
                requestSelection = true;
            }
        }
        
        // If somebody else initiated the intent, check the data for optional filter spec json
        if (Intent.ACTION_VIEW.equals(activityIntent.getAction())) {
            // The filter JSON can come straight from the intent URI; if the intent carries no data
            // this sets filterJson back to null.
            filterJson = activityIntent.getDataString();
        }

        if (filterJson != null) {
            // filter spec json has been specified, just deserialize it
            filterSpec = new Gson().fromJson(filterJson, FilterSpec.class);

            // Category and merchant extras are layered on top of the deserialized filter and
            // replace its criteria, e.g. categoryId 42 restricts the list to category 42 with its
            // subcategories.
            if (extras != null) {
                long categoryId = extras.getLong("categoryId");
                if (categoryId != 0) {
                    filterSpec.setCategoriesIncluded(new long[] { categoryId });
                    filterSpec.setWithSubcategoriesIncluded(true);
                }
                
                String merchantName = extras.getString("merchantName");
                if (!TextUtils.isEmpty(merchantName)) {
                    filterSpec.setMerchants(new String[]{merchantName});
                    filterSpec.setMerchantCompareStyle(FilterSpec.MerchantCompare.EXACT);
                }
            }
        }
        else if (filterSpec == null) {
            // filter spec json has not been specified, synthesize filter spec from scratch
            filterSpec = new FilterSpec();
            // Default range code, kept unless one of the range extras below overrides it.
            filterSpec.setRange(4);
            if (extras != null) {
                // An accountIds array wins over a single accountId; getLong returns 0 for a
                // missing key, so 0 counts as absent.
                long[] accountIds = extras.getLongArray("accountIds");
                if (accountIds != null) {
                    filterSpec.setAccountIds(accountIds);
                } else {
                    long accountId = extras.getLong("accountId");
                    if (accountId != 0) {
                        filterSpec.setAccountId(accountId);
                    }
                }
                long categoryId = extras.getLong("categoryId");
                if (categoryId != 0) {
                    filterSpec.setCategoriesIncluded(new long[] { categoryId });
                    filterSpec.setWithSubcategoriesIncluded(true);
                }
                String merchantName = extras.getString("merchantName");
                if (!TextUtils.isEmpty(merchantName)) {
                    filterSpec.setMerchants(new String[]{merchantName});
                    filterSpec.setMerchantCompareStyle(FilterSpec.MerchantCompare.EXACT);
                }
                // Only the first of filterRange, filterMonth or filterDate that is present
                // applies, and filterMonth set to false leaves the default range.
                if (extras.containsKey("filterRange")) {
                    int range = extras.getInt("filterRange");
                    filterSpec.setRange(range);
                } else if (extras.containsKey("filterMonth")) {
                    if (extras.getBoolean("filterMonth", false)) {
                        filterSpec.setRange(1);
                    }
                } else if (extras.containsKey("filterDate")) {
                    // filterDate is read as a serializable Date and becomes the date paired with
                    // range code 9.
                    Date filterDate = (Date) extras.get("filterDate");
                    filterSpec.setRange(9, filterDate);
                }
            }
        }
        // An account id that no longer resolves is cleared to 0 so the list shows all accounts;
        // getData would otherwise finish the activity for a missing account.
        AccountDto dto = AccountDao.getAccountById(filterSpec.getAccountId());
        if (null == dto) {
            filterSpec.setAccountId(0);
        }

        txnLV.setOnItemClickListener(this);
        
        if (savedInstanceState != null) {
            // A restored position of -1 means nothing was selected, so no selection is requested.
            selectedPosition = savedInstanceState.getInt(STATE_POSITION);
            if (selectedPosition >= 0) {
            	requestSelection = true;
            }
        }
        AsyncAction.register(newTxnActionKey, this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter may outlive a pause, so the saved position is applied to it again.
        if (adapter != null && selectedPosition >= 0) {
            adapter.setSelectedPosition(selectedPosition);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Serialize filter spec
        String filterJson = new Gson().toJson(filterSpec);
        outState.putString("filter_spec", filterJson);
        outState.putInt(STATE_POSITION, selectedPosition);
    }
    
    @Override
    protected synchronized void getData() {
        TxnDao.TxnQueryResults results = getData(activity, filterSpec, 0);
        txnRefs = results.txnRefs;
        totalAmount = results.totalAmount;
        List<TxnRef> deleteUs = new ArrayList<TxnRef>();
        // Rows whose ids were deleted locally are collected first and removed in one pass, since
        // removing inside the for-each loop would break the iteration.
        for (TxnRef txnRef : txnRefs) {
            if (deletedTxnIds.contains(txnRef.getId())) {
                deleteUs.add(txnRef);
            }
        }
        if (deleteUs.size() > 0) {
            txnRefs.removeAll(deleteUs);
        }
        
        // Get the account if filter spec specifies for a specific one
        long accountId = filterSpec.getAccountId();
        // Account id 0 means all accounts; a non-zero id whose account is gone finishes the
        // activity and skips the selection check below.
        if (accountId == 0) {
            account = null;
        } else {
            account = AccountDao.getAccountById(accountId);
            if (account == null) {
                activity.finish();
                return;
            }
        }

        // If the selected transaction is not in the new result, both selection fields are cleared
        // so drawFragment does not restore a stale row.
        TxnRef selectedTxn = getSelectedTxnRef();
        if (selectedTxn == null) {
            selectedPosition = -1;
            selectedTxnId = 0l;
        }
    }

    @Override
    public void onActionComplete(AsyncAction.Key key, int actionCode, ResponseDto data) {
        // Every completed action triggers a full re-query; the key, code and response are not
        // examined.
        backgroundQueryAndUpdate(false); 
    }

    /**
     * Linear scan by id over txnRefs, which getData must already have filled; returns null when no
     * transaction is selected.
     */
    protected TxnRef getSelectedTxnRef() {
        if (selectedTxnId != 0) {
            for (TxnRef txn : txnRefs) {
                if (txn.getId() == selectedTxnId) {
                    return txn;
                }
            }
        }
        return null;
    }
    
    /**
     * Static so other callers can run the same filter query; getData passes a limit of 0.
     */
    public static TxnDao.TxnQueryResults getData(Context cxt, FilterSpec filterSpec, int limit) {
        return TxnDao.getInstance().getTransactionsByFilter(filterSpec, limit);
    }
    
    // Show each coach mark only once by saving the shown state in shared prefs.
    protected void showCoach() {
        // Each coach is shown at most once because its flag is saved before it is displayed; after
        // the balance bar coach the method returns, so one call shows at most one coach unless
        // DEBUG_COACHES is set.
        if (barClickable && filterSpec.getAccountId() != 0L) {
            if (!MintSharedPreferences.getCoachBalanceBarShown()) {
                MintSharedPreferences.setCoachBalanceBarShown(true);
                MintUtils.showCoach(activity, R.layout.mint_coach_balance_bar, rootView, null, getBalanceBarRootId(), true);
                if (!MintSharedPreferences.DEBUG_COACHES) {
                    return;
                }
            }
        }
        int txnCount = (txnRefs == null) ? 0 : txnRefs.size();
        // The category-icon coach needs at least one row and the business-categories feature.
        if (txnCount > 0 && App.getDelegate().supports(Features.BUSINESS_CATEGORIES)) {
            if (!MintSharedPreferences.getCoachHnbIconShown()) {
                MintSharedPreferences.setCoachHnbIconShown(true);
                MintUtils.showCoach(activity, R.layout.mint_coach_hnb_icon, rootView, null, R.id.category_family, true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only a click on the balance bar of a clickable bar flips the mode; the new choice is
        // saved per account, then the amount and the adapter rows are updated to match.
        if (barClickable) {
            boolean oldAvailable = available;
    
            if (v == balanceBar) {
                available = !available;
            } 
    
            if (available != oldAvailable) {
                MintSharedPreferences.setTxnListAvailableDefault(filterSpec.getAccountId(), available);
                fillBalanceData();
                adapter.toggleAvailable();
            }
        }
    }

    @Override
    public void drawFragment() {
        // Recomputed on every draw, because the filter's account can change between draws.
        barClickable = false;
        
        long accountId = filterSpec.getAccountId();
        if (accountId != 0) {
            // For a single-account filter, getData must have loaded the account; if it is missing
            // the activity is closed.
            if (account == null) {
                activity.finish();
                return;
            }

            balanceBar.setVisibility(View.VISIBLE);
            // Investment accounts get a fixed, disabled bar that always shows the current balance.
            barClickable = (AccountDto.AccountType.INVESTMENT != account.getAccountType());
            if (barClickable) {
                long fiLoginId = account.getFiLoginId();
                FiLoginDto fdto = FiLoginDao.getInstance().getDto(fiLoginId);
                // isManual feeds getBalanceTitleId; available is then taken from the saved
                // per-account preference.
                if (fdto.isManual()) {
                    isManual = true;
                    available = true;
                }

                available = MintSharedPreferences.isTxnListAvailableDefault(accountId);
            } else {
                balanceBar.setEnabled(false);
                available = false;
            }
        } else {
            // Without a single account the bar is hidden and rows are shown in available mode.
            balanceBar.setVisibility(View.GONE);
            available = true;

        }
        
        showCoach();

        // Keeps the selected row's vertical offset from the old adapter, so the list does not jump
        // when the adapter is replaced.
        int vertShift = 0;
        if (adapter != null) {
            vertShift = adapter.getSelectedShift();
        }

		// The adapter receives the account only when the date of the final row equals the date
		// TxnDao reports for that account; otherwise it gets null.
		AccountDto tempAcc = null;
		int nTxns = txnRefs.size();
		if (nTxns > 0 && account != null) {
			Date lastTxnDate = TxnDao.getLastTxnDateForAccount(account.getId());
			if (lastTxnDate != null) {
				Date firstDate = txnRefs.get(nTxns - 1).getDatePosted();
				if (firstDate != null && firstDate.compareTo(lastTxnDate) == 0) {
					tempAcc = account;
				}
			}
		}
		// A new adapter is built on each draw with the current available mode.
		txnLV.setAdapter(adapter = new TxnListAdapter(activity, txnRefs, available, tempAcc));

        fillBalanceData();

        View emptyView = rootView.findViewById(android.R.id.empty);
        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(R.string.mint_no_transactions);
        }

        // A known transaction id wins over a restored position: the adapter returns that id's
        // position in the new list.
        if (selectedTxnId != 0) {
            selectedPosition = adapter.setSelectedTxnId(selectedTxnId);
            vertShift = adapter.getSelectedShift();
        }

        // With no row to select, any pending selection request is dropped.
        if (selectedPosition == -1) {
            requestSelection = false;
        }
        selectItem(vertShift);

        txnLV.requestFocus();
    }

    /**
     * A valid position is always scrolled to; the row is marked selected only when a selection was
     * requested.
     */
    protected void selectItem(int vertShift) {
        if (selectedPosition >= 0) {
            if (requestSelection) {
                selectTransaction(selectedPosition);
            }
            txnLV.setSelectionFromTop(selectedPosition, vertShift);
        }
    }
    
    /**
     * Before the adapter exists, the id is stored and drawFragment applies it; afterwards it is
     * selected at once if the adapter finds it.
     */
    public void selectTransaction(Context context, long txnId) {
        if (adapter == null) {
            selectedTxnId = txnId;
            requestSelection = true;
        } else {
            int position = adapter.setSelectedTxnId(txnId);
            if (position >= 0) {
                selectTransaction(position);
            }
        }
    }
    
    /**
     * Only items that are TxnDto become selected; any other item at that position is ignored.
     */
    void selectTransaction(int position) {
        Object obj = adapter.getItem(position);
        if (obj instanceof TxnDto) {
            TxnDto txn = (TxnDto) obj;
            adapter.setSelectedPosition(position);
            selectedTxnId = txn.getId();
        }
        return;
    }

    public long getSelectedTxnId() {
        return selectedTxnId;
    }

    /**
     * Does nothing without a single account, matching the hidden bar in drawFragment.
     */
    private void fillBalanceData() {
        if (account != null) {
            int iconId = 0;
            
            // Icon id 0 means no icon; only a clickable bar shows the available or current
            // indicator.
            if (barClickable) {
                if (available) {
                    iconId = R.drawable.mint_balance_bar_available;
                } else {
                    iconId = R.drawable.mint_balance_bar_current;
                }
            }
            
            int titleId = getBalanceTitleId(available);

	        TextView titleTV = (TextView)rootView.findViewById(R.id.balance_bar_title);
	        if (titleTV != null) {
	            titleTV.setText(titleId);
	            
                Drawable[] drawables = titleTV.getCompoundDrawables();
                // Index 2 is the right-hand compound drawable; it is replaced only when the layout
                // already has one, and icon id 0 clears it.
                if (drawables != null && drawables[2] != null) {
                    titleTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconId, 0);
                }
	        }
	        
            ImageView iconIV = (ImageView)rootView.findViewById(R.id.balance_bar_icon);
            if (iconIV != null) {
                if (iconId == 0) {
                    iconIV.setVisibility(View.GONE);
                } else {
                    iconIV.setImageResource(iconId);
                    iconIV.setVisibility(View.VISIBLE);
                }
            }

            // Available mode uses the available balance when there is one, otherwise the current
            // balance; a credit account with no available balance gets null, e.g. a credit card
            // with no available figure shows the no-limit text.
            BigDecimal amount = account.getBalance();
            if (available) {
                BigDecimal availableBal = account.getAvailableBalance();
                if (availableBal != null) {
                    amount = availableBal;
                }
                
                boolean isCredit = (account.getAccountType() == AccountDto.AccountType.CREDIT);
                if (isCredit && availableBal == null) {
                    amount = null;
                }
            }
            if (null == amount) {
                amountTV.setText(activity.getResources().getString(R.string.mint_no_limit));
                amountTV.setTextColor(MintConstants.COLOR_GOOD);
            } else {
                double value = amount.doubleValue();
                amountTV.setText(MintFormatUtils.formatCurrencyWithLeadZero(value));
                // Non-negative amounts use the good color and negative ones black.
                amountTV.setTextColor(value >= 0 ? MintConstants.COLOR_GOOD : Color.BLACK);
            }
        }
    }

    /**
     * Available mode: credit accounts get available credit, except manual ones under Quicken,
     * which get ending balance; other accounts get ending balance under Quicken and available
     * balance otherwise. Current mode: Mint or manual accounts get current balance, others online
     * balance. Available mode needs account to be non-null.
     */
    protected int getBalanceTitleId(boolean available) {
        int titleId;  
        if (available) {
            boolean isCredit = (account.getAccountType() == AccountDto.AccountType.CREDIT);
            if (MintUtils.isQuicken()) {
                if (isCredit && !isManual) {
                    titleId = R.string.mint_available_credit;
                } else {
                    titleId = R.string.mint_ending_balance;
                }
            }
            else {
                if (isCredit) {
                    titleId = R.string.mint_available_credit; 
                } else {
                    titleId = R.string.mint_account_balance_available;
     
                }
            }
    
        } else {
            if (MintUtils.isMint() || isManual) {
                titleId = R.string.mint_current_balance;
    
            } else {
                titleId = R.string.mint_online_balance;
            } 
        }
        return titleId;
    }

    protected String getDateString() {
        String dateStr;
        // Except for range 7 with rows present, the filter formats its own date string.
        if (txnRefs == null || txnRefs.size() == 0
                || filterSpec.getRange() != 7) {

            // For range 0 with no end date, the end is pinned from the newest row at index 0: the
            // day after it if it is in the future, otherwise now. This changes filterSpec itself.
            if (filterSpec.getRange() == 0 && filterSpec.getEndOfDateRangeExclusive() == null && txnRefs != null && txnRefs.size() > 0) {
                TxnRef txn = (TxnRef) txnRefs.get(0);
                Date posted = txn.getDatePosted();
                Date now = new Date();
                if (posted.after(now)) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(posted);
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    filterSpec.setEndOfDateRangeExclusive(calendar.getTime());
                } else {
                    filterSpec.setEndOfDateRangeExclusive(now);
                }
            }

            dateStr = filterSpec.getDateString(false);

        } else {

            // Range 7 spans from the oldest row, the last one in the list, to the filter's end or
            // the newest row's day; e.g. rows posted on days 3 to 10 of a month with no end give
            // an exclusive end on day 11.
            Date from = txnRefs.get(txnRefs.size() - 1).getDatePosted();
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(from);

            Date to = filterSpec.getEndOfDateRangeExclusive();
            if (to == null) {
                to = txnRefs.get(0).getDatePosted();
            }

            Calendar endExclCal = Calendar.getInstance();
            endExclCal.setTime(to);
            // formatDateRange takes an exclusive end and shows the day before it; the newest row's
            // day (when the filter has no end) is itself listed, so its end is the next day.
            if (filterSpec.getEndOfDateRangeExclusive() == null) {
                endExclCal.add(Calendar.DAY_OF_YEAR, 1);
            }
            dateStr = MintFormatUtils.formatDateRange(startCal, endExclCal, false);
        }

        return dateStr;
    }

    @Override
    public void onTimeRangeChanged(Calendar start, Calendar end, int range) {
        // The start is inclusive and the end exclusive, matching how getDateString reads the end
        // date.
        filterSpec.setStartOfDateRangeInclusive(start.getTime());
        filterSpec.setEndOfDateRangeExclusive(end.getTime());
        filterSpec.setRange(range);

        backgroundQueryAndUpdate(false, true);
    }

    @Override
    public FilterSpec getFilterSpec() {
        return filterSpec;
    }

    /**
     * Clears the id, the position and the adapter's highlight together, so no stale selection
     * remains.
     */
    protected void onSelectedItemDeleted() {
        selectedTxnId = 0;
        selectedPosition = -1;
        adapter.setSelectedPosition(-1);
    }

    public void onDeleteTransaction(long deletedId) {
        // The id is recorded even when the adapter no longer holds the row, so later queries still
        // drop it; the selection is cleared only when a row was actually removed and it was the
        // selected one.
        deletedTxnIds.add(deletedId);
        if (adapter.removeTxn(deletedId)) {
            if (deletedId == selectedTxnId) {
                onSelectedItemDeleted();
            }
        }        
    }
    
    /**
     * Replaces the whole filter and re-queries; nothing from the previous filter is kept.
     */
    public void setFilterSpec(FilterSpec filterSpec) {
    	this.filterSpec = filterSpec; 
    	backgroundQueryAndUpdate(false);
    }

    @Override
    public boolean isManualTxn() {
        return isManual;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The new-transaction dialog needs a single account and a passing network check, and the
		// mt_dialog tag stops a second copy from opening; in every other case the item goes to the
		// superclass.
		if (item.getItemId() == R.id.menu_newtxn) {
				if (account != null) {
					if (MintUtils.checkNetworkForFeature(activity)) {
						FragmentManager fm = getFragmentManager();
						if (fm.findFragmentByTag("mt_dialog") == null) {
							MtDialog dialog = new MtDialog();
							dialog.setCurrentAccountId(account.getId());
                            dialog.resetLastActivityTime();
							dialog.show(fm, "mt_dialog");
							return true;
						}
					}
				}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * This id is used for the bar lookup, its click listener and the balance bar coach's anchor.
	 */
	abstract protected int getBalanceBarRootId();

}
