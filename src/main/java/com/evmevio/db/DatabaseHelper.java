package com.evmevio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evmevio.Adj;

/**
 * Opens the database that a table names. One database may hold many tables, such as one
 * visualization table per song, so the table is created on open when it is not there yet.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private DbObjectTable table;

	public DatabaseHelper(DbObjectTable tbl) {
		super(Adj.getAppContext(), tbl.database(), null, tbl.version());
		this.table = tbl;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables are created in onOpen, which also runs after onCreate.
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
				new String[] { table.name() });
		boolean exists = cursor.getCount() > 0;
		cursor.close();
		if (!exists) {
			db.execSQL(table.structure());
		}
	}
}
