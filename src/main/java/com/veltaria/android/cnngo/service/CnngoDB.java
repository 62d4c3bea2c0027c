/*
 * Holds the database name, schema version and creation SQL for a single table of latest articles,
 * plus an open helper that creates or rebuilds that table. The helper is an inner non-static
 * class, so building it needs an enclosing CnngoDB instance.
 */
package com.veltaria.android.cnngo.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CnngoDB {
	public final static String DBNAME = "CNNGO.db";
	public final static int VERSION = 1;
	public static final String LATEST = "latest";
	
	public static final String CTEATE_LATEST_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ LATEST
			+ " ("
			+ "id integer primary key autoincrement,"
			+ "nid integer,"
			+ "title text,"
			+ "type text,"
			+ "body text,"
			+ "created integer,"
			+ "changed integer,"
			+ "subhead text," 
			+ "author text,"
			+ "sDescription text,"
			+ "sPath text,"
			+ "bDescription text,"
			+ "bPath text," 
			+ "sspath text,"
			+ "sbpath text)";
	
	class CnngoDBOpenHelper extends SQLiteOpenHelper {
		private String tableName;
		
		/**
		 * Only this constructor sets tableName, which onCreate and onUpgrade both read.
		 */
		public CnngoDBOpenHelper(Context context, String tableName) {
			this(context, DBNAME, null, VERSION);
			this.tableName = tableName;
		}
		
		public CnngoDBOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Only the LATEST name has a schema, so any other table name creates nothing.
			if(tableName.equals(LATEST)){
				db.execSQL(CTEATE_LATEST_TABLE);
			}
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version change drops the table and its rows, then recreates it empty.
			String sql = "DROP TABLE IF EXISTS " + tableName;
			db.execSQL(sql);
			onCreate(db);
		}
		
	}
}
