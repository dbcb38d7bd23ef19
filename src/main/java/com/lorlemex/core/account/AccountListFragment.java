/*
 * Lists the user's accounts through every AccountListView in the layout, totals assets,
 * liabilities and net worth, shows how many accounts need attention, and opens other screens when
 * rows are clicked. onCreateView reads an account type filter, a layout id and a source tag from
 * the host activity's intent extras. getData loads every account from AccountDao. drawFragment
 * then hands those accounts to each list view it finds, reads back the attention count, and sums
 * the balances. Item clicks come back through onClick(AccountListView, ListItem), which builds a
 * transaction-list or FI-detail intent. drawFragment reads allAccounts directly, so getData must
 * have filled it first.
 */
package com.lorlemex.core.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.account.AccountListAdapter.AccountItem;
import com.lorlemex.core.account.AccountListAdapter.ErrorItem;
import com.lorlemex.core.account.AccountListAdapter.ListItem;
import com.lorlemex.core.account.AccountListAdapter.TypeItem;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dto.AccountDto;
import com.lorlemex.data.mm.dto.AccountDto.AccountType;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintFormatUtils;

import java.text.MessageFormat;
import java.util.List;

/**
 * Show the accounts grouped by account type, along with totals.
 *
 */
public class AccountListFragment extends MintBaseFragment implements AccountListView.AccountListListener, View.OnClickListener {
    /**
     * Filled by getData. drawFragment and findListView use it as is, so it must be loaded before
     * drawing.
     */
    List<AccountDto> allAccounts;
    /**
     * UNKNOWN means no filter. In that case findListView passes null as the allowed types, so each
     * list view falls back to its own default set of types.
     */
    AccountType accountType;
    /**
     * Forwarded as the "accountTypeSource" extra in transaction-list intents. If the intent did
     * not supply it, it becomes "all".
     */
    private String accountTypeSource;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();

        accountType = AccountType.UNKNOWN;
        int layoutId = R.layout.mint_account_list_fragment;
        Bundle bundle = activity.getIntent().getExtras();

        if (bundle != null) {
            accountTypeSource = bundle.getString(MintConstants.BUNDLE_ACCOUNT_XLIST_TYPE);
            // The default is UNKNOWN's own int, so a missing "accountType" extra leaves the filter
            // at UNKNOWN.
            accountType = AccountType.fromInt(bundle.getInt("accountType", accountType.toInt()));
            layoutId = bundle.getInt("layoutId", layoutId);
        }

        if (accountTypeSource == null) {
            accountTypeSource = "all";
        }

        View view = inflater.inflate(layoutId, container, false);

        // Not every layout has an error bar. Only when one is present does clicking it open the FI
        // summary activity through onClick(View).
        View errorBar = view.findViewById(R.id.fi_error_click);

