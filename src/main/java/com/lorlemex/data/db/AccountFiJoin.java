/*
 * Describes reads over account rows joined to their fi_login rows. The account columns come first
 * in their AccountSchema order, then the six fi_login columns. Column names, the encrypted set and
 * the idx offsets are all built from AccountSchema.columns, so adding an account column shifts
 * every fi_login index. The name list and the encrypted set are cached in static fields on first
 * use.
 */
package com.lorlemex.data.db;

import java.util.HashSet;
import java.util.Set;

public class AccountFiJoin extends AccountSchema implements Schema.Join {

    private static AccountFiJoin instance;
    
    private static final String name = "account a JOIN fi_login f ON a.fiLoginId = f.id";
    
    private static final String[] fiColumns = {
        "fiName",
        "errorMessage",
        "lastUpdated",
        "lastUpdateDate",
        "isManual",
        "isHost"
    };
    
    private static String[] columns;
    private static Set<String> encryptedSet;
    
    /**
     * This is 16 with the current account columns, so idxFiName is 16 and idxIsHost is 21.
     */
    private static final int numAccount = AccountSchema.columns.length;
    public static final int idxFiName        = numAccount + 0;
    public static final int idxErrorMessage  = numAccount + 1;
    public static final int idxLastUpdated   = numAccount + 2;
    public static final int idxLastUpdateDate= numAccount + 3;
    public static final int idxIsManual      = numAccount + 4;
    public static final int idxIsHost        = numAccount + 5;

    /**
     * Qualified with "a." because both joined tables have an id column.
     */
    private static final String[] idColumn = { "a.id" };
    
    public static AccountFiJoin getInstance() {
        if (instance == null) instance = new AccountFiJoin();
        return instance;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String[] getColumnNames() {
        // Built once by putting "a." before each account column and "f." before each fiColumns
        // entry. That gives 22 names, such as "a.id" and "f.fiName".
        if (columns == null) {
            int numFi = fiColumns.length;
            int numJoin = numAccount + numFi;
            columns = new String[numJoin];
            int i;
            for (i=0; i<numAccount; i++) {
                columns[i] = "a." + AccountSchema.columns[i];
            }
            for (i=0; i<numFi; i++) {
                columns[numAccount+i] = "f." + fiColumns[i];
            }
        }
        return columns;
    }

    @Override
    public Set<String> getEncryptedSet() {
        // Combines both tables' encrypted columns as the two schemas list them, without the a./f.
        // prefixes. A null set from either schema adds nothing.
        if (encryptedSet == null) {
            encryptedSet = new HashSet<String>();
            Set<String> aSet = AccountSchema.getInstance().getEncryptedSet();
            if (aSet!=null) {
                for (String col : aSet) {
                    encryptedSet.add(col);
                }
            }
            Set<String> fSet = FiLoginSchema.getInstance().getEncryptedSet();
            if (fSet!=null) {
                for (String col : fSet) {
                    encryptedSet.add(col);
                }
            }
        }
        return encryptedSet;
    }

    @Override
    public String[] getCreationCommands() {
        return null;
    }

    @Override
    public String[] getIdColumn() {
        return idColumn;
    }
}
