/*
 * Defines the credit_section table, which holds key/value entries grouped by section and tied to a
 * credit report, with key and value stored encrypted. CreditJoin builds its joined column list and
 * offsets on these columns.
 */
package com.lorlemex.data.db;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CreditSectionSchema extends Schema {

    // Column indexes into columns
    public static final int idxReportId = 0;
    public static final int idxSectionId = idxReportId + 1;
    public static final int idxKey = idxSectionId + 1;
    public static final int idxValue = idxKey + 1;

    private static CreditSectionSchema instance;

    public static final String name = "credit_section";
    /**
     * CreditJoin derives its report column offsets from this array's length, so adding a column
     * here shifts CreditJoin's idx constants.
     */
    public static final String[] columns = {
            "reportId", "sectionId", "key", "value" };

    private static final String[] encryptedColumns = {
            "key", "value", };
    private static final Set<String> encryptedSet = new HashSet<String>(Arrays.asList(encryptedColumns));

    /**
     * No primary key is declared, so repeated rows for the same report and section are all kept.
     * reportId points at credit_report.id.
     */
    public static final String[] creationCommands = {
            "`reportId` bigint NOT NULL REFERENCES `credit_report` (`id`)",
            "`sectionId` int",
            "`key` varchar",
            "`value` varchar",
    };

    public static CreditSectionSchema getInstance() {
        if (instance == null) {
            instance = new CreditSectionSchema();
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
