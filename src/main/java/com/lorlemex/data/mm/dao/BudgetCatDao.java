/*
 * Manages category budgets: maps them between server JSON, BudgetCatDto objects and the budget
 * table, and keeps one BudgetOverallDto that summarises all of them. replaceDtos loads category
 * budgets through the base class, stores the overall performance status as row 1 of a separate
 * table, and locks the overall ref. getBudgetOverall reads that status from the database on first
 * use. While the ref is locked, it recomputes totals from the cached budgets and category parents
 * and then unlocks, so the totals follow the latest replace.
 */
package com.lorlemex.data.mm.dao;

import android.util.Log;

import com.lorlemex.data.R;
import com.lorlemex.data.db.BudgetCatSchema;
import com.lorlemex.data.db.BudgetOverallSchema;
import com.lorlemex.data.db.MintCursor;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.db.Schema;
import com.lorlemex.data.mm.AbstractDao;
import com.lorlemex.data.mm.AbstractDtoRef;
import com.lorlemex.data.mm.LockedDtoRef;
import com.lorlemex.data.mm.dto.BudgetCatDto;
import com.lorlemex.data.mm.dto.BudgetOverallDto;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.util.App;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data access object for category budget records.
 */
public class BudgetCatDao extends AbstractDao<BudgetCatDto> {

    /**
     * Uses the private constructor only when getDao has no instance for this class.
     */
    public static BudgetCatDao getInstance() {
        BudgetCatDao handle = (BudgetCatDao) AbstractDao.getDao(BudgetCatDao.class);
        if (handle == null) {
            handle = new BudgetCatDao();
        }
        return handle;
    }

    private static final String USER_DATA_OVERALL = "totalBudget";

    /**
     * Category lookups used for names in getBudgetName and for parent chains in
     * calculateOverallBudget.
     */
    private final CategoryDao catHandle;
    /**
     * The single summary object; getBudgetOverall returns this same instance every time, updated
     * in place.
     */
    private final BudgetOverallDto overallDto;
    private final LockedDtoRef<BudgetOverallDto> overallRef;

    private BudgetCatDao() {
        catHandle = CategoryDao.getInstance();
        overallDto = new BudgetOverallDto();

        // The ref has id 1, matching the row id that replaceDtos writes; locking it here makes the
        // first getBudgetOverall compute totals.
        overallRef = new LockedDtoRef<BudgetOverallDto>(1, overallDto);
        overallRef.lockDto(overallDto);
    }

    @Override
    protected Schema getInsertSchema() {
        return BudgetCatSchema.getInstance();
    }

    @Override
    protected String getUserDataKey() {
        return "budgets";
    }

    @Override
    public long getDtoIdFromJson(JSONObject dtoRaw) throws JSONException {
        return dtoRaw.getLong("id");
    }

    @Override
    protected BudgetCatDto createDto() {
        return new BudgetCatDto();
    }

    @Override
    protected BudgetCatDto fillFromCursor(MintCursor c) {

        // Column layout shared with bindDto: 0 id, 1 amount, 2 budget amount, 3 status, 4 category
        // id, 5 performance status, 7 month text, 8 type, 9 payment date text, 10 total, 11
        // rollover, 12 period.
        final BudgetCatDto budget = new BudgetCatDto();

        budget.setId(c.getLong(0));
        budget.setBudgetAmount(c.getCurrency(2));
        budget.setAmount(c.getCurrency(1));
        long catId = c.getLong(4);
        budget.setCategoryId(catId);
        budget.setPerformanceStatus(c.getInt(5));
        budget.setStatus(c.getInt(3));

        budget.setDateMonthString(c.getString(7));
        budget.setPaymentDateString(c.getString(9));

        budget.setType(c.getString(8));
        
        budget.setTotalAmount(c.getCurrency(10));

        budget.setRollover(c.getBoolean(11));

        budget.setPeriod(c.getInt(12));

        return budget;

    }

     @Override
    protected void bindDto(MintDB.Statement statement, AbstractDtoRef<BudgetCatDto> ref, BudgetCatDto dto) {

        statement.bindLong(0, dto.getId());
        statement.bindCurrency(1, dto.getAmount());
        statement.bindCurrency(2, dto.getBudgetAmount());
        statement.bindLong(3, dto.getStatus());
        statement.bindLong(4, dto.getCategoryId());
        statement.bindLong(5, dto.getPerformanceStatus());
        statement.bindString(7, dto.getDateMonthString());
        statement.bindString(8, dto.getType());
        statement.bindString(9, dto.getPaymentDateString());
        statement.bindCurrency(10, dto.getTotalAmount());
        statement.bindBoolean(11, dto.isRollover());
		statement.bindLong(12, dto.getPeriod());
    }

