/*
 * Singleton schema for the link table between transactions and tags, with two columns and no
 * encrypted set.
 */
package com.lorlemex.data.db;

import java.util.Set;

public class TxnTagSchema extends Schema {
    public final static String name = "transaction_usertag";
    
    public final static int idxTxnId = 0;
    public final static int idxTagId = 1;
    
    public final static String[] columns = {
        "txnId",
        "tagId"
    };
        
    /**
     * There is no id column; the UNIQUE constraint on the pair with REPLACE means linking a
     * transaction to a tag twice keeps one row. The two columns reference the ids of
     * transaction_bankcc and user_tag.
     */
    public final static String[] creationCommands = {
        "`txnId` bigint NOT NULL REFERENCES `transaction_bankcc` (`id`)",
        "`tagId` bigint NOT NULL REFERENCES `user_tag` (`id`)",
        "constraint 'txn_tag' UNIQUE(`txnId`, `tagId`) ON CONFLICT REPLACE"
    };

    private static TxnTagSchema instance;

    public static TxnTagSchema getInstance() {
        if (null == instance) {
            instance = new TxnTagSchema();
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
        return null;
    }
    
    public String[] getCreationCommands() {
        return creationCommands;
    }
}
