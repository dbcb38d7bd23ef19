/*
 * Turns a mixed list of alert and advice objects into Android list rows, picking a layout per item
 * kind and filling in the title, subtitle, icon and call-to-action for each row. The constructor
 * loads the items into the ArrayAdapter and records whether both kinds are present. getView binds
 * each row and tags it with a RowHolder, which onClick and onCreateContextMenu read back before
 * handing off to FeedUtils. The static formFeedList sorts raw feeds newest first and may put a
 * synthetic bad-login alert at the top. The host FeedListParent supplies the Activity,
 * context-menu registration and refresh.
 */
package com.lorlemex.core.feed;

import android.app.Activity;
import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintBitmapCache;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.FiLoginDao;
import com.lorlemex.data.mm.dto.AccountDto;
import com.lorlemex.data.mm.dto.AdviceDto;
import com.lorlemex.data.mm.dto.AlertDto;
import com.lorlemex.data.mm.dto.CategoryDto;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;

/**
 * ListAdapter implementation serving up Alert and Advice details.
 */
public class FeedListAdapter extends ArrayAdapter<Object> implements View.OnClickListener {
    /**
     * getItemViewType returns only 0, 1 or 2, so a count of 3 keeps every type inside the
     * 0..count-1 range that ListView requires for view recycling.
     */
    private final static int TYPE_COUNT = 3;
    private final static int TYPE_ALERT = 0;
    private final static int TYPE_ADVICE = 1;
    private final static int TYPE_ERROR = 2;

    private final FeedListParent feedListParent;
    private final LayoutInflater inflater;
    /**
     * The caller's list is kept as given and passed to FeedUtils.onContextItemSelected. The
     * adapter's own rows are added one by one in the constructor.
     */
    private final List<?> items;
    /**
     * True when alerts or advice are absent, which includes an empty list. The flag is forwarded
     * to FeedUtils when a context menu is built.
     */
    private final boolean homogenous;
    private final Activity activity;

    public interface FeedListParent {
        Activity getFeedListActivity();
        void refresh();

        /**
         * Placeholder for registerForContextMenu. We can't use
         * the method in this because this is not an Activity
         */
        void registerForContextMenu(View view);
    }

    public FeedListAdapter(FeedListParent feedListParent, List<?> items) {
        // The resource id is 0 because getView inflates its own layouts and never uses
        // ArrayAdapter's default row.
        super(feedListParent.getFeedListActivity(), 0);

        this.feedListParent = feedListParent;
        activity = feedListParent.getFeedListActivity();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;

        // Track whether alerts and/or advice are represented here
        boolean foundAlert = false;
        boolean foundAdvice = false;
        // Every item is added to the adapter in its given order, whether or not it is an alert or
        // advice. The flags only record which kinds were seen.
        for (Object item : items) {
            if (!foundAlert && item instanceof AlertDto) {
                foundAlert = true;
            }

            if (!foundAdvice && item instanceof AdviceDto) {
                foundAdvice = true;
            }

            add(item);
        }

        // The list is homogeneous if only alerts or only advice
        homogenous = !foundAlert || !foundAdvice;
    }

