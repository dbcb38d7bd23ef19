/*
 * Spending group that also records the numeric id of one category, set and read directly.
 */
package com.lorlemex.data.trends;

public class SpendingByCategory extends SpendingGroup {
    
    private long categoryId;
    
    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }
    
    public long getCategoryId() {
        return categoryId;
    }

}
