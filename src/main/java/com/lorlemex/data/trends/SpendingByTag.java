/*
 * Spending group that differs from its base only by canIntersect returning true.
 */
package com.lorlemex.data.trends;

public class SpendingByTag extends SpendingGroup {
    
    @Override
    public boolean canIntersect() {    
        return true;
    }
    
}