    public boolean isHomogenous() {
        return homogenous;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ListView hands back a recycled row of the same view type, so a non-null convertView
        // already has the right layout and listeners.
        View row = convertView;

        int type = getItemViewType(position);
        Object obj = getItem(position);

        // Create new View if necessary
        if (row == null) {
            // Alerts always use the row layout. Advice uses the row layout on tablets and the card
            // layout otherwise.
            switch (type) {
                case TYPE_ALERT :
                    row = inflater.inflate(R.layout.mint_feed_row, null);
                    break;

                case TYPE_ADVICE :
                    if (MintUtils.isTablet()) {
                        row = inflater.inflate(R.layout.mint_feed_row, null);
                    }
                    else {
                        row = inflater.inflate(R.layout.mint_feed_card, null);
                    }
                    break;
            }

            // The context menu and click listener are attached only when a row is first inflated.
            // A recycled row keeps them.
            feedListParent.registerForContextMenu(row);
            row.setOnClickListener(this);
        }

        // Plug in the underlying object so click events have access to it via the View.
        RowHolder holder = new RowHolder();
        holder.position = position;
        holder.data = obj;
        row.setTag(holder);

        // Fill in the View details
        TextView titleTV = (TextView) row.findViewById(R.id.list_row_title);
        TextView subtitleTV = (TextView) row.findViewById(R.id.list_row_subtitle);
        ImageView iconIV = (ImageView) row.findViewById(R.id.list_row_icon);

        if (type == TYPE_ALERT) {
            AlertDto alert = (AlertDto) obj;
            titleTV.setText(alert.getAlertTitle(activity));
            subtitleTV.setText(alert.getDetails());

            int resId = getLargeAlertIcon(alert);
            iconIV.setBackgroundDrawable(activity.getResources().getDrawable(resId));
            // Passing null hides any call-to-action views that a recycled row might still show.
            showAction(row, null);
        }
        else  {
            AdviceDto advice = (AdviceDto) obj;
            URI imageUri = FeedUtils.getAdviceImageUri(advice);
            String imageUrl = imageUri.toString();
            titleTV.setText(advice.getHeadline());
            // The advice body is parsed as HTML, and only its plain text is shown as the subtitle.
            subtitleTV.setText(Jsoup.parse(advice.getBody()).text());
            // The image loads only when the URI path is not the literal "null" and the URL is
            // non-empty. Otherwise the icon is set to GONE so a recycled row doesn't keep an
            // earlier image slot.
            if ((!imageUri.getPath().equals("null")) && (imageUrl != null) && imageUrl.length() != 0) {
                iconIV.setVisibility(View.VISIBLE);
                MintBitmapCache.getInstance().loadBitmap(imageUrl, iconIV, true, 0);
            }
            else {
                iconIV.setVisibility(View.GONE);
            }
            showAction(row, advice.getCallToAction());
        }

        return row;
    }

    // Show or hide the 'call to action' bits
    private void showAction(View parent, String action) {
        // Each lookup may return null when the inflated layout lacks that view. That view is then
        // left untouched, so one helper serves both layouts.
        View actionDivider = parent.findViewById(R.id.card_action_divider);
        if (actionDivider != null) {
            actionDivider.setVisibility(action != null ? View.VISIBLE : View.GONE);
        }

        TextView actionTV = (TextView) parent.findViewById(R.id.list_row_action);
        if (actionTV != null) {
            if (action != null) {
                actionTV.setText(action);
                actionTV.setVisibility(View.VISIBLE);
            }
            else {
                actionTV.setVisibility(View.GONE);
            }
        }
    }

    // Map item to view type
    @Override
    public int getItemViewType(int position) {
        // Any item that is neither AlertDto nor AdviceDto maps to TYPE_ERROR.
        Object obj = getItem(position);

        if (obj instanceof AlertDto) {
            return TYPE_ALERT;
        }
        else if (obj instanceof AdviceDto) {
            return TYPE_ADVICE;
        }
        return TYPE_ERROR;
    }

    /**
     * Prefers the account name when the account id is non-null, non-zero and resolves. Otherwise
     * it tries the category the same way. For example, account id 0 with category id 5 found
     * returns that category's name. An account id with no matching account falls through to the
     * category check.
     */
    public static String getSubTitle(Context context, AlertDto alert) {
        if (alert.getAccountId() != null && alert.getAccountId() != 0) {
            AccountDto account = AccountDao.getAccountById(alert.getAccountId());
            if (account != null) {
                return account.getAccountName();
            }
        }

        // When there is a category id but no matching category is found, there is no subtitle.
        if (alert.getCategoryId() != null && alert.getCategoryId() != 0) {
            CategoryDao catDao = CategoryDao.getInstance();
            CategoryDto category = catDao.getDto(alert.getCategoryId());
            if (category != null) {
                return category.getCategoryName();
            }
        }

        return null;
    }

