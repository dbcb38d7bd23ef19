/*
 * Holds one financial account: its name, type, balances, status, institution login details, error
 * text and timestamps. Each boolean setter compares the old and new values with the inherited
 * equals helper or with ==. It stores the new value only when the two differ and returns whether
 * it changed, so callers can tell when a record needs saving. The nested AccountType enum maps
 * numeric type codes to display string resources. compareTo orders accounts by type code and then
 * by balance, and NameComparator orders them by name.
 */
package com.lorlemex.data.mm.dto;

import android.util.Log;

import com.lorlemex.data.R;
import com.lorlemex.data.mm.AbstractDto;

import java.math.BigDecimal;
import java.util.Comparator;

import org.json.JSONObject;

public class AccountDto extends AbstractDto implements Comparable<AccountDto> {

    /**
     * Status codes tested by isClosed and isActive; any other status value counts as neither.
     */
    public static final int CLOSED_STATUS = 3;
    public static final int ACTIVE_STATUS = 1;

    private long id;

    private String accountName;
    private AccountType accountType;
    private String subAccountType;
    private BigDecimal balance;
    private BigDecimal availableBalance;
    private int numTransactions;
    private long fiLoginId;
    private String fiName;
    private int status;
    private String errorMessage;
    private String lastUpdated;
    private long lastUpdatedTime;
    private boolean isZillow;
    private boolean hiddenLinkedAccount;
    private boolean hiddenFromPlanningTrends;
    private long linkedAccountId;

    private BigDecimal openingBalance;
    /**
     * Boxed and returned as-is by its getter, so an unset date comes back as null rather than 0.
     */
    private Long openingBalanceDate;
    /**
     * Boxed so it can be unset; getLastModified reports an unset value as 0.
     */
    private Long lastModified;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(final long id) {
        this.id = id;
    }


    public String getAccountName() {
        return accountName;
    }

    public boolean setAccountName(final String accountName) {
        if (equals(this.accountName, accountName))
            return false;

        this.accountName = accountName;
        return true;
    }


    /**
     * Each constant pairs the numeric code used for storage and sorting with a string resource
     * used for display. The codes run 1 to 15, with UNKNOWN at 99.
     */
    public enum AccountType {
        BANK(1, R.string.mint_account_type_bank),
        BILL(2, R.string.mint_account_type_bill),
        CREDIT(3, R.string.mint_account_type_credit),
        INVESTMENT(4, R.string.mint_account_type_investment),
        INSURANCE(5, R.string.mint_account_type_insurance),
        LOAN(6, R.string.mint_account_type_loan),
        REWARDS(7, R.string.mint_account_type_rewards),
        WIRELESS(8, R.string.mint_account_type_wireless),
        MORTGAGE(9, R.string.mint_account_type_mortgage),
        UNSUPPORTED(10, R.string.mint_account_type_unsupported),
        UNCLASSIFIED(11, R.string.mint_account_type_unclassified),
        REAL_ESTATE(12, R.string.mint_account_type_real_estate),
        VEHICLE(13, R.string.mint_account_type_vehicle),
        OTHER_PROPERTY(14, R.string.mint_account_type_other_property),
        CASH(15, R.string.mint_account_type_cash),
        UNKNOWN(99, R.string.mint_account_type_unknown);

        private final int type;
        private final int displayId;

        AccountType(final int type, final int displayId) {
            this.type = type;
            this.displayId = displayId;
        }

        public int toInt() {
            return type;
        }

        public int getDisplayId() {
            return displayId;
        }

        /**
         * Scans every constant for a matching code. A code with no match, such as 42, is logged
         * and mapped to UNKNOWN, so the result is never null.
         */
        public static AccountType fromInt(final int type) {
            for (AccountType at : AccountType.values()) {
                if (at.toInt() == type)
                    return at;
            }
            Log.e("com.lorlemex.data", "Parsing unknown account type: " + type);
            return UNKNOWN;
        }
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public boolean setAccountType(final AccountType accountType) {
        if (equals(this.accountType, accountType))
            return false;

        this.accountType = accountType;
        return true;
    }


    public String getSubAccountType() {
        return subAccountType;
    }

