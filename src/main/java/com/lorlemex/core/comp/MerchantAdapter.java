/*
 * Backs the merchant list with four kinds of row: section headers, nearby place results, known
 * merchants and a create entry. Each nested ListItem subclass reports a view type that indexes
 * layoutIds and builds a SimpleMerchantInfo when tapped. The base createInfo fills in the name,
 * the default category and an optional location, and subclasses overwrite fields from their own
 * source. setItems replaces the whole list at once and triggers a redraw.
 */
package com.lorlemex.core.comp;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.data.dto.GooglePlacesDto;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.SimpleMerchantInfo;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class MerchantAdapter extends BaseAdapter {
   /**
    * View type codes. Each one is also an index into layoutIds, so the order of the two must match
    * and every value must stay below ITEM_TYPE_COUNT.
    */
   private static final int ITEM_TYPE_HEADER = 0;
   private static final int ITEM_TYPE_GOOGLE_PLACE = 1;
   private static final int ITEM_TYPE_MERCHANT = 2;
   private static final int ITEM_TYPE_CREATE = 3;

   /**
    * Returned by getViewTypeCount so the list keeps a separate pool of recycled views per type.
    * Adding a type without raising this count would hand back rows of the wrong layout.
    */
   private static final int ITEM_TYPE_COUNT = 4;

   /**
    * Indexed by item type. The last three types share one row layout and differ only in how their
    * text is filled.
    */
   final private static int[] layoutIds = {
      R.layout.mint_merchant_row_header,
      R.layout.mint_merchant_row,
      R.layout.mint_merchant_row,
      R.layout.mint_merchant_row
   };

   private LayoutInflater inflater;
   /**
    * setItems assigns the caller's list here directly, so later changes the caller makes to that
    * list show up in the adapter.
    */
   private List<ListItem> items;

   public MerchantAdapter(Context context) {
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      items = new ArrayList<ListItem>();
   }
   
   public int getCount() {
      return items.size();
   }
   
   public ListItem getItem(int position) {
      return items.get(position);
   }

   public long getItemId(int position) {
      // Ids are just positions, so an id does not stay attached to an item after setItems changes
      // the order.
      return position;
   }
   
   public int getViewTypeCount() {
      return ITEM_TYPE_COUNT;
   }
   
   /**
    * The type comes from the item itself, which is what lets getView cast safely to the matching
    * subclass.
    */
   public int getItemViewType(int position) {
      ListItem item = getItem(position); 
      return item.getItemType();
   }
   
   public View getView(int position, View convertView, ViewGroup parent) {
      final int type = getItemViewType(position);
      if(convertView == null) {
         // The list only supplies a recycled view of the same view type, so a view is inflated
         // only when none is given.
         convertView = inflater.inflate(layoutIds[type], null);
      }

      ListItem item = getItem(position);

      switch(type) {
      case ITEM_TYPE_HEADER: {
         HeaderItem header = (HeaderItem) item;
         TextView tv = (TextView) convertView.findViewById(R.id.title);
         tv.setText(header.title);
         // The logo view is optional in the header layout, so a missing one is tolerated. It is
         // shown only for the places section header.
         View loggoV = convertView.findViewById(R.id.loggo);
         if(loggoV != null) {
            loggoV.setVisibility(header.isGooglePlaces? View.VISIBLE : View.GONE);
         }
         // Taps on headers still reach the picker, but HeaderItem.createInfo returns null, so
         // nothing is selected.
         convertView.setClickable(false);
         break; }
      
      case ITEM_TYPE_GOOGLE_PLACE:
      case ITEM_TYPE_MERCHANT:
      case ITEM_TYPE_CREATE:
         // Every non-header row shows getTitle in the same text view. For CreateItem that title is
         // a formatted prompt, not the raw name.
         TextView tv = (TextView) convertView.findViewById(R.id.text);
         tv.setText(item.getTitle());
         break;
         
      }
      return convertView;
   }

   /**
    * The picker calls this from buildList, which runs either from a posted Runnable or from a text
    * change callback.
    */
   public void setItems(List<ListItem> newItems) {
      items = newItems;
      notifyDataSetChanged();
   }

   public static abstract class ListItem {
      abstract public int getItemType();
      abstract public String getTitle();
      
      /**
       * Default result for a tap. The merchant name comes from getTitle and the category from
       * CategoryDao's default, if one exists. Coordinates and accuracy are copied from defLocation
       * only when it is non-null; otherwise they stay unset.
       */
      protected SimpleMerchantInfo createInfo(Location defLocation) {
         SimpleMerchantInfo info = new SimpleMerchantInfo();
         info.setMerchantName(getTitle());
         CategoryDao catHandle = CategoryDao.getInstance();
         CategoryDto defCategory = catHandle.getDefault();
         if(defCategory != null) {
            info.setCategoryId(defCategory.getId());
            info.setCategoryName(defCategory.getCategoryName());
            info.setCategoryFamily(defCategory.getCategoryFamily());
         }
   
         if(defLocation != null) {
            info.setLatitude(defLocation.getLatitude());
            info.setLongitude(defLocation.getLongitude());
            info.setAccuracy(defLocation.getAccuracy());
         }
         return info;
      }
   }

   public static class HeaderItem extends ListItem {
      public String title;
      public boolean isGooglePlaces;
      
      public HeaderItem(String title, boolean isGooglePlaces) {
         this.title = title;
         this.isGooglePlaces = isGooglePlaces;
      }
      
      @Override
      public int getItemType() {
         return ITEM_TYPE_HEADER;
      }

      @Override
      public String getTitle() {
         return title;
      }

      /**
       * Returns null so that tapping a header selects nothing.
       */
      @Override
      public SimpleMerchantInfo createInfo(Location location) {
         return null;
      }
   }

   public static class MerchantItem extends ListItem {
      public TxnDto txn;
      public String merchant;
      
      public MerchantItem(TxnDto txn) {
         this.txn = txn;
      }
      
      public MerchantItem(String merchant) {
         this.merchant = merchant;
      }

      @Override
      public int getItemType() {
         return ITEM_TYPE_MERCHANT;
      }

      @Override
      public String getTitle() {
         // A free-text merchant takes precedence over the transaction description. With neither
         // set, the title is null.
         return merchant != null? merchant : txn != null? txn.getDescription() : null;
      }
      
      @Override
      public SimpleMerchantInfo createInfo(Location defLocation) {
         // Starts from the defaults, then a transaction overrides the name, accuracy and
         // coordinates. Its category replaces the default only when its id is non-zero.
         SimpleMerchantInfo info = super.createInfo(defLocation);
         if(txn != null) {
            info.setMerchantName(txn.getDescription());
            info.setAccuracy(txn.getAccuracy());
            info.setLatitude(txn.getLatitudeDouble());
            info.setLongitude(txn.getLongitudeDouble());
            if(txn.getCategoryId() != 0) {
               info.setCategoryId(txn.getCategoryId());
               info.setCategoryName(txn.getCategoryName());
               info.setCategoryFamily(txn.getCategoryFamily());
            }
         }
         return info;
      }

   }

   public static class GooglePlacesItem extends ListItem {
      GooglePlacesDto place;
      
      public GooglePlacesItem(GooglePlacesDto place) {
         this.place = place;
      }

      @Override
      public int getItemType() {
         return ITEM_TYPE_GOOGLE_PLACE;
      }

      @Override
      public String getTitle() {
         return place.getName();
      }

      @Override
      public SimpleMerchantInfo createInfo(Location defLocation) {
         // Passes null so the base method skips the device coordinates, which are then taken from
         // the place. Accuracy still comes from defLocation. The category family stays the default
         // one, because only the id and name are copied, and only when the place's category id is
         // non-zero.
         SimpleMerchantInfo info = super.createInfo(null);
         info.setLatitude(place.getLocation().getLatitude());
         info.setLongitude(place.getLocation().getLongitude());
         info.setAccuracy(defLocation.getAccuracy());
         if(place.getCategoryId() != 0L) {
            info.setCategoryId(place.getCategoryId());
            info.setCategoryName(place.getCategoryName());
         }
         return info;
      }
   }

   public static class CreateItem extends ListItem {
      public String name;
      
      public CreateItem(String name) {
         this.name = name;
      }

      @Override
      public int getItemType() {
         return ITEM_TYPE_CREATE;
      }

      @Override
      public String getTitle() {
         // Substitutes name into the localized create-merchant string through MessageFormat
         // placeholders.
         return MessageFormat.format(App.getInstance().getString(R.string.mint_create_merchant), name);
      }
      
      @Override
      public SimpleMerchantInfo createInfo(Location defLocation) {
         // Replaces the formatted prompt that the base method took from getTitle with the plain
         // typed name.
         SimpleMerchantInfo info = super.createInfo(defLocation);
         info.setMerchantName(name);
         return info;
      }
   }
}
