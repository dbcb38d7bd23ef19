/*
 * Sends budget changes to the server and builds the overall budget summary from the stored
 * category budgets. getOverallBudget sorts the budgets by category id, loads the overall record
 * from the DAO and passes both to calculateOverallBudget, which fills in the totals. Only budgets
 * with no budgeted ancestor category add to the amounts, while the count covers all of them.
 */
package com.lorlemex.data.service;

import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.BudgetCatDao;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dto.BudgetCatDto;
import com.lorlemex.data.mm.dto.BudgetOverallDto;
import com.lorlemex.data.mm.dto.CategoryDto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BudgetService {
    public static ResponseDto createOrUpdateBudget(final BudgetCatDto b) {
        return WebService.createOrUpdateBudget(b);
    }

    public static ResponseDto deleteBudget(final long categoryId) {
        return WebService.deleteBudget(categoryId);
    }

    public static BudgetOverallDto getOverallBudget() {
        BudgetCatDao budgetDao = BudgetCatDao.getInstance();
        List<BudgetCatDto> budgets = budgetDao.getAllDtos();
        // Sorts the DAO's list in place by ascending category id.
        Collections.sort(budgets, new Comparator<BudgetCatDto>() {

			@Override
			public int compare(BudgetCatDto arg0, BudgetCatDto arg1) {
				return (int)(arg0.getCategoryId()-arg1.getCategoryId());
			}
		});
        BudgetOverallDto overallBudget = budgetDao.getBudgetOverall();
        calculateOverallBudget(budgets, overallBudget);
        return overallBudget;
    }

    public static final void calculateOverallBudget(List<BudgetCatDto> budgets, BudgetOverallDto overallBudget) {
    	CategoryDao catDao = CategoryDao.getInstance();
    	List<BudgetCatDto> included = new ArrayList<BudgetCatDto>();
    	for(BudgetCatDto budgetDto:budgets) {
    		boolean addToList = true;
    		long categoryId = budgetDto.getCategoryId();
    		// Category id 0 skips the ancestor walk and is always included.
    		if (categoryId!=0) {
    			// Skip budgets whose ancestor category also has a budget.
    			while(addToList) {
		    		// Each pass moves up one parent, until there is no parent or a parent with its
		    		// own budget is found. E.g. with budgets on category 10 and its child 11,
		    		// budget 11 finds 10 and is left out, so only 10 adds to the totals.
		    		CategoryDto cat = catDao.getParentCategoryById(categoryId);
		    		if (cat==null) {
		    			break;
		    		}
		    		categoryId = cat.getId();
			        for(int i=0;i<budgets.size();i++) {
			        	BudgetCatDto t = budgets.get(i);
			        	if(t.getCategoryId()==categoryId) {
					        addToList = false;
	        				 break;
	        			}
			        }
    			}
	    	}
	        if(addToList==true) {
	        	included.add(budgetDto);
	        }
    	}
    	
    	// Sums in BigDecimal so the stored values keep the decimal amounts, e.g. 0.1 + 0.2 gives
    	// 0.3.
    	BigDecimal remainingAmountOveralll = BigDecimal.ZERO;
    	BigDecimal budgetAmountOveralll = BigDecimal.ZERO;
    	for (BudgetCatDto budget : included) {
    		BigDecimal ba = BigDecimal.valueOf(budget.getBudgetAmount().doubleValue());
    		BigDecimal aa = BigDecimal.valueOf(budget.getActualSpending());
    		// Each included budget adds its budget minus its actual spending, e.g. a 100 budget
    		// with 30 spent adds 70. Overspending adds a negative amount.
    		remainingAmountOveralll = remainingAmountOveralll.add(ba.subtract(aa));
    		budgetAmountOveralll = budgetAmountOveralll.add(ba);
    	}
    	overallBudget.setAmountBudgeted(budgetAmountOveralll);
    	overallBudget.setAmountRemaining(remainingAmountOveralll);
    	// The count covers every budget passed in, including those left out of the sums.
    	overallBudget.setNumBudgets(budgets.size());
    }
}
