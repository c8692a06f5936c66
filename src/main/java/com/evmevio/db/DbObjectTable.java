/*
 * Describes one table to the db classes: database, name, key, schema, version, column names.
 */
package com.evmevio.db;

public abstract class DbObjectTable {
	public String[] FIELDS;
	public abstract String primary();
	public abstract String database();
	public abstract String name();
	public abstract String structure();
	public abstract int version();
}
