/*
 * Describes one song's table in the visualization database. The table name is empty until the Song
 * constructor or setName gives it, for example "song5" for song id 5. structure() builds its
 * CREATE TABLE statement from the current name each time it is called, so a rename also changes
 * the schema text. The integer id is the autoincrement key.
 */
package com.evmevio.db;

public class VisualizationTable extends DbObjectTable {
	public String KEY_MAXVAL = "maxval";
	public String KEY_MINVAL = "minval";
	public String KEY_LOWFREQ = "lowfreq";
	public String KEY_MIDFREQ = "mifreq";
	public String KEY_HIFREQ = "hifreq";
	public String PRIMARY_KEY = "id";
	public String DATABASE_NAME = "visualization";
	public String DATABASE_TABLE = "";
	public int DATABASE_VERSION = 1;

	public VisualizationTable() {
	}

	public VisualizationTable(Song song) {
		DATABASE_TABLE = "song" + String.valueOf(song.getId());
	}

	public DbObjectTable setName(String name) {
		// Changes what name() and structure() return from now on. The instance's FIELDS stay as
		// they are.
		DATABASE_TABLE = name;
		return this;
	}

	@Override
	public String database() {
		return DATABASE_NAME;
	}

	@Override
	public String name() {
		return DATABASE_TABLE;
	}

	@Override
	public String primary() {
		return PRIMARY_KEY;
	}

	@Override
	public String structure() {
		// Only maxval is NOT NULL, so a row saved without it is refused.
		return "CREATE TABLE "
				+ DATABASE_TABLE
				+ " ("
				+ PRIMARY_KEY
				+ " integer primary key autoincrement, "
				+ KEY_MAXVAL
				+ " integer not null,"
				+ KEY_MINVAL
				+ " integer,"
				+ KEY_LOWFREQ
				+ " integer,"
				+ KEY_MIDFREQ
				+ " integer,"
				+ KEY_HIFREQ
                                + " integer);";
	}

	@Override
	public int version() {
		return DATABASE_VERSION;
	}
}
