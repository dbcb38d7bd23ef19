/*
 * Shows a FilterSpec's criteria as stacked rows: for accounts, categories, tags and merchants,
 * each non-empty list becomes one ExpandableTextView whose text is a label string, a space and the
 * names joined by commas. setFilterSpec drives it all; account and category ids are turned into
 * names through the DAO singletons, while tags and merchants come from the spec as they are.
 */
package com.lorlemex.core.comp;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lorlemex.core.R;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.util.FilterSpec;

public class FilterSubtitlesLayout extends LinearLayout {
  FilterSpec filterSpec;

  public FilterSubtitlesLayout(Context context) {
    super(context);
    init();
  }

  public FilterSubtitlesLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }
  
  public FilterSubtitlesLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs);
    init();
  }
  
  private void init() {
    setOrientation(VERTICAL);
  }
  
  public void setFilterSpec(FilterSpec newSpec) {
    // Compared by reference: passing the same spec object again, even after changing it, rebuilds
    // nothing. Passing null clears the rows.
    if (newSpec != filterSpec) {
      if (filterSpec != null) {
        removeAllViews();
      }
      filterSpec = newSpec;
      if (newSpec != null) {
        addSubtitle(R.string.mint_incl_acct, getAccountNames());
        addSubtitle(R.string.mint_incl_cat, getCategoryNames());
        addSubtitle(R.string.mint_incl_tags, newSpec.getTags());
        addSubtitle(R.string.mint_merchant_matches, getMerchantNames());
      }
    }
  }
  
  private CharSequence[] getAccountNames() {
    long[] accountIds = filterSpec.getAccountIds();
    // Null or empty id arrays give null, which addSubtitle treats as nothing to show; otherwise
    // there is one name per id, in the same order.
    int acctCount = accountIds == null ? 0 : accountIds.length;
    CharSequence[] result = null;
    if (acctCount > 0) {
      result = new CharSequence[acctCount];
      for (int iAcct = 0; iAcct < acctCount; iAcct++) {
        result[iAcct] = AccountDao.getInstance().getAccountName(accountIds[iAcct]);
      }
    }
    return result;
  }
  
  private CharSequence[] getCategoryNames() {
    long[] categoryIds = filterSpec.getCategoriesIncluded();
    int catCount = categoryIds == null ? 0 : categoryIds.length;
    CharSequence[] result = null;
    if (catCount > 0) {
      CategoryDao catDao = CategoryDao.getInstance();
      result = new CharSequence[catCount];
      for (int iCat = 0; iCat < catCount; iCat++) {
        result[iCat] = catDao.getCategoryNameForId(categoryIds[iCat], true);
      }
    }
    return result;
  }
  
  private CharSequence[] getMerchantNames() {
    return filterSpec.getMerchants();
  }
  
  private void addSubtitle(int labelId, CharSequence[] subtitlesArray) {
    // Null entries are skipped, e.g. ["A", null, "B"] gives the label, then "A, B"; if every entry
    // is null no row is added.
    if (subtitlesArray != null && subtitlesArray.length != 0) {
      // The context must be an Activity, or this cast throws.
      Activity activity = (Activity) getContext();
      LayoutInflater inflater = activity.getLayoutInflater();
      SpannableStringBuilder text = new SpannableStringBuilder();
      text.append(activity.getString(labelId));
      text.append(' ');
      boolean first = true;
      for (CharSequence subtitle : subtitlesArray) {
        if (subtitle != null) {
          if (first) {
            first = false;
          } else {
            text.append(", ");
          }
          text.append(subtitle);
        }
      }
      if (!first) {
        ExpandableTextView etv = (ExpandableTextView) inflater.inflate(R.layout.mint_filter_subtitle, null);
        etv.setFullText(text);    			
        addView(etv);
      }
    }
  }
}
