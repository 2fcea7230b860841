/*
 * Base for table classes, holding the SQLiteDatabase given to its constructor for subclasses to
 * reach through getDatabase.
 */
package com.valtevo.lostoncampus.database;

import android.database.sqlite.SQLiteDatabase;

public abstract class DatabaseTable {
	
	private	SQLiteDatabase mDatabase;
	
	public DatabaseTable(SQLiteDatabase pDatabase) {
		mDatabase = pDatabase;
	}
	
	public SQLiteDatabase getDatabase() {
		return mDatabase;
	}

}
