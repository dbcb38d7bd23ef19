/*
 * Accumulates income, expense and transaction counts for one group of transactions. It keeps
 * running totals and, after initDayArrays, per-day arrays indexed by day offset from latestDate.
 * addAmount updates both. The date-range getters turn Calendars into indexes with
 * TrendData.calcDiffInDays and then sum the arrays over a clamped index range. The day arrays must
 * be set up before the first amount is added, and static comparators sort groups by expense, net
 * income or title.
 */
package com.lorlemex.data.trends;

import android.util.Log;

import java.util.Calendar;
import java.util.Comparator;

public class SpendingGroup {
    
    /**
     * These select which per-day array getValue sums; VALUE_NET subtracts the day's expense from
     * its income.
     */
    private static final int VALUE_INCOME = 0;
    private static final int VALUE_EXPENSE = 1;
    private static final int VALUE_NET = 2;

    /** A comparator that compares the expense amounts of two spending groups */
    public static Comparator<SpendingGroup> expenseComparator = new Comparator<SpendingGroup>() {
        public int compare(SpendingGroup group1, SpendingGroup group2) {
            // Return in decreasing order
            return Double.compare(group2.getExpense(), group1.getExpense());
        }
    };
    
    /** A comparator that compares the net incomes of two spending groups */
    public static Comparator<SpendingGroup> netComparator = new Comparator<SpendingGroup>() {
        public int compare(SpendingGroup group1, SpendingGroup group2) {
            // Return in decreasing order
            return Double.compare(group2.getNetIncome(), group1.getNetIncome());
        }
    };
    
    /** A comparator that compares the titles of two spending groups */
    public static Comparator<SpendingGroup> titleComparator = new Comparator<SpendingGroup>() {
        // A null title in the first group sorts it first, a null title in the second group sorts
        // it last, and otherwise String natural order applies.
        public int compare(SpendingGroup group1, SpendingGroup group2) {
            String title1 = group1.getTitle();
            String title2 = group2.getTitle();
            // Handle nulls
            return (title1 == null) ? -1 : (title2 == null) ? 1 : title1.compareTo(title2);
        }
    };
    
    /**
     * Upper bound for the numDays value that initDayArrays accepts.
     */
    private static final int MAX_DAYS = 7400;
    
    protected String title;
    /**
     * Running totals over every amount ever added, including those with a negative or out-of-range
     * day index.
     */
    protected double expense = 0.0;
    protected double income = 0.0;
    protected int txnCount = 0;
    
    /**
     * Per-day state exists only after initDayArrays; all three arrays have length numDays and stay
     * null until then.
     */
    protected int numDays;
    protected Calendar latestDate;
    protected double[] dayExpenses = null;
    protected double[] dayIncomes = null;
    protected int[] dayTxnCounts = null;
    
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
    
    public double getNetIncome() {
        return income - expense;
    }

    public double getIncome() {
        return income;
    }
    
    public double getExpense() {
        return expense;
    }
    
    /**
     * Retrieves the total expense of this spending group.
     */
    public double getAmount() {
        return expense;
    }
    
    public int getTransactionCount() {
        return txnCount;
    }
    
    /**
     * Base groups report false; subclasses may override this.
     */
    public boolean canIntersect() {    
        return false;
    }

    /**
     * Accepts 1 to MAX_DAYS days, and only while txnCount is still zero. A repeated call made
     * before any amount is added replaces the arrays with fresh zeroed ones.
     */
    public void initDayArrays(Calendar latestDate, int numDays) {
        if (numDays < 1 || numDays > MAX_DAYS) {
            throw new IllegalArgumentException("Invalid number of days in spending group: " + numDays);
        } else if (this.txnCount != 0) {
            throw new IllegalStateException("Cannot set number of days in spending group after adding amounts");
        }
        
        this.latestDate = latestDate;
        this.numDays = numDays;
        this.dayExpenses = new double[numDays];
        this.dayIncomes = new double[numDays];
        this.dayTxnCounts = new int[numDays];
    }
    
    /**
     * A negative dayIndex is allowed only when no day arrays exist, and it then updates the totals
     * only; a non-negative index requires the arrays. An index at or beyond numDays is logged and
     * left out of the arrays but still counted in the totals.
     */
    public void addAmount(double txnAmount, boolean isIncome, int dayIndex) {
        if (dayIndex < 0) {
            if (dayExpenses != null) {
                throw new IllegalArgumentException("Must include dayIndex when adding amount");
            }
        } else if (dayExpenses == null) {
            throw new IllegalArgumentException("Must call initDayArrays before adding amount with dayIndex");
        }
        
        if (dayIndex >= numDays) {
            Log.w("com.lorlemex.data", "Day index " + dayIndex + " out of range, days=" + numDays);
        } else if (dayIndex >= 0) {
            // Expenses are subtracted, so an expense passed as a negative amount builds a positive
            // sum: a txnAmount of -25.0 raises both dayExpenses and expense by 25.0.
            if (isIncome) {
                dayIncomes[dayIndex] += txnAmount;
            } else {
                dayExpenses[dayIndex] -= txnAmount;
            }
            dayTxnCounts[dayIndex]++;
        }
        
        if (isIncome) {
            this.income += txnAmount;
        } else {
            this.expense -= txnAmount;
        }
        
        this.txnCount++;
    }
    
