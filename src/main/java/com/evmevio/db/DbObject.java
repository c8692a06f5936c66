/*
 * Maps one table row to a Hashtable of values keyed by column name, loading it by a field match
 * and writing it back with INSERT OR REPLACE. Each load or save opens a new DatabaseHelper for the
 * table, runs one statement and closes the helper again. Column names come from the table's FIELDS
 * array, which the first cursor read fills and which every object using that same table instance
 * then shares.
 */
package com.evmevio.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.Hashtable;
import java.util.Iterator;

public class DbObject{
  private DatabaseHelper DBHelper;
  private SQLiteDatabase db;
  private Hashtable<String,Object> data = new Hashtable<String,Object>();
  private DbObjectTable table; 
  public DbObject(int primaryKey,DbObjectTable tbl){
    this.table = tbl;
    findByPk(primaryKey);
  }
  public DbObject(DbObjectTable tbl){
    this.table = tbl;
  }
    
  public boolean findByPk(int primaryKey){
    // The key is stored before the query, so data keeps the id even when no row matches, and a
    // later save() writes a row with that id.
    this.data.put(this.table.primary(), Integer.valueOf(primaryKey));
    return this.findBy(this.table.primary(),String.valueOf(primaryKey));
  }
    
  public boolean findBy(String field,String equalsValue){
	Cursor cursor;
    boolean successful = true;
    open();
    // The filter is built by joining the two strings, so findBy("id","7") gives the selection
    // "id=7".
    cursor = db.query(table.name(),
                null, 
                field+"="+equalsValue, 
                null, 
                null, 
                null, 
                null);
    
    if(cursor.getCount() > 0){
        // A new cursor sits before its first row, so this one step lands on the first match; any
        // further matches are ignored.
        cursor.moveToNext();
        this.set(cursor);
    } else{
        successful = false;
    }
    
    cursor.close();
    close();
    return successful;
  }
  
  public DbObject set(Cursor cursor){
    // Once FIELDS is set, cursor columns are mapped to names by position, and any column past the
    // end of FIELDS is skipped.
    if (table.FIELDS==null) this.table.FIELDS = cursor.getColumnNames();
    int columns = cursor.getColumnCount();
    for(int i=0; i < columns;i++){
        if (i < this.table.FIELDS.length) this.set(this.table.FIELDS[i],cursor.getString(i));
    }
    return this;
  }

  public DbObjectTable getTable(){
    return table;
  }

  public int pk(){
    // Values read from a cursor are stored as strings, so the key goes through getDouble: "7"
    // gives 7.0 and then 7, and a missing key gives 0.
    return (int)getDouble(this.table.primary());
  }
  
    
  protected SQLiteDatabase getDB(){
	  return db;
  }
  
  protected DbObject open() throws SQLException {
    this.DBHelper = new DatabaseHelper(table);
    this.db = DBHelper.getReadableDatabase();
    return this;
  }

  protected void close() {
    this.DBHelper.close();
  }
    
  public void set(String fieldName, Object value){
    if(fieldName == this.table.primary()){
        this.data.put(this.table.primary(), (Integer)value);
    }
    // Hashtable rejects null values, so null removes the field: save then leaves the column NULL,
    // and getDouble reads it back as 0.
    if (value == null) this.data.remove(fieldName);
    else this.data.put(fieldName, value);
  }
    
  public String getString(String key){
    // A present value of any type comes back as its string form; a missing key gives null.
    return this.data.containsKey(key)?this.data.get(key)+"":null;
  }
  
  public double getDouble(String key)
  {
	  if(this.data.containsKey(key))
	  {
		  String value = this.data.get(key) + "";
		  if(value != null && !value.isEmpty())
		  {
		  // Non-numeric text makes parseDouble throw NumberFormatException; "128.5" gives 128.5.
		  return Double.parseDouble(value);
		  }
	  }
	  return 0;
  }
    
  public boolean getBoolean(String key){
    // Boolean.valueOf is true only for "true" in any letter case, so a stored "1" reads as false.
    return this.data.containsKey(key)?Boolean.valueOf(this.data.get(key)+"").booleanValue():false;
  }
  
  public void save()
  {
	  String[] values;
	  StringBuffer vls, fds;
	  String key;
	    
	  // Columns and values come from one pass over the keys, so each placeholder lines up with its
	  // column. For example, {id=7, bpm=120} gives "(bpm,id) VALUES (?,?)" with ["120","7"], in
	  // whatever order the Hashtable returns its keys.
	  Iterator<String> itr = this.data.keySet().iterator();
	  values = new String[this.data.keySet().size()];
	  vls = new StringBuffer();
	  fds = new StringBuffer();
	    
	  int i = 0;
	  while(itr.hasNext()){
	  key = itr.next();
	  values[i] = String.valueOf(this.data.get(key));
	  vls.append("?");
	  fds.append(key);
	  if(itr.hasNext()){
	  vls.append(",");
	  fds.append(",");
	  }
	  i++;
	  }
	    
	  open();
	  // A row whose id already exists is replaced. In the tables shown, a row saved without an id
	  // gets a new autoincrement id, and that id is not put back into data.
	  db.execSQL("INSERT OR REPLACE INTO "+this.table.name()+" ("+fds.toString()+") VALUES ("+vls.toString()+")",values);
	  close();
	  }
}
