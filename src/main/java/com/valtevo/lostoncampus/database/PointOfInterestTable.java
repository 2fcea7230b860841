/*
 * Stores campus points of interest in an SQLite table, keeping each point's full JSON alongside
 * separate columns for the fields that queries filter on or that a lightweight list needs. Points
 * come in as JSON arrays: addPointsOfInterest bulk-inserts them, optionally after wiping the
 * table, and the JSONArray updatePointsOfInterest applies later edits and deletions.
 * getPointOfInterestContent is the single mapping from a PointOfInterest to a row, so every write
 * goes through it. Reads come in two shapes: full PointOfInterest objects rebuilt from the json
 * column by getPointsFromCursor, or PointOfInterestSkelCont objects built from the separate
 * columns by getPointsFromCursorSkel.
 */
package com.valtevo.lostoncampus.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valtevo.lostoncampus.Category;
import com.valtevo.lostoncampus.poi.PointOfInterest;
import com.valtevo.lostoncampus.poi.PointOfInterestSkelCont;
import com.valtevo.lostoncampus.server.poi.IGetPoiListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointOfInterestTable extends DatabaseTable {
	private String TAG = "PoITable";
	
	public static final String POI_TABLE_NAME = "point_of_interests";
    
	/**
	 * Local autoincrement row key; the point's own id from its JSON is kept separately under
	 * POI_KEY_POI_ID, and lookups by point use that column.
	 */
	public static final String POI_KEY_ID = "id";
	public static final String POI_KEY_POI_ID = "poi_id";
	public static final String POI_KEY_LEVEL_ID = "level_id";
	public static final String POI_KEY_PARENT_ID = "parent_id";
	public static final String POI_KEY_NAME = "name";
	/**
	 * Holds category ids between dots, such as ".3.12.", so a LIKE pattern can match one whole id.
	 */
	public static final String POI_KEY_CATEGORIES = "categories";
	public static final String POI_KEY_KEYWORDS = "keywords";
	public static final String POI_KEY_PARENT_NAME = "parent_name";
	public static final String POI_KEY_LEVEL_NAME = "level_name";
	public static final String POI_KEY_LATITUDE = "lat";
	public static final String POI_KEY_LONGITUDE = "lon";
	public static final String POI_KEY_JSON = "json";
	
    /**
     * Only the json column is required; every other column may be null when the point lacks that
     * field. Latitude and longitude are stored as text.
     */
    public static String getTableCreateString() {
        return new String(
                "CREATE TABLE " + POI_TABLE_NAME + 
                " (" + POI_KEY_ID + " integer primary key autoincrement, " +
                POI_KEY_POI_ID + " integer, " +
                POI_KEY_LEVEL_ID + " integer, " +
                POI_KEY_PARENT_ID + " integer, " +
                POI_KEY_NAME + " text, " +
                POI_KEY_CATEGORIES + " text, " +
                POI_KEY_KEYWORDS + " text, " +
                POI_KEY_PARENT_NAME + " text, " +
                POI_KEY_LEVEL_NAME + " text, " +
                POI_KEY_LATITUDE + " text, " +
                POI_KEY_LONGITUDE + " text, " +
                POI_KEY_JSON + " text not null" + 
                ");");
    }
    
    public PointOfInterestTable(SQLiteDatabase pDatabase) {
    	super(pDatabase);
    }
    
    public void updatePointsOfInterest(PointOfInterest pPoints) {
    	// Matches on the local row id from getDatabaseId, not on the point's own id; if no row has
    	// that id, nothing changes.
    	this.getDatabase().update(POI_TABLE_NAME, getPointOfInterestContent(pPoints), POI_KEY_ID + " = " + pPoints.getDatabaseId(), null);
    }
    
    public void resetDatabase() {
        // Dropping and recreating removes every row and also restarts the autoincrement row ids.
        getDatabase().execSQL("DROP TABLE IF EXISTS " + POI_TABLE_NAME + ";");
    	// Create the table
        getDatabase().execSQL(getTableCreateString());
    }
    
    public void addPointsOfInterest(JSONArray pPointsArray, IGetPoiListener pListener, boolean pClearDatabase) throws JSONException {
    	// remove old points
    	if(pClearDatabase) {
        	// The reset runs outside the transaction below, so a later JSON failure rolls back the
        	// inserts but leaves the table empty.
        	resetDatabase();
    	}
    	
    	// Add all of the new points to the database
    	this.getDatabase().beginTransaction();
    	// If getJSONObject or the PointOfInterest constructor throws, setTransactionSuccessful is
    	// skipped and endTransaction rolls back every insert made in this call.
    	try {
	    	for(int i = 0; i < pPointsArray.length(); i++) {
	    		PointOfInterest temp = new PointOfInterest(pPointsArray.getJSONObject(i));
		        this.getDatabase().insert(POI_TABLE_NAME, null, getPointOfInterestContent(temp));
		        if(pListener != null) {
		        	// Reports progress after each insert with a zero-based index, so for a
		        	// 50-point array the last call is (49, 50).
		        	pListener.onGetPoiDbInsert(i, pPointsArray.length());
		        }
	    	}
	    	this.getDatabase().setTransactionSuccessful();
    	}
    	finally{
    		this.getDatabase().endTransaction();
    	}
    }
    
    public void updatePointsOfInterest(JSONArray pPointsArray) throws JSONException {
    	for(int i = 0; i < pPointsArray.length(); i++) {
    		JSONObject tmp = pPointsArray.getJSONObject(i);
    		// An entry with "delete" set to 1 is removed; any other entry is treated as an edit of
    		// an existing row and is never inserted.
    		if(tmp.has("delete") && tmp.getInt("delete") == 1) {
    			// The JSON "id" value is matched against the poi_id column, not the local row id.
    			deletePointOfInterest(tmp.getLong(POI_KEY_ID));
    		}
    		else {
		        this.updatePointsOfInterest(new PointOfInterest(tmp));
    		}
    	}
    }
    
    private void deletePointOfInterest(long pId) {
    	// Removes every row carrying this point id, so duplicate copies of a point all go.
    	this.getDatabase().delete(POI_TABLE_NAME, POI_KEY_POI_ID + " = " + pId, null);
    }
    
    public static ContentValues getPointOfInterestContent(PointOfInterest pPoint) {
        ContentValues entry = new ContentValues();
        entry.put(POI_KEY_POI_ID, pPoint.getId());
        entry.put(POI_KEY_NAME, pPoint.getName());
        
        // Starts with a dot so that every id has a dot on both sides: ids 3 and 12 give ".3.12.",
        // and a point with no categories gets just ".", which no category filter matches.
        String catString = ".";
        for(int i = 0; i < pPoint.getCategories().length; i++) {
        	// a category this version does not know is left out
        	if(pPoint.getCategories()[i] != null) {
        		catString += pPoint.getCategories()[i].getId() + ".";
        	}
        }
        entry.put(POI_KEY_CATEGORIES, catString);
        // Optional fields are only put when present, leaving their columns null so the skeleton
        // reader returns null for them.
        if(pPoint.hasKeywords()) {
        	entry.put(POI_KEY_KEYWORDS, pPoint.getKeywords());
        }
        if(pPoint.hasLevelName()) {
        	entry.put(POI_KEY_LEVEL_NAME, pPoint.getLevelName());
        }
        if(pPoint.hasParentName()) {
        	entry.put(POI_KEY_PARENT_NAME, pPoint.getParentName());
        }
        if(pPoint.hasParentId()) {
        	entry.put(POI_KEY_PARENT_ID, pPoint.getParentId());
        }
        if(pPoint.hasLevel()) {
        	entry.put(POI_KEY_LEVEL_ID, pPoint.getLevel());
        }
        if(pPoint.hasLocation()) {
        	entry.put(POI_KEY_LATITUDE, pPoint.getLatitude());
        	entry.put(POI_KEY_LONGITUDE, pPoint.getLongitude());
        }
        entry.put(POI_KEY_JSON, pPoint.getJSONString());
        
        return entry;
    }
    
    public ArrayList<PointOfInterest> getPointsFromCategory(int pCategoryId) {
    	ArrayList<PointOfInterest> points = new ArrayList<PointOfInterest>();
    	// The pattern '%.3.%' matches ".3.12." but not ".13." or ".31.", because the id must sit
    	// between two dots.
    	Cursor mCursor = getDatabase().query(
        		POI_TABLE_NAME,
                new String[] {
                	POI_KEY_ID,
                	POI_KEY_JSON },
                POI_KEY_CATEGORIES + " LIKE '%." + pCategoryId + ".%'",
                null,
                null,
                null,
                null);
    	
    	return getPointsFromCursor(mCursor);
    }
    public ArrayList<PointOfInterestSkelCont> getPointsFromCategorySkel(int pCategoryId) {
    	// Only the columns getPointsFromCursorSkel reads are fetched, so the stored JSON is never
    	// parsed for these lighter results.
    	Cursor mCursor = getDatabase().query(
        		POI_TABLE_NAME,
                new String[] {
                	POI_KEY_ID,
                	POI_KEY_POI_ID,
                	POI_KEY_PARENT_NAME,
                	POI_KEY_LEVEL_NAME,
                	POI_KEY_NAME,
                	POI_KEY_LATITUDE,
                	POI_KEY_LONGITUDE },
                POI_KEY_CATEGORIES + " LIKE '%." + pCategoryId + ".%'",
                null,
                null,
                null,
                null);
    	
    	return getPointsFromCursorSkel(mCursor);
    }
    
    /**
     * The cursor must include the json column. Parsing stops at the first row whose JSON fails,
     * and the points built before it are still returned. The cursor is closed in every case, so
     * callers must not reuse it.
     */
    public static ArrayList<PointOfInterest> getPointsFromCursor(Cursor mCursor) {
    	ArrayList<PointOfInterest> points = new ArrayList<PointOfInterest>();
    	if (mCursor.moveToFirst()) {
    		try {
    			points.add(new PointOfInterest(new JSONObject(mCursor.getString(mCursor.getColumnIndex(POI_KEY_JSON)))));
				while (mCursor.moveToNext()) {
					points.add(new PointOfInterest(new JSONObject(mCursor.getString(mCursor.getColumnIndex(POI_KEY_JSON)))));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    	mCursor.close();
		return points;
    }
    public static ArrayList<PointOfInterestSkelCont> getPointsFromCursorSkel(Cursor mCursor) {
    	ArrayList<PointOfInterestSkelCont> points = new ArrayList<PointOfInterestSkelCont>();
    	if (mCursor.moveToFirst()) {
    		// Each nullable column is checked first so a missing level, parent or location becomes
    		// null rather than whatever getString gives for a null cell.
    		String levelName = null, parentName = null;
    		String lat = null, lon = null;
			if(!mCursor.isNull(mCursor.getColumnIndex(POI_KEY_LEVEL_NAME))) {
    			levelName = mCursor.getString(mCursor.getColumnIndex(POI_KEY_LEVEL_NAME));
	    	}
			if(!mCursor.isNull(mCursor.getColumnIndex(POI_KEY_PARENT_NAME))) {
    			parentName = mCursor.getString(mCursor.getColumnIndex(POI_KEY_PARENT_NAME));
	    	}
			if(!mCursor.isNull(mCursor.getColumnIndex(POI_KEY_LATITUDE))) {
    			lat = mCursor.getString(mCursor.getColumnIndex(POI_KEY_LATITUDE));
	    	}
			if(!mCursor.isNull(mCursor.getColumnIndex(POI_KEY_LONGITUDE))) {
    			lon = mCursor.getString(mCursor.getColumnIndex(POI_KEY_LONGITUDE));
	    	}
			// The skeleton carries the point's own id from poi_id, not the local row id.
			long id = mCursor.getLong(mCursor.getColumnIndex(POI_KEY_POI_ID));
			String name = mCursor.getString(mCursor.getColumnIndex(POI_KEY_NAME));
			PointOfInterestSkelCont poi = new PointOfInterestSkelCont(id, name, levelName, parentName, lat, lon);
    		points.add(poi);
        }
    	// Reads each remaining row exactly as the first row is read above; the cursor is already
    	// on the first row when this loop starts.
    	while (mCursor.moveToNext()) {
    		String levelName = null, parentName = null;
    		String lat = null, lon = null;
			if(!mCursor.isNull(mCursor.getColumnIndex(POI_KEY_LEVEL_NAME))) {
    			levelName = mCursor.getString(mCursor.getColumnIndex(POI_KEY_LEVEL_NAME));
	    	}
			if(!mCursor.isNull(mCursor.getColumnIndex(POI_KEY_PARENT_NAME))) {
    			parentName = mCursor.getString(mCursor.getColumnIndex(POI_KEY_PARENT_NAME));
	    	}
			long id = mCursor.getLong(mCursor.getColumnIndex(POI_KEY_POI_ID));
			if(!mCursor.isNull(mCursor.getColumnIndex(POI_KEY_LATITUDE))) {
    			lat = mCursor.getString(mCursor.getColumnIndex(POI_KEY_LATITUDE));
	    	}
			if(!mCursor.isNull(mCursor.getColumnIndex(POI_KEY_LONGITUDE))) {
    			lon = mCursor.getString(mCursor.getColumnIndex(POI_KEY_LONGITUDE));
	    	}
			String name = mCursor.getString(mCursor.getColumnIndex(POI_KEY_NAME));
			PointOfInterestSkelCont poi = new PointOfInterestSkelCont(id, name, levelName, parentName, lat, lon);
    		points.add(poi);
		}
    			
    	mCursor.close();
		return points;
    }
    
    public ArrayList<PointOfInterest> getPointsFromSearch(String pSearchString) {
    	ArrayList<PointOfInterest> points = new ArrayList<PointOfInterest>();
    	// The search text is bound as an argument wrapped in '%', so it matches anywhere in the
    	// keywords or the name. For example, "lib" finds "Main Library" (SQLite's LIKE ignores
    	// ASCII case).
    	Cursor mCursor = getDatabase().query(
        		POI_TABLE_NAME,
                new String[] {
	        		POI_KEY_ID,
                	POI_KEY_JSON },
                POI_KEY_KEYWORDS + " LIKE ? OR " + POI_KEY_NAME + " LIKE ?",
                new String[] { "%" + pSearchString + "%", "%" + pSearchString + "%" },
                null,
                null,
                null);
    	
    	return getPointsFromCursor(mCursor);
    }
    public ArrayList<PointOfInterest> getPointsFromSearch(String pSearchString, Category pCategory) {
    	ArrayList<PointOfInterest> points = new ArrayList<PointOfInterest>();
    	// Fails early with an IllegalAccessError instead of a NullPointerException from the query
    	// when the database is missing.
    	if(getDatabase() == null) {
    		throw new IllegalAccessError("Database Returning Null");
    	}
    	else {
	    	Cursor mCursor = getDatabase().query(
	        		POI_TABLE_NAME,
	                new String[] {
		        		POI_KEY_ID,
	                	POI_KEY_JSON },
	                "(" + POI_KEY_KEYWORDS + " LIKE ? OR " + POI_KEY_NAME + " LIKE ?) AND " +
	                POI_KEY_CATEGORIES + " LIKE '%." + pCategory.getId() + ".%'",
	                new String[] { "%" + pSearchString + "%", "%" + pSearchString + "%" },
	                null,
	                null,
	                null);
	    	
	    	return getPointsFromCursor(mCursor);
    	}
    }
    public ArrayList<PointOfInterestSkelCont> getPointsFromSearchSkel(String pSearchString) {
    	Cursor mCursor = getDatabase().query(
        		POI_TABLE_NAME,
                new String[] {
	        		POI_KEY_ID,
                	POI_KEY_POI_ID,
                	POI_KEY_PARENT_NAME,
                	POI_KEY_LEVEL_NAME,
                	POI_KEY_NAME,
                	POI_KEY_LATITUDE,
                	POI_KEY_LONGITUDE },
                POI_KEY_KEYWORDS + " LIKE ? OR " + POI_KEY_NAME + " LIKE ?",
                new String[] { "%" + pSearchString + "%", "%" + pSearchString + "%" },
                null,
                null,
                null);
    	
    	return getPointsFromCursorSkel(mCursor);
    }
    public ArrayList<PointOfInterestSkelCont> getPointsFromSearchSkel(String pSearchString, Category pCategory) {
    	Cursor mCursor = getDatabase().query(
        		POI_TABLE_NAME,
                new String[] {
	        		POI_KEY_ID,
                	POI_KEY_POI_ID,
                	POI_KEY_PARENT_NAME,
                	POI_KEY_LEVEL_NAME,
                	POI_KEY_NAME,
                	POI_KEY_LATITUDE,
                	POI_KEY_LONGITUDE },
                "(" + POI_KEY_KEYWORDS + " LIKE ? OR " + POI_KEY_NAME + " LIKE ?) AND " +
                POI_KEY_CATEGORIES + " LIKE '%." + pCategory.getId() + ".%'",
                new String[] { "%" + pSearchString + "%", "%" + pSearchString + "%" },
                null,
                null,
                null);
    	
    	return getPointsFromCursorSkel(mCursor);
    }
    
	public ArrayList<PointOfInterest> getPoints(ArrayList<Long> pPointOfInterestId) {
    	ArrayList<PointOfInterest> points = new ArrayList<PointOfInterest>();
		// An empty list returns at once, since the loop below would otherwise build an empty WHERE
		// clause that selects every row.
		if(pPointOfInterestId.size() == 0) {
			return points;
		}
		String whereClause = "";
    	for(int i = 0; i < pPointOfInterestId.size(); i++) {
    		// Ids 4 and 9 give "poi_id = 4 OR poi_id = 9". With no ORDER BY, results need not
    		// follow the order of the input list.
    		whereClause += POI_KEY_POI_ID + " = " + String.valueOf(pPointOfInterestId.get(i));
    		if(i != pPointOfInterestId.size() - 1) {
    			whereClause += " OR ";
    		}
    	}
    	Log.e("LostOnCampus", "Where Clause: " + whereClause);
        Cursor mCursor = getDatabase().query(
        		POI_TABLE_NAME,
                new String[] {
	        		POI_KEY_ID,
                	POI_KEY_JSON },
                whereClause,
                null,
                null,
                null,
                null);
        
        // Now, build the points of interests
        Log.e("LostOnCampus", (mCursor.getCount() + " results from db"));
        points = getPointsFromCursor(mCursor);
        Log.e("LostOnCampus", ("Built " + points.size() + " successfully"));
        
    	return points;
    }
	
	public PointOfInterest getPoint(long pPointId) {
		Cursor mCursor = getDatabase().query(POI_TABLE_NAME, new String[] { POI_KEY_ID, POI_KEY_JSON }, POI_KEY_POI_ID + " = " + pPointId, null, null, null, null);
		ArrayList<PointOfInterest> tmp = getPointsFromCursor(mCursor);
		
		// Returns the first row found for this point id, or null when there is none.
		return tmp.size() > 0 ? tmp.get(0) : null;
	}
    
    public ArrayList<PointOfInterest> getPointsOfInterest() throws JSONException {
    	ArrayList<PointOfInterest> points = new ArrayList<PointOfInterest>();
        Cursor mCursor = getDatabase().query(
        		POI_TABLE_NAME,
                new String[] {
	        		POI_KEY_ID,
                	POI_KEY_JSON },
                null,
                null,
                null,
                null,
                null);
        // Unlike getPointsFromCursor, a JSON parse failure here is thrown to the caller instead of
        // ending the list early.
        if (mCursor.moveToFirst()) {
			points.add(new PointOfInterest(new JSONObject(mCursor.getString(mCursor.getColumnIndex(POI_KEY_JSON)))));
			while (mCursor.moveToNext()) {
				points.add(new PointOfInterest(new JSONObject(mCursor.getString(mCursor.getColumnIndex(POI_KEY_JSON)))));
			}
        }
		
		mCursor.close();
        return points;
    }
}
