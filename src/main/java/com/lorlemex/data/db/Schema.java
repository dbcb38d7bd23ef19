package com.lorlemex.data.db;

import java.util.Set;

/**
 * A table's name, its column order, the columns to encrypt (null means none), and column
 * definitions.
 */
public abstract class Schema {

    public interface Join {
        /**
         * For joins, this returns the column(s) that make up this table's "id" column
		 * (which is usually the table's id column, plus the id column of any other
		 * tables that may be joined)
		 * @return the column name(s) of the table's id
		 */
        public abstract String[] getIdColumn();
	}

	/**
	 * For a join this is the whole FROM text, not a bare table name.
	 */
	public abstract String getName();
	public abstract String[] getColumnNames();
	public abstract Set<String> getEncryptedSet();
	public abstract String[] getCreationCommands();
}
