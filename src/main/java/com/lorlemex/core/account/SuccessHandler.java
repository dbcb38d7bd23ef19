package com.lorlemex.core.account;

/**
 * Handles the success message when a success dialog is created.
 */
public interface SuccessHandler {
    /**
     * Called when the success dialog is created.
     */
    public void handleSuccess();
}
