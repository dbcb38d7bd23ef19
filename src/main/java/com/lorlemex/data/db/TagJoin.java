/*
 * Exposes the tag table joined to transaction_usertag as a read-only schema. The join expression
 * serves as its name, and it reuses TagSchema's unqualified columns, with no encrypted set and
 * nothing to create.
 */
package com.lorlemex.data.db;

import java.util.Set;

public class TagJoin extends TagSchema {
	public final static String name = "user_tag ut JOIN transaction_usertag tu ON ut.id=tu.tagid";
	private static TagJoin instance;
	
	public static TagJoin getInstance() {
        if(null == instance) {
            instance = new TagJoin();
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
		return null;
	}
}
