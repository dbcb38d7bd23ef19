/*
 * Holds one category budget: the category id and a cached name, a one-letter budget type, the
 * month it was stamped with, the budgeted, spent and total amounts, a payment date for accruals,
 * rollover and period settings, and a performance code. Most setters report whether they changed
 * the value. Several getters derive values. The category name is looked up through CategoryDao
 * when empty, rollover spending is queried from TxnDao once and cached, and accrual savings are
 * computed from the payment date. getApiType maps the one-letter type, plus the period for
 * accruals, to the API's type name.
 */
package com.lorlemex.data.mm.dto;

import android.text.TextUtils;

import com.lorlemex.data.R;
import com.lorlemex.data.mm.AbstractDto;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.FilterSpec;

import java.math.BigDecimal;
import java.util.Date;

public class BudgetCatDto extends AbstractDto implements Comparable<BudgetCatDto> {
    /**
     * One-letter codes held in type; getApiType translates them to the API_TYPE_ names below.
     */
    public static final String TYPE_MONTHLY = "M";
    public static final String TYPE_ACCRUAL = "A";
    public static final String TYPE_ONETIME = "O";

    public static final String API_TYPE_MONTHLY = "monthly";
    public static final String API_TYPE_ACCRUAL = "accrual";
    public static final String API_TYPE_ONETIME = "oneTimeBudget";
    public static final String API_TYPE_ONETIME_ACCRUAL = "oneTimeAccrual";

    private long id;
    private long categoryId;
    private String categoryName;
    private String type = TYPE_MONTHLY;
    private String dateMonthString;
    /**
     * Integer status defaulting to 3; it is separate from performanceStatus, which has its own
     * field and mapping.
     */
    private Integer status = 3;
    private BigDecimal amount = new BigDecimal(0);
    private BigDecimal budgetAmount = new BigDecimal(0);
    private BigDecimal budgetOver;
    private BigDecimal totalAmount = new BigDecimal(0);
    private String paymentDateString = "";
    private boolean rollover = false;
    private int period = 0;

    // get around the rollover totals
    private Double actualSpending;
    /**
     * Raw int code for BudgetOverallDto.PerformanceStatus; the default 0 matches no constant, so
     * getBudgetPerformanceStatus reports OVER until this is set.
     */
    private int performanceStatus;

    /**
     * Stamps the budget with the current date in server string form, which isBudgetStale later
     * compares with today.
     */
    public BudgetCatDto() {
        Date dateMonth = new Date();
        dateMonthString = DataUtils.getServerDateString(dateMonth);
    }

    /**
     * Copies the id and name from the category; the id is assigned directly, so the name lookup in
     * setCategoryId does not run.
     */
    public BudgetCatDto(CategoryDto category) {
        this();
        categoryId = category.getId();
        categoryName = category.getCategoryName();
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }
    