        if (errorBar != null) {
            errorBar.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.fi_error_click) {
            Intent intent = new Intent();
            intent.setClassName(getActivity(), MintConstants.ACTIVITY_FI_SUMMARY);
            startActivity(intent);
        }
    }

    @Override
    protected void getData() {
        Activity activity = getActivity();

        if (activity != null) {
            allAccounts = AccountDao.getInstance().getAllDtos();
        }
    }
    
    /**
     * Searches depth-first under root, wires every AccountListView it finds to this fragment and
     * loads the accounts into it. Returns the sum of their attention counts. AccountListView is
     * checked before ViewGroup, so a list view's own children are never searched.
     */
    private int findListView(ViewGroup root) {
        int count = 0;
        int childCount = root.getChildCount();

        for (int ii = 0; ii < childCount; ++ii) {
            View child = root.getChildAt(ii);

            if (child instanceof AccountListView) {
                AccountListView listView = (AccountListView) child;
                listView.setAccountListListener(this);
                AccountType[] allowedTypes = null;

                // For example, BANK gives {BANK}. UNKNOWN leaves null, meaning every type in the
                // list view's default order.
                if (accountType != AccountType.UNKNOWN) {
                    allowedTypes = new AccountType[] { accountType };
                }

                count += listView.setAdapter(allAccounts, allowedTypes);

                // If the AccountList View has two sibling, set the other one to be empty view
                if (childCount == 2) {
                    // With exactly two children at indices 0 and 1, 1 - ii picks the other one. A
                    // list at 0 gets the sibling at 1 as its empty view, but only if that sibling
                    // is a TextView.
                    View emptyView = root.getChildAt(1 - ii);

                    if (emptyView instanceof TextView) {
                        listView.setEmptyView(emptyView);
                    }
                }
            } else if (child instanceof ViewGroup) {
                count += findListView((ViewGroup) child);
            }
        }

        return count;
    }

    @Override
    protected void drawFragment() {
        // Find the account list view
        int errorCount = findListView((ViewGroup) getView());

        // Update net worth (even when no listview).
        View netWorthView = (View) findViewById(R.id.mint_net_worth_parent);

        if (netWorthView != null) {
            TextView totalAssets = (TextView) netWorthView.findViewById(R.id.mint_assets);
            TextView totalLiabilities = (TextView) netWorthView.findViewById(R.id.mint_debt);
            TextView totalNetWorth = (TextView) netWorthView.findViewById(R.id.mint_net_worth);

            double assets = 0;
            double liabilities = 0;

            for(AccountDto account: allAccounts) {
                double balance = account.getBalance().doubleValue();
                AccountType accountType = account.getAccountType();

                // Only CREDIT, BILL, LOAN and MORTGAGE count as liabilities. Every other type adds
                // to assets. Net worth is the plain sum, so the sign of the liability balances
                // carries through: assets 1000 and liabilities -300 give 700.
                if (accountType != AccountType.CREDIT &&
                    accountType != AccountType.BILL &&
                    accountType != AccountType.LOAN &&
                    accountType != AccountType.MORTGAGE) {
                    assets += balance;
                } else {
                    liabilities += balance;                        
                }
            }

            totalAssets.setText(MintFormatUtils.formatCurrencyWithLeadZero(assets));
            totalLiabilities.setText(MintFormatUtils.formatCurrencyWithLeadZero(liabilities));
            totalNetWorth.setText(MintFormatUtils.formatCurrencyWithLeadZero(assets + liabilities));
        }


        // Does this fragment have an error bar
        TextView errorView = (TextView) findViewById(R.id.fi_error_text);

        if (errorView != null) {
            // Exactly one account uses the singular string. Any other count, including 0, is put
            // into the plural pattern with MessageFormat.
            if (errorCount == 1) {
                errorView.setText(getText(R.string.mint_needs_attn));
            } else {
                errorView.setText(MessageFormat.format(getString(R.string.mint_need_attn), errorCount));
            }
        }
    }

    @Override
    public void onClick(AccountListView listView, ListItem item) {
        Intent myIntent;

        if (item instanceof TypeItem) {
            TypeItem typeItem = (TypeItem) item;
            myIntent = buildTxnListIntent(null, typeItem.accountType);
        } else if (item instanceof AccountItem) {
            AccountItem accountItem = (AccountItem) item;
            myIntent = buildTxnListIntent(accountItem.accountDto, null);
        } else if (item instanceof ErrorItem) {
            ErrorItem errorItem = (ErrorItem) item;
            myIntent = buildFiDetailIntent(errorItem.accountItem.accountDto);
        } else {
            myIntent = buildTxnListIntent(null, null);
        }

        if (myIntent != null) {
            startActivity(myIntent);
        }
    }

    /**
     * The FI detail screen receives only the account's login id under "fiLoginId".
     */
    private Intent buildFiDetailIntent(AccountDto accountDto) {
        Intent myIntent = new Intent();
        myIntent.putExtra("fiLoginId", accountDto.getFiLoginId());
        myIntent.setClassName(getActivity(), MintConstants.ACTIVITY_FI_DETAIL);
        return myIntent;        
    }

    /**
     * Returns null for LOAN, MORTGAGE, VEHICLE, OTHER_PROPERTY and REAL_ESTATE, whether the type
     * is given directly or taken from the account. Otherwise the intent carries a JSON FilterSpec
     * and breadcrumb text for the transaction list. Both arguments null means all accounts.
     */
    private Intent buildTxnListIntent(AccountDto accountDto, AccountType type) {
        Intent myIntent = null;

        if (accountDto != null && type == null) {
            type = accountDto.getAccountType();
        }

        if (type == null ||
            (type != AccountType.LOAN &&
             type != AccountType.MORTGAGE &&
             type != AccountType.VEHICLE &&
             type != AccountType.OTHER_PROPERTY &&
             type != AccountType.REAL_ESTATE)) {
            Activity activity = getActivity();

            FilterSpec filterSpec = new FilterSpec();
            filterSpec.setRange(7);

            myIntent = new Intent();

            if (accountDto != null) {
                long id = accountDto.getId();
                long linkedId = accountDto.getLinkedAccountId();

                // A linked account is filtered together with its partner. For example, id 12
                // linked to 40 gives {12, 40}. A linkedId of 0 means no link.
                if (linkedId != 0) {
                    filterSpec.setAccountIds(new long[] { id, linkedId });
                } else {
                    filterSpec.setAccountId(id);
                }

                String accountName = accountDto.getAccountName();
                myIntent.putExtra("breadCrumbs", accountName);
                myIntent.putExtra(".account_name", accountName);
                myIntent.putExtra(".fi_name", accountDto.getFiName());
                myIntent.putExtra("accountId", id);
                myIntent.putExtra("accountTypeSource", accountTypeSource);
            }
            else if (type != null) {
                // For a type item, the filter holds every account id of that type as looked up in
                // AccountDao.
                long[] ids = AccountDao.getInstance().getAccountIdsByType(new long[] { type.toInt() });
                filterSpec.setAccountIds(ids);
                String accountTypeString = getString(type.getDisplayId());
                myIntent.putExtra("breadCrumbs", accountTypeString);
                myIntent.putExtra("accountTypeSource", accountTypeSource);
            }
            else {
                String allAccountsString = getString(R.string.mint_all_accounts);
                myIntent.putExtra("breadCrumbs", allAccountsString);
                // The all-accounts case sends the fixed tag "allAccts" instead of the fragment's
                // own source tag.
                myIntent.putExtra("accountTypeSource", "allAccts");
            }

            // Gson serializes the filter to JSON under "filter_spec", so the receiving activity
            // must read back the same FilterSpec shape.
            myIntent.putExtra("filter_spec", new Gson().toJson(filterSpec));
            myIntent.setClassName(activity, MintConstants.ACTIVITY_TXN_LIST);
        }
        return myIntent;
    }
}
