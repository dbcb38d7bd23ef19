/*
 * Renders a list of rows built from ListItem subclasses that the caller adds in display order.
 * Each item's itemType picks its layout from layoutIds, its branch in getView and, through
 * getItemViewType, the pool that recycled views come from. Account rows show the balance, the
 * institution name or error headline, and the time since the last update. The all-accounts row
 * sums every AccountItem in the list. On error rows, a swipe menu's first child is tagged with its
 * AccountDto so that onClick can open the detail screen for that account's login.
 */
package com.lorlemex.core.account;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.comp.SwipeMenu;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.mm.dto.AccountDto;
import com.lorlemex.data.mm.dto.FiLoginDto;
import com.lorlemex.data.util.DataConstants;
import com.lorlemex.data.util.MintFormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Mint Account List item adapter
 */
public class AccountListAdapter extends BaseAdapter implements View.OnClickListener, DataConstants.Rounding
{
  final LayoutInflater inflater;
  private final List<ListItem> itemList = new ArrayList<ListItem>();
  /**
   * When true, account type names in banners and type rows are upper-cased.
   */
  private boolean allCapsBanners;
  /**
   * Layout resource inflated for ITEM_TYPE_ERROR items in place of a layoutIds entry.
   */
  private int errorLayout;
  /**
   * Enables wiring of the swipe menu's fix item on error account rows.
   */
  private boolean allowSwipeToFix;
  private final Context context;

  /**
   * These values are indices into layoutIds and also view type numbers, so they must stay
   * contiguous from 0 and match the order of layoutIds.
   */
  static final int ITEM_TYPE_ACCOUNT_GOOD = 0;
  static final int ITEM_TYPE_ACCOUNT_ERROR = 1;
  static final int ITEM_TYPE_ACCOUNT_TYPE = 2;
  static final int ITEM_TYPE_ACCOUNT_TYPE_BALANCE = 3;
  static final int ITEM_TYPE_ACCOUNT_TYPE_ROW = 4;
  static final int ITEM_TYPE_ALL_ACCOUNTS = 5;
  static final int ITEM_TYPE_ERROR = 6;
  
  /**
   * The last entry is 0 because ITEM_TYPE_ERROR rows inflate errorLayout instead.
   */
  private static int[] layoutIds = { 
    R.layout.mint_list_row_4, 
    R.layout.mint_account_row_error,
    R.layout.mint_account_banner, 
    R.layout.mint_account_banner_balance,
    R.layout.mint_account_type_row,
    R.layout.mint_account_row_all,
    0
  };

  /**
   * Seven layout entries give seven view types, one for each ITEM_TYPE constant.
   */
  private static final int ITEM_TYPE_COUNT = AccountListAdapter.layoutIds.length;

  /**
   * Which fields are set depends on the layout: lastUpdateTime only for account rows, and amount
   * is absent on plain type banners.
   */
  private static class ViewHolder
  {
    public TextView accountName;
    public TextView accountDesc;
    public TextView amount;
    public TextView lastUpdateTime;
  }
  
  public static class ListItem
  {
    /**
     * A bare ListItem keeps this default and renders as the all-accounts summary row.
     */
    public int itemType = ITEM_TYPE_ALL_ACCOUNTS;
  }
  
  public static class AccountItem extends ListItem
  {
    public boolean hasError;
    public boolean isHost;
    public AccountDto accountDto;
    
    public AccountItem(AccountDto aAccountDto, FiLoginDto loginDto)
    {
      accountDto = aAccountDto;
      // A row counts as an error when its login is frozen or the account has a non-empty error
      // headline; for example, an empty headline on an unfrozen login gives a good row.
      hasError = loginDto.isFrozen() || !TextUtils.isEmpty(aAccountDto.getErrorStringHeadline());
      isHost = loginDto.isHost();
      if (hasError) {
        itemType = ITEM_TYPE_ACCOUNT_ERROR;
      } else {
        itemType = ITEM_TYPE_ACCOUNT_GOOD; 
      }
    }
  }

  public static class ErrorItem extends ListItem
  {
    public AccountItem accountItem;

    /**
     * Produces a row drawn only from errorLayout; getView binds no data from the wrapped item.
     */
    public ErrorItem(AccountItem item)
    {
      itemType = ITEM_TYPE_ERROR;
      accountItem = item; 
    }
  }

  public static class TypeItem extends ListItem
  {
    public AccountDto.AccountType accountType;
    public List<AccountDto> accounts;
    public double balance;
    public int errorCount;

    /**
     * Plain banner without a balance; balance and errorCount stay 0.
     */
    public TypeItem(AccountDto.AccountType accountType, List<AccountDto> accounts)
    {
      itemType = ITEM_TYPE_ACCOUNT_TYPE;
      this.accountType = accountType;
      this.accounts = accounts;
    }
    
