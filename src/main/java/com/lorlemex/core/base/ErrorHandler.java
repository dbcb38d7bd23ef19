/*
 * Callback run while an ErrorDialogFragment builds its dialog.
 */
package com.lorlemex.core.base;

public interface ErrorHandler {

    public abstract void handleError();

}
