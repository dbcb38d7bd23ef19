/*
 * Edits a transaction's posted date with a DatePicker inside the base transaction-detail dialog.
 * The picker starts from the transaction's date on a fresh start, or from the year, month and day
 * saved in onSaveInstanceState after recreation. Date changes are not tracked as they happen.
 * doneClicked reads the picker once and hands the resulting Date to the listener.
 */
package com.lorlemex.core.txn;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintLatencyTracker;
import com.lorlemex.data.mm.dto.TxnDto;

import java.util.Calendar;

public class DateDialog extends TxnDetailBaseDialog implements DatePicker.OnDateChangedListener {

    DatePicker picker;

    private static final String YEAR = "year";
    private static final String MONTH = "month";
    private static final String DAY = "day";

    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        super.init(fragment, R.layout.mint_date_dialog, R.string.mint_mt_date);
    }

    @Override
    public String getOmnitureName() {
        return "date";
    }

    @Override
    public String getDialogTag() {
        return "tran_date";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        picker = (DatePicker) view.findViewById(R.id.picker);
        Calendar cal = Calendar.getInstance();

        if (savedInstanceState == null) {
            TxnDto txnDto = getOnTxnChangedListener().getTransaction();
            cal.setTime(txnDto.getDatePosted());
            // Calendar.MONTH and DatePicker both use zero-based months, so the value passes
            // through without any offset.
            picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 
                    this);
        } else {
            int day = savedInstanceState.getInt(DAY);
            int year = savedInstanceState.getInt(YEAR);
            int month = savedInstanceState.getInt(MONTH);
            picker.init(year, month, day, this);
        }
        // Returning false means no key event is consumed, so all keys keep their default handling.
        view.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return false;
            }
        });
        return view;
    }

    /**
     * Left empty on purpose; the chosen date is read from the picker only when Done is clicked.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    }

    @Override
    public void doneClicked() {
        MintLatencyTracker.ping("updateTxn");
        dismiss();
        int year = picker.getYear();
        int month = picker.getMonth();
        int day = picker.getDayOfMonth();
        // Calendar.getInstance starts at the current moment, and only year, month and day are
        // replaced. The new date therefore carries the time of day when Done was clicked; a click
        // at 10:15 gives the chosen day at 10:15.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        getOnTxnChangedListener().setDatePosted(cal.getTime());
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saves what the picker currently shows, not the transaction's date, so unsaved edits
        // survive recreation.
        int year = picker.getYear();
        int month = picker.getMonth();
        int day = picker.getDayOfMonth();
        state.putInt(YEAR, year);
        state.putInt(MONTH, month);
        state.putInt(DAY, day);
    }
}
