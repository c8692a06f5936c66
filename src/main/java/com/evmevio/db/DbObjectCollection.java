package com.evmevio.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Holds rows in memory. Iteration through iterator() and through hasNext/next use separate
 * positions.
 */
public class DbObjectCollection implements Iterable<DbObject>, Iterator<DbObject> {
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	private DbObjectTable table;
	ArrayList<DbObject> data = new ArrayList<DbObject>();
	private int iteratorPosition = 0;

	public DbObjectCollection(DbObjectTable tbl) {
		this.table = tbl;
	}

	protected DbObjectTable getTable() {
		return table;
	}

	public DbObjectCollection findAll() {
		Cursor cursor;
		// Rows are appended, so calling findAll twice loads every row twice.
		cursor = query("SELECT * FROM " + table.name());
		set(cursor);
		cursor.close();
		close();
		return this;
	}

	protected void set(Cursor cursor) {
		while (cursor.moveToNext()) {
			// Every row shares this collection's table object, so FIELDS comes from the first
			// row's cursor.
			this.data.add(new DbObject(table).set(cursor));
		}
	}

	public int count() {
		return this.data.size();
	}

	public DbObject get(int index) {
		return this.data.get(index);
	}

	public DbObjectCollection add(DbObject obj) {
		this.data.add(obj);
		return this;
	}

	protected void open() throws SQLException {
		this.DBHelper = new DatabaseHelper(table);
		this.db = DBHelper.getWritableDatabase();
	}

	protected void close() {
		this.DBHelper.close();
	}

	// The database stays open until the caller has read the cursor and closes both.
	protected Cursor query(String sql) {
		open();
		return db.rawQuery(sql, null);
	}

	public DbObjectCollection save() {
		Iterator<DbObject> iterator = this.data.iterator();
		while (iterator.hasNext()) {
			// Each object opens and closes its own database connection.
			iterator.next().save();
		}
		return this;
	}

	public SQLiteDatabase getDB() {
		return this.db;
	}

	@Override
	public boolean hasNext() {
		return iteratorPosition < this.data.size();
	}

	@Override
	public DbObject next() {
		if (this.iteratorPosition == this.data.size())
			throw new NoSuchElementException();
		// Returning the last element moves the position past the end, so hasNext() turns false and
		// a further next() throws, as it does at once on an empty list.
		return this.data.get(this.iteratorPosition++);
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<DbObject> iterator() {
		// Uses the list's own iterator, independent of iteratorPosition.
		return this.data.iterator();
	}
}
