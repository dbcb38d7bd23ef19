package com.lorlemex.core.nav;

/**
 * Interface used to class nav drawer objects
 */
public interface NavDrawerContent {
    /**
     * These values double as adapter view types and must stay in the range 0 to 1.
     */
    public static final int TYPE_TITLE = 0;
    public static final int TYPE_ITEM = 1;
    long getId();

    String getLabel();

    int getType();

    boolean isEnabled();

    boolean updateActionBarTtile();
}
