/*
 * Shows a compact list of up to five balance rows (cash, credit card, loan, investment, property)
 * and opens the account list when tapped. Subclasses pick which rows appear through
 * getBalanceTypes; onCreateView stores that array, inflates the layout and hides the unused
 * trailing rows. getData reads a BalanceDto from BalanceService, and drawFragment fills each
 * visible row from the stored array and that snapshot, so it needs onCreateView and getData to
 * have run first. The three nested subclasses differ only in row selection, root view id, title,
 * click tracking name and the account type sent with the click.
 */
package com.lorlemex.core.account;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.BalanceDto;
import com.lorlemex.data.mm.dto.AccountDto.AccountType;
import com.lorlemex.data.service.BalanceService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintFormatUtils;

/**
 * Abstract parent class that draws the minimal balances screen
 *
 */
public abstract class MinBalancesFragment extends MintBaseFragment implements View.OnClickListener {
    /**
     * These values index labelIds and roundingContexts and pick the balance getter in
     * drawFragment, so they must stay 0 to 4 in the same order as those arrays.
     */
    public static final int BALANCE_ROW_CASH = 0;
    public static final int BALANCE_ROW_CREDIT_CARD = 1;
    public static final int BALANCE_ROW_LOAN = 2;
    public static final int BALANCE_ROW_INVESTMENT = 3;
    public static final int BALANCE_ROW_PROPERTY = 4;
    /**
     * Number of row slots in the layout; each of the three view id arrays has this many entries.
     */
    private final static int MAX_BALANCES = 5;

    /**
     * Per-balance-type argument passed to formatCurrencyNoCents on phones, indexed by the
     * BALANCE_ROW constants.
     */
    private final static int[] roundingContexts =
        {3, 4, 4, 3, 3};


    private final static int[] labelIds = {
        R.string.mint_balance_fragment_cash,
        R.string.mint_balance_fragment_ccard,
        R.string.mint_balance_fragment_loan,
        R.string.mint_balance_fragment_invest,
        R.string.mint_balance_fragment_property
    };
    /**
     * Indexed by screen position, not by balance type: the first requested balance always goes
     * into label0, amount0 and line0, whatever its type.
     */
    private final static int[] labelViewIds = {
        R.id.label0,
        R.id.label1,
        R.id.label2,
        R.id.label3,
        R.id.label4
    };

    private final static int[] amountViewIds = {
        R.id.amount0,
        R.id.amount1,
        R.id.amount2,
        R.id.amount3,
        R.id.amount4
    };

    private final static int[] lineViewIds = {
        R.id.line0,
        R.id.line1,
        R.id.line2,
        R.id.line3,
        R.id.line4
    };
    
    /**
     * Set in onCreateView and read again in drawFragment, so both use the same rows in the same
     * order.
     */
    private int[] balanceTypes;     // which balances to show
    private BalanceDto balances;

    public MinBalancesFragment() {
        super();
    }

    @Override
    public String getOmnitureName() {
        return "overview_balances";
    }


    // return which kind of balances to show
    abstract public int[] getBalanceTypes();
    
    /**
     * Inflate the layout and hide the rows that are not used.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // determine which balances we have
        balanceTypes = this.getBalanceTypes();
        int numBalances = balanceTypes.length;
        // An empty selection is rejected here because every row would be hidden and drawFragment
        // would draw nothing.
        if (numBalances == 0) {
            throw new IllegalStateException("Must define which balances to show");
        }

        // inflate the main layout
        int resId = CoreDelegate.getInstance().convertResourceId(R.layout.mint_min_balances_fragment);
        View root = inflater.inflate(resId, container, false);

        // The root gets the subclass's id and this fragment as its click listener, so a tap
        // anywhere in the module reaches onClick.
        int rootViewId = this.getRootViewId();
        root.setId(rootViewId);
        root.setOnClickListener(this);

        // hide the rows we don't need
        for (int i = balanceTypes.length; i < MAX_BALANCES; i++) {
            // Rows from balanceTypes.length up to MAX_BALANCES are hidden; with PhoneAccounts' two
            // types, rows 2, 3 and 4 become GONE. The null checks let a layout omit any of these
            // views.
            View view = root.findViewById(labelViewIds[i]);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            view = root.findViewById(amountViewIds[i]);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            view = root.findViewById(lineViewIds[i]);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        // set the title
        TextView title = (TextView)root.findViewById(R.id.title);
        // The title view is optional in the layout; subclasses change its text by overriding
        // getTitleId.
        if (title != null) {
            title.setText(this.getTitleId());
        }
        return root;
    }

    // return the ID of the root view
    abstract protected int getRootViewId();
    
    // return the title string index
    public int getTitleId() {
        return R.string.mint_overview_accounts;
    }
    
    // return the account type to show when the balances are clicked
    public AccountType getClickAccountType() {
        // A null type makes onClick start the account list without an accountType extra.
        return null; // default is go to the Accounts screen
    }

    // return the omniture name for clicking the balance
    public abstract String getClickOmnitureName();

    
    /**
     * Fetch the data for display.
     */
    @Override
    protected void getData() {
        // Replaces the snapshot on each call; drawFragment reads whichever one was fetched last.
        balances = BalanceService.getBalances();
    }

