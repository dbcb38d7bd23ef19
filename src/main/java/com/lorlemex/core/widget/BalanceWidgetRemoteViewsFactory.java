/*
 * Supplies the rows of the balances list widget. Row 0 totals every listed account, and each later
 * row shows one account with a click intent that deep-links to that account's transactions or to
 * the account list. getData loads the accounts on onCreate and onDataSetChanged, and getViewAt
 * reloads them if the list is still null. Row positions sit one past list indexes, and each intent
 * is a fill-in that the host merges with the list's pending intent template.
 */
package com.lorlemex.core.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.lorlemex.core.R;
import com.lorlemex.core.overview.MintExternalFilterActivity;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dto.AccountDto;
import com.lorlemex.data.util.MintFormatUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class BalanceWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context mContext;
	/**
	 * Position of the total row; account rows start right after it.
	 */
	private int ALL_ACCOUNTS_CELL_POSITION = 0;
	List<AccountDto> accounts;
	
	public BalanceWidgetRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
	}

	/**
	 * Loads all accounts, drops the first cash account and sorts the rest.
	 */
	private void getData() {
		accounts = AccountDao.getInstance().getAllDtos();
		
		// Skip the cash account
		for (Iterator<AccountDto> iter = accounts.iterator(); iter.hasNext(); ) {
		    AccountDto account = iter.next();
		    if (account.getAccountType() == AccountDto.AccountType.CASH) {
		        iter.remove();
		        // Stops after the first match, so any later cash account stays in the list and in
		        // the total row.
		        break;
		    }
		}
		
		// Uses AccountDto's natural ordering, which fixes the row each account lands on.
		Collections.sort(accounts);
	}
	
	public void onCreate() {
		getData();
	}
	
	public void onDestroy() {
	// In onDestroy() you should tear down anything that was setup for your
	// data source,
	// eg. cursors, connections, etc.
	}

	public int getCount() {
		// One extra row for the total, e.g. two accounts give a count of three.
		return accounts.size() + 1;
	}

	public RemoteViews getViewAt(int position) {
		if (accounts == null) {getData();}
		
		RemoteViews rv = new RemoteViews(mContext.getPackageName(),
									R.layout.mint_list_row_2);
		Uri.Builder builder = BaseWidgetProvider.buildUri(MintExternalFilterActivity.DeepLink.URI_TRANSACTIONS.path);
		Intent intent = new Intent();
		intent.putExtra("accountTypeSource", "widget");
		
		
		// e.g. balances 100 and -30 give a total of 70, shown in the good color; a total of zero
		// or less is shown in black.
		if (position == ALL_ACCOUNTS_CELL_POSITION) {
		    double sum = 0.0;
            for (final AccountDto dto : accounts) {
                sum += dto.getBalance().doubleValue();
            }
            rv.setTextViewText(R.id.list_row_title, "All Accounts");
            rv.setTextColor(R.id.list_row_title, mContext.getResources()
                    .getColor(R.color.mint_list_row_text_special));
            rv.setTextViewText(R.id.list_row_amount,
                    MintFormatUtils.formatCurrencyWithLeadZero(sum));
            rv.setTextColor(R.id.list_row_amount,
                    (sum > 0 ? MintConstants.COLOR_GOOD : Color.BLACK));
            intent.putExtra("breadCrumbs", "All Accounts");
        } else {
            // Guards positions past the end of the list, e.g. position 3 when there are two
            // accounts.
            if (position-1 >= accounts.size()) {
                return null;
            }
            
            // Row n shows account n-1 because row 0 is the total.
            AccountDto account = accounts.get(position-1);

            double amount = account.getBalance().doubleValue();
    
            rv.setTextViewText(R.id.list_row_title, account.getAccountName());
            rv.setTextColor(R.id.list_row_title, Color.BLACK);
            rv.setTextViewText(R.id.list_row_amount,
                    MintFormatUtils.formatCurrencyWithLeadZero(amount));
            rv.setTextColor(R.id.list_row_amount,
                    (amount > 0 ? MintConstants.COLOR_GOOD : Color.BLACK));
    
            AccountDto.AccountType acType = account.getAccountType();
            // These account types deep-link to transactions filtered by account id; any other type
            // swaps the builder for the accounts deep link with the cross-list type set to "all".
            if (AccountDto.AccountType.BANK.equals(acType)
                    || AccountDto.AccountType.BILL.equals(acType)
                    || AccountDto.AccountType.CASH.equals(acType)
                    || AccountDto.AccountType.CREDIT.equals(acType)
                    || AccountDto.AccountType.INVESTMENT.equals(acType)) {
                builder.appendQueryParameter("account", Long.toString(account.getId()));
                intent.putExtra("breadCrumbs", account.getAccountName());
            } else {
                builder = BaseWidgetProvider.buildUri(MintExternalFilterActivity.DeepLink.URI_ACCOUNTS.path);
                intent.putExtra(MintConstants.BUNDLE_ACCOUNT_XLIST_TYPE, "all");
            }
        }
		// Built after the branch, so a swapped-in accounts builder is the one attached.
		intent.setData(builder.build());
		rv.setOnClickFillInIntent(R.id.list_row, intent);

		return rv;
	}

	public RemoteViews getLoadingView() {
		// You can create a custom loading view (for instance when getViewAt()
		// is slow.) If you
		// return null here, you will get the default loading view.
		return null;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public long getItemId(int position) {
		// Ids are plain row positions, so the total row always has id 0.
		return position;
	}

	public boolean hasStableIds() {
		return true;
	}

	public void onDataSetChanged() {
		// Reloads and re-sorts the accounts when the list data is reported changed, as
		// updateListWidget does after each update.
		getData();
	}

}
