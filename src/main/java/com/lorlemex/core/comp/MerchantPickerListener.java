/*
 * Callbacks through which MerchantPicker reports a chosen merchant, no choice, or manual mode.
 */
package com.lorlemex.core.comp;

import com.lorlemex.data.util.SimpleMerchantInfo;

public interface MerchantPickerListener {
   boolean isManualTxn();
   void nothingSelected();
   void merchantSelected(SimpleMerchantInfo gooPlace);
}
