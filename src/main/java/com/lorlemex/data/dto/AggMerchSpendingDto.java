/*
 * Accumulates one merchant's total for TxnDao.getAggMerchSpending: the amount starts at 0 and
 * addAmount adds each matching transaction's signed amount.
 */
package com.lorlemex.data.dto;

/**
 * The total of one merchant's transactions over a filter; spending is negative.
 */
public class AggMerchSpendingDto {
    private final String merchantName;
    private double amount;

    public AggMerchSpendingDto(String merchantName) {
        this.merchantName = merchantName;
    }

    public double getAmount() {
        return amount;
    }

    public void addAmount(double amount) {
        this.amount += amount;
    }

    public String getMerchantName() {
        return merchantName;
    }
}
