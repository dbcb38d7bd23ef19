/*
 * Adapts a mixed list of FiDto rows, FiListDialogHelper.Banner headers, plain strings, GetMore
 * rows and any other object, which is shown as a searching row. getItemViewType maps each item's
 * class to a type index, and getView inflates rowLayoutIds[type] for new rows and sets the title
 * or banner text.
 */
package com.lorlemex.core.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.data.dto.FiDto;

import java.util.List;

public class FiListAdapter extends ArrayAdapter<Object>
{
  private LayoutInflater mInflater = null;

  private static final int TYPE_ITEM = 0;
  private static final int TYPE_BANNER = 1;
  private static final int TYPE_MORE = 2;
  private static final int TYPE_SEARCHING = 3;
  private static final int TYPE_TEXT = 4;
  
  /**
   * The order must match the TYPE_ values, because the type is used as the array index; items and
   * text rows share one layout.
   */
  private static final int rowLayoutIds[] =                           // indexed by --> type
  {
    R.layout.mint_list_row_1,         // TYPE_ITEM
    R.layout.mint_list_banner,        // TYPE_BANNER
    R.layout.mint_fi_list_more,       // TYPE_MORE
    R.layout.mint_fi_list_searching,  // TYPE_SEARCHING
    R.layout.mint_list_row_1          // TYPE_TEXT
  };
  
  public FiListAdapter(Context context, List<Object> listData) 
  {
     super(context, R.layout.mint_list_row_1, listData);
  }
  
  /**
   * Reports five types, one per array entry, so the list recycles a view only into a row of the
   * same type.
   */
  @Override
  public int getViewTypeCount() {
      return rowLayoutIds.length;
  }
  
  @Override
  public View getView(int pos, View convertView, ViewGroup parent)
  {
    View view;
    final Object obj;
    int type = getItemViewType(pos);
    obj = getItem(pos);    
    // A recycled view already has the layout for this type, so it is reused without inflating.
    if (convertView == null)
    {
        mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = mInflater.inflate(rowLayoutIds[type], null);
    }
    else  // reuse convertView
    {
        view = convertView;
    }
    
    switch (type)
    {
    case TYPE_BANNER:
      FiListDialogHelper.Banner banner = (FiListDialogHelper.Banner) obj;
      TextView tv = (TextView) view.findViewById(R.id.list_banner_text);
      tv.setText(banner.getText()); 
      break;
    case TYPE_ITEM:
      FiDto dto = (FiDto) obj;
      tv = (TextView) view.findViewById(R.id.list_row_title);
      tv.setText(dto.getFiName());
      break;
    // Strings fill the row layout's title, and control then reaches the shared break below.
    case TYPE_TEXT:
      String s = (String) obj;
      tv = (TextView) view.findViewById(R.id.list_row_title);
      tv.setText(s);
      
    case TYPE_MORE:
    case TYPE_SEARCHING:
      // no action needed
      break;
    }
    
    return view;
  }
  
  @Override
  public int getItemViewType(int position) 
  {
    int typeId;
    final Object obj = getItem(position);      

    // Checks run in order, and anything unmatched, including null, becomes TYPE_SEARCHING.
    if (obj instanceof FiDto)
      typeId = TYPE_ITEM;
    else if (obj instanceof FiListDialogHelper.Banner)
      typeId = TYPE_BANNER;
    else if (obj instanceof String)
      typeId = TYPE_TEXT;
    else if (obj instanceof FiListDialogHelper.GetMore)
      typeId = TYPE_MORE;
    else
      typeId = TYPE_SEARCHING;
    
    return typeId;
  }
  
}