    /**
     * Return the icon for a given alert type
     */
    public static int getLargeAlertIcon(AlertDto alert) {
        // Types 5 and 25 share the bill icon. Type 70 is the one BadAccountsAlert uses. Any
        // unlisted type gets the uncategorized-transaction icon.
        final int resId;

        switch (alert.getIntAlertType()) {
            case 1:
                resId = R.drawable.mint_alert_interest_green;
                break;

            case 2:
                resId = R.drawable.mint_alert_large_purchase;
                break;

            case 3:
                resId = R.drawable.mint_alert_large_deposit;
                break;

            case 4:
                resId = R.drawable.mint_alert_fee;
                break;

            case 5:
                resId = R.drawable.mint_alert_bill;
                break;

            case 6:
                resId = R.drawable.mint_alert_credit_available;
                break;

            case 7:
                resId = R.drawable.mint_alert_no_spending;
                break;

            case 8:
                resId = R.drawable.mint_alert_high_spending;
                break;

            case 9:
                resId = R.drawable.mint_alert_over_budget;
                break;

            case 10:
                resId = R.drawable.mint_alert_low_balance;
                break;

            case 12:
                resId = R.drawable.mint_alert_welcome_special_item;
                break;

            case 25:
                resId = R.drawable.mint_alert_bill;
                break;

            case 70:
            	resId = R.drawable.mint_alert_broken_link;
                break;

            default:
                resId = R.drawable.mint_alert_uncategorized_transaction;
        }

        return resId;
    }

    /**
     * Return the icon for a given alert type
     */
    public static int getSmallAlertIcon(AlertDto alert) {
        // Mirrors getLargeAlertIcon case for case with the small drawables. A new alert type
        // should be added to both switches.
        final int resId;

        switch (alert.getIntAlertType()) {
            case 1:
                resId = R.drawable.mint_alert_sm_interest_green;
                break;

            case 2:
                resId = R.drawable.mint_alert_sm_large_purchase;
                break;

            case 3:
                resId = R.drawable.mint_alert_sm_large_deposit;
                break;

            case 4:
                resId = R.drawable.mint_alert_sm_fee;
                break;

            case 5:
                resId = R.drawable.mint_alert_sm_bill;
                break;

            case 6:
                resId = R.drawable.mint_alert_sm_credit_available;
                break;

            case 7:
                resId = R.drawable.mint_alert_sm_no_spending;
                break;

            case 8:
                resId = R.drawable.mint_alert_sm_high_spending;
                break;

            case 9:
                resId = R.drawable.mint_alert_sm_over_budget;
                break;

            case 10:
                resId = R.drawable.mint_alert_sm_low_balance;
                break;

            case 12:
                resId = R.drawable.mint_alert_sm_welcome_special_item;
                break;

            case 25:
                resId = R.drawable.mint_alert_sm_bill;
                break;

            case 70:
            	resId = R.drawable.mint_alert_sm_broken_link;
                break;

            default:
                resId = R.drawable.mint_alert_sm_uncategorized_transaction;
        }

        return resId;
    }

    @Override
    public void onClick(View view) {
        // Only views tagged in getView carry a RowHolder. Clicks on any other tag, or on items of
        // another kind, do nothing.
        Object tag = view.getTag();

        if (tag instanceof RowHolder) {
            RowHolder holder = (RowHolder) tag;
            Object clicked = holder.data;

            // Is it advice or an alert?
            if (clicked instanceof AdviceDto) {
                FeedUtils.onClickAdvice(activity, (AdviceDto) clicked);
            }
            else if (clicked instanceof AlertDto) {
                FeedUtils.onClickAlert(activity, (AlertDto) clicked);
            }
        }
    }

    /**
     * Form a feed list from the provided feedList.
     *
     * @param context Context to retrieve localized messages.
     * @param feedList List of feeds.
     * @param includeBadAccounts Flag indicating whether FI login error feed should be added to the list.
     * @return Collection of feeds in display order.
     */
    public static List<Object> formFeedList(Context context, List<?> feedList, boolean includeBadAccounts) {

    	// Sorts the caller's list in place with the shared comparator, so the caller sees the new
    	// order too.
    	Collections.sort(feedList, getComparator());

        List<Object> objList = new ArrayList<Object>();
        // HACK to force-fit the bad account alert into the list
        if (includeBadAccounts) {
            // The bad-account alert is added before the sorted feeds, so it always comes first
            // whatever its date. A count of 0 adds nothing.
            int badCounts = FiLoginDao.getInstance().getBadFiLoginCount();

            // Might as well short-circuit if no bad accounts found
            if (badCounts != 0) {
                objList.add(new BadAccountsAlert(context, badCounts));
            }
        }

        objList.addAll(feedList);
        return objList;
    }

