/*
 * Caches love and hate totals per point of interest, one row per point id. populateVotes and
 * updateVote write totals with replace, so a newer total for a point overwrites the old one.
 * getVotes reads totals for a list of points in one query and copies them onto the point objects.
 */
package com.valtevo.lostoncampus.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtevo.lostoncampus.poi.IPointOfInterest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VotesTable extends DatabaseTable {
	public static final String VOTES_TABLE_NAME = "votes";
	
	public static final String VOTES_KEY_POI_ID = "vote_poi_id";
	public static final String VOTES_KEY_LOVES = "loves";
	public static final String VOTES_KEY_HATES = "hates";
	
    public static String getTableCreateString() {
        return new String(
                "CREATE TABLE " + VOTES_TABLE_NAME + 
                " (" + VOTES_KEY_POI_ID + " integer primary key, " +
                VOTES_KEY_LOVES + " integer not null, " +
                VOTES_KEY_HATES + " integer not null" + 
                ");");
    }
    
    public VotesTable(SQLiteDatabase pDatabase) {
    	super(pDatabase);
    }
    
    /**
     * Points with no stored row keep whatever love and hate values they already had. If two list
     * entries share an id, the map keeps only the later one, so only that object receives the
     * totals.
     */
    public void getVotes(ArrayList<IPointOfInterest> pPoints) {
    	if(pPoints.size() != 0) {
	    	// First, create a map of all the points (this makes it easier for us to match id's)
	    	Map<Long, IPointOfInterest> points = new HashMap<Long,IPointOfInterest>();
	    	// For ids 5 and 8 the clause becomes "vote_poi_id=5 OR vote_poi_id=8".
	    	String whereString = VOTES_KEY_POI_ID + "=" + pPoints.get(0).getId();
			points.put(pPoints.get(0).getId(), pPoints.get(0));
	    	if(pPoints.size() > 1) {
		    	// Make the where string
		    	for(int i = 1; i < pPoints.size(); i++) {
		    		points.put(pPoints.get(i).getId(), pPoints.get(i));
		    		whereString += " OR " + VOTES_KEY_POI_ID + "=" + pPoints.get(i).getId();
		    	}
	    	}
	    	
	    	// Now, query the database
	    	Cursor mCursor = getDatabase().query(
	        		VOTES_TABLE_NAME,
	                new String[] {
		        		VOTES_KEY_POI_ID,
		        		VOTES_KEY_LOVES,
	                	VOTES_KEY_HATES },
	                whereString,
	                null,
	                null,
	                null,
	                null);
	    	
	    	// Finally, add the votes to their points
	    	if(mCursor.moveToFirst()) {
	    		do {
	    			// Each returned id came from the WHERE clause built from this map, so the
	    			// lookup finds its point.
	    			IPointOfInterest temp = points.get(mCursor.getLong(mCursor.getColumnIndex(VOTES_KEY_POI_ID)));
	    			temp.setHate(mCursor.getInt(mCursor.getColumnIndex(VOTES_KEY_HATES)));
	    			temp.setLove(mCursor.getInt(mCursor.getColumnIndex(VOTES_KEY_LOVES)));
	    		} while(mCursor.moveToNext());
	    	}
	    	mCursor.close();
    	}
    }
    
    /**
     * Expects an object keyed by point id whose values hold integer "loves" and "hates", such as
     * {"17":{"loves":3,"hates":1}}; a value missing either key throws JSONException, and rows
     * written before it stay.
     */
    public void populateVotes(JSONObject pVotes) throws JSONException {
    	Iterator<String> votes = pVotes.keys();
    	while(votes.hasNext()) {
    		String poi = votes.next();
    		int love = pVotes.getJSONObject(poi).getInt(VOTES_KEY_LOVES);
    		int hate = pVotes.getJSONObject(poi).getInt(VOTES_KEY_HATES);
    		ContentValues values = new ContentValues();
            // The id key is a string, and SQLite's integer affinity stores a numeric string such
            // as "17" as the integer 17.
            values.put(VOTES_KEY_POI_ID, poi);
            values.put(VOTES_KEY_LOVES, love);
            values.put(VOTES_KEY_HATES, hate);
            this.getDatabase().replace(VOTES_TABLE_NAME, null, values);
    	}
    }
    
    public void updateVote(int pLove, int pHate, long pPoiId) {
        ContentValues values = new ContentValues();
        values.put(VOTES_KEY_POI_ID, pPoiId);
        values.put(VOTES_KEY_LOVES, pLove);
        values.put(VOTES_KEY_HATES, pHate);
        // Sets absolute totals rather than adding to the stored ones, replacing any existing row
        // for this point.
        this.getDatabase().replace(VOTES_TABLE_NAME, null, values);
    }
}