    /**
     * Draw the fragment with the fetched data.
     */
    @Override
    protected void drawFragment() {

        // populate the row labels
        for (int i = 0; i < balanceTypes.length; ++i) {
            int balanceType = balanceTypes[i];

            // set the label
            TextView labelTV = (TextView) this.findViewById(labelViewIds[i]);
            // The label text comes from the balance type while the view comes from the row
            // position; for PhoneInvestments, row 0 shows labelIds[3].
            labelTV.setText(labelIds[balanceType]);

            // get the amount
            double amount = 0.0;
            switch (balanceType) {
            case BALANCE_ROW_CASH:
                amount = balances.getCashBalance().doubleValue();
                break;
            case BALANCE_ROW_CREDIT_CARD:
                amount = balances.getCreditBalance().doubleValue();
                break;
            case BALANCE_ROW_LOAN:
                amount = balances.getLoanBalance().doubleValue();
                break;
            case BALANCE_ROW_INVESTMENT:
                amount = balances.getInvestmentBalance().doubleValue();
                break;
            case BALANCE_ROW_PROPERTY:
                // The property row shows the mortgage balance.
                amount = balances.getMortgageBalance().doubleValue();
                break;
            }

            // set the amount
            TextView amountTV = (TextView) this.findViewById(amountViewIds[i]);
            // Tablets show the full amount with cents and keep the default text color; phones drop
            // the cents using the type's rounding argument and also color the amount.
            if (MintUtils.isTablet()) {
                amountTV.setText(MintFormatUtils.formatCurrencyWithLeadZero(amount));
            }
            else {
                amountTV.setText(MintFormatUtils.formatCurrencyNoCents(amount, roundingContexts[balanceType]));
                // Zero and positive amounts use COLOR_GOOD and negatives black; for example,
                // -250.0 on the loan row is drawn black.
                amountTV.setTextColor(amount >= 0 ? MintConstants.COLOR_GOOD : Color.BLACK);
            }
        }
    }

    /**
     * Take user to balance details screen.
     */
    public void onClick(View view) {
        final Intent myIntent = new Intent();
        final String className = MintConstants.ACTIVITY_ACCOUNT_LIST;
        // Always targets the account list activity; a subclass can only narrow it through the
        // optional accountType extra.
        myIntent.setClassName(App.getInstance(), className);

        AccountType accountType = this.getClickAccountType();
        if (accountType != null) {
            // The type travels as its toInt() value under the "accountType" key.
            myIntent.putExtra("accountType", accountType.toInt());
        }
        startActivity(myIntent);
        // Tracking runs after startActivity, using the subclass's click name.
        traceFragmentDetails(getActivity(), getClickOmnitureName());
    }

    @Override
    public FilterSpec getFilterSpec() {
        return null;
    }
    
    public static class Tablet extends MinBalancesFragment {
        @Override
        public int[] getBalanceTypes() {
            // The tablet row selection comes from CoreDelegate; it must not be empty, or
            // onCreateView throws.
            return CoreDelegate.getInstance().getTabletBalanceFragmentAccounts();
        }
        
        @Override
        protected int getRootViewId() {
            return R.id.mint_balances_accounts;
        }
        
        @Override
        public String getClickOmnitureName() {
            return "overview_balances_click";
        }
    }

    public static class PhoneAccounts extends MinBalancesFragment {
        @Override
        public int[] getBalanceTypes() {
            // Two rows, cash then credit card, with the default title and no account type on
            // click.
            return new int[] { BALANCE_ROW_CASH, BALANCE_ROW_CREDIT_CARD };
        }

        @Override
        protected int getRootViewId() {
            return R.id.mint_balances_accounts;
        }

        @Override
        public String getClickOmnitureName() {
            return "overview/accts module";
        }
    }

    public static class PhoneInvestments extends MinBalancesFragment {
        @Override
        public int[] getBalanceTypes() {
            // One investment row, so rows 1 to 4 are hidden and a tap opens the list with
            // AccountType.INVESTMENT.
            return new int[] { BALANCE_ROW_INVESTMENT };
        }

        @Override
        public int getTitleId() {
            return R.string.mint_investments;
        }

        @Override
        public AccountType getClickAccountType() {
            return AccountType.INVESTMENT;
        }

        @Override
        protected int getRootViewId() {
            return R.id.mint_balances_investments;
        }

        @Override
        public String getClickOmnitureName() {
            return "overview/investment module";
        }
    }
}