    /**
     * Hands FeedUtils the row's item and position together with the total row count and the
     * homogeneity flag.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Object tag = v.getTag();

        if (tag instanceof RowHolder) {
            RowHolder holder = (RowHolder) tag;
            Object rowItem = holder.data;
            FeedUtils.onCreateContextMenu(menu, v, rowItem, holder.position, getCount(), homogenous);
        }
    }

    /**
     * Returns true whether or not anything changed, so the selection counts as handled. A refresh
     * happens only when FeedUtils reports that the list changed.
     */
    public boolean onContextItemSelected(MenuItem item) {
        // Refresh the whole list if the selection changed it
        final boolean needRefresh = FeedUtils.onContextItemSelected(activity, item, items);

        if (needRefresh) {
            feedListParent.refresh();
        }

        return true;
    }

    // Implement sort behavior for these untyped data elements
    private static FeedComparator feedComparator;

    /**
     * The comparator is created on the first call and the same instance is reused after that.
     */
    public static FeedComparator getComparator() {
        if (feedComparator == null) {
            feedComparator = new FeedComparator();
        }
        return feedComparator;
    }

    /**
     * Orders items by date, newest first, with dateless items placed last. If lhs is dated later
     * than rhs, rhDate.compareTo(lhDate) is negative, so lhs sorts ahead. Two dateless items
     * compare equal.
     */
    public static class FeedComparator implements Comparator<Object> {

		@Override
		public int compare(Object lhs, Object rhs) {
			Date lhDate = getDate(lhs);
			Date rhDate = getDate(rhs);
	        if (lhDate == null && rhDate != null) {
	        	return 1;
	        }
	        else if (lhDate == null && rhDate == null) {
	        	return 0;
	        }
	        else if (lhDate != null && rhDate == null) {
	        	return -1;
	        }
	        else {
	        	return rhDate.compareTo(lhDate);
			}
		}

        /**
         * Alerts are dated by getDate and advice by getCreationTime. Anything else gets null and
         * so sorts to the end.
         */
        private Date getDate(Object obj) {
        	Date objDate = null;
            if (obj instanceof AlertDto) {
                AlertDto alert = (AlertDto) obj;
                objDate = alert.getDate();
            }
            else if (obj instanceof AdviceDto) {

                AdviceDto advice = (AdviceDto) obj;
                objDate = advice.getCreationTime();
            }
            return objDate;
		}
    }

    /**
     * Custom alert for showing bad logins.
     */
    private static class BadAccountsAlert extends AlertDto {

        /**
         * The context is kept because getDetails receives none and needs resources to build its
         * text.
         */
        Context  context;
        int      count;

        /**
         * Type 70 selects the broken-link icons in both icon maps. The date is set to the moment
         * of construction.
         */
        BadAccountsAlert(Context context, int count) {

            this.context = context;
            this.count   = count;

            // Broken link alert type
            intAlertType = 70;
            id = 0L;
            setDate(new Date());
        }

        @Override
        public Boolean getNewAlert () {

            // Marks the synthetic alert as new unless a value was already set, then returns the
            // superclass result.
            if (newAlert == null) {
                newAlert = true;
            }

            return super.getNewAlert();
        }

        @Override
        public String getAlertTitle (Context context) {

            // A count of 1 uses the single-item string. Any other count is formatted into the
            // second string's pattern, so 3 fills its first argument with 3.
            return (count == 1
            ? context.getString(R.string.mint_needs_attn)
            : MessageFormat.format(context.getString(R.string.mint_need_attn), count));
        }

        @Override
        public String getDetails () {

            return context.getResources().getString(R.string.mint_tap_to_fix);
        }
    }

    /**
     * The tag stored on each row view. It carries the bound item and its position to click and
     * context-menu handling.
     */
    public static class RowHolder {
        public Object data;
        public int position;
    }
}
