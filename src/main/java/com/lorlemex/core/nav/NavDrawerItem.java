/*
 * Represents a clickable nav drawer entry whose id is the string resource of its label. It also
 * holds a notification string shown as a badge and a flag read through updateActionBarTtile.
 * Instances come only from the create factories.
 */
package com.lorlemex.core.nav;

import com.lorlemex.data.util.App;

/**
 * Nav drawer class that has an ID and a label
 */
public class NavDrawerItem implements NavDrawerContent {
    private NavDrawerItem() {
    }

    private long id;
    private String label;
    private String notification;

    @Override
    public int getType() {
        return NavDrawerContent.TYPE_ITEM;
    }

    public static NavDrawerItem create(int labelRes) {
        // Defaults to no action bar title update and notification "0", which the adapter shows as
        // no badge.
        return create(labelRes, false,"0");
    }

    public static NavDrawerItem create(int labelRes, boolean updateActionBarTitle,String notif) {
        NavDrawerItem menuItem = new NavDrawerItem();
        // The label resource id doubles as the item id, so items built from the same resource
        // share an id.
        menuItem.id = labelRes;
        menuItem.setLabel(App.getInstance().getString(labelRes));
        menuItem.setUpdateActionBarTitle(updateActionBarTitle);
        menuItem.setNotification(notif);

        return menuItem;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String mLabel) {
        label = mLabel;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public boolean updateActionBarTtile() {
        return updateActionBarTitle;
    }

    public void setUpdateActionBarTitle(boolean updateActionBarTitle) {
        this.updateActionBarTitle = updateActionBarTitle;
    }

    private boolean updateActionBarTitle;

    public String getNotification() {
        return notification;
    }

    public void setNotification(String notif) {
        this.notification = notif;
    }
}
