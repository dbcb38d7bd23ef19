/*
 * Accumulates one category's total for TxnDao.getAggCatSpending. The identity fields are fixed at
 * construction, and the amount starts at 0 and grows through addAmount, once per matching
 * transaction. When no category is found, only the id is set and name, family and type are null.
 */
package com.lorlemex.data.dto;

import com.lorlemex.data.mm.dto.CategoryDto;

/**
 * The total of one category's transactions over a filter; spending is negative.
 */
public class AggCatSpendingDto {
    private final long categoryId;
    private final String categoryName;
    private final CategoryDto.CategoryFamily categoryFamily;
    private final CategoryDto.CategoryType categoryType;
    private double amount;

    public AggCatSpendingDto(long categoryId, String categoryName, CategoryDto.CategoryFamily categoryFamily,
            CategoryDto.CategoryType categoryType) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.categoryFamily = categoryFamily;
        this.categoryType = categoryType;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * Adds a signed amount as a double, so sums can carry binary rounding; for example, 0.1 plus
     * 0.2 gives 0.30000000000000004.
     */
    public void addAmount(double amount) {
        this.amount += amount;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public CategoryDto.CategoryFamily getCategoryFamily() {
        return categoryFamily;
    }

    public CategoryDto.CategoryType getCategoryType() {
        return categoryType;
    }
}
