/*
 * Defines the credit_report table: its column names, index constants that must stay in step with
 * the columns array, the score column stored encrypted, and the column definitions that
 * MintDB.createTables joins into a CREATE TABLE statement.
 */
package com.lorlemex.data.db;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CreditReportSchema extends Schema {

    // Column indexes into columns
    public static final int idxId = 0;
    public static final int idxVendor = idxId + 1;
    public static final int idxRefreshDate = idxVendor + 1;
    public static final int idxNextRefreshDate = idxRefreshDate + 1;
    public static final int idxScore = idxNextRefreshDate + 1;
    public static final int idxBandId = idxScore + 1;

    private static CreditReportSchema instance;

    public static final String name = "credit_report";
    /**
     * compileInsertStatement and compileReplaceStatement list columns in this order, so the idx
     * constants and this array must change together.
     */
    public static final String[] columns = {
            "id", "vendor", "refreshDate", "nextRefreshDate", "score", "bandId" };

    private static final String[] encryptedColumns = {
            "score", };
    private static final Set<String> encryptedSet = new HashSet<String>(Arrays.asList(encryptedColumns));

    /**
     * With ON CONFLICT REPLACE, inserting a row with an existing id replaces the stored row. score
     * is varchar because encrypted values are stored as text.
     */
    public static final String[] creationCommands = {
            "`id` bigint NOT NULL PRIMARY KEY ON CONFLICT REPLACE",
            "`vendor` int NOT NULL",
            "`refreshDate` varchar",
            "`nextRefreshDate` varchar",
            "`score` varchar",
            "`bandId` int",
    };

    public static CreditReportSchema getInstance() {
        if (instance == null) {
            instance = new CreditReportSchema();
        }
        return instance;
    }

    public String getName() {
        return name;
    }

    public String[] getColumnNames() {
        return columns;
    }

    public Set<String> getEncryptedSet() {
        return encryptedSet;
    }

    public String[] getCreationCommands() {
        return creationCommands;
    }
}
