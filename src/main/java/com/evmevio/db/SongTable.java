/*
 * Describes the song table in the cache database: its column names, its integer autoincrement id
 * key, version 1, and a CREATE TABLE statement built from those names.
 */
package com.evmevio.db;

public class SongTable extends DbObjectTable {
	public String KEY_ANALYZED = "analyzed";
	public String KEY_BPM = "bpm";
	public String KEY_TITLE = "title";
	public String KEY_ARTIST = "artist";
	public String KEY_PATH = "path";
	public String PRIMARY_KEY = "id";
	public String DATABASE_NAME = "cache";
	public String DATABASE_TABLE = "song";
	public int DATABASE_VERSION = 1;
	/**
	 * Field initializers run in declaration order, so the names above are already set when this
	 * string is built. It is built once, so changing a name field afterwards does not change the
	 * statement.
	 */
	public String DATABASE_CREATE = "CREATE TABLE "+this.DATABASE_TABLE+" ("
							+this.PRIMARY_KEY+" integer primary key autoincrement, "+this.KEY_ANALYZED
							+" boolean DEFAULT false,"+this.KEY_BPM+" varchar DEFAULT 0,"+this.KEY_TITLE
							+" varchar,"+this.KEY_ARTIST+" varchar,"+this.KEY_PATH+" text);";
	
	// ===========================================================
	// Getter & Setter
	// ===========================================================
	
	public String database(){
		return this.DATABASE_NAME;
	}

	public String name() {
		return this.DATABASE_TABLE;
	}
	public String primary(){
		return this.PRIMARY_KEY;
	}

	public String structure() {
		return this.DATABASE_CREATE;
	}

	public int version() {
		return this.DATABASE_VERSION;
	}
}
