package com.lorlemex.core.account;

/**
 * Sub-classes with implement this interface if they have functionality that needs to be run at the creation of a progress dialog.
 * For example, if some asynchronous action needs happen in order to populate the dialog menu.
 */
public interface ProgressHandler {
    /**
     * A method that will start some asynchronous activity.
     */
    public void handleProgress();
}
