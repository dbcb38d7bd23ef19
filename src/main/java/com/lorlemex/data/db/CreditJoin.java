/*
 * Describes a read-only join of credit_section rows to the credit_report row they belong to, so
 * MintDB.query can use it like a table. getName supplies the whole join expression as the FROM
 * target. getColumnNames lists the section columns with an "s." prefix, then selected report
 * columns with "r.", and the idx constants address the report fields in that combined row. The
 * encrypted set merges both tables' sets, and the null creation commands keep MintDB.getMap from
 * creating or dropping a table for it.
 */
package com.lorlemex.data.db;

import java.util.HashSet;
import java.util.Set;

public class CreditJoin extends CreditSectionSchema implements Schema.Join {

    private static CreditJoin instance;

    private static final String name = "credit_section s JOIN credit_report r ON s.reportId=r.id";
    /**
     * Built on the first getColumnNames call. It hides CreditSectionSchema.columns, which is why
     * the section names are read through the class name.
     */
    private static String[] columns;
    private static Set<String> encryptedSet;

    private static final String[] reportColumns = {
            "vendor", "refreshDate", "nextRefreshDate", "score", "bandId" };
    /**
     * With four section columns, idxVendor is 4 and idxBandId is 8 in a nine-column joined row.
     */
    private static final int numSection = CreditSectionSchema.columns.length;
    // Report columns follow the section columns in a joined row
    public static final int idxVendor = numSection + 0;
    public static final int idxRefreshDate = numSection + 1;
    public static final int idxNextRefreshDate = numSection + 2;
    public static final int idxScore = numSection + 3;
    public static final int idxBandId = numSection + 4;

    public static CreditJoin getInstance() {
        if (instance == null) {
            instance = new CreditJoin();
        }
        return instance;
    }

    public String getName() {
        return name;
    }

    public String[] getColumnNames() {
        if (columns == null) {
            int numReport = reportColumns.length;
            int numJoin = numSection + numReport;

            columns = new String[numJoin];
            int i;
            for (i = 0; i < numSection; ++i) {
                // Example: "reportId" becomes "s.reportId", and the report loop then adds
                // "r.vendor" at index 4.
                columns[i] = "s." + CreditSectionSchema.columns[i];
            }
            for (i = 0; i < numReport; ++i) {
                columns[numSection + i] = "r." + reportColumns[i];
            }
        }
        return columns;
    }

    /**
     * Holds bare names (key, value, score) without the s./r. prefixes. It is filled once and
     * cached.
     */
    public Set<String> getEncryptedSet() {
        if (encryptedSet == null) {
            encryptedSet = new HashSet<String>();
            Set<String> sSet = CreditSectionSchema.getInstance().getEncryptedSet();
            if (sSet != null) {
                for (String column : sSet) {
                    encryptedSet.add(column);
                }
            }
            Set<String> rSet = CreditReportSchema.getInstance().getEncryptedSet();
            if (rSet != null) {
                for (String column : rSet) {
                    encryptedSet.add(column);
                }
            }
        }
        return encryptedSet;
    }

    public String[] getCreationCommands() {
        return null;
    }

    /**
     * queryIds uses this instead of "id" because the join has no id column of its own; a report
     * with several sections returns its id once per section row.
     */
    private static final String[] idColumn = {"s.reportId" };
    public String[] getIdColumn() {
        return idColumn;
    }
}
