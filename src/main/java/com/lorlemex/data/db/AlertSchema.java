/*
 * Defines the alert table: ten columns, of which only details is encrypted, with each alert
 * optionally tied to an account through accountId.
 */
package com.lorlemex.data.db;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AlertSchema extends Schema {
    
    private static AlertSchema instance;
    
    public static final String name = "alert";
    
    public static final String columns[] = {
            "id",
            "accountId",
            "details",
            "categoryId",
            "transactionId",
            "date",
            "lastSeen",
            "new",
            "alertType",
            "alertTypeString"
        };
    
    private static final String[] encryptedColumns = {
        "details"
    };
    
    /**
     * Positions in columns. For example, idxTxnId = 4 reads transactionId and idxType = 8 reads
     * alertType.
     */
    public static final int idxId             = 0;
    public static final int idxAccountId      = 1;
    public static final int idxDetails        = 2;
    public static final int idxCategoryId     = 3;
    public static final int idxTxnId          = 4;
    public static final int idxDate           = 5;
    public static final int idxLastSeen       = 6;
    public static final int idxNew            = 7;
    public static final int idxType           = 8;
    public static final int idxTypeString     = 9;
    
    /**
     * Holds just "details" and is built once when the class loads.
     */
    private static final Set<String> encryptedSet = new HashSet<String>(Arrays.asList(encryptedColumns));
    
    /**
     * Definitions follow the same order as columns. accountId references account.id and may be
     * null, and a new row with an existing id replaces the old one. details is declared varchar,
     * like every encrypted column in these tables.
     */
    public static final String[] creationCommands = {
            "`id` bigint NOT NULL PRIMARY KEY ON CONFLICT REPLACE",
            "`accountId` bigint REFERENCES `account` (`id`)",
            "`details` varchar",
            "`categoryId` bigint",
            "`transactionId` bigint",
            "`date` datetime",
            "`lastSeen` datetime",
            "`new` varchar",
            "`alertType` int",
            "`alertTypeString` varchar"
    };

    public static AlertSchema getInstance() {
        if (instance == null) instance = new AlertSchema();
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
