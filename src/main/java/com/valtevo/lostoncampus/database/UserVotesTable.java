/*
 * Records the device user's own vote per point of interest as a single row keyed by point id.
 * setVote writes the vote as 1 for love or 0 for hate, and getUserVote reads it back, giving -1
 * when the user has not voted.
 */
package com.valtevo.lostoncampus.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class UserVotesTable extends DatabaseTable {
	public static final String VOTES_TABLE_NAME = "user_votes";
    
	public static final String VOTES_KEY_POI_ID = "vote_poi_id";
	public static final String VOTES_KEY_VOTE = "love_or_hate";
	
    public static String getTableCreateString() {
        // The point id is the primary key, so the table holds at most one vote per point.
        return new String(
                "CREATE TABLE " + VOTES_TABLE_NAME + 
                " (" + VOTES_KEY_POI_ID + " integer primary key, " +
                VOTES_KEY_VOTE + " integer not null" + 
                ");");
    }
    
    public UserVotesTable(SQLiteDatabase pDatabase) {
    	super(pDatabase);
    }
    
    public void setVote(long pPoiId, boolean pIsLove) {
        ContentValues values = new ContentValues();
        if(pIsLove) {
        	values.put(VOTES_KEY_VOTE, 1);
        }
        else {
        	values.put(VOTES_KEY_VOTE, 0);
        }
        values.put(VOTES_KEY_POI_ID, pPoiId);
        // Because the point id is the primary key, replace overwrites any earlier vote, so a user
        // switching from love to hate keeps a single row.
        this.getDatabase().replace(VOTES_TABLE_NAME, null, values);
    }
    
    public int getUserVote(long pPointId) {
    	Cursor mCursor = getDatabase().query(
        		VOTES_TABLE_NAME,
                new String[] {
	        		VOTES_KEY_POI_ID,
                	VOTES_KEY_VOTE },
                VOTES_KEY_POI_ID + "=" + pPointId,
                null,
                null,
                null,
                null);
    	
    	int result;
    	if(mCursor.moveToFirst()) {
    		result = mCursor.getInt(mCursor.getColumnIndex(VOTES_KEY_VOTE));
    	}
    	else {
    		// -1 means no vote is stored, kept apart from 0 for hate and 1 for love.
    		result = -1;
    	}
    	
    	mCursor.close();
    	
    	return result;
    }
}
