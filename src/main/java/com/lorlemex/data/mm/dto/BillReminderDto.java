/*
 * Holds one bill reminder (merchant, payment method, pay date, amount and paid flag), with setters
 * that report changes and a natural ordering for sorting reminders.
 */
package com.lorlemex.data.mm.dto;

import com.lorlemex.data.mm.AbstractDto;

import java.math.BigDecimal;
import java.util.Date;

public class BillReminderDto extends AbstractDto implements Comparable<BillReminderDto> {
    private long id;
    private String billingMerchant;
    private String billPayMethod;
    private Date billPayDate;
    private BigDecimal billAmount;
    /**
     * Written through setIsPaid, which, unlike the other setters, writes unconditionally and
     * reports nothing.
     */
    private boolean isPaid;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public String getBillingMerchant() {
        return billingMerchant;
    }

    public boolean setBillingMerchant(String billingMerchant) {
        if (equals(this.billingMerchant, billingMerchant)) {
            return false;
        }
        this.billingMerchant = billingMerchant;
        return true;
    }

    public String getBillPayMethod() {
        return billPayMethod;
    }

    public boolean setBillPayMethod(String billPayMethod) {
        if (equals(this.billPayMethod, billPayMethod)) {
            return false;
        }
        this.billPayMethod = billPayMethod;
        return true;
    }

    public Date getBillPayDate() {
        return billPayDate;
    }

    public boolean setBillPayDate(Date billPayDate) {
        if (equals(this.billPayDate, billPayDate)) {
            return false;
        }
        this.billPayDate = billPayDate;
        return true;
    }

    public BigDecimal getBillAmount() {
        return billAmount;
    }

    public boolean setBillAmount(BigDecimal billAmount) {
        if (equals(this.billAmount, billAmount)) {
            return false;
        }
        this.billAmount = billAmount;
        return true;
    }

    public void setIsPaid(boolean paid) {
        this.isPaid = paid;
    }

    public boolean getIsPaid() {
        return this.isPaid;
    }

    /**
     * Each stage runs only when both sides have the field; a null on either side makes that stage
     * count as equal and falls through, so two reminders with no date, amount or merchant compare
     * as 0.
     */
    @Override
    public int compareTo(final BillReminderDto other) {
        int compare;
        
        Date otherBillDate = other.getBillPayDate();
        
        if (billPayDate != null && otherBillDate != null) {
            compare = billPayDate.compareTo(otherBillDate);
            if (compare != 0)
                return compare;
        }
            
        // bills are ordered by paydate, larger to smaller amounts, and names
        compare = 0;
        // Negating flips BigDecimal order so that larger amounts come first: 100 against 50 gives
        // 1, which is negated to -1 and places the 100 bill earlier. compareTo ignores scale, so
        // 5.0 and 5.00 tie and go on to the merchant check.
        if (billAmount != null && other.billAmount != null) {
            compare = -billAmount.compareTo(other.billAmount);
        }
        if (compare == 0) {
            if (billingMerchant != null && other.getBillingMerchant() != null) {
                // The name comparison ignores case, so merchants that differ only in capitals
                // still tie.
                compare = billingMerchant.compareToIgnoreCase(other.getBillingMerchant());
            }
        }

        return compare;
    }

}
