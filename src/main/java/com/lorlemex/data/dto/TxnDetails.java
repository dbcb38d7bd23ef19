/*
 * Holds the choices made while adding a transaction: account, income flag, payment type, check
 * number, ATM split flag and login id. Payment type 1 forces the account to id 0, named "Cash".
 */
package com.lorlemex.data.dto;

import java.io.Serializable;

/**
* Class for capturing the transaction details for an Add Transaction
* */
public class TxnDetails implements Serializable {

    private long accountId;
    private boolean income;
    private int paymentType = 1;
    private String accountName = "Cash";
    private int checkNumber;
    private boolean atmSplit = true;
    private long fiLoginId;

    /**
     * Reapplying type 1 through the setter resets the account to id 0 and the name "Cash", so a
     * new object starts in the cash state.
     */
    public TxnDetails() {
        setPaymentType(paymentType);
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public boolean isAtmSplit() {
        return atmSplit;
    }

    public void setAtmSplit(boolean atmSplit) {
        this.atmSplit = atmSplit;
    }

    public boolean isIncome() {
        return income;
    }

    public void setIncome(boolean income) {
        this.income = income;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
        // Only type 1 touches the account; any other type keeps the earlier accountId and
        // accountName. Setting an account and then setting type 1 therefore discards that account.
        if (paymentType == 1) {
            accountId = 0;
            accountName = "Cash";          
        }
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public int getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(int checkNumber) {
        this.checkNumber = checkNumber;
    }

    public void setFiLoginId(long fiLoginId) {
        this.fiLoginId = fiLoginId;
    }

    public long getFiLoginId() {
        return fiLoginId;
    }
}
