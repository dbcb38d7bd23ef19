/*
 * A vertical LinearLayout that builds its rows directly from an AccountListAdapter: type headers,
 * account rows and optional error rows, with a divider inflated between rows. XML attributes from
 * the MintAccountListView styleable pick summary mode, a host/outside FI filter, header balances,
 * caps and error rows. Each setAdapter call rebuilds every child and returns how many accounts
 * need attention. A row click is mapped back to its adapter item and forwarded to the
 * AccountListListener. FI login records are looked up lazily and cached in fiMap across calls.
 */
package com.lorlemex.core.account;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lorlemex.core.R;
import com.lorlemex.core.account.AccountListAdapter.AccountItem;
import com.lorlemex.core.account.AccountListAdapter.ErrorItem;
import com.lorlemex.core.account.AccountListAdapter.ListItem;
import com.lorlemex.core.account.AccountListAdapter.TypeItem;
import com.lorlemex.data.mm.dao.FiLoginDao;
import com.lorlemex.data.mm.dto.AccountDto;
import com.lorlemex.data.mm.dto.AccountDto.AccountType;
import com.lorlemex.data.mm.dto.FiLoginDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the user's accounts grouped by account type, one row per item.
 *
 */
public class AccountListView extends LinearLayout implements View.OnClickListener {
    /**
     * NONE keeps every account. HOST keeps only accounts whose login isHost(). OUTSIDE keeps only
     * those whose login is not a host.
     */
    public static final int FI_FILTER_NONE = 0;
    public static final int FI_FILTER_HOST = 1;
    public static final int FI_FILTER_OUTSIDE = 2;

    /**
     * The group order used when no types are given. Types not listed here, such as BILL, never
     * appear in that case.
     */
    private static final AccountType[] allTypes = {
        AccountType.BANK,
        AccountType.CREDIT,
        AccountType.INVESTMENT,
        AccountType.LOAN,
        AccountType.MORTGAGE,
        AccountType.REAL_ESTATE,
        AccountType.OTHER_PROPERTY,
        AccountType.VEHICLE,
        AccountType.UNCLASSIFIED,
    };

    private AccountListAdapter adapter;
    private AccountListListener listener;
    /**
     * When true, only one header per type is shown, with its total and attention count, and no
     * account rows.
     */
    private boolean summaryList = false;
    private int fiFilter = FI_FILTER_NONE;
    private boolean showAllAccounts = false;
    private boolean showBannerBalance = false;
    private int sublistLayout = 0;
    private boolean allCapsBanners = true;
    private View emptyView;
    private int errorLayout = 0;
    private boolean allowSwipeToFix = false;
    /**
     * Filled by getFiLogin and kept for the life of the view, so later setAdapter calls reuse
     * earlier lookups.
     */
    private final HashMap<Long, FiLoginDto> fiMap = new HashMap<Long, FiLoginDto>();

    public interface AccountListListener {
        void onClick(AccountListView account, ListItem item);
    }

    public AccountListView(Context context) {
        this(context, null);
    }

