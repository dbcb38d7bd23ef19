/*
 * Lets the user change a transaction's merchant through a MerchantPicker inside the base
 * transaction-detail dialog. On a fresh start the picker is filled from the transaction's
 * description, original description and account name; after recreation it restores its own saved
 * state. A selection is passed to the listener's setMerchant, and both a selection and an empty
 * choice close the dialog.
 */
package com.lorlemex.core.txn;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlemex.core.R;
import com.lorlemex.core.comp.MerchantPicker;
import com.lorlemex.core.comp.MerchantPickerListener;
import com.lorlemex.core.util.MintLatencyTracker;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.util.SimpleMerchantInfo;

public class MerchantDialog extends TxnDetailBaseDialog implements MerchantPickerListener {

    private View rootView;
    MerchantPicker picker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        setTitle(R.string.mint_merchant_dialog_title);

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        picker = (MerchantPicker) rootView.findViewById(R.id.merchant_picker);
        picker.setMerchantPickerListener(this);
        if (savedInstanceState != null) {
            picker.onRestoreInstanceState(savedInstanceState);
        } else {
            TxnDto txn = getOnTxnChangedListener().getTransaction();
            // The account name is looked up from the transaction's account id through AccountDao.
            picker.populateUI(txn.getDescription(), txn.getOrigDescription(), 
                    AccountDao.getInstance().getAccountName(txn.getAccountId()));
        }

        return rootView;
    }

    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        super.init(fragment, R.layout.mint_merchant_dialog, R.string.mint_mt_merchants);
    }

    @Override
    public boolean isManualTxn() {
        return getOnTxnChangedListener().isManualTxn();
    }

    @Override
    public String getOmnitureName() {
        return "merchant";
    }

    @Override
    public String getDialogTag() {
        return "merchant";
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The picker writes its state into the same bundle that onCreateView later hands to
        // onRestoreInstanceState.
        picker.onSaveInstanceState(state);
    }

    @Override
    public void merchantSelected(SimpleMerchantInfo merchantInfo) {
        MintLatencyTracker.ping("updateTxn");
        getOnTxnChangedListener().setMerchant(merchantInfo);
        dismiss();
    }

    @Override
    public void nothingSelected() {
        // Closes without touching the transaction.
        dismiss();
    }

}
