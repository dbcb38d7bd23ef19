/*
 * Main page of the manual transaction dialog. The keypad builds the amount as a string of cent
 * digits. displayAmount shows that string as currency, negative for expenses. Next checks for a
 * nonzero amount before owner.showSaver. The merchant row opens a MerchantDialog and the payment
 * row calls owner.showPayment. The amount survives recreation through onSaveInstanceState and the
 * state bundle read in the constructor.
 */
package com.lorlemex.core.txn.manual;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlemex.core.R;
import com.lorlemex.core.comp.AutoFitTextView;
import com.lorlemex.core.txn.MerchantDialog;
import com.lorlemex.data.dto.TxnDetails;
import com.lorlemex.data.util.MintFormatUtils;
import com.lorlemex.data.util.SimpleMerchantInfo;

public class MtMainPage extends MtBasePage {
    static final String OMNITURE_PAGE_NAME = "add_manual_transaction";
    static final int LOCATION_DISABLED_DIALOG = 101;

    /**
     * These views get this page as click listener; any id missing from the layout is skipped.
     */
    static final int clickableIds[] = {
        R.id.next,R.id.del_image,R.id.amount,
        R.id.location_bag,R.id.tran_type_bag,
        R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
        R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9
    };

    /**
     * Digits only, read as cents: "1234" means 12.34. It has no leading zero and holds at most 9
     * digits.
     */
    StringBuilder amountStr = new StringBuilder(20);

    private TextView merchantField;
    private TextView expenseField;
    private TextView tranTypeField;
    private AutoFitTextView amountView;
    private float amountBaseTextSize;

    private static final String STATE_AMOUNT = "main_amount";

    public MtMainPage(Context context, ViewGroup attrs, MtDialog mgr, Bundle state) {
        super(context, attrs, mgr, R.layout.mint_mt_main_page);
        getContext().getSystemService(Context.TELEPHONY_SERVICE);
        View merchant = findViewById(R.id.location_bag);
        merchantField = (TextView) merchant.findViewById(R.id.label);
        merchant = findViewById(R.id.tran_type_bag);
        expenseField = (TextView)(merchant.findViewById(R.id.top_line));
        tranTypeField = (TextView)(merchant.findViewById(R.id.bottom_line));
        amountView = (AutoFitTextView)findViewById(R.id.amount);
        amountBaseTextSize = context.getResources().getDimensionPixelSize(R.dimen.mint_mt_main_amount_text);
        amountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, amountBaseTextSize);

        // Restores digits saved under STATE_AMOUNT by onSaveInstanceState.
        if (state != null && state.containsKey(STATE_AMOUNT)) {
            amountStr = new StringBuilder(state.getString(STATE_AMOUNT));
        }
        populateTransactionDetails();
        displayAmount();
        displayMerchant();