    @Override
    public int replaceDtos(JSONObject jobj, boolean userDataOnly) {
        // The base class processes the budgets first, and its dirty count is returned unchanged
        // whatever happens to the overall status below.
        final int dirtyCount = super.replaceDtos(jobj, userDataOnly);

        // Store the overall performance status, if present, in its own table
        overallRef.lockDto(overallDto);
        // The ref is locked even when totalBudget is absent, because the replaced budgets may
        // change the totals; the next getBudgetOverall recalculates them.
        final boolean hasOverall = jobj.has(USER_DATA_OVERALL);
        try {
            if (hasOverall) {
                final int pfStatus = jobj.getInt(USER_DATA_OVERALL);
                overallDto.setPerformanceStatus(BudgetOverallDto.PerformanceStatus.fromInt(pfStatus));
                // Clearing new marks the in-memory status as current, so getBudgetOverall will not
                // overwrite it from the database.
                overallRef.clearNew();

                MintDB handle = MintDB.getDatabase();
                try {
                    handle.beginTransaction();

                    final BudgetOverallSchema schema = BudgetOverallSchema.getInstance();
                    final MintDB.Statement statement = handle.compileReplaceStatement(schema);
                    // A replace keeps a single row with id 1; column 1 holds the raw integer
                    // status, which getBudgetOverall decodes with PerformanceStatus.fromInt.
                    statement.bindLong(0, 1);
                    statement.bindLong(1, pfStatus);
                    statement.executeInsert();

                    handle.setTransactionSuccessful();
                }
                finally {
                    handle.endTransaction();
                }
            }
        }
        catch (JSONException exc) {
            // A non-integer totalBudget ends up here: the failure is only logged, and neither the
            // DTO status nor the table row is changed.
            Log.w("com.lorlemex.data", "Error saving overall budget", exc);
        }

        return dirtyCount;
    }

    /** see {@link AbstractDao#fillFromJson(AbstractDto, org.json.JSONObject)}. */
    @Override
    protected boolean fillFromJson(BudgetCatDto dto, JSONObject dtoRaw) throws JSONException {

        boolean dirtied = false;

        // amount, budgetAmount, status, categoryId, budgetPerformance, type, dateString and
        // paymentDateString are required and throw JSONException when missing; totalAmount and
        // period default to 0 and rollover to false.
        if (dto.setAmount(new BigDecimal(dtoRaw.getDouble("amount")))) {
            dirtied = true;
        }
        if (dto.setBudgetAmount(new BigDecimal(dtoRaw.getDouble("budgetAmount")))) {
            dirtied = true;
        }
        if (dto.setTotalAmount(new BigDecimal(dtoRaw.optDouble("totalAmount", 0)))) {
            dirtied = true;
        }
        if (dto.setStatus(dtoRaw.getInt("status"))) {
            dirtied = true;
        }
        if (dto.setCategoryId(dtoRaw.getLong("categoryId"))) {
            dirtied = true;
        }
        if (dto.setPerformanceStatus(dtoRaw.getInt("budgetPerformance"))) {
            dirtied = true;
        }
        if (dto.setType(dtoRaw.getString("type"))) {
            dirtied = true;
        }
        if(dto.setDateMonthString(dtoRaw.getString("dateString"))){
            dirtied = true;
        }
        if(dto.setPaymentDateString(dtoRaw.getString("paymentDateString"))){
            dirtied = true;
        }
        if(dto.setPeriod(dtoRaw.optInt("period", 0))){
            dirtied = true;
        }
        if(dto.setRollover(dtoRaw.optBoolean("rollover",false))){
            dirtied = true;
        }

        return dirtied;
    }

    /** see {@link AbstractDao#copyDto(AbstractDto, AbstractDto)}. */
    @Override
    protected boolean copyDto(BudgetCatDto devDto, BudgetCatDto srvDto) {

        // Copies from the first argument into the second, excluding the id, and returns true if
        // any setter changed a value.
        boolean dirtied = false;

        if (srvDto.setAmount(devDto.getAmount())) {
            dirtied = true;
        }
        if (srvDto.setBudgetAmount(devDto.getBudgetAmount())) {
            dirtied = true;
        }
        if(srvDto.setTotalAmount(devDto.getTotalAmount())){
            dirtied = true;
        }
        if (srvDto.setStatus(devDto.getStatus())) {
            dirtied = true;
        }
        if (srvDto.setCategoryId(devDto.getCategoryId())) {
            dirtied = true;
        }
        if (srvDto.setPerformanceStatus(devDto.getPerformanceStatus())) {
            dirtied = true;
        }
        if (srvDto.setType(devDto.getType())) {
            dirtied = true;
        }
        if(srvDto.setDateMonthString(devDto.getDateMonthString())) {
            dirtied = true;
        }
        if(srvDto.setPaymentDateString(devDto.getPaymentDateString())) {
            dirtied = true;
        }
        if(srvDto.setPeriod(devDto.getPeriod())) {
            dirtied = true;
        }
        if(srvDto.setRollover(devDto.isRollover())) {
            dirtied = true;
        }

        return dirtied;

    }

