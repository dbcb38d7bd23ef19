/*
 * Holds five money totals, one per balance kind, which callers set one at a time and read back.
 */
package com.lorlemex.data.dto;

import java.math.BigDecimal;

public class BalanceDto {
    /**
     * Each total starts at BigDecimal.ZERO, so a new object reports zero rather than null for any
     * kind that nobody has set. A setter given null does store null, and the getter then returns
     * null.
     */
    private BigDecimal cashBalance = BigDecimal.ZERO;
    private BigDecimal creditBalance = BigDecimal.ZERO;
    private BigDecimal investmentBalance = BigDecimal.ZERO;
    private BigDecimal loanBalance = BigDecimal.ZERO;
    private BigDecimal mortgageBalance = BigDecimal.ZERO;

    public BigDecimal getLoanBalance() {
        return loanBalance;
    }

    public void setLoanBalance(BigDecimal loanBalance) {
        this.loanBalance = loanBalance;
    }

    public BigDecimal getMortgageBalance() {
        return mortgageBalance;
    }

    public void setMortgageBalance(BigDecimal mortgageBalance) {
        this.mortgageBalance = mortgageBalance;
    }

    public BigDecimal getCashBalance() {
        return cashBalance;
    }

    public void setCashBalance(BigDecimal cashBalance) {
        this.cashBalance = cashBalance;
    }

    public BigDecimal getCreditBalance() {
        return creditBalance;
    }

    public void setCreditBalance(BigDecimal creditBalance) {
        this.creditBalance = creditBalance;
    }

    public BigDecimal getInvestmentBalance() {
        return investmentBalance;
    }

    public void setInvestmentBalance(BigDecimal investmentBalance) {
        this.investmentBalance = investmentBalance;
    }
}