    @SuppressWarnings("unused")
    public AccountListView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public AccountListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);

        if (attrs != null) {
            // Attributes are read by index 0 to 7, so this order must match the attribute order in
            // MintAccountListView. Absent attributes keep the field defaults.
            @SuppressWarnings("ResourceType") TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MintAccountListView, 0, 0);

            summaryList = a.getBoolean(0, summaryList);
            fiFilter = a.getInt(1, fiFilter);
            showAllAccounts = a.getBoolean(2, showAllAccounts);
            showBannerBalance = a.getBoolean(3, showBannerBalance);
            sublistLayout = a.getResourceId(4, sublistLayout);
            allCapsBanners = a.getBoolean(5, allCapsBanners);
            errorLayout = a.getResourceId(6, errorLayout);
            allowSwipeToFix = a.getBoolean(7, allowSwipeToFix);

            a.recycle();
        }
    }

    public int getFiFilter() {
        return fiFilter;
    }

    public int getSublistLayout() {
        return sublistLayout;
    }

    /**
     * Before the first setAdapter only the view is stored. Visibility is applied on the next
     * setAdapter.
     */
    public void setEmptyView(View view) {
        emptyView = view;

        if (adapter != null) {
            checkEmptyView();
        }
    }

    /**
     * With no children and an empty view set, this list is hidden and the empty view shown. In
     * every other case this list is visible and any empty view is hidden.
     */
    private void checkEmptyView() {
        int childCount = getChildCount();

        // Show the empty view, hide this.
        if (childCount == 0 && emptyView != null) {
            setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.VISIBLE);
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Create a new adapter with the accounts. Remove all the old
     * views and show the new accounts.
     *
     * @param  accountList         List of all the user's accounts.
     * @param  allowedAccountTypes List of account types we want to show. If <code>null</code>, show them all.
     *
     * @return                     How many accounts need attention.
     */
    public int setAdapter(List<AccountDto> accountList, AccountType[] allowedAccountTypes) {
        int errorCount = 0;

        // A fresh adapter each call, so items from an earlier call never carry over.
        adapter = new AccountListAdapter(getContext(), allCapsBanners, errorLayout, allowSwipeToFix);

        // If types are not specified, use all.
        if (allowedAccountTypes == null) {
            allowedAccountTypes = allTypes;

            // A plain ListItem becomes the leading all-accounts row. It is added only with no type
            // filter, showAllAccounts set and at least one account.
            if (showAllAccounts) {
                if (accountList.size() > 0) {
                    adapter.add(new ListItem());
                }
            }
        }

        for (AccountType type : allowedAccountTypes) {
            int needsAttn = 0;
            double sum = 0;
            List<AccountDto> multiMap = new ArrayList<AccountDto>();

            for(AccountDto xaccount: accountList) {
                AccountDto account = xaccount;

                if (type == account.getAccountType()) {
                    FiLoginDto fiDto = getFiLogin(account.getFiLoginId());

                    // A host login is skipped under OUTSIDE and a non-host login under HOST.
                    // Skipped accounts add nothing to needsAttn or sum. fiDto must be non-null
                    // here.
                    if (fiFilter != FI_FILTER_NONE &&
                        (fiDto.isHost() ?
                         (fiFilter == FI_FILTER_OUTSIDE) :
                         (fiFilter == FI_FILTER_HOST)))
                        continue;

                    // An account needs attention if its login is frozen or it has a non-empty
                    // error headline.
                    if (fiDto.isFrozen() || !TextUtils.isEmpty(account.getErrorStringHeadline()))
                        ++needsAttn;

                    multiMap.add(account);

                    sum += account.getBalance().doubleValue();
                }
            }

            // Types with no matching account get no header and add nothing to the count.
            if (multiMap.size() == 0) {
                continue;
            }

            errorCount += needsAttn;

            // Summary mode adds only the header with its sum and attention count. Otherwise a
            // header is added, with or without balance, followed by one row per account.
            if (summaryList) {
                adapter.add(new TypeItem(type, multiMap, sum, needsAttn, false));
            } else {
                if (showBannerBalance) {
                    adapter.add(new TypeItem(type, multiMap, sum, needsAttn, true));
                } else {
                    adapter.add(new TypeItem(type, multiMap));
                }

                // Sorts by AccountDto's natural ordering before the account rows are added.
                Collections.sort(multiMap);

                for(AccountDto child: multiMap) {
                    FiLoginDto fiDto = getFiLogin(child.getFiLoginId());
                    AccountItem accountItem = new AccountItem(child, fiDto);
                    adapter.add(accountItem);

                    // An error row follows the account row only if the account has an error and an
                    // error layout was configured.
                    if (accountItem.hasError && errorLayout != 0) {
                        adapter.add(new ErrorItem(accountItem));
                    }
                }
            }
        }

        // Old rows and dividers are dropped before the new ones are built.
        removeAllViews();

        int count = adapter.getCount();

        for (int ii = 0; ii < count; ++ii) {
            View view;

            // Dividers go before every row but the first, so the children run row, divider, row.
            // Item k therefore sits at child index 2k, which onClick relies on.
            if (ii != 0) { // Add the divider to all but the first one
                adapter.inflater.inflate(R.layout.mint_list_divider, this, true);
            }

            view = adapter.getView(ii, null, this);
            view.setOnClickListener(this);
            addView(view);
        }

        requestLayout();

        checkEmptyView();

        return errorCount;
    }

    /**
     * Looks in fiMap first and asks FiLoginDao only on a miss, storing the result under the login
     * id.
     */
    private FiLoginDto getFiLogin(long fiLoginId) {
        FiLoginDto fiDto = fiMap.get(fiLoginId);

        if (fiDto == null) {
            fiDto = FiLoginDao.getInstance().getDto(fiLoginId);
            fiMap.put(fiLoginId, fiDto);
        }

        return fiDto;
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored when no listener is set. Only rows get this handler, so the clicked
        // view is always at an even index.
        if (listener != null) {
            int count = getChildCount();

            for (int ii = 0; ii < count; ++ii) {
                if (view == getChildAt(ii)) {
                    // Rows alternate with dividers, so the item index is half the child index
                    ListItem item = adapter.getItem(ii / 2);

                    if (item != null) {
                        listener.onClick(this, item);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Set the click listener to be called when an item is selected.
     *
     * @param listener The new listener, or null to remove.
     */
    public void setAccountListListener(AccountListListener listener) {
        this.listener = listener;
    }
}
