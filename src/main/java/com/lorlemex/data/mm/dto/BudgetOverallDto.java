/*
 * Summarises all budgets as one record: the number of budgets, the amount remaining, the amount
 * budgeted and an overall performance status. Nested enums hold the integer codes for performance
 * status and budget type, and each maps back from an int with a fixed fallback. The id is fixed at
 * 1, and equality depends only on the two amounts and the status.
 */
package com.lorlemex.data.mm.dto;

import com.lorlemex.data.mm.AbstractDto;

import java.math.BigDecimal;

public class BudgetOverallDto extends AbstractDto {
    private int numBudgets;
    private BigDecimal amountRemaining=BigDecimal.ZERO;
    private BigDecimal amountBudgeted=BigDecimal.ZERO;
    /**
     * Starts as OVER until setPerformanceStatus is called.
     */
    private  PerformanceStatus budgetPerformanceStatus = PerformanceStatus.OVER;

    public static enum PerformanceStatus{
        UNDER(1), WARNING(2), OVER(3);
        private int value;

        private PerformanceStatus(int value){
            this.value=value;
        }

        /**
         * Linear search over the three values; any code other than 1, 2 or 3 maps to OVER.
         */
        public static PerformanceStatus fromInt(final int value){
            for(PerformanceStatus pStatus:PerformanceStatus.values()){
                if (value == pStatus.toInt()){
                    return pStatus;
                }
            }
            return OVER;
        }

        public int toInt(){
            return value;
        }

        /**
         * Orders OVER < WARNING < UNDER and returns -1, 0 or 1. This is the reverse of the enum's
         * built-in compareTo, which follows the declaration order UNDER, WARNING, OVER. Example:
         * WARNING.compare(OVER) is 1 and WARNING.compare(UNDER) is -1.
         */
        public int compare(PerformanceStatus other) {
            if (this == PerformanceStatus.OVER) {
                return (other == PerformanceStatus.OVER) ? 0 : -1;
            } else if (this == PerformanceStatus.WARNING) {
                return (other == PerformanceStatus.WARNING) ? 0 :
                        (other == PerformanceStatus.OVER) ? 1 : - 1;
            } else {
                return (other == PerformanceStatus.UNDER) ? 0 : 1;
            }
        }
    }

    public static enum BudgetType{
        MONTHLY(1), ACCRUAL(2), ONETIME(3);
        private int value;

        private BudgetType(int value){
            this.value=value;
        }

        /**
         * Any code other than 1, 2 or 3 maps to MONTHLY.
         */
        public static BudgetType fromInt(final int value){
            for(BudgetType bType:BudgetType.values()){
                if (value == bType.toInt()){
                    return bType;
                }
            }
            return MONTHLY;
        }

        public int toInt(){
            return value;
        }
    }

    /**
     * The id is always 1 and setId ignores its argument, so every instance reports the same id.
     */
    @Override
    public long getId() {
        return 1;
    }

    @Override
    public void setId(long id) {

    }

    public int getNumBudgets() {
        return numBudgets;
    }

    public boolean setNumBudgets(int numBudgets) {
        if (this.numBudgets == numBudgets) {
            return false;
        }
        this.numBudgets = numBudgets;
        return true;
    }

    public BigDecimal getAmountRemaining() {
        return amountRemaining;
    }

    public boolean setAmountRemaining(BigDecimal amountRemaining) {
        if (equals(this.amountRemaining, amountRemaining)) {
            return false;
        }
        this.amountRemaining = amountRemaining;
        return true;
    }

    public BigDecimal getAmountBudgeted() {
        return amountBudgeted;
    }

    public boolean setAmountBudgeted(BigDecimal amountBudgeted) {
        if (equals(this.amountBudgeted, amountBudgeted)) {
            return false;
        }
        this.amountBudgeted = amountBudgeted;
        return true;
    }

    public PerformanceStatus getBudgetPerformanceStatus() {
        return budgetPerformanceStatus;
    }

    public boolean setPerformanceStatus(PerformanceStatus status) {
        if (budgetPerformanceStatus == status) {
            return false;
        }
        budgetPerformanceStatus = status;
        return true;
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof BudgetOverallDto) {
            final BudgetOverallDto other=(BudgetOverallDto)o;
            // BigDecimal.equals takes scale into account, so 10.0 and 10.00 differ here;
            // numBudgets plays no part in equality.
            return amountRemaining.equals(other.amountRemaining) &&
                    amountBudgeted.equals(other.amountBudgeted) &&
                    budgetPerformanceStatus.equals(other.budgetPerformanceStatus);
        }else{
            return false;
        }
    }

}
