/*
 * Defines the account table: its name, its column list, idx constants giving each column's
 * position in that list, the columns to encrypt, and a column definition for each column. The five
 * encrypted columns are all declared varchar, so balances are held as text. AccountFiJoin appends
 * its own columns after these, so their count and order set its indexes.
 */
package com.lorlemex.data.db;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AccountSchema extends Schema {

    private static AccountSchema instance;
    
    public static final String name = "account";
    
    public static final String columns[] = {
            "id",
            "fiLoginId",
            "accountName",
            "accountType",
            "balance",
            "availableBalance",
            "status",
            "subAccountType",
            "numTransactions",
            "isZillow",
            "isHiddenLinkedAccount",
            "linkedAccountId",
            "isHiddenFromPlanningTrends",
            "lastModified",
            "openingBalance",
            "openingBalDate"
        };
    
    private static final String[] encryptedColumns = {
        "accountName",
        "balance",
        "availableBalance",
        "subAccountType",
        "openingBalance"
    };
    
    /**
     * Each index must match the column's position in columns. idxOpeningBalDate = 15 is the last
     * of the sixteen.
     */
    public static final int idxId                        = 0;
    public static final int idxFiLoginId                 = 1;
    public static final int idxAccountName               = 2;
    public static final int idxAccountType               = 3;
    public static final int idxBalance                   = 4;
    public static final int idxAvailableBalance          = 5;
    public static final int idxStatus                    = 6;
    public static final int idxSubAccountType            = 7;
    public static final int idxNumTransactions           = 8;
    public static final int idxIsZillow                  = 9;
    public static final int idxIsHiddenLinkedAccount     = 10;
    public static final int idxLinkedAccountId           = 11;
    public static final int idxIsHiddenFromPlanningTrends= 12;
    public static final int idxLastModified              = 13;
    public static final int idxOpeningBalance            = 14;
    public static final int idxOpeningBalDate            = 15;
    
    /**
     * Built once at class load from encryptedColumns. Every call returns this same set.
     */
    private static final Set<String> encryptedSet = new HashSet<String>(Arrays.asList(encryptedColumns));
    
    /**
     * One SQLite column definition per entry, in the same order as columns. ON CONFLICT REPLACE on
     * the primary key means inserting an existing id replaces the stored row. fiLoginId references
     * fi_login, and accountName defaults to an empty string.
     */
    private static final String[] creationCommands = {
            "`id` bigint NOT NULL PRIMARY KEY ON CONFLICT REPLACE",
            "`fiLoginId` bigint NOT NULL REFERENCES `fi_login` (`id`)",
            "`accountName` varchar NOT NULL default ''",
            "`accountType` int NOT NULL",
            "`balance` varchar NOT NULL",
            "`availableBalance` varchar",
            "`status` int NOT NULL",
            "`subAccountType` varchar",
            "`numTransactions` int",
            "`isZillow` int",
            "`isHiddenLinkedAccount` int",
            "`linkedAccountId` bigint",
            "`isHiddenFromPlanningTrends` int ",
            "`lastModified` datetime",
            "`openingBalance` varchar",
            "`openingBalDate` datetime"
    };

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static AccountSchema getInstance() {
        if (instance == null) instance = new AccountSchema();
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