    public TypeItem(AccountDto.AccountType accountType, List<AccountDto> accounts, double balance, int errorCount, boolean banner)
    {
      // banner selects the banner layout with an amount; otherwise the item renders as a type row
      // with title and amount.
      itemType = banner ? ITEM_TYPE_ACCOUNT_TYPE_BALANCE : ITEM_TYPE_ACCOUNT_TYPE_ROW;
      this.accountType = accountType;
      this.accounts = accounts;
      this.balance = balance;
      this.errorCount = errorCount;
    }
  }
  
  public AccountListAdapter(Context aContext, boolean aAllCapsBanners, int aErrorLayout, boolean aAllowSwipeToFix)
  {
    context = aContext;
    inflater = LayoutInflater.from(aContext);
    allCapsBanners = aAllCapsBanners;
    errorLayout = aErrorLayout;
    allowSwipeToFix = aAllowSwipeToFix;
  }
  
  /**
   * Appends the item and returns its index, for example 0 on an empty adapter. Neither add method
   * notifies observers, so a visible list picks up the change only after notifyDataSetChanged.
   */
  public int add(ListItem item)
  {
    int index = itemList.size();
    itemList.add(item);
    return index;
  }
  
  /**
   * Inserting shifts every later item, so indices returned earlier by add no longer point at the
   * same items.
   */
  public void add(int index, ListItem item)
  {
    itemList.add(index, item);
  }
  

  @Override
  public int getCount()
  {
    return itemList.size();
  }