    public double getIncome(Calendar startDate, int days) {
        return getValue(startDate, days, VALUE_INCOME);
    }

    public double getIncome(Calendar startDate, Calendar endDate) {
        return getValue(startDate, endDate, VALUE_INCOME);
    }

    public double getExpense(Calendar startDate, int days) {
        return getValue(startDate, days, VALUE_EXPENSE);
    }

    public double getExpense(Calendar startDate, Calendar endDate) {
        return getValue(startDate, endDate, VALUE_EXPENSE);
    }

    public double getNetIncome(Calendar startDate, int days) {
        return getValue(startDate, days, VALUE_NET);
    }

    public double getNetIncome(Calendar startDate, Calendar endDate) {
        return getValue(startDate, endDate, VALUE_NET);
    }

    /**
     * The window starts at startDate's index and runs days-1 indexes toward zero: start index 10
     * with 7 days gives end index 4 and sums indexes 10 through 4.
     */
    public int getTransactionCount(Calendar startDate, int days) {
        int dayIndexStart = TrendData.calcDiffInDays(latestDate, startDate);
        int dayIndexEnd = dayIndexStart - (days - 1);
        return getTransactionCount(dayIndexStart, dayIndexEnd);
    }
    
    /**
     * Both dates become indexes, and their order does not matter because the private overload
     * swaps them.
     */
    public int getTransactionCount(Calendar startDate, Calendar endDate) {
        int dayIndexStart = TrendData.calcDiffInDays(latestDate, startDate);
        int dayIndexEnd = TrendData.calcDiffInDays(latestDate, endDate);
        return getTransactionCount(dayIndexStart, dayIndexEnd);
    }

    private double getValue(Calendar startDate, int days, int type) {
        int dayIndexStart = TrendData.calcDiffInDays(latestDate, startDate);
        int dayIndexEnd = dayIndexStart - (days - 1);
        return getValue(dayIndexStart, dayIndexEnd, type);
    }
    
    private double getValue(Calendar startDate, Calendar endDate, int type) {
        int dayIndexStart = TrendData.calcDiffInDays(latestDate, startDate);
        int dayIndexEnd = TrendData.calcDiffInDays(latestDate, endDate);
        return getValue(dayIndexStart, dayIndexEnd, type);
    }

    /**
     * Sums one kind of value over the inclusive index range after ordering and clamping it. This
     * needs the day arrays created by initDayArrays.
     */
    private double getValue(int dayIndexStart, int dayIndexEnd, int type) {
        double value = 0.0;
        
        // Ensure that the start index is before the end index (easier making comparisons)
        if (dayIndexStart < dayIndexEnd) {
            int temp = dayIndexStart;
            dayIndexStart = dayIndexEnd;
            dayIndexEnd = temp;
        }
        
        if (dayIndexStart < 0) {
            // Time range is completely after the latest date, so return zero
        } else {
            // Clamping keeps the loop inside existing slots. A range wholly above the arrays, such
            // as 8000..7500 with numDays 7400, leaves start at 7399 below end at 7500, so the loop
            // adds nothing and the result is 0.
            dayIndexStart = Math.min(numDays - 1, dayIndexStart);
            dayIndexEnd = Math.max(0, dayIndexEnd);
            
            for (int i = dayIndexStart; i >= dayIndexEnd; i--) {
                switch (type) {
                    case VALUE_EXPENSE:
                        value += dayExpenses[i];
                        break;
                    case VALUE_INCOME:
                        value += dayIncomes[i];
                        break;
                    case VALUE_NET:
                        value += dayIncomes[i] - dayExpenses[i];
                        break;
                }
            }
        }
        
        return value;
    }
    
    /**
     * Uses the same ordering and clamping as getValue, and the same zero result for a range wholly
     * below index 0, but sums transaction counts.
     */
    private int getTransactionCount(int dayIndexStart, int dayIndexEnd) {
        int value = 0;
        
        // Ensure that the start index is before the end index (easier making comparisons)
        if (dayIndexStart < dayIndexEnd) {
            int temp = dayIndexStart;
            dayIndexStart = dayIndexEnd;
            dayIndexEnd = temp;
        }
        
        if (dayIndexStart < 0) {
            // Time range is completely after the latest date, so return zero
        } else {
            dayIndexStart = Math.min(numDays - 1, dayIndexStart);
            dayIndexEnd = Math.max(0, dayIndexEnd);
            
            for (int i = dayIndexStart; i >= dayIndexEnd; i--) {
                value += dayTxnCounts[i];
            }
        }
        
        return value;
    }
    
    /**
     * Shows the running totals only, not any per-day values.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + " [title=" + title + ", expense=" + expense + ", income="
                + income + ", txnCount=" + txnCount + ", numDays=" + numDays + "]";
    }
    
}
