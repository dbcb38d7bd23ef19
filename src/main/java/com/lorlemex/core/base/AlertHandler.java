/*
 * Callback run while an AlertDialogFragment builds its dialog.
 */
package com.lorlemex.core.base;

public interface AlertHandler {

    public abstract void handleAlert();

}
