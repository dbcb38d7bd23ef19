/*
 * Presents transactions joined with their category as one schema. The name is the join expression,
 * and the columns are TxnSchema's 25 columns prefixed with t. followed by two category columns
 * prefixed with c. The encrypted set is the union of both tables' sets. The columns and the
 * encrypted set are built on first request and cached in static fields.
 */
package com.lorlemex.data.db;

import java.util.HashSet;
import java.util.Set;

public class TxnCatJoin extends TxnSchema implements Schema.Join {

    private static final String name = "transaction_bankcc t JOIN category c ON c.id=t.categoryId";
    /**
     * Hides TxnSchema.columns, so code here names TxnSchema.columns explicitly for the transaction
     * part.
     */
    private static String[] columns;
    private static final String[] catColumns = {
        "categoryName",
        "categoryFamily"
    };
    private static Set<String> encryptedSet;

    /**
     * With 25 transaction columns, idxCatName is 25 and idxCatFamily is 26, which are positions in
     * the joined column list.
     */
    private final static int numTxn = TxnSchema.columns.length;
    public final static int idxCatName = 0 + numTxn;
    public final static int idxCatFamily = 1 + numTxn;

	/**
	 * Qualified with t. so it cannot be confused with the category table's id in the join.
	 */
	private final static String[] idColumn = { "t.id" };

    private static TxnCatJoin instance;

    public static TxnCatJoin getInstance() {
        if (null == instance) {
            instance = new TxnCatJoin();
        }
        return instance;
    }

    public String getName() {
        return name;
    }

    public String[] getColumnNames() {
        if (null == columns) {
            int numCat = catColumns.length;
            int numJoin = numTxn + numCat;
            columns = new String[numJoin];
            int idx;
            for (idx = 0; idx < numTxn; idx++) {
                columns[idx] = "t." + TxnSchema.columns[idx];
            }
            for (idx = 0; idx < numCat; idx++) {
                columns[numTxn + idx]= "c." + catColumns[idx];
            }
        }
        return columns;
    }

    public Set<String> getEncryptedSet() {
        if (null == encryptedSet) {
            encryptedSet = new HashSet<String>();
            // Null sets from either schema are skipped, so the union can be empty but never null.
            Set<String> tSet = TxnSchema.getInstance().getEncryptedSet();
            if (null != tSet) {
                for (String encryptedCol: tSet) {
                    encryptedSet.add(encryptedCol);
                }
            }
            Set<String> cSet = CategorySchema.getInstance().getEncryptedSet();
            if (null != cSet) {
                for (String encryptedCol: cSet) {
                    encryptedSet.add(encryptedCol);
                }
            }
        }
        return encryptedSet;
    }

    public String[] getCreationCommands() {
        return null;
    }

	public String[] getIdColumn() {
		return idColumn;
	}
}
