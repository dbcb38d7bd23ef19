/*
 * Turns a list of bill reminders into one flat, sectioned list for a ListView: overdue reminders
 * first, then upcoming, then paid, with a banner row leading each group. The constructor does all
 * the grouping once, so the adapter's item list holds a mix of reminder DTOs and private marker
 * objects. getItemViewType maps each item to a view type by its class. getView inflates or reuses
 * a row for that type, and the protected getView overload fills it through the ItemView interface.
 * The view type is used as an index into layoutIds, so the type constants and the layouts must
 * stay in step.
 */
package com.lorlemex.core.billreminder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.data.mm.dto.BillReminderDto;
import com.lorlemex.data.util.MintFormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Items are typed Object because reminders and banner markers share one list, so callers must not
 * assume getItem returns a DTO.
 */
public class BillReminderListAdapter 
extends ArrayAdapter<Object>
{

    /**
     * Various view types for this adapter
     */
    public static final int VIEW_TYPE_BANNER_STRING = 0,
    						VIEW_TYPE_BANNER_OVERDUE = 1,
    						VIEW_TYPE_BANNER_UPCOMING = 2,
    						VIEW_TYPE_BANNER_PAID = 3,
    						VIEW_TYPE_ROW_REMINDER = 4,
    						VIEW_TYPE_ROW_REMINDER_NEW = 5;


    /**
     * Layout ids for all the view types listed above.
     * Banner: 			single string - mint_list_banner
     * Reminder row: 	mint_bill_reminder_list_row
     */
    public static final int[] layoutIds = new int[]
                                                   {
                                                       R.layout.mint_list_banner,
                                                       R.layout.mint_list_banner,
                                                       R.layout.mint_list_banner,
                                                       R.layout.mint_list_banner,
                                                       R.layout.mint_bill_reminder_list_row,
                                                       R.layout.mint_bill_reminder_list_row,
                                                   };

    /** total number of view types this adapter supports */
    public static final int VIEW_TYPE_COUNT = layoutIds.length;
    /**
     * The row at this position gets the selected background; -1 matches no position, so by default
     * every reminder row gets the plain background.
     */
    int selectedPosition = -1;

    LayoutInflater inflater;
    Context context;
    
    //objects
	private List<Object> upcomingRows = null;
	/**
	 * Section buckets filled by processBillReminders; each one gets its banner at index 0 only if
	 * it ends up non-empty.
	 */
	private List<Object> overdueRows = null;
	private List<Object> paidRows = null;
	
	/**
	 * The ArrayAdapter starts with an empty list, and every initial item is appended by
	 * processBillReminders.
	 */
	public BillReminderListAdapter(Context context, List<BillReminderDto> billReminders) {
		super(context, R.id.list, new ArrayList<Object>());
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		processBillReminders(
				billReminders);
	}

    
    /**
     * Sorts the caller's list in place by BillReminderDto's natural order and then splits it into
     * the three buckets, so each section keeps that order. Example: A paid, B unpaid and due
     * yesterday, C unpaid and due tomorrow gives the items OverdueBanner, B, UpcomingBanner, C,
     * PaidBanner, A.
     */
    private void processBillReminders(List<BillReminderDto> billReminders){
    	Collections.sort(billReminders);
        // The buckets are created here so that the add helpers below have a list to write into.
        if(upcomingRows==null){
        	upcomingRows = new ArrayList<Object>();
        }
        if(overdueRows==null){
        	overdueRows = new ArrayList<Object>();
        }
        if(paidRows==null){
        	paidRows = new ArrayList<Object>();
        }
        
        for (BillReminderDto billRmd : billReminders) {
        	// Paid status wins over the date: a paid reminder goes to the paid section even when
        	// its pay date has passed.
        	if(billRmd.getIsPaid()){
        		addPaidBillRmd(billRmd);
        	}
        	else{
        		// The pay date is compared with the current instant, so an unpaid reminder dated
        		// earlier today already counts as overdue.
        		Date dateToday = new Date();
        		Date date = billRmd.getBillPayDate();
        		
        		if(dateToday.before(date)){
        			addUpcomingBillRmd(billRmd);
        		}
        		else if(dateToday.after(date))
        		{
        			addOverdueBillRmd(billRmd);
        		}
        		else
        		{
        			// A pay date exactly equal to now also counts as overdue, so only strictly
        			// future dates are upcoming.
        			addOverdueBillRmd(billRmd);
        		}
        	}
		}
        
        // A banner is inserted only into a non-empty section, so an empty section produces no
        // header row.
        if(!upcomingRows.isEmpty()){
        	upcomingRows.add(0, new UpcomingBanner());
        }
        if(!overdueRows.isEmpty()){
        	overdueRows.add(0, new OverdueBanner());
        }
        if(!paidRows.isEmpty()){
        	paidRows.add(0, new PaidBanner());
        }
        
        // Appending overdue, then upcoming, then paid sets the order of the sections on screen.
        for(Object obj : overdueRows){
        	this.add(obj);
        }
        
        for (Object obj : upcomingRows) {
			this.add(obj);
		}
        
        for (Object obj : paidRows) {
			this.add(obj);
		}
    }
    
    /**
     * The null checks cover a call made before processBillReminders creates the buckets; in that
     * case the reminder is dropped.
     */
    private void addPaidBillRmd(BillReminderDto billRmd) {
		if(paidRows!=null){
			paidRows.add(billRmd);
		}
	}

	private void addUpcomingBillRmd(BillReminderDto billRmd) {
		if(upcomingRows!=null){
			upcomingRows.add(billRmd);
		}
	}

	private void addOverdueBillRmd(BillReminderDto billRmd) {
		if(overdueRows!=null){
			overdueRows.add(billRmd);
		}
	}
    
    /**
     * Uses the position as the id, so an item's id changes when the items before it shift.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        return VIEW_TYPE_COUNT;
    }

    /**
     * Chooses the type from the item's class: DTOs map to the plain reminder row, and the three
     * marker classes map to their banners. Anything else, including null, maps to the string
     * banner, which shows its toString().
     */
    @Override
	public int getItemViewType(int position)
    {
        Object rowObject = getItem(position);
        return rowObject instanceof BillReminderDto ? VIEW_TYPE_ROW_REMINDER :
        	rowObject instanceof OverdueBanner ? VIEW_TYPE_BANNER_OVERDUE :
        		rowObject instanceof UpcomingBanner ? VIEW_TYPE_BANNER_UPCOMING :
        			rowObject instanceof PaidBanner ? VIEW_TYPE_BANNER_PAID :
                    	VIEW_TYPE_BANNER_STRING;
    }

    /**
     * ListView hands back only a convertView that was made for the same view type, so
     * layoutIds[viewType] and the ViewHolder tag set at inflation can be reused without checks.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int viewType = getItemViewType(position);
        boolean newView = (convertView == null);

        if (newView)
        {
            convertView = inflater.inflate(layoutIds[viewType], null);
            // The holder is attached once per inflated view and read back from the tag each time
            // the view is reused.
            convertView.setTag(new ViewHolder(convertView));
        }

        View bgView = null;
        switch(viewType)
        {
        case VIEW_TYPE_ROW_REMINDER:
            bgView = convertView.findViewById(R.id.list_row);
            // A layout without a list_row child falls back to its root view for the background.
            if (bgView == null)
            {
                bgView = convertView;
            }
            // The background is set on every bind, because a recycled view may still carry the
            // selected colour from another position.
            if (position == selectedPosition)
            {
                bgView.setBackgroundResource(R.color.mint_list_row_selected_bg);
            }
            else
                switch(viewType)
                {
                case VIEW_TYPE_ROW_REMINDER:
                    bgView.setBackgroundResource(0);
                    break;
                }
            break;
        }
        
        // Delegates content binding to the overload, passing the holder read from the tag set at
        // inflation.
        getView(position, (ItemView) convertView.getTag());
        return convertView;
    }

    /**
     * Fills the row's views for one position: banners get a section title, and reminder rows get
     * the merchant, the formatted pay date and the formatted amount.
     */
    protected void getView(int position, ItemView itemView)
    {
        Resources res = context.getResources();
        Object rowObject = this.getItem(position);

        int viewType = this.getItemViewType(position);
        
        String banner = null;
        int bannerId = R.id.list_banner_text;
        switch (viewType)
        {
        case VIEW_TYPE_BANNER_UPCOMING:
        case VIEW_TYPE_BANNER_OVERDUE:
        case VIEW_TYPE_BANNER_PAID:
        case VIEW_TYPE_BANNER_STRING:
        	// The three section banners use fixed string resources; the string banner shows the
        	// item's toString(), or an empty string for a null item.
        	if(viewType == VIEW_TYPE_BANNER_OVERDUE){
                banner = res.getString(R.string.mint_bill_reminder_header_overdue);
        	}
        	else if(viewType == VIEW_TYPE_BANNER_UPCOMING){
        		banner = res.getString(R.string.mint_bill_reminder_header_upcoming);
        	}
        	else if(viewType == VIEW_TYPE_BANNER_PAID){
        		banner = res.getString(R.string.mint_bill_reminder_header_paid);
        	}
        	else
        	{
        		banner = rowObject == null
                    ? ""
                    : rowObject.toString();	
        	}
            // Banner text is upper-cased with the default locale, so its casing follows the device
            // language.
            itemView.setTextViewText(bannerId, banner.toUpperCase(Locale.getDefault()));
            break;
        case VIEW_TYPE_ROW_REMINDER:
            // The cast matches getItemViewType, which gives this type only to BillReminderDto
            // items; the amount is turned into a double before currency formatting.
            BillReminderDto reminder = (BillReminderDto)rowObject;
            itemView.setTextViewText(R.id.list_row_title, reminder.getBillingMerchant());
            itemView.setTextViewText(R.id.list_row_date,  MintFormatUtils.formatDateForTxnView(reminder.getBillPayDate()));
            itemView.setTextViewText(R.id.list_row_amount,MintFormatUtils.formatCurrencyWithLeadZero(reminder.getBillAmount().doubleValue()));
            // The colours are set on every bind, so a recycled row shows black text whatever its
            // earlier state.
            itemView.setTextViewTextColor(R.id.list_row_title, Color.BLACK);
            itemView.setTextViewTextColor(R.id.list_row_amount, Color.BLACK);
            break;
        // Shows the same fields as the plain reminder row, but with the title and the amount in
        // bold.
        case VIEW_TYPE_ROW_REMINDER_NEW:
        	BillReminderDto reminderNew = (BillReminderDto)rowObject;
            itemView.setTextViewText(R.id.list_row_title, reminderNew.getBillingMerchant());
            itemView.setTextViewTypeFace(R.id.list_row_title, Typeface.DEFAULT_BOLD);
            itemView.setTextViewText(R.id.list_row_date,  MintFormatUtils.formatDateForTxnView(reminderNew.getBillPayDate()));
            itemView.setTextViewText(R.id.list_row_amount,MintFormatUtils.formatCurrencyWithLeadZero(reminderNew.getBillAmount().doubleValue()));
            itemView.setTextViewTypeFace(R.id.list_row_amount, Typeface.DEFAULT_BOLD);
            itemView.setTextViewTextColor(R.id.list_row_title, Color.BLACK);
            itemView.setTextViewTextColor(R.id.list_row_amount, Color.BLACK);
        	break;
        }
    }
 
    /**
     * Marker classes without state; getItemViewType reads only their class to choose each
     * section's banner.
     */
    private class OverdueBanner {}
    private class UpcomingBanner {}
    private class PaidBanner {}
   
    /**
     * The binding operations that the row-filling overload uses, so that it does not depend on how
     * views are found.
     */
    private interface ItemView
    {
        void setViewVisibility(int id, int vis);
        void setViewTag(int id, Object tag);
        void setTextViewText(int id, CharSequence text);
        void setTextViewTextColor(int id, int color);
        void setImageViewResource(int id, int resource);
        void setTextViewTypeFace(int id, Typeface type);
       
    }

    /**
     * Keeps only the row's root view and looks up each child by id on every call. A missing id is
     * ignored, so one holder class serves both the banner layout and the reminder layout.
     */
    static class ViewHolder implements ItemView
    {

        private View root;
        public ViewHolder(View view) {
            root = view;
        }

        @Override
        public void setViewVisibility(int id, int vis)
        {
            View v = root.findViewById(id);
            if (v != null)
            {
                v.setVisibility(vis);
            }
        }

        @Override
	    public void setViewTag(int id, Object tag)
        {
            View v = root.findViewById(id);
            if (v != null)
            {
                v.setTag(tag);
            }
        }

        @Override
        public void setTextViewText(int id, CharSequence text)
        {
            TextView tv = (TextView)root.findViewById(id);
            if (tv != null)
            {
                tv.setText(text);
            }
        }

        @Override
        public void setTextViewTextColor(int id, int color)
        {
            TextView tv = (TextView)root.findViewById(id);
            if (tv != null)
            {
                tv.setTextColor(color);
            }
        }

        @Override
        public void setImageViewResource(int id, int resource)
        {
            ImageView iv = (ImageView)root.findViewById(id);
            if (iv != null)
            {
                iv.setImageResource(resource);
            }
        }
        
        @Override
        public void setTextViewTypeFace(int id, Typeface type)
        {
            TextView tv = (TextView)root.findViewById(id);
            if (tv != null)
            {
                tv.setTypeface(type);
            }
        }
    }
}
