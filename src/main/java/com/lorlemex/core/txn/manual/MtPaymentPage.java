/*
 * Lets the user mark a manual transaction as income or expense and choose cash, check or credit
 * payment, keeping these controls in step with the owner's TxnDetails. The constructor runs
 * prepareUI to look up views and attach listeners, then populateUI to copy TxnDetails into the
 * controls. Choosing a payment option calls back into onRadioOptionSelected, which shows the
 * matching container and, for check or credit, picks a default account when none is set.
 * populateDetails writes the controls back into TxnDetails, and taps on the account row or credit
 * container open the owner's account picker.
 */
package com.lorlemex.core.txn.manual;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.comp.MintRadioGroup;
import com.lorlemex.core.comp.MintRadioGroupListener;
import com.lorlemex.core.comp.RadioOption;
import com.lorlemex.data.dto.TxnDetails;
import com.lorlemex.data.mm.dto.AccountDto;
import com.lorlemex.data.mm.dto.AccountDto.AccountType;
import com.lorlemex.data.service.BalanceService;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class MtPaymentPage extends MtBasePage implements MintRadioGroupListener {

    protected static final int MERCHANT_CODE = 205;
    protected static final int ACCOUNT_CODE = 206;
    static final String FRAGMENT_NAME = "payment_type";
    protected MintRadioGroup incomeExpenseRG;
    protected RadioOption incomeRO;

    protected RadioOption expenseRO;
    protected MintRadioGroup paymentTypeRG;
    private RadioOption cashRO;
    private RadioOption checkRO;
    private RadioOption creditRO;
    private TextView accountCheckTV;
    private TextView accountCreditTV;


    private View cashContainer;
    private View checkContainer;
    private View creditContainer;

    protected EditText checkNumberTV;
    protected long selectedAcctId;
    private CheckBox splitCB;


    public MtPaymentPage(Context context, ViewGroup container, MtDialog mgr) {
        super(context, container, mgr, R.layout.mint_mt_payment_page);
        // prepareUI must run first because populateUI reads every view field it assigns.
        prepareUI();
        populateUI();
    }

    protected void populateUI() {
        TxnDetails details = owner.getTransactionDetails();
        if (details.isIncome())
            incomeExpenseRG.optionSelected(incomeRO);
        else
            incomeExpenseRG.optionSelected(expenseRO);

        // 1 = cash, 2 = check, 3 = credit
        switch (details.getPaymentType()) {
            case 1:
                // The cash option may be missing from the layout (prepareUI treats cash views as
                // optional), so payment type 1 falls back to the credit option; a type other than
                // 1, 2 or 3 selects nothing.
                paymentTypeRG.optionSelected(cashRO != null ? cashRO : creditRO);
                break;
            case 2:
                paymentTypeRG.optionSelected(checkRO);
                break;
            case 3:
                paymentTypeRG.optionSelected(creditRO);
                break;
        }

        populateAccountIdName();
        // A check number of 0 counts as unset, so the field keeps its empty text instead of
        // showing "0".
        if (0 != details.getCheckNumber()) {
            checkNumberTV.setText(details.getCheckNumber() + "");
        }
        if (details.isAtmSplit() && splitCB != null)
            splitCB.setChecked(true);

    }

    /**
     * Copies the account id and name from TxnDetails; a null name leaves both the check and credit
     * account labels as they were.
     */
    public void populateAccountIdName() {
        TxnDetails details = owner.getTransactionDetails();
        this.selectedAcctId = details.getAccountId();
        String name = details.getAccountName();
        if (name != null) {
            accountCheckTV.setText(name);
            accountCreditTV.setText(name);
        }
    }

    @Override
    public String getOmnitureName() {
        return "payment_type";
    }

    protected void prepareUI() {
        incomeExpenseRG = (MintRadioGroup) findViewById(R.id.income_expense);
        incomeExpenseRG.prepare();
        incomeRO = (RadioOption) incomeExpenseRG.findViewById(R.id.income);
        expenseRO = (RadioOption) incomeExpenseRG.findViewById(R.id.expense);

        paymentTypeRG = (MintRadioGroup) findViewById(R.id.ptype);
        paymentTypeRG.prepare();
        // Registering this page as listener routes every payment choice, including those made by
        // populateUI, through onRadioOptionSelected.
        paymentTypeRG.setListener(this);

        cashRO = (RadioOption) paymentTypeRG.findViewById(R.id.cash);
        checkRO = (RadioOption) paymentTypeRG.findViewById(R.id.check);
        creditRO = (RadioOption) paymentTypeRG.findViewById(R.id.credit);
        cashContainer = this.findViewById(R.id.cash_data);

        checkContainer = this.findViewById(R.id.check_data);
        // The check and credit containers each hold a view with id fi, so the lookup is scoped to
        // each container to get two separate labels.
        accountCheckTV = (TextView) checkContainer.findViewById(R.id.fi);
        checkNumberTV = (EditText) checkContainer.findViewById(R.id.check_text);
        // When the cash container is absent, splitCB stays null, which the null checks in
        // populateUI and populateDetails rely on.
        if ( cashContainer != null) {
            splitCB = (CheckBox) cashContainer.findViewById(R.id.split);
            View cashTV = cashContainer.findViewById(R.id.cash1);
            if ( cashTV != null )
                cashTV.setOnClickListener(this);
        }
        View v = checkContainer.findViewById(R.id.account_row);

        v.setOnClickListener(this);
        creditContainer = this.findViewById(R.id.credit_data);
        if ( creditContainer != null)
            creditContainer.setOnClickListener(this);

        accountCreditTV = (TextView) creditContainer.findViewById(R.id.fi);

    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.cash1) {
            // Tapping the cash row toggles the split checkbox, so the whole row acts as its
            // toggle.
            splitCB.setChecked(!splitCB.isChecked());
        }
        else if ( id == R.id.account_row ) {
            this.getOwner().showAccount();
        }
        else if ( id == R.id.credit_data ) {
            this.getOwner().showAccount();
        }
        else {
            // Any other id is handled by the base page.
            super.onClick(view);
        }

    }

    public void refreshActivity() {

    }



    @Override
    public void onRadioOptionSelected(RadioOption radioOption) {


        TxnDetails details = owner.getTransactionDetails();
        if (radioOption == cashRO) {
            if ( cashContainer != null)
                cashContainer.setVisibility(View.VISIBLE);
            // Exactly one of the three containers is left visible; INVISIBLE rather than GONE
            // keeps the hidden ones' space in the layout.
            checkContainer.setVisibility(View.INVISIBLE);
            creditContainer.setVisibility(View.INVISIBLE);
        } else if (radioOption == checkRO) {
            if ( cashContainer != null)
                cashContainer.setVisibility(View.INVISIBLE);
            checkContainer.setVisibility(View.VISIBLE);
            creditContainer.setVisibility(View.INVISIBLE);

            // An account id of 0 means no account, so a default is written into TxnDetails before
            // the label reads its name.
            if (details.getAccountId() == 0)
                getDefaultAccount();
            accountCheckTV.setText(details.getAccountName());
            this.requestLayout();
        } else if (radioOption == creditRO) {
            if ( cashContainer != null)
                cashContainer.setVisibility(View.INVISIBLE);
            checkContainer.setVisibility(View.INVISIBLE);
            creditContainer.setVisibility(View.VISIBLE);

            if (details.getAccountId() == 0)
                getDefaultAccount();
            accountCreditTV.setText(details.getAccountName());
        }
        this.requestLayout();
    }


    /**
     * Chooses the first account of the first non-empty BANK list, else of the CREDIT list, else of
     * whichever list is found first; for example, an empty BANK list and CREDIT list [c1, c2] give
     * c1. If every list is empty, TxnDetails is unchanged.
     */
    private void getDefaultAccount() {
        TxnDetails details = owner.getTransactionDetails();

        Map<AccountType, List<AccountDto>> mapAccounts = BalanceService.getAccountsGroupedByType();
        Set<AccountType> keyset = mapAccounts.keySet();

        // pick a default account
        if (mapAccounts.containsKey(AccountType.BANK)) {
            List<AccountDto> vec = mapAccounts.get(AccountType.BANK);

            if (vec.size() != 0) {
                AccountDto dto = vec.get(0);
                details.setAccountId(dto.getId());
                details.setAccountName(dto.getAccountName());
                return;
            }
        }

        if (mapAccounts.containsKey(AccountType.CREDIT)) {
            List<AccountDto> vec = mapAccounts.get(AccountType.CREDIT);
            if (vec.size() != 0) {
                AccountDto dto = vec.get(0);
                details.setAccountId(dto.getId());
                details.setAccountName(dto.getAccountName());
                return;
            }
        }

        // The fallback order follows the map's own key iteration order.
        for (AccountType key : keyset) {
            List<AccountDto> vec = mapAccounts.get(key);
            if (vec.size() != 0) {
                AccountDto dto = vec.get(0);
                details.setAccountId(dto.getId());
                details.setAccountName(dto.getAccountName());
                break;
            }
        }
    }


    public void populateDetails() {
        TxnDetails details = owner.getTransactionDetails();

        details.setIncome(incomeRO.isChecked());

        // Cash clears the account id to 0, so choosing check or credit afterwards triggers
        // getDefaultAccount again.
        if (cashRO != null && cashRO.isChecked()) {
            // Cash sets the account name to "Cash" and clears the account id.
            details.setAccountId(0);
            details.setAccountName("Cash");
            details.setPaymentType(1);
        }
        if (checkRO.isChecked()) {
            details.setPaymentType(2);
        }

        if (creditRO.isChecked()) {
            details.setPaymentType(3);
        }

        // Text such as "1042" sets check number 1042; empty or non-numeric text throws and is
        // ignored, leaving the previous check number.
        String text = checkNumberTV.getText().toString();
        try {
            int num = Integer.parseInt(text);
            details.setCheckNumber(num);

        }
        catch (Exception e) {
        }

        // The split flag is only written when the cash container, and so the checkbox, exists.
        if (splitCB != null)
            details.setAtmSplit(splitCB.isChecked());
    }

    @Override
    protected int getTitle() {
        return R.string.mint_manual_tran_type;
    }
}