    public boolean setSubAccountType(String subAccountType) {
        if (equals(this.subAccountType, subAccountType))
            return false;

        this.subAccountType = subAccountType;
        return true;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public boolean setBalance(final BigDecimal balance) {
        if (equals(this.balance, balance))
            return false;

        this.balance = balance;
        return true;
    }

    /**
     * A null available balance means none is known; balance itself has no such check.
     */
    public boolean hasAvailableBalance() {
        return availableBalance != null;
    }

    public BigDecimal getAvailableBalance() {
        return availableBalance;
    }

    public boolean setAvailableBalance(final BigDecimal availableBalance) {
        if (equals(this.availableBalance, availableBalance))
            return false;

        this.availableBalance = availableBalance;
        return true;
    }


    public int getNumTransactions() {
        return numTransactions;
    }

    public boolean setNumTransactions(final int numTransactions) {
        if (equals(this.numTransactions, numTransactions))
            return false;

        this.numTransactions = numTransactions;
        return true;
    }


    public long getFiLoginId() {
        return fiLoginId;
    }

    public boolean setFiLoginId(final long fiLoginId) {
        if (equals(this.fiLoginId, fiLoginId))
            return false;

        this.fiLoginId = fiLoginId;
        return true;
    }


    public String getFiName() {
        return fiName;
    }

    public boolean setFiName(final String fiName) {
        if (equals(this.fiName, fiName))
            return false;

        this.fiName = fiName;
        return true;
    }


    public int getStatus() {
        return status;
    }

    public boolean setStatus(final int status) {
        if (this.status == status)
            return false;

        this.status = status;
        return true;
    }

    public boolean isActive() {
        return status == ACTIVE_STATUS;
    }

    public boolean isClosed() {
        return status == CLOSED_STATUS;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean setErrorMessage(final String errorMessage) {
        if (equals(this.errorMessage, errorMessage))
            return false;

        this.errorMessage = errorMessage;
        return true;
    }


    public String getLastUpdated() {
        return lastUpdated;
    }

    public boolean setLastUpdated(final String lastUpdated) {
        if (equals(this.lastUpdated, lastUpdated))
            return false;

        this.lastUpdated = lastUpdated;
        return true;
    }

    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public boolean setLastUpdatedTime(final long lastUpdatedTime) {
        if (this.lastUpdatedTime == lastUpdatedTime)
            return false;

        this.lastUpdatedTime = lastUpdatedTime;
        return true;
    }


    /**
     * Reports 0 for an unset value, so callers always get a plain long.
     */
    public long getLastModified() {
        return lastModified == null ? 0 : lastModified;
    }

    public boolean setLastModified(final Long lastModified) {
        if (equals(this.lastModified, lastModified))
            return false;

        this.lastModified = lastModified;
        return true;
    }


    public boolean isZillow() {
        return isZillow;
    }

    public boolean setZillow(final boolean isZillow) {
        if (this.isZillow == isZillow)
            return false;

        this.isZillow = isZillow;
        return true;
    }


    public boolean isHiddenLinkedAccount() {
        return hiddenLinkedAccount;
    }

    public boolean setHiddenLinkedAccount(final boolean hiddenLinkedAccount) {
        if (this.hiddenLinkedAccount == hiddenLinkedAccount)
            return false;

        this.hiddenLinkedAccount = hiddenLinkedAccount;
        return true;
    }
    
    public boolean isHiddenFromPlanningTrends() {
        return hiddenFromPlanningTrends;
    }

    public boolean setHiddenFromPlanningTrends(final boolean hiddenFromPlanningTrends) {
        if (this.hiddenFromPlanningTrends == hiddenFromPlanningTrends)
            return false;

        this.hiddenFromPlanningTrends = hiddenFromPlanningTrends;
        return true;
    }

    public long getLinkedAccountId() {
        return linkedAccountId;
    }

    public boolean setLinkedAccountId(final long linkedAccountId) {
        if (this.linkedAccountId == linkedAccountId)
            return false;

        this.linkedAccountId = linkedAccountId;
        return true;
    }

    public BigDecimal getOpeningBalance() {
        return openingBalance;
    }

    public boolean setOpeningBalance(BigDecimal openingBalance) {
        if (equals(this.openingBalance, openingBalance))
            return false;
        this.openingBalance = openingBalance;
        return true;
    }

    public Long getOpeningBalanceDate() {
        return openingBalanceDate;
    }

    public boolean setOpeningBalanceDate(Long openingBalanceDate) {
        if (equals(this.openingBalanceDate, openingBalanceDate)) {
            return false;
        } else {
            this.openingBalanceDate = openingBalanceDate;
            return true;
        }

    }

    /**
     * Sorts first by type code ascending, so BANK (1) comes before CREDIT (3) and UNKNOWN (99)
     * comes last. The codes are small, so the subtraction cannot overflow. Both accounts need a
     * non-null type and balance, since each is dereferenced.
     */
    @Override
    public int compareTo(final AccountDto another) {
        int thisGroup = accountType.toInt();
        int anotherGroup = another.getAccountType().toInt();
        if (thisGroup != anotherGroup) {
            return thisGroup - anotherGroup;
        } else {
            // Within LOAN, MORTGAGE and CREDIT, balances sort ascending, so -500 comes before -50.
            // Every other type sorts descending because the operands are swapped, so a BANK
            // balance of 100 comes before one of 50.
            if (accountType == AccountDto.AccountType.LOAN ||
                accountType == AccountDto.AccountType.MORTGAGE ||
                accountType == AccountDto.AccountType.CREDIT) {
                return getBalance().compareTo(another.getBalance());
            }
            return another.getBalance().compareTo(getBalance());
        }
    }

    /**
     * Try and parse error message into simple headline safely.
     *
     * @return Headline message from error or empty String if not available.
     */
    public String getErrorStringHeadline() {
        String errorString = "";
        if (errorMessage == null || errorMessage.length() == 0) {
            return errorString;
        }

        JSONObject json;
        try {
            // For example, {"headline":"Login failed","code":1} yields "Login failed". Plain text
            // such as "timeout" makes the JSONObject constructor throw; the error is logged and
            // the result stays empty.
            json = new JSONObject(errorMessage);
            if (json.has("headline")) {
                errorString = json.getString("headline");
            }
        } catch (Exception e) {
            Log.e("com.lorlemex.data", "Error parsing error:" + e);
        }
        return errorString;
    }

    /**
     * Orders accounts by name with String.compareTo, which is case-sensitive, so "Zeta" sorts
     * before "alpha".
     */
    public static class NameComparator implements Comparator<AccountDto> {
        @Override
        public int compare(final AccountDto lhs, final AccountDto rhs) {
            // A null left account or name is checked first and sorts before everything else; a
            // null on the right is checked only after that and sorts after.
            if (lhs == null || lhs.getAccountName() == null)
                return -1;

            if (rhs == null || rhs.getAccountName() == null)
                return 1;

            return lhs.getAccountName().compareTo(rhs.getAccountName());
        }

    }
}
