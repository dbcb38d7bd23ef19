/*
 * Defines the table named budget, with thirteen columns. The three amount columns are encrypted
 * and declared varchar. Each row's categoryId must refer to a category row.
 */
package com.lorlemex.data.db;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BudgetCatSchema extends Schema {

    private static BudgetCatSchema instance;
    
    public static final String name = "budget";
    
    public static final String columns[] = {
            "id",
            "amount",
            "budgetAmount",
            "status",
            "categoryId",
            "performanceStatus",
            "date",
            "dateString",
            "type",
            "paymentDateString",
            "totalAmount",
            "rollover",
            "period"
        };
    
    /**
     * Positions in columns. idxTotalAmount = 10, idxRollover = 11 and idxPeriod = 12 are the last
     * three.
     */
    public static final int idxId                  = 0;
    public static final int idxAmount              = 1;
    public static final int idxBudgetAmount        = 2;
    public static final int idxStatus              = 3;
    public static final int idxCategoryId          = 4;
    public static final int idxPerformanceStatus   = 5;
    public static final int idxDate                = 6;
    public static final int idxDateString          = 7;
    public static final int idxType                = 8;
    public static final int idxPaymentDateString   = 9;
    public static final int idxTotalAmount         = 10;
    public static final int idxRollover            = 11;
    public static final int idxPeriod              = 12;

    /**
     * All three hold amounts, and each is declared varchar in creationCommands, so the stored
     * values are text.
     */
    private static final String[] encryptedColumns = {
        "amount",
        "budgetAmount",
        "totalAmount"
    };
    
    private static final Set<String> encryptedSet = new HashSet<String>(Arrays.asList(encryptedColumns));

    
    /**
     * Same order as columns. An existing id is replaced on conflict. categoryId is NOT NULL and
     * references category.id, so every budget row needs a category id. date is an int, while
     * dateString and paymentDateString hold text. The last three entries use single-quoted names,
     * which SQLite also accepts.
     */
    public static final String[] creationCommands = {
        "`id` bigint NOT NULL PRIMARY KEY ON CONFLICT REPLACE",
        "`amount` varchar NOT NULL",
        "`budgetAmount` varchar NOT NULL",
        "`status` int NOT NULL",
        "`categoryId` int NOT NULL REFERENCES `category` (`id`)",
        "`performanceStatus` int",
        "`date` int",
        "`dateString` varchar", 
        "`type` varchar",
        "`paymentDateString` varchar", 
        "'totalAmount' varchar NOT NULL",
        "'rollover' int NOT NULL",
        "'period' int NOT NULL"
    };

    /**
     * Creates the instance on the first call and returns it afterwards.
     */
    public static BudgetCatSchema getInstance() {
        if (instance == null) instance = new BudgetCatSchema();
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

    @Override
    public Set<String> getEncryptedSet() {
        return encryptedSet;
    }

    @Override
    public String[] getCreationCommands() {
        return creationCommands;
    }

}
