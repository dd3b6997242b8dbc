/*
 * Keeps text values in one table, keyed by an integer id and an optional account. Most operations
 * come in pairs: the form without an account matches only rows whose account is NULL, and the form
 * with one matches that account exactly. The id has no key constraint, so repeated inserts create
 * duplicate rows, and update or delete then affect every matching row. Callers must close the
 * cursors they receive.
 */
package com.renteria.unit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "renteria_db";	//数据库名
	private static final String TABLE_NAME = "renteria_table";	//表名
	private static final int DATABASE_VERSION = 1;	//版本
	public static final String FIELD_ID = "_id";	//存储时的ID
	public static final String FIELD_ACCOUNT = "account";	//账号
	public static final String FIELD_TEXT = "renteria_Data";//存储的数据
	
	public SqlHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * getWritableDatabase runs onCreate only when the file is new; the explicit call also runs the
	 * column check on an existing database. Repeating it changes nothing, because of IF NOT EXISTS
	 * and that check.
	 */
	public void Oncreate()
	{
		SQLiteDatabase db = this.getWritableDatabase();//获得数据库写的权限
		onCreate(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The table is first created without the account column, which the check below then adds.
		String sql = "CREATE TABLE if not exists  "+TABLE_NAME+" (" + 
		FIELD_ID + " INTEGER, " +
		FIELD_TEXT + " text)";
		db.execSQL(sql);

		//没有account字段的更新(这里只是加一列，原列都还在)
		if(!checkColumnExists(db, TABLE_NAME, FIELD_ACCOUNT))
		{
			// Adding the column keeps existing rows, and their account becomes NULL, so only the
			// overloads without an account reach them.
			sql = "ALTER TABLE " + TABLE_NAME + " ADD " + FIELD_ACCOUNT + " text";
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version change drops every stored row before rebuilding the table.
		String sql = "DROP TABLE IF EXISTS "+TABLE_NAME;
		db.execSQL(sql);
		onCreate(db);
	}

	public void cleanSqlData()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes rows both with and without an account.
		db.delete("renteria_table", null, null);//删除所有数据
	}

	//查询所有数据
	public Cursor selectAll()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
		return cursor;
	}
	
	public Cursor select(int key)
	{
		// A row saved with an account is never returned here, even if its id matches; for example,
		// select(5) skips the row (5, "a").
		String where = String.format("%s = ? AND %s IS NULL", FIELD_ID, FIELD_ACCOUNT);
		String[] whereValue = { Integer.toString(key) };
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, where, whereValue, null, null, null);
		return cursor;
	}
	
	public Cursor select(int key, String account)
	{
		String where = String.format("%s = ? AND %s = ?", FIELD_ID, FIELD_ACCOUNT);
		String[] whereValue = { Integer.toString(key), account };
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, where, whereValue, null, null, null);
		return cursor;
	}

	public Boolean insert(int key, String value)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();//数据存储单元
		cv.put(FIELD_ID, key);
		cv.put(FIELD_TEXT, value);
		long row = db.insert(TABLE_NAME, null, cv);
		// db.insert returns -1 on failure, so any positive rowid means the row was written.
		return   row > 0;//返回插入数据是否成功
	}

	public Boolean insert(int key, String account, String value)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(FIELD_ID, key);
		cv.put(FIELD_ACCOUNT, account);
		cv.put(FIELD_TEXT, value);
		long row = db.insert(TABLE_NAME, null, cv);
		return   row > 0;
	}
	
	public void delete(int id)
	{
		SQLiteDatabase db = this.getWritableDatabase();

		String where = String.format("%s = ? AND %s IS NULL", FIELD_ID, FIELD_ACCOUNT);
		String[] whereValue = { Integer.toString(id)};	
		db.delete(TABLE_NAME, where, whereValue);	
	}
	
	public void delete(int id, String account)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		String where = String.format("%s = ? AND %s = ?", FIELD_ID, FIELD_ACCOUNT);
		String[] whereValue = { Integer.toString(id), account };
		db.delete(TABLE_NAME, where, whereValue);		
	}

	public Boolean update(int id, String text)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String where = String.format("%s = ? AND %s IS NULL", FIELD_ID, FIELD_ACCOUNT);
		String[] whereValue = { Integer.toString(id) };
		ContentValues cv = new ContentValues();
		cv.put(FIELD_TEXT, text);
		// When no row matches, nothing is inserted and the method returns false.
		int count = db.update(TABLE_NAME, cv,  where, whereValue);
		return   count > 0;//返回是否有数据被更新
	}

	public Boolean update(int id, String account, String text)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String where = String.format("%s = ? AND %s = ?", FIELD_ID, FIELD_ACCOUNT);
		String[] whereValue = { Integer.toString(id), account };
		ContentValues cv = new ContentValues();
		cv.put(FIELD_TEXT, text);
		int count = db.update(TABLE_NAME, cv,  where, whereValue);
		return   count > 0;
	}
	
	/**
	 * Reports true when the sqlite_master entry for the table has CREATE text containing the
	 * column name anywhere, since SQLite rewrites that text after ALTER TABLE ADD. Errors are
	 * logged and treated as the column being absent.
	 */
	private boolean checkColumnExists(SQLiteDatabase db, String tableName, String columnName)
	{
		boolean result = false ;
		Cursor cursor = null ;
		try{
			cursor = db.rawQuery( "SELECT * FROM sqlite_master WHERE name = ? AND sql LIKE ?"
			, new String[]{tableName , "%" + columnName + "%"} );
			if (cursor != null && cursor.moveToFirst() )
			{
				result = true;
			}
		}catch (Exception e){
			L.e("SqlHelper.checkColumnExists", e);
		} finally {
			// The finally block closes the cursor whether or not the query threw.
			if (cursor != null && cursor.isClosed() == false)
			{
				cursor.close();
			}
		}
		return result ;
	}
}