        for (int id : clickableIds) {
            View v = findViewById(id);
            if (v != null) v.setOnClickListener(this);
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        int digit = -1;
        if (id == R.id.next) {
            // An empty string counts as 0 and is rejected. Because a leading zero can't be typed,
            // any digits give at least 0.01, which passes the 0.005 check.
            String tempAmt = amountStr.toString().trim();
            Double amt = Double.valueOf(0);
            if (tempAmt.length() > 0) {
                amt = Double.parseDouble(amountStr.toString())/100;
            }
            if (amt.floatValue() < 0.005F) {
                Toast toast = Toast.makeText(getContext(), R.string.mint_zero_amount, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            owner.showSaver();
        } else if (id == R.id.del_image) {
            int len = amountStr.length();
            if (len > 0) {
                amountStr.deleteCharAt(len-1);
            }
            displayAmount();
        } else if (id == R.id.amount) {
            int len = amountStr.length();
            if (len > 0) {
                amountStr.deleteCharAt(len-1);
            }
            displayAmount();
        } else if(id == R.id.location_bag) {
        	// Targeting the owner's fragment sends the dialog's result there rather than to this
        	// view.
        	MerchantDialog mDialog = new MerchantDialog();
            mDialog.setTargetFragment(owner.getFragment(), 0);
            mDialog.show(getOmnitureName(),owner.getFragment().getFragmentManager());
        } else if(id == R.id.tran_type_bag) {
        	owner.showPayment();
        } else if (id == R.id.button_0) {
            digit = 0;
        } else if (id == R.id.button_1) {
            digit = 1;
        } else if (id == R.id.button_2) {
            digit = 2;
        } else if (id == R.id.button_3) {
            digit = 3;
        } else if (id == R.id.button_4) {
            digit = 4;
        } else if (id == R.id.button_5) {
            digit = 5;
        } else if (id == R.id.button_6) {
            digit = 6;
        } else if (id == R.id.button_7) {
            digit = 7;
        } else if (id == R.id.button_8) {
            digit = 8;
        } else if (id == R.id.button_9) {
            digit = 9;
        } else { 
        	// Any other id, such as done, goes to the base class, which calls dispatchBack.
        	super.onClick(v); 
        }

        // A digit is appended only for a keypad key, only if it is not a leading zero, and only
        // below 9 digits. So empty plus 0 is ignored, "5" plus 0 gives "50" (0.50), and the cap is
        // 999999999, or 9,999,999.99.
        if (digit != -1 && ((amountStr.length()!= 0 || digit != 0)) && amountStr.length() != 9) {
            amountStr = amountStr.append(digit);
            displayAmount();
        }
    }

    public String getOmnitureName() {
        return OMNITURE_PAGE_NAME;
    }

    void populateTransactionDetails() {
        TxnDetails txnDetails = owner.getTransactionDetails();
        if (txnDetails != null) {
            if (txnDetails.isIncome()) {
                expenseField.setText(getResources().getString(R.string.mint_income));
            } else {
                expenseField.setText(getResources().getString(R.string.mint_expense));
            }
            // Codes 1, 2 and 3 set cash, check and credit text; any other code leaves the field
            // unchanged. A check with number 101 from "Checking" reads as the check label, then "
            // 101 from Checking".
            switch (txnDetails.getPaymentType()) {
                case 1:
                    tranTypeField.setText(getResources().getString(R.string.mint_cash));
                    break;
                case 2:
                    StringBuffer tmp = new StringBuffer(getResources().getString(R.string.mint_check));
                    if (txnDetails.getCheckNumber() != 0) {
                        tmp.append(" ").append(txnDetails.getCheckNumber());
                    }
                    if (txnDetails.getAccountName() != null) {
                        tmp.append(" from ").append(txnDetails.getAccountName());
                    }
                    tranTypeField.setText(tmp);
                    break;
                case 3:
                    StringBuffer tmp1 = new StringBuffer(getResources().getString(R.string.mint_credit));
                    if (txnDetails.getAccountName() != null) tmp1.append(" from ").append(txnDetails.getAccountName());
                    tranTypeField.setText(tmp1);
                    break;
                }
            displayAmount();
        }
    }

    private void displayAmount() {
        Double amt = Double.valueOf(0);
        if (amountStr.length() > 0) {
            amt = Double.parseDouble(amountStr.toString())/100;
        }
        TxnDetails txnDetails = owner.getTransactionDetails();
        String temp = MintFormatUtils.formatCurrencyWithLeadZero(amt);
        // Expenses get a leading "-" only once digits exist: "250" shows as "-" plus the formatted
        // 2.50, while an empty amount shows unsigned zero.
        if (txnDetails!=null && !txnDetails.isIncome() && amountStr.length()!=0) {                
            temp = "-"+temp;
        } 
        amountView.setText(temp);
    }

    public void refreshActivity() { }

    //show the matching merchant if any
    public void displayMerchant() {
        // Shows an empty label when the owner has no merchant.
        SimpleMerchantInfo merchant = owner.getMerchant();
        if(merchant != null) {
            merchantField.setText(merchant.getMerchantName());
        } else {
            merchantField.setText("");
        }
    }

    public void displayMerchant(String mch) {
        merchantField.setText(mch); //show the name of the merchant
    }

    public void displayPayment() {}

    public String getAmountString() {
        return amountStr.toString();
    }

    public void onSaveInstanceState(Bundle state) {
        state.putString(STATE_AMOUNT, amountStr.toString());
    }

    Paint tempPaint;
	
    @Override
	protected int getTitle() {
		return R.string.mint_add_transaction;
	}
}
