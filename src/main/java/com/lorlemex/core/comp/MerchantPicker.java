/*
 * Lets the user type or pick a merchant, with an EditText filtering a ListView fed by
 * MerchantAdapter. Setting the listener starts getData on a worker thread. It loads all merchant
 * names, the manual transactions sorted newest first and, when a location is known, nearby places,
 * then posts buildList to the core handler. Once data has arrived, every text change rebuilds the
 * recent, nearby and all-merchant sections and the create row. A tap hands the item's
 * SimpleMerchantInfo to the listener, while Done or Enter report that nothing was selected.
 */
package com.lorlemex.core.comp;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.comp.MerchantAdapter.CreateItem;
import com.lorlemex.core.comp.MerchantAdapter.GooglePlacesItem;
import com.lorlemex.core.comp.MerchantAdapter.HeaderItem;
import com.lorlemex.core.comp.MerchantAdapter.ListItem;
import com.lorlemex.core.comp.MerchantAdapter.MerchantItem;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.GooglePlacesDto;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dao.TxnDao.TxnQueryResults;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.service.TxnService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.SimpleMerchantInfo;
import com.lorlemex.data.util.WorkerThreads;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MerchantPicker extends LinearLayout 
   implements android.widget.AdapterView.OnItemClickListener, View.OnClickListener, View.OnKeyListener, TextWatcher, Features 
{
   /**
    * When true, buildList shows only the nearby places section and, if needed, the create row.
    */
   protected boolean onlyPlaces = false;

   /**
    * Localized placeholder that is treated like an empty merchant name, both in populateUI and
    * when deciding on an exact match.
    */
   private final String blankString;
   /**
    * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
    */
   private static final String MERCHANT = "merchant";
   private static final String YODLEE = "yodlee";
   private static final String ACCOUNT = "account";
   private static final String ORIGINAL_MERCHANT = "original_merchant";

   static final String OMNITURE_PAGE_NAME = "merchant_chooser";
   /**
    * Caps only the recent-transactions section; the other sections are unlimited.
    */
   static final int SECTION_LIMIT = 4;
   private EditText merchantTV;
   private TextView descrTV1;
   private TextView descrTV2;
   private ListView listView;
   /**
    * The text the field was populated with. isSearch compares the current text against it.
    */
   private String originalMerchant;

   private String accountName = null;

   /**
    * Orders transactions by their distance from the picker's location field, which must be
    * non-null because it serves as both copy source and origin.
    */
   class DistanceComparator implements Comparator<TxnDto>{
      /**
       * Returns 0 if both objects are at exact same distance from location
       * Returns -1 if object1 is closer to location
       * Returns 1 if object1 is farther to location
       */
      public int compare(TxnDto txnDto1, TxnDto txnDto2) {

         // Copying location keeps its provider, then its latitude and longitude are replaced with
         // the transaction's coordinates.
         Location loc1 = new Location(location);
         loc1.setLatitude(txnDto1.getLatitudeDouble());
         loc1.setLongitude(txnDto1.getLongitudeDouble());

         Location loc2 = new Location(location);
         loc2.setLatitude(txnDto2.getLatitudeDouble());
         loc2.setLongitude(txnDto2.getLongitudeDouble());

         double distance1 = location.distanceTo(loc1);
         double distance2 = location.distanceTo(loc2);

         int order = 0;
         if(distance1 < distance2) {
            order = -1;
         } else if(distance1 > distance2) {
            order = 1;
         }
         return order;
      }
   }

   class PostedDateComparator implements Comparator<TxnDto>{
      /**
       * Orders by posted date, most recent first:
       * returns 0 if both objects have the same posted date,
       * a negative value if object1 is posted later,
       * a positive value if object1 is posted earlier.
       */
      public int compare(TxnDto txnDto1, TxnDto txnDto2) {
         return -(txnDto1.getDatePosted().compareTo(txnDto2.getDatePosted()));
      }
   }

   /**
    * getData writes recentTxns, allMerchants and googlePlaces on a worker thread. buildList reads
    * them on the handler thread after gotData is set.
    */
   List<TxnDto> recentTxns;
   List<String> allMerchants;

   private Location location;
   private MerchantAdapter adapter;
   /**
    * Stays false until the posted build runs, so text changes before that do not touch the list.
    */
   boolean gotData;
   List<GooglePlacesDto> googlePlaces;
   boolean isManual;
   MerchantPickerListener listener;

   public MerchantPicker(Context context) {
      this(context, null);
   }

   public MerchantPicker(Context context, AttributeSet attrs) {
      super(context, attrs);
      blankString = App.getInstance().getString(R.string.mint_blank_merchant);
      LayoutInflater inflater = LayoutInflater.from(context);
      View parentView = inflater.inflate(R.layout.mint_merchant_picker, this, true);
      merchantTV =  (EditText) parentView.findViewById(R.id.merchant_name);
      merchantTV.setOnKeyListener(this);
      merchantTV.addTextChangedListener(this);
      listView = (ListView) parentView.findViewById(R.id.merchant_list);
      listView.setOnItemClickListener(this);
      adapter = new MerchantAdapter(context);
      listView.setAdapter(adapter);

      descrTV1 = (TextView) parentView.findViewById(R.id.descr1);
      descrTV2 = (TextView) parentView.findViewById(R.id.descr2);

      View done = parentView.findViewById(R.id.done);
      done.setOnClickListener(this);
   }

   /**
    * Caches isManualTxn and starts the background load. Calling it again starts another load.
    */
   public void setMerchantPickerListener(MerchantPickerListener theListener) {
      listener = theListener;
      isManual = listener.isManualTxn();
      WorkerThreads.executors.execute(new Runnable() {
         @Override
         public void run() {
            getData();
         }
         
      });
   }

   /**
    * Lazily falls back to the last known device location, which may still be null.
    */
   public Location getLocation() {
      if(location == null) {
         setLocation(MintUtils.getLastKnownLocation(getContext()));
      }
      return location;
   }

   public void setLocation(Location pLocation) {
      location = pLocation;
   }

   public void setOnlyPlaces(boolean onlyOnce) {
      onlyPlaces = onlyOnce;
   }

   void getData() {
      TxnDao txnHandle = TxnDao.getInstance();

      allMerchants = txnHandle.getAllMerchants();

      TxnQueryResults qr = txnHandle.getAllManualTransactions();
      recentTxns = txnHandle.getDtos(qr.txnRefs);
      // Newest first, so the limit on the recent section keeps the latest entries.
      Collections.sort(recentTxns, new PostedDateComparator()); //sorting by posted date


      // getLocation may fill location here. When no location is found, googlePlaces keeps its
      // earlier value, which is null on the first load.
      if(getLocation() != null) {
         googlePlaces = TxnService.getGooglePlaces(location);
      }

      Runnable build = new Runnable() {
         public void run() {
            gotData = true;
            buildList();
         };
      };

      MintUtils.coreHandler.post(build);
   }

   @SuppressWarnings("unused")
   void buildList() {
      if(!gotData) {
         return;
      }
      Context context = getContext();
      List<ListItem> items = new ArrayList<ListItem>();
      Set<String> keys = new HashSet<String>();
      String mystring = getMerchant();
      mystring = mystring.trim();

      // filter is non-null only when the text differs from the original and is not blank. A null
      // filter matches every name.
      String filter = null;
      if(isSearch() && mystring.length() > 0) {
         filter = mystring.toLowerCase(Locale.US);
      }
      
      boolean exactMatch = false;
      // An empty or placeholder entry counts as already matched, so no create row is offered for
      // it.
      if(mystring.length() == 0 || mystring.equalsIgnoreCase(blankString)) {
         exactMatch = true;
      }

      //If there are manual merchants, add the most recent ones (upto SECTION_LIMIT)
      if(!onlyPlaces && recentTxns != null && recentTxns.size() > 0) {
         // Counts added rows, not scanned transactions, so duplicates skipped by shouldAdd do not
         // use up SECTION_LIMIT.
         int count = 0;
         for(final TxnDto txn: recentTxns) {
            String merchantName = txn.getDescription().toLowerCase(Locale.US);

            // filter and skip merchants already added
            if(shouldAdd(merchantName, filter, keys)) {
               // TextUtils.equals is false for a null filter, so exactMatch only changes here
               // during a real search.
               exactMatch |= TextUtils.equals(merchantName, filter);
               // Headers are added lazily, so a section whose entries are all filtered out gets no
               // header.
               if(count == 0) {
                  items.add(new HeaderItem(context.getString(R.string.mint_recent), false));
               }
               items.add(new MerchantItem(txn));

               count++;
               if(count == SECTION_LIMIT) {
                  break;
               }
            }
         }
      }

      // Places ignore onlyPlaces and SECTION_LIMIT but share the keys set, so a name already
      // listed as recent is not shown again.
      if(googlePlaces != null && googlePlaces.size() > 0) {
         int count = 0;
         for(final GooglePlacesDto place: googlePlaces) {
            String merchantName = place.getName().toLowerCase(Locale.US);

            // filter and skip places already added
            if(shouldAdd(merchantName, filter, keys)) {
               exactMatch |= TextUtils.equals(merchantName, filter);
               if(count == 0) {
                  items.add(new HeaderItem(context.getString(R.string.mint_google_local), true));
               }
               items.add(new GooglePlacesItem(place));

               count++;
            }
         }
      }

      //If there are merchants in the db, add them too
      boolean available = isSearch();
      // With no search, the full merchant list is shown. During a search it appears only for
      // non-blank text and is filtered by substring. For example, clearing an original "Cafe"
      // makes isSearch true with a null filter, which hides this section. This loop skips
      // shouldAdd, so names here can repeat names from earlier sections.
      if(!onlyPlaces && (!available || filter != null)) {
         int count = 0;
         for(String merchant: allMerchants) {
            String merchantName = merchant.toLowerCase(Locale.US);
            // filter is non-null whenever available is true at this point, so indexOf is never
            // given null.
            if (available && merchantName.indexOf(filter) < 0) {
               continue;
            }
            exactMatch |= TextUtils.equals(merchantName, filter);
            if(count == 0) {
               items.add(new HeaderItem(context.getString(R.string.mint_all_merchants), false));
            }
            items.add(new MerchantItem(merchant));

            count++;
         }
      }
      
      // Whenever no listed name equals the typed text (ignoring case), the trimmed text is offered
      // at the top. For example, "corner cafe" matches "corner cafe bakery" as a substring but not
      // exactly, so a create row for "corner cafe" is added.
      if(available && !exactMatch) {
         items.add(0, new CreateItem(mystring));
      }

      adapter.setItems(items);
   }

   /**
    * Returns true and records the name only when merchantName is new and contains the lowercase
    * filter, or the filter is null. Names rejected by the filter are not recorded.
    */
   private boolean shouldAdd(String merchantName, String inputFromTextField, Set<String> merchantSet) {
      boolean addMerchant = false;
      if(!merchantSet.contains(merchantName)) {
         if(inputFromTextField == null || merchantName.indexOf(inputFromTextField)>=0) {
            merchantSet.add(merchantName);
            addMerchant = true;
         }
      }
      return addMerchant;
   }

   @Override
   public void onClick(View clicked) {
      int id  = clicked.getId();
      
      switch(id) {
      case R.id.done:
         doneClicked();
         break;
      }
   }

   private void doneClicked() {
      listener.nothingSelected();
   }

   /**
    * Enter on key down ends picking with nothing selected and consumes the event. Other keys pass
    * through.
    */
   public boolean onKey(View v, int keyCode, KeyEvent event) {
      boolean ret = false;
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
         if (keyCode == KeyEvent.KEYCODE_ENTER) {
            doneClicked();
            ret = true;
         }
      }
      return ret;
   }

   /**
    * Skipped until the posted build has run, because buildList needs the loaded lists.
    */
   public void afterTextChanged(Editable txt) {
      if(gotData) {
         buildList();
      }
   }

   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   public void onTextChanged(CharSequence s, int start, int before, int count) {
   }

   /**
    * Headers give null and are ignored. Other items receive the current location field, which
    * getLocation may have filled.
    */
   public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
      ListItem item = this.adapter.getItem(position);
      SimpleMerchantInfo si = item.createInfo(location);
      if(si != null) {
         listener.merchantSelected(si);
      }
   }

   public String getMerchant() {
      return merchantTV.getText().toString();
   }

   /**
    * True when the trimmed text differs from the trimmed original. A null original is first
    * replaced by an empty string, so any non-blank text then counts as a search.
    */
   public boolean isSearch() {
      if(originalMerchant == null) {
         originalMerchant = "";
      }

      boolean sameStrings = TextUtils.equals(originalMerchant.trim(), getMerchant().trim());
      return !sameStrings;
   }

   /**
    * Saves the typed text, the second description line, the account name and the original merchant
    * so that restore can repopulate the UI.
    */
   public void onSaveInstanceState(Bundle state) {
      state.putString(MERCHANT, getMerchant());
      state.putString(YODLEE, descrTV2.getText().toString());
      state.putString(ACCOUNT, accountName);
      state.putString(ORIGINAL_MERCHANT, originalMerchant);
   }

   /**
    * populateUI resets originalMerchant to the restored text, so the saved original is applied
    * afterwards to keep isSearch comparing against the first value.
    */
   public void onRestoreInstanceState(Bundle inState) {
      populateUI(inState.getString(MERCHANT), inState.getString(YODLEE), inState.getString(ACCOUNT));

      String originalMerch = inState.getString(ORIGINAL_MERCHANT);
      if(originalMerch != null) {
         originalMerchant = originalMerch;
      }
   }

   /**
    * Sets the field and originalMerchant together, so isSearch is false right afterwards. A null
    * or placeholder name becomes empty. setText fires afterTextChanged, which rebuilds the list if
    * data has arrived.
    */
   public void populateUI(String merchant, String desc, String account) {
      if(merchant == null || merchant.equalsIgnoreCase(blankString)) {
         merchant = "";
      }
      
      originalMerchant = merchant;
      merchantTV.setText(merchant);
      // Manual transactions hide both description lines and skip the cursor and account setup, so
      // accountName keeps its earlier value.
      if (isManual) {
         descrTV1.setVisibility(View.GONE);
         descrTV2.setVisibility(View.GONE);
      } else {
         Editable txt = merchantTV.getEditableText();
         int pos = txt.length();
         // Places the cursor at the end of the text.
         Selection.setSelection(txt, pos);

         StringBuilder sb  = new StringBuilder();
         Context ctx = getContext();
         accountName = account;
         if(account != null) {
            sb.append(MessageFormat.format(ctx.getString(R.string.mint_appears_as_account), account));
         } else {
            sb.append(ctx.getString(R.string.mint_appears_as_no_account));
         }

         descrTV1.setText(sb.toString());
         // With no separate description, the second line repeats the merchant name.
         if(desc == null || desc.length() == 0) {
            descrTV2.setText(merchant);
         } else {
            descrTV2.setText(desc);
         }
      }
   }
}