  @Override
  public ListItem getItem(int position)
  {
    return itemList.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public int getViewTypeCount()
  {
    return ITEM_TYPE_COUNT;
  }
  
  @Override
  public int getItemViewType(int position)
  {
    return itemList.get(position).itemType;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder holder;
    Resources res = context.getResources();

    ListItem listItem = itemList.get(position);
    int type = listItem.itemType;
    
    switch (type)
    {
      case ITEM_TYPE_ALL_ACCOUNTS:
        if (convertView == null)
        {
          convertView = inflater.inflate(layoutIds[type], null);
          holder = new ViewHolder();
          holder.accountName = (TextView) convertView.findViewById(R.id.list_row_title);
          holder.accountDesc = (TextView) convertView.findViewById(R.id.list_row_subtitle);
          holder.amount = (TextView) convertView.findViewById(R.id.list_row_amount);
          convertView.setTag(holder);
        }
        else
        {
          holder = (ViewHolder) convertView.getTag();
        }
  
        // Recycled views may carry state from an earlier bind, so visibility is reset first.
        setHolderDefaults(holder);
        holder.accountName.setText(res.getString(R.string.mint_all_accounts));
        holder.accountDesc.setText(res.getString(R.string.mint_all_transactions));
        holder.accountName.setTextColor(res.getColor(R.color.mint_list_row_text_special));
        double allBal = 0;
        // Sums balances over the whole list, both good and error account items, wherever they sit;
        // for example, 100 and -40 give 60, shown in the good color.
        for (ListItem li: itemList)
        {
          if (li instanceof AccountItem) {
            allBal += ((AccountItem)li).accountDto.getBalance().doubleValue();
          }
        }
        holder.amount.setText(MintFormatUtils.formatCurrencyWithLeadZero(allBal));
        // Only a positive total gets the good color; zero and negative totals are black.
        holder.amount.setTextColor(allBal > 0 ? MintConstants.COLOR_GOOD : Color.BLACK);
        break;
        
      case ITEM_TYPE_ACCOUNT_GOOD:
      case ITEM_TYPE_ACCOUNT_ERROR:
        if (convertView == null)
        {
          convertView = inflater.inflate(layoutIds[type], null);
          holder = new ViewHolder();
          holder.accountName = (TextView) convertView
              .findViewById(R.id.list_row_title);
          holder.accountDesc = (TextView) convertView
              .findViewById(R.id.list_row_subtitle);
          holder.amount = (TextView) convertView.findViewById(R.id.list_row_amount);
          holder.lastUpdateTime = (TextView) convertView.findViewById(R.id.list_row_date);
          convertView.setTag(holder);
        }
        else
        {
          holder = (ViewHolder) convertView.getTag();
        }
        
        setHolderDefaults(holder);
        // The AccountItem constructor is what sets both account types, so the item is cast to
        // AccountItem here.
        AccountDto acct = ((AccountItem)listItem).accountDto;
        holder.accountName.setText(acct.getAccountName());
        holder.accountDesc.setText(acct.getFiName());
        double balance = acct.getBalance().doubleValue();
        holder.amount.setText(MintFormatUtils.formatCurrencyWithLeadZero(balance));
        holder.amount.setTextColor((balance > 0 ? MintConstants.COLOR_GOOD : Color.BLACK));
        
        // Error rows replace the subtitle with the headline, or with the inactive label when the
        // headline is empty. Because views are recycled only within their own type, the error
        // color never carries over into good rows.
        if (type == ITEM_TYPE_ACCOUNT_ERROR) {
          String str = acct.getErrorStringHeadline();
          if (str != null && str.length() > 0) {
            holder.accountDesc.setText(acct.getErrorStringHeadline());
          } else {
            holder.accountDesc.setText(res.getString(R.string.mint_inactive_account_state));
          }
          holder.accountDesc.setTextColor(res.getColor(R.color.mint_error_text));
          
          if (allowSwipeToFix)
          {
            // Wire up the swipe menu's fix item if the layout has one.
            final SwipeMenu menu  = (SwipeMenu) convertView.findViewById(R.id.swipe_menu);
            // Layouts without a swipe_menu view return null and skip this step. Re-tagging on each
            // bind replaces the account left over from a recycled row.
            if (menu != null) {
              menu.setListener(this);
              View fixIt = menu.getChildAt(0);
              fixIt.setTag(acct);
            }
          }          
        }
        
        long ts = acct.getLastModified();
        // A last-modified time of 0 falls back to the last-updated time.
        if (ts == 0) {
          ts = acct.getLastUpdatedTime();
        }
        String timeDiff = MintFormatUtils.formatTimeDifference(ts);
        
        // Accounts flagged by isZillow get a fixed prefix before the time difference.
        if (acct.isZillow())
        {
          holder.lastUpdateTime.setText("Zestimate from " + timeDiff);
        }
        else
        {
          holder.lastUpdateTime.setText(timeDiff);
        }
        break;
        
      case ITEM_TYPE_ACCOUNT_TYPE:
      case ITEM_TYPE_ACCOUNT_TYPE_BALANCE:
        if (convertView == null)
        {
          convertView = inflater.inflate(layoutIds[type], null);
          holder = new ViewHolder();
          holder.accountName = (TextView) convertView.findViewById(R.id.list_banner_text);
          // Only the balance banner looks up an amount view; plain banners leave it null, which
          // the check below relies on.
          if (type == ITEM_TYPE_ACCOUNT_TYPE_BALANCE) {
            holder.amount = (TextView) convertView.findViewById(R.id.list_banner_amount);
          }
          convertView.setTag(holder);
        }
        else
        {
          holder = (ViewHolder) convertView.getTag();
        }
        
        final TypeItem typeItem = (TypeItem)listItem;
        String atype = context.getString(typeItem.accountType.getDisplayId());
        // toUpperCase uses the default locale.
        if (allCapsBanners) {
          atype = atype.toUpperCase();
        }
        holder.accountName.setText(atype);
        if (holder.amount != null) {
          holder.amount.setText(MintFormatUtils.formatCurrencyWithLeadZero(typeItem.balance));
        }
        convertView.setClickable(false);
        
        break;
        
      // Type rows always have an amount view, so no null check is needed here.
      case ITEM_TYPE_ACCOUNT_TYPE_ROW:
        if (convertView == null)
        {
          convertView = inflater.inflate(layoutIds[type], null);
          holder = new ViewHolder();
          holder.accountName = (TextView) convertView.findViewById(R.id.list_row_title);
          holder.amount = (TextView) convertView.findViewById(R.id.list_row_amount);
          convertView.setTag(holder);
        }
        else
        {
          holder = (ViewHolder) convertView.getTag();
        }
        
        TypeItem typeRow = (TypeItem)listItem;
        String rowName = context.getString(typeRow.accountType.getDisplayId());
        if (allCapsBanners) {
          rowName = rowName.toUpperCase();
        }
        holder.accountName.setText(rowName);
        holder.amount.setText(MintFormatUtils.formatCurrencyWithLeadZero(typeRow.balance));
        break;
        
      case ITEM_TYPE_ERROR:
        // Error rows bind no data, so a recycled view is returned as it is.
        if (convertView == null) {
          convertView = inflater.inflate(errorLayout, null);
        }
    }
    
    return convertView;
  }

  // UI button click handler
  @Override
  public void onClick(View v)
  {
    // The fix item in the swipe layout was clicked.  Get the tag off of the view, which is the AccountDto.
   final int id = v.getId();
    // Clicks are handled only for the swipe_to_fix view; any other view is ignored.
    if (id == R.id.swipe_to_fix)
    {
      final Object tag = v.getTag();
      // The tag is set when an error row is bound; anything else there is treated as a broken
      // invariant.
      if (!(tag instanceof AccountDto))
      {
        throw new IllegalStateException("Swipe menu tag must be AccountDTO");
      }

      final AccountDto account = (AccountDto) v.getTag();

      // Open the FI detail screen for the account's login.
      Intent intent = new Intent();
      // The detail screen receives the account's login id, and its class name comes from
      // MintConstants.
      intent.putExtra("fiLoginId", account.getFiLoginId());
      intent.setClassName(context, MintConstants.ACTIVITY_FI_DETAIL);
      context.startActivity(intent);
    }
  }
  
  /**
   * Restores the amount and, where the layout has one, the update time to visible. The
   * all-accounts holder has no lastUpdateTime, hence the null check.
   */
  private void setHolderDefaults(ViewHolder holder)
  {
    holder.amount.setVisibility(View.VISIBLE);
    if (holder.lastUpdateTime != null) {
      holder.lastUpdateTime.setVisibility(View.VISIBLE);
    }
  }  
}
