/*
 * Turns a list of nav drawer entries into list rows, using a section-title layout or an item
 * layout depending on each entry's type. getView hands off to getItemView or getTitleView. Each
 * inflates a layout only when no recycled view is passed in, and caches its text views in a holder
 * stored as the view's tag. getItemViewType and getViewTypeCount keep the two layouts in separate
 * recycling pools. isEnabled lets only entries that report enabled be clicked.
 */
package com.lorlemex.core.nav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorlemex.core.R;

import java.util.List;

/**
 * Nav menu adapter class
 */
public class NavDrawerAdapter extends ArrayAdapter<NavDrawerContent> {

    private LayoutInflater inflater;
    /**
     * Kept to resolve badge text colors in getItemView.
     */
    private Context context;

    public NavDrawerAdapter(Context context, int textViewResourceId, List<NavDrawerContent> menu) {
        super(context, textViewResourceId, menu);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NavDrawerContent menuContent = getItem(position);
        View v;
        // Any type other than TYPE_ITEM, such as TYPE_TITLE, is drawn as a section title.
        if(menuContent.getType() == NavDrawerContent.TYPE_ITEM) {
            v = getItemView(convertView, parent, menuContent);
        }
        else {
        	v = getTitleView(convertView, parent, menuContent);
        }
        return v;
    }

    public View getItemView(View convertView, ViewGroup parentView, NavDrawerContent navDrawerContent) {
        // The cast assumes an entry reporting TYPE_ITEM is a NavDrawerItem.
        NavDrawerItem menuItem = (NavDrawerItem)navDrawerContent;
        
            NavMenuItemHolder navMenuItemHolder = null;
            // A null convertView means there is no recycled row, so one is inflated and its label
            // and badge views are cached in a holder tag; a recycled row already carries its
            // holder, which is read back just below.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.mint_nav_drawer_item, parentView, false);
                TextView labelView = (TextView)convertView.findViewById(R.id.navmenuitem_label);
                TextView notificationView = (TextView)convertView.findViewById(R.id.notification_number);
                navMenuItemHolder = new NavMenuItemHolder();
                navMenuItemHolder.labelView = labelView;
                navMenuItemHolder.notificationView = notificationView;
                convertView.setTag(navMenuItemHolder);
            }
            if(navMenuItemHolder == null) {
                navMenuItemHolder = (NavMenuItemHolder)convertView.getTag();
            }
            String label = menuItem.getLabel();
            navMenuItemHolder.labelView.setText(label);
            navMenuItemHolder.labelView.setContentDescription(label);
            // A notification of "0", the default from NavDrawerItem.create(int), hides the badge;
            // any other string becomes the badge text. Visibility is set in both branches, so a
            // recycled row does not keep its previous badge state.
            if(menuItem.getNotification().equalsIgnoreCase("0")){
                navMenuItemHolder.notificationView.setVisibility(View.GONE);
            }
            else{
                navMenuItemHolder.notificationView.setVisibility(View.VISIBLE);
                navMenuItemHolder.notificationView.setText(menuItem.getNotification());
                // Badge styling depends on the label text: "Advice" gets black text, "Alerts" gets
                // white text on the badge background drawable, and other labels leave color and
                // background as they are.
                if(menuItem.getLabel().equalsIgnoreCase("Advice")){
                    navMenuItemHolder.notificationView.setTextColor(context.getResources().getColor(R.color.mint_black));
                }
                else if(menuItem.getLabel().equalsIgnoreCase("Alerts")){
                    navMenuItemHolder.notificationView.setTextColor(context.getResources().getColor(R.color.mint_white));
                    navMenuItemHolder.notificationView.setBackgroundResource(R.drawable.mint_overview_badge_bg);
                }
            }
            return convertView;
        }

    public View getTitleView(View convertView, ViewGroup parentView, NavDrawerContent navDrawerContent) {
        NavDrawerTitle menuTitle = (NavDrawerTitle)navDrawerContent;
        
            // Same recycling pattern as getItemView, but the holder caches only the section label.
            NavMenuTitleHolder navMenuTitleHolder = null;
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.mint_nav_drawer_title, parentView, false);
                TextView titleView = (TextView)convertView.findViewById(R.id.navmenusection_label);
                navMenuTitleHolder = new NavMenuTitleHolder();
                navMenuTitleHolder.labelView = titleView;
                convertView.setTag(navMenuTitleHolder);
            }
            if(navMenuTitleHolder == null) {
                navMenuTitleHolder = (NavMenuTitleHolder)convertView.getTag();
            }
            navMenuTitleHolder.labelView.setText(menuTitle.getLabel());
            return convertView;
        }

    @Override
    public int getItemViewType(int position) {
        NavDrawerContent navDrawerContent = getItem(position);
        // Yields TYPE_TITLE (0) or TYPE_ITEM (1), both below getViewTypeCount's 2, as ListView
        // recycling requires.
        return navDrawerContent.getType();
    }

    // Titles and items use different layouts, so keep their recycled views apart
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Titles report false, so the list treats them as separators that cannot be clicked.
        NavDrawerContent navDrawerContent = getItem(position);
        return navDrawerContent.isEnabled();
    }

    private static class NavMenuTitleHolder {

        private TextView labelView;
    }

    private static class NavMenuItemHolder {

        private TextView labelView;
        private TextView notificationView;
    }
}
