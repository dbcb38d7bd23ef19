/*
 * Shows a single list that mixes AccountDto entries, drawn as checkable rows, with
 * AccountDto.AccountType entries, drawn as section banners. The caller supplies the list already
 * in display order, together with the id of the account that should carry the checkmark.
 * getItemViewType splits entries into the two view types that getViewTypeCount reports, and
 * getView relies on that split when it reuses a recycled view and reads its ViewHolder from the
 * tag.
 */
package com.lorlemex.core.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.data.mm.dto.AccountDto;

import java.util.ArrayList;
import java.util.List;

/**
 * listadapter that displays a list of accounts and headers for the each account type
 */
public class AccountChooserAdapter
    extends BaseAdapter
{

  private final LayoutInflater _inflater;

  /**
   * Holds the list as passed to the constructor; an entry's position in it also serves as its item
   * id.
   */
  private List<Object> _fullList = new ArrayList<Object>();

  private long selectedAcctId;

  public AccountChooserAdapter(Context context, List<Object> fullList, long selectedAcctId)
  {
    _inflater = LayoutInflater.from(context);
    _fullList = fullList;
    this.selectedAcctId = selectedAcctId;
  }

  @Override
  public int getCount()
  {
    return _fullList.size();
  }

  @Override
  public Object getItem(int position)
  {
    return _fullList.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    Object listObject = _fullList.get(position);
    
    if (listObject instanceof AccountDto)
    {
      ViewHolder holder;
      // Inflate and look up the child views only for a new row; recycled rows already carry their
      // ViewHolder in the tag.
      if (convertView == null)
      {
        convertView = _inflater.inflate(R.layout.mint_list_row_check, null);
        holder = new ViewHolder();
        holder.accountName = (TextView) convertView.findViewById(R.id.list_row_title);
        holder.checkmark = (TextView) convertView.findViewById(R.id.list_row_check);
        convertView.setTag(holder);
      }
      else
      {
        holder = (ViewHolder) convertView.getTag();
      }

      final AccountDto acct = (AccountDto)listObject;
      holder.accountName.setText(acct.getAccountName());
      // Only the account whose id equals selectedAcctId shows the checkmark; INVISIBLE rather than
      // GONE keeps the checkmark's space in every row.
      boolean isChecked = (acct != null && acct.getId() == selectedAcctId);
      holder.checkmark.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);      
    }
    
    else if (listObject instanceof AccountDto.AccountType)
    {
      ViewHolder holder;
      if (convertView == null)
      {
        convertView = _inflater.inflate(R.layout.mint_list_banner, null);
        // Banner rows fill in only accountName, so checkmark stays null in their holder.
        holder = new ViewHolder();
        holder.accountName = (TextView) convertView.findViewById(R.id.list_banner_text);
        convertView.setTag(holder);
      }
      else
      {
        holder = (ViewHolder) convertView.getTag();
      }

      final AccountDto.AccountType acctType = (AccountDto.AccountType)_fullList.get(position);
      // getDisplayId is used as a string resource id and resolved through the parent's context.
      holder.accountName.setText(parent.getContext().getString(acctType.getDisplayId()));
    }
    
    return convertView;
  }

  @Override
  public int getViewTypeCount()
  {
    return 2;
  }

  @Override
  public int getItemViewType(int position)
  {
    Object listObject = _fullList.get(position);
    // Anything that is not an AccountDto, such as a type banner, gets view type 1.
    int type = 1;
    if (listObject instanceof AccountDto)
    {
      type = 0;
    }
    return type;
  }

  @SuppressWarnings("unused")
  private class ViewHolder
  {
    public TextView accountName;
    public TextView checkmark;
  }

}
