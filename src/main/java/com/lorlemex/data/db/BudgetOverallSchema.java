/*
 * Defines the budget_overall table: just an id and a performanceStatus, with nothing encrypted.
 */
package com.lorlemex.data.db;

import java.util.Set;

public class BudgetOverallSchema extends Schema {

    private static BudgetOverallSchema instance;
    
    public static final String name = "budget_overall";
    
    public static final String columns[] = {
            "id",
            "performanceStatus"
        };
    
    public static final int idxId                  = 0;
    public static final int idxPerformanceStatus   = 1;
    
    /**
     * A row with an existing id replaces the old one. performanceStatus is a bigint and may be
     * null.
     */
    public static final String[] creationCommands = {
            "`id` bigint NOT NULL PRIMARY KEY ON CONFLICT REPLACE",
            "`performanceStatus` bigint"
        };

    public static BudgetOverallSchema getInstance() {
        if (instance == null) instance = new BudgetOverallSchema();
        return instance;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String[] getColumnNames() {
        return columns;
    }

    /**
     * Returns null rather than an empty set, meaning no column is encrypted.
     */
    @Override
    public Set<String> getEncryptedSet() {
        return null;
    }

    @Override
    public String[] getCreationCommands() {
        return creationCommands;
    }

}
