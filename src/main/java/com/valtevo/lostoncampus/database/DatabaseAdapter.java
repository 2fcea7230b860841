/*
 * Reference-counted wrapper around a SQLiteOpenHelper for the loc_poi.db file. Each open() raises
 * a counter and obtains a writable database, and each close() lowers it, closing the helper only
 * when the count reaches zero, so open and close calls must be paired. The helper creates the
 * point, vote and user vote tables when the database is first created.
 */
package com.valtevo.lostoncampus.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseAdapter {
	public static final String DATABASE_NAME = "loc_poi.db";
	
	private static final int DATABASE_VERSION = 1;

    private static String TAG = "DATABASE ADAPTER";
    
    long start=0,finish=0;

	private Context mContext;
	private DatabaseHelper mDatabaseHelper;	
	private SQLiteDatabase mDatabase;

	int numberOfRequests = 0;
	
	public DatabaseAdapter(Context pContext) {
		this.mContext = pContext;
		mDatabaseHelper = new DatabaseHelper(mContext,DATABASE_NAME);     
	}

	/**
	 * Retries getWritableDatabase until it stops throwing SQLiteException, so this call blocks for
	 * as long as the database cannot be opened.
	 */
	public synchronized DatabaseAdapter open() throws SQLException {
		numberOfRequests++;

		// Keep retrying until the database can be opened
		boolean failed = true;
		while(failed) {
			try {
				mDatabase = mDatabaseHelper.getWritableDatabase();
				failed = false;
			} catch(SQLiteException e) {
				e.printStackTrace();
			}
		}
		
		return this;
	}
	
	public boolean isDatabaseOpen() {
		return mDatabase != null ? mDatabase.isOpen() : false;
	}

	public synchronized void close()
	{
		// The helper closes only when the last paired open is released.
		numberOfRequests--;
		
		if(numberOfRequests == 0) {
			mDatabaseHelper.close();
		}
	}
	
    public SQLiteDatabase getReadableDatabase()
    {
    	return mDatabaseHelper.getReadableDatabase();
    }
    
    public SQLiteDatabase getWritableDatabase()
    {
    	return mDatabaseHelper.getWritableDatabase();
    }	
	
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context, String name) {
			super(context, name, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase pDb)
		{
			pDb.execSQL(PointOfInterestTable.getTableCreateString());
			pDb.execSQL(VotesTable.getTableCreateString());
			pDb.execSQL(UserVotesTable.getTableCreateString());
		}

		/**
		 * onUpgrade leaves the existing tables untouched.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	}
}
