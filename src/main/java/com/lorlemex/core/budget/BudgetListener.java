/*
 * Callbacks a budget screen implements. BudgetCategoryDialog casts its target fragment to this
 * type and calls editBudget with a CategoryDto for a category without a budget, or with a
 * BudgetCatDto once the user confirms editing an existing budget.
 */
package com.lorlemex.core.budget;

import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dto.BudgetCatDto;
import com.lorlemex.data.mm.dto.CategoryDto;

public interface BudgetListener {
    public void onDeleteStart(BudgetCatDto budgetDto);
    public void onDeleteComplete(BudgetCatDto dto, ResponseDto response);
    public void onUpdateStart(BudgetCatDto dto);
    public void onUpdateComplete(BudgetCatDto budgetDto, ResponseDto response);
    public void showBudgetTxns(BudgetCatDto budgetDto);
    public void editBudget(CategoryDto category);
    public void editBudget(BudgetCatDto budget);
	public boolean getAllowedBudgetRange(long categoryId, Double[] out_range,
			String[] out_message);
}
