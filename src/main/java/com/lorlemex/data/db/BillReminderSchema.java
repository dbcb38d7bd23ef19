/*
 * Defines the billreminder table of five columns. Three of them are encrypted and declared
 * varchar, so the bill amount is stored as text.
 */
package com.lorlemex.data.db;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BillReminderSchema extends Schema {

    private static BillReminderSchema instance;
    
    public static final String name = "billreminder";
    
    public static final String columns[] = {
            "id",
            "billingMerchant",
            "billPayMethod",
            "billPayDate",
            "billAmount"
        };
    
    private static final String[] encryptedColumns = {
        "billingMerchant",
        "billPayMethod",
        "billAmount"
    };
    
    /**
     * Positions in columns. Apart from id, the pay date at 3 is the only column that is not
     * encrypted.
     */
    public static final int idxId               = 0;
    public static final int idxBillingMerchant  = 1;
    public static final int idxBillPayMethod    = 2;
    public static final int idxBillPayDate      = 3;
    public static final int idxBillAmount       = 4;
    
    private static final Set<String> encryptedSet = new HashSet<String>(Arrays.asList(encryptedColumns));

    
    /**
     * Here id is an integer PRIMARY KEY AUTOINCREMENT, so SQLite assigns a new id when none is
     * given. Unlike the other tables here, it has no ON CONFLICT REPLACE.
     */
    public static final String[] creationCommands = {
        "`id` integer PRIMARY KEY AUTOINCREMENT",
        "`billingMerchant` varchar",
        "`billPayMethod` varchar",
        "`billPayDate` datetime",
        "`billAmount` varchar"
    };

    /**
     * Creates the instance on the first call and returns it afterwards.
     */
    public static BillReminderSchema getInstance() {
        if (instance == null) instance = new BillReminderSchema();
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