    public Map<Long, BudgetCatDto> getBudgetMap() {

        // Keyed by category id; if two budgets share a category, the one later in getAllDtos wins.
        Map<Long, BudgetCatDto> budgetMap = new HashMap<Long, BudgetCatDto>();
        List<BudgetCatDto> budgets = getAllDtos();

        for (BudgetCatDto budget : budgets) {
            budgetMap.put(budget.getCategoryId(), budget);
        }

        return budgetMap;

    }

    public BudgetCatDto getBudgetFromCategory(long catId) {
        // Linear scan that returns the first budget for the category, or null if there is none.
        List<BudgetCatDto> budgets = BudgetCatDao.this.getAllDtos();
        for (BudgetCatDto budget : budgets) {
            if (budget.getCategoryId() == catId) {
                return budget;
            }
        }
        return null;
    }

    public CharSequence getBudgetName(long catId) {
        CharSequence budgetName = "";
        // Category id 0 is named with the localized everything-else string; an id with no name
        // yields an empty string rather than null.
        if(catId == 0L) {
        	budgetName = App.getInstance().getText(R.string.mint_everything_else);
        } else {
        	budgetName = catHandle.getCategoryNameForId(catId, true);
        	if(budgetName == null) {
        		budgetName = "";
        	}
        }

        return budgetName;
    }

    /**
     * Returns accumulated budget values for display on budget overview page. The
     * values are calculated and faulted in as required.
     *
     * @return the accumulated overall budget
     */
    public BudgetOverallDto getBudgetOverall() {
        // Runs on the first call only: the stored status row is read, and if the table is empty
        // the status stays at the BudgetOverallDto default.
        if (overallRef.isNew()) {
            MintDB handle = MintDB.getDatabase();
            final BudgetOverallSchema schema = BudgetOverallSchema.getInstance();
            final MintCursor c = handle.query(schema, null);

            if (c.moveToFirst()) {
                overallDto.setPerformanceStatus(BudgetOverallDto.PerformanceStatus.fromInt(c.getInt(1)));
            }
            c.close();

            overallRef.clearNew();
        }

        // Totals are recomputed only after a lock, that is after construction or replaceDtos, so
        // repeated reads reuse the last result.
        if (overallRef.isLocked()) {
            calculateOverallBudget();
            overallRef.unlockDto();
        }

        return overallDto;
    }

    public final void calculateOverallBudget() {
        final List<BudgetCatDto> allBudgets = getAllDtos();

        // Only count budgets whose ancestor categories have no budget of their own
        List<BudgetCatDto> bottomBudgets = new ArrayList<BudgetCatDto>();
        for (BudgetCatDto testBudget : allBudgets) {
            // Take budgets on category 7 and on its child 8: budget 8 walks up, finds 7 budgeted
            // and is dropped, while 7 has no parent and is kept. Id 0 skips the walk and is always
            // kept.
            boolean lowest = true;
            long currCatId = testBudget.getCategoryId();
            if (currCatId != 0) {
                while (lowest) {
                    final CategoryDto parent = catHandle.getParentCategoryById(currCatId);
                    if (parent == null) {
                        break;
                    }
                    currCatId = parent.getId();
                    for (BudgetCatDto possibleDecendent : allBudgets) {
                        if (possibleDecendent.getCategoryId() == currCatId) {
                            lowest = false;
                            break;
                        }
                    }
                }
            }
            if (lowest) {
                bottomBudgets.add(testBudget);
            }
        }

        BigDecimal spent = BigDecimal.ZERO;
        BigDecimal budget = BigDecimal.ZERO;
        for (BudgetCatDto lowest : bottomBudgets) {
            // amountRemaining sums budget minus actual spending over the kept budgets: 100
            // budgeted with 30 spent and 50 with 60 spent give 150 budgeted and 70 + (-10) = 60
            // remaining.
            BigDecimal amountBudgeted = BigDecimal.valueOf(lowest.getBudgetAmount().doubleValue());
            BigDecimal amountActuallySpent = BigDecimal.valueOf(lowest.getActualSpending());
            spent = spent.add(amountBudgeted.subtract(amountActuallySpent));
            budget = budget.add(amountBudgeted);
        }

        overallDto.setAmountBudgeted(budget);
        overallDto.setAmountRemaining(spent);
        // The count covers every budget, including those left out of the sums above.
        overallDto.setNumBudgets(allBudgets.size());
    }
}
