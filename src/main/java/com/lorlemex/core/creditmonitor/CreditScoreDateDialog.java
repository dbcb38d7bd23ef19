/*
 * A date picker dialog for the date of birth field on the host activity. When the user taps done,
 * it reads the picked date and writes it, formatted, into the date_of_birth field. It then closes,
 * moves focus and the soft keyboard to the ssn field, and shows an age warning toast if the date
 * is less than 18 years ago. The day, month and year fields persist between showings of the same
 * instance, so reopening it starts at the last picked date.
 */
package com.lorlemex.core.creditmonitor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.util.MintFormatUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class CreditScoreDateDialog extends DialogFragment implements View.OnClickListener {

    private DatePicker picker;
    private Toast ageError;
    /**
     * Month is stored 1-based (1 to 12), while DatePicker uses 0-based months; zero in any field
     * means nothing has been picked yet.
     */
    private int day, month, year;
    private String date;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mint_date_dialog, null);
        picker = (DatePicker) view.findViewById(R.id.picker);
        // Unset fields fall back to day 1, year 1990 and the first month; a stored month of 3
        // becomes picker index 2.
        day = day == 0 ? 1 : day;
        year = year == 0 ? 1990 : year;
        month = month == 0 ? 0 : month - 1;

        picker.init(year, month, day, null);
        // Blocking descendant focus keeps the picker's inner text fields from taking focus and
        // raising the keyboard inside the dialog.
        picker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        TextView doneBtn = (TextView) view.findViewById(R.id.done);
        doneBtn.setEnabled(true);
        doneBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
       Dialog dialog = super.onCreateDialog(savedInstanceState);
       dialog.setTitle("Set Date");
       dialog.setCancelable(true);
       dialog.setCanceledOnTouchOutside(true);

       return dialog;
   }

    public void onClick(View v) {
        year = picker.getYear();
        month = picker.getMonth() + 1;
        day = picker.getDayOfMonth();


        try {
            // The formatter gets a month-day-year string with no zero padding, built from the
            // 1-based month.
            date = MintFormatUtils.formatDateForCM(month + "-" + day + "-" + year);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(ageError != null) {
            ageError.cancel();
        }

        final EditText dob = (EditText) getActivity().findViewById(R.id.date_of_birth);
        dob.setText(date);
        // The dialog is dismissed before the focus change and the age check, so the warning toast
        // appears over the host screen.
        getDialog().dismiss();

        final EditText ssn = (EditText) getActivity().findViewById(R.id.ssn);
        final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Posted so that the focus change and keyboard request run after the current click
        // handling has finished.
        MintUtils.coreHandler.post(new Runnable() {
            @Override
            public void run() {
                ssn.requestFocus();
                imm.showSoftInput(ssn, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        Calendar maxCal = Calendar.getInstance();
        // Today's month and day, 18 years back: the latest birth date that passes the age check.
        maxCal.set(maxCal.get(Calendar.YEAR) - 18, maxCal.get(Calendar.MONTH), maxCal.get(Calendar.DATE));
        Date maxDate = maxCal.getTime();

        Calendar currentCal = Calendar.getInstance();
        // The month is turned back to 0-based for Calendar.
        currentCal.set(year, month - 1, day);
        Date currentDate = currentCal.getTime();

        // The toast is built once and then reused; the cancel call above hides a previous one
        // before the next check.
        if(ageError == null) {
            ageError = Toast.makeText(getActivity(), getString(R.string.mint_credit_score_age_error), Toast.LENGTH_SHORT);
            ageError.setGravity(Gravity.CENTER, 0, 30);
        }

        // A birth date later than the cutoff means the user is under 18; the date has already been
        // written to the field either way.
        if(currentDate.after(maxDate)) {
            ageError.show();
        }
    }
}