    @Override
    public AsyncAction.Key getActionKey() {
        // action key is based on category id, which can change for a budget
        // if that happens, clear the key
        if(actionKey != null && actionKey.getId() != getCategoryId()) {
            actionKey = null;
        }
        
        // Cached in the inherited actionKey field, so calls reuse one key until the category id
        // changes.
        if(actionKey == null) {
            actionKey = new AsyncAction.Key(getClass(), getCategoryId());
        }
        
        return actionKey;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public boolean setAmount(BigDecimal amount) {
        if (equals(this.amount, amount)) {
            return false;
        }
        this.amount = amount;
        return true;
    }

    public BigDecimal getBudgetAmount() {
        return budgetAmount;
    }

    public boolean setBudgetAmount(BigDecimal budgetAmount) {
        if (equals(this.budgetAmount, budgetAmount)) {
            return false;
        }
        this.budgetAmount = budgetAmount;
        return true;
    }
    
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public boolean setTotalAmount(BigDecimal totalAmount) {
        if (equals(this.totalAmount, totalAmount)) {
            return false;
        }
        this.totalAmount = totalAmount;
        return true;
    }

    public double getActualSpending() {

        // Without rollover, the stored amount is the spending; with rollover, spending is computed
        // from the category's transactions.
        if (!isRollover()) {
            return getAmount().doubleValue();
        } else if (actualSpending == null) {
            // The query runs at most once per instance, and the cached actualSpending is kept even
            // if the category id changes later.
            TxnDao txnDao = TxnDao.getInstance();
            FilterSpec filterSpec = FilterSpec.createBudgetFilterSpec(categoryId);
            TxnDao.TxnQueryResults results = txnDao.getTransactionsByFilter(filterSpec, 0); 
            // Example: a filtered total of -120.5 yields spending of 120.5.
            actualSpending = -results.totalAmount; // credits are positive
        }

        return actualSpending;
    }

    public Integer getStatus() {
        return status;
    }

    public boolean setStatus(Integer status) {
        if (equals(this.status, status)) {
            return false;
        }
        this.status = status;
        return true;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public boolean setCategoryId(long categoryId) {
        // Compares primitives; on a change, the name is refreshed at once so it matches the new
        // id.
        if (this.categoryId == categoryId) {
            return false;
        }
        this.categoryId = categoryId;
        setBudgetCategoryName();
        return true;
    }

    public void setBudgetCategoryName() {
        // Id 0 stands for the catch-all category, whose name comes from a string resource instead
        // of CategoryDao.
        if (categoryId == 0) {
            categoryName = App.getInstance().getString(R.string.mint_everything_else);
        } else {
            CategoryDao dao = CategoryDao.getInstance();
            categoryName = dao.getCategoryNameForId(categoryId);
        }
    }

    public String getCategoryName() {
        // Fills the name lazily when it is null or empty, for example after the default
        // constructor, using the same lookup as setCategoryId.
        if(TextUtils.isEmpty(categoryName)) {
            setBudgetCategoryName();
        }
        return categoryName;
    }

    public boolean setCategoryName(String categoryName) {
        // Stores unconditionally and always returns false, unlike the other setters.
        this.categoryName = categoryName;
        return false;
    }

    public BigDecimal getBudgetOver() {
        return budgetOver;
    }

    public boolean setBudgetOver(BigDecimal budgetOver) {
        if (equals(this.budgetOver, budgetOver)) {
            return false;
        }
        this.budgetOver = budgetOver;
        return true;
    }

    public int getPerformanceStatus() {
        return performanceStatus;
    }

    public boolean setPerformanceStatus(int performanceStatus) {
        if (this.performanceStatus == performanceStatus) {
            return false;
        }
        this.performanceStatus = performanceStatus;
        return true;
    }

    public Date getDateMonth() {
        return DataUtils.getServerDateFromString(dateMonthString);
    }

    public String getDateMonthString() {
        return dateMonthString;
    }

    public boolean setDateMonthString(String dateMonthString) {
        if (equals(this.dateMonthString, dateMonthString)) {
            return false;
        }
        this.dateMonthString = dateMonthString;
        return true;
    }

    // check if the cached budget is from a month other than the current one
    public boolean isBudgetStale() {
        boolean isStale = false;
        try {
            // Reads characters 0-3 of dateMonthString as the year and 4-5 as the month. A null,
            // short or non-numeric string throws, and the empty catch leaves the result false, so
            // an unparseable month counts as current.
            int year = Integer.parseInt(dateMonthString.substring(0, 4));
            int month = Integer.parseInt(dateMonthString.substring(4, 6));

            Date today = new Date();

            int thisYear = today.getYear() + 1900; // 1900 base year
            int thisMonth = today.getMonth() + 1; // january is 0
            if (thisYear != year || thisMonth != month) {
                isStale = true;
            }
        } catch (Exception ex) {
        }

        return isStale;
    }
    
    public String getType() {
        return type;
    }
    
    public boolean setType(String type) {
        if (equals(this.type, type)) {
            return false;
        }
        this.type = type;
        return true;
    }
    
    public boolean isAccrual() {
        return TYPE_ACCRUAL.equals(type);
    }
    
    public boolean isMonthly() {
        return TYPE_MONTHLY.equals(type);
    }
    
    public boolean isOneTime() {
        return TYPE_ONETIME.equals(type);
    }
    
    public Date getPaymentDate() {
        return DataUtils.getServerDateFromString(paymentDateString);
    }
    
    public String getPaymentDateString() {
        return paymentDateString;
    }
    
    public boolean setPaymentDateString(String paymentDateString) {
        if (equals(this.paymentDateString, paymentDateString)) {
            return false;
        }
        this.paymentDateString = paymentDateString;
        return true;
    }
    
    public boolean isRollover() {
        return rollover;
    }
    
    public boolean setRollover(boolean rollover) {
        if (this.rollover == rollover) {
            return false;
        }
        this.rollover = rollover;
        return true;
    }

    public int getPeriod() {
        return period;
    }

    public boolean setPeriod(int period) {
        if (this.period == period) {
            return false;
        }
        this.period = period;
        return true;
    }

    // returns > 0 regardless of whether the payment is past due
    public int getMonthsUntilPayment() {
        Date when = getPaymentDate();
        
        // With no payment date, the result counts as one month left.
        if(when == null) {
            return 1;
        } else {
            Date now = new Date();
            // Counts whole calendar months between the two dates and ignores the day: a payment
            // due 3 months ahead gives 3, and one already past gives a negative number that is
            // clamped to 0 below, so the results become 4 and 1.
            int monthsUntilPayment = when.getYear() * 12 + when.getMonth() - (now.getYear() * 12 + now.getMonth()); 
            return Math.max(0, monthsUntilPayment) + 1;
        }
    }
    
    public long totalToSave() {
        if(!isAccrual())
            return 0;
        
        // longValue drops the fraction: a budget of 150.75 with 4 months left gives 150 * 4 = 600.
        return budgetAmount.longValue() * getMonthsUntilPayment();
    }


    public String getApiType() {
        String apiType = null;

        if (TYPE_MONTHLY.equals(type)) {
            apiType = API_TYPE_MONTHLY;
        } else if (TYPE_ONETIME.equals(type)) {
            apiType = API_TYPE_ONETIME;
        } else if (TYPE_ACCRUAL.equals(type)) {
            // An accrual with period 0 is reported as a one-time accrual; any type other than the
            // three codes leaves apiType null.
            if(period != 0) {
                apiType = API_TYPE_ACCRUAL;
            } else {
                apiType = API_TYPE_ONETIME_ACCRUAL;
            }
        }

        return apiType;
    }
    
    /**
     * Sorts ascending by budget minus spent, so the budget with the least money left comes first:
     * budget 100 with 120 spent gives -20, which sorts before budget 50 with 10 spent, giving 40.
     */
    @Override
    public int compareTo(BudgetCatDto another) {
        // sort by the amount remaining
        BigDecimal left = getBudgetAmount().subtract(getAmount());
        BigDecimal right = another.getBudgetAmount().subtract(another.getAmount());
        
        return left.compareTo(right);
    }

    public BudgetOverallDto.PerformanceStatus getBudgetPerformanceStatus() {
        // fromInt returns OVER for any code it does not recognise.
        return BudgetOverallDto.PerformanceStatus.fromInt(performanceStatus);
    }
}
