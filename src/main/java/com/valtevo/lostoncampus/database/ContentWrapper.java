/*
 * Static helpers that read and write points of interest and vote counts through the app's content
 * provider, so callers never touch SQLite directly. Read methods build a projection and a
 * selection, query POI_CONTENT_URI, and hand the cursor to PointOfInterestTable, which turns the
 * rows into either skeleton records (no json column) or full PointOfInterest objects (json column
 * included). Server data comes in through addPointsOfInterest, which replaces the whole table, or
 * through updatePointsOfInterest, which inserts new entries, updates known ones and deletes
 * flagged ones. Vote totals live under VOTES_CONTENT_URI and the user's own love or hate choices
 * under USER_VOTES_CONTENT_URI.
 */
package com.valtevo.lostoncampus.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.valtevo.lostoncampus.Category;
import com.valtevo.lostoncampus.database.contentprovider.PoiContentProvider;
import com.valtevo.lostoncampus.poi.IPointOfInterest;
import com.valtevo.lostoncampus.poi.PointOfInterest;
import com.valtevo.lostoncampus.poi.PointOfInterestSkelCont;
import com.valtevo.lostoncampus.server.poi.IGetPoiListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentWrapper {

	/**
	 * Returns skeleton records, without the json column, for every point tagged with the given
	 * category.
	 */
	public static ArrayList<PointOfInterestSkelCont> getCategoryPoints(
			Context pContext, Category pCategory) {
		ContentResolver mResolver = pContext.getContentResolver();

		String[] projection = new String[] { "id",
				"poi_id",
				"parent_name",
				"level_name", "name",
				"lat", "lon" };

		// The categories column is matched with the id wrapped in dots: for id 3 the pattern
		// '%.3.%' matches '.1.3.7.' but not '.13.', so one id cannot match inside a longer one.
		String selectionClause = "categories LIKE '%."
				+ pCategory.getId() + ".%'";

		Cursor mCursor = mResolver.query(PoiContentProvider.POI_CONTENT_URI, projection,
				selectionClause, null, null);

		ArrayList<PointOfInterestSkelCont> points = PointOfInterestTable.getPointsFromCursorSkel(mCursor);

		return points;
	}

	/**
	 * Matches the term anywhere inside keywords or name. For example, 'lib' becomes '%lib%' and
	 * finds both 'Library' and 'Main lib', because SQLite's default LIKE ignores ASCII case.
	 */
	public static ArrayList<PointOfInterestSkelCont> getPointsFromSearch(
			Context pContext, String pSearchTerm) {
		ContentResolver mResolver = pContext.getContentResolver();

		String[] projection = new String[] { "id",
				"poi_id",
				"parent_name",
				"level_name", "name",
				"lat", "lon" };

		// The search term is passed as an argument so it cannot alter the query
		String selectionClause = "keywords LIKE ? OR name LIKE ?";
		String[] selectionArgs = new String[] { "%" + pSearchTerm + "%", "%" + pSearchTerm + "%" };

		Cursor mCursor = mResolver.query(PoiContentProvider.POI_CONTENT_URI, projection,
				selectionClause, selectionArgs, null);

		ArrayList<PointOfInterestSkelCont> points = PointOfInterestTable.getPointsFromCursorSkel(mCursor);

		return points;
	}
	
	/**
	 * Runs the same substring search as the two-argument version, narrowed by the AND clause to
	 * points carrying the category in the dot-delimited form used by getCategoryPoints.
	 */
	public static ArrayList<PointOfInterestSkelCont> getPointsFromSearch(
			Context pContext, String pSearchTerm, Category pCategory) {
		ContentResolver mResolver = pContext.getContentResolver();

		String[] projection = new String[] { "id",
				"poi_id",
				"parent_name",
				"level_name", "name",
				"lat", "lon" };

		String selectionClause = "(keywords LIKE ? OR name LIKE ?) AND "
				+ "categories LIKE '%."
				+ pCategory.getId() + ".%'";
		String[] selectionArgs = new String[] { "%" + pSearchTerm + "%", "%" + pSearchTerm + "%" };

		Cursor mCursor = mResolver.query(PoiContentProvider.POI_CONTENT_URI, projection,
				selectionClause, selectionArgs, null);


		ArrayList<PointOfInterestSkelCont> points = PointOfInterestTable.getPointsFromCursorSkel(mCursor);
		return points;
	}

	/**
	 * Returns full points, since json is projected, that sit under one parent and whose level name
	 * contains pLevel. The parent id is a long and goes into the clause as a number, while the
	 * level goes through a selection argument.
	 */
	public static ArrayList<PointOfInterest> getPointsFromLevel(Context pContext,
			long pParentId, String pLevel) {
		ContentResolver mResolver = pContext.getContentResolver();

		String[] projection = new String[] { "id",
				"poi_id",
				"parent_name",
				"level_name", "name",
				"lat", "lon",
				"json"};

		String selectionClause = "parent_id = "
				+ pParentId + " AND "
				+ "level_name LIKE ?";
		String[] selectionArgs = new String[] { "%" + pLevel + "%" };

		Cursor mCursor = mResolver.query(PoiContentProvider.POI_CONTENT_URI, projection,
				selectionClause, selectionArgs, null);

		ArrayList<PointOfInterest> points = PointOfInterestTable.getPointsFromCursor(mCursor);

		return points;
	}
	
	/**
	 * Expands skeleton records into full points by matching each skeleton id against poi_id in an
	 * OR chain. For example, ids 4 and 9 give "poi_id = '4' OR poi_id = '9'".
	 */
	public static ArrayList<PointOfInterest> getPoints(Context pContext, ArrayList<PointOfInterestSkelCont> pBasicPoints) {
		ContentResolver mResolver = pContext.getContentResolver();

		String[] projection = new String[] { "id",
				"json" };

		// An empty input returns at once, before pBasicPoints.get(0) would throw and before an
		// empty where clause could be built.
		if(pBasicPoints.size() == 0) {
			return new ArrayList<PointOfInterest>();
		}
		String whereString = "poi_id = '" + pBasicPoints.get(0).getId() + "'";
		if(pBasicPoints.size() > 1) {
			for(int i = 1; i < pBasicPoints.size(); i++) {
				whereString += " OR poi_id = '" + pBasicPoints.get(i).getId() + "'";
			}
		}

		Cursor mCursor = mResolver.query(PoiContentProvider.POI_CONTENT_URI, projection,
				whereString, null, null);

		ArrayList<PointOfInterest> points = PointOfInterestTable.getPointsFromCursor(mCursor);

		return points;
	}
	
	/**
	 * Looks up one point by its server id and returns the first matching row as a full point, or
	 * null when none is stored. updatePointsOfInterest relies on that null to tell new entries
	 * from known ones.
	 */
	public static PointOfInterest getPoint(Context pContext, long pId) {
		ContentResolver mResolver = pContext.getContentResolver();

		String[] projection = new String[] { "id",
				"json"};

		String selectionClause = "poi_id = " + pId;

		Cursor mCursor = mResolver.query(PoiContentProvider.POI_CONTENT_URI, projection,
				selectionClause, null, null);

		ArrayList<PointOfInterest> points = PointOfInterestTable.getPointsFromCursor(mCursor);

		if(points.size() >= 1) {
			return points.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Merges a server batch into the stored points without clearing the table. An entry that is
	 * already stored or carries a delete key is kept out of the insert. Of those entries, a delete
	 * value of 1 marks the entry for deletion, a missing delete key marks it for update, and any
	 * other delete value leaves it untouched. New entries are then bulk inserted, known ones are
	 * rewritten from their JSON, and flagged ones are removed last.
	 */
	public static void updatePointsOfInterest(Context pContext, JSONArray pPointsArray) {
		ArrayList<Long> idsToExclude = new ArrayList<Long>();
		ArrayList<Long> idsToDelete = new ArrayList<Long>();
		ArrayList<Long> idsToUpdate = new ArrayList<Long>();
		
		for(int i = 0; i < pPointsArray.length(); i++) {
			try {
				long id = pPointsArray.getJSONObject(i).getLong("id");
				Log.e("PhotoHub", "Checking id: " + id);
				if(getPoint(pContext, id) != null || pPointsArray.getJSONObject(i).has("delete")) {
					idsToExclude.add(id);
					Log.e("LostOnCampus", "Excluding " + id);
					if(pPointsArray.getJSONObject(i).has("delete")) {
						if(pPointsArray.getJSONObject(i).getInt("delete") == 1) {
							idsToDelete.add(id);
						}
					} else {
						idsToUpdate.add(id);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Only entries absent from idsToExclude are inserted here, and false keeps the existing
		// rows in place.
		insertPointsOfInterest(pContext, pPointsArray, false, idsToExclude);

		if(idsToUpdate.size() != 0) {
			for(int i = 0; i < idsToUpdate.size(); i++) {
				try {
					int jsonIndex = 0;
					// The scan keeps the last array index whose id matches, so a duplicated id is
					// updated from its final occurrence. optJSONObject returns null for non-object
					// entries instead of throwing.
					for(int j = 0; j < pPointsArray.length(); j++) {
						if(pPointsArray.optJSONObject(j) != null && pPointsArray.optJSONObject(j).optLong("id") == idsToUpdate.get(i)) {
							jsonIndex = j;
						}
					}

					PointOfInterest poi = new PointOfInterest(pPointsArray.getJSONObject(jsonIndex));
					Log.e("LostOnCampus", "Updating: " + poi.getId() + " " + poi.getName());
					ContentValues values = PointOfInterestTable.getPointOfInterestContent(poi);

					// The row is matched on poi_id, the server id, not on the local id column.
					pContext.getContentResolver().update(PoiContentProvider.POI_CONTENT_URI, values, "poi_id=?",
							new String[] { ""+idsToUpdate.get(i) });
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		if(idsToDelete.size() != 0) {
			deletePointsOfInterest(pContext, idsToDelete);
			
		}

	}

	/**
	 * Issues one delete per id rather than a single combined clause.
	 */
	private static void deletePointsOfInterest(Context pContext,
			ArrayList<Long> pIdsToDelete) {
		for(int i = 0; i < pIdsToDelete.size(); i++) {
			pContext.getContentResolver().delete(PoiContentProvider.POI_CONTENT_URI, "poi_id=?",
					new String[] { ""+pIdsToDelete.get(i) });
		}
	}

	/**
	 * Replaces every stored point with the batch while reporting progress. The provider's static
	 * insert listener is registered first, so the bulk insert calls back with the inserted count
	 * and total. The listener is removed once the insert returns, so later inserts do not report
	 * to this caller.
	 */
	public static void addPointsOfInterest(Context pContext, JSONArray pPointsArray, final IGetPoiListener pListener) {
		PoiContentProvider.setOnPoiInsertListener(new PoiContentProvider.IPoiInsertListener() {
			@Override
			public void onInsert(int pNum, int pTotal) {
				pListener.onGetPoiDbInsert(pNum, pTotal);
			}
		});
		insertPointsOfInterest(pContext, pPointsArray, true);
		PoiContentProvider.removeOnPoiInsertListener();
	}

	/**
	 * Convenience form that passes no exclusion list.
	 */
	private static void insertPointsOfInterest(Context pContext, JSONArray pPointsArray, boolean pDelete) {
		insertPointsOfInterest(pContext, pPointsArray, pDelete, null);
	}

	/**
	 * Converts each JSON entry to ContentValues and bulk inserts them, deleting all stored points
	 * first when pDelete is set.
	 */
	private static void insertPointsOfInterest(Context pContext, JSONArray pPointsArray, boolean pDelete, ArrayList<Long> pIdToExclude) {
		int length = pPointsArray.length();
		// When every entry is excluded there is nothing to insert, and the whole method does
		// nothing, including the delete.
		if(pIdToExclude == null || length != pIdToExclude.size()) {

			PointOfInterest temp = null;
			ContentValues[] values;
			if(pIdToExclude != null) {
				values = new ContentValues[length-pIdToExclude.size()];
			} else {
				values = new ContentValues[length];
			}

			// counterOffset counts skipped entries so the kept ones pack to the front. With five
			// entries and excluded ids at indexes 1 and 3, entries 0, 2 and 4 land in slots 0, 1
			// and 2.
			int counterOffset = 0;
			for(int i = 0; i < length; i++) {
				if(pIdToExclude != null) {
					boolean exclude = false;
					
					for(Long id : pIdToExclude) {
						try {
							if(pPointsArray.getJSONObject(i).getLong("id") == id) {
								exclude = true;
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if(exclude) {
						counterOffset++;
						continue;
					}
				}
				try {
					temp = new PointOfInterest(pPointsArray.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure is skipped like an exclusion, which leaves one unfilled slot
					// for the copy below to trim off.
					counterOffset++;
					continue;
				}
				values[i-counterOffset] = PointOfInterestTable.getPointOfInterestContent(temp);
			}
			// Trims the array to the number of entries actually converted, so bulkInsert receives
			// no null slots.
			values = Arrays.copyOf(values, length - counterOffset);
			
			// With pDelete set, the whole POI table is emptied right before the new rows go in,
			// after all values are built.
			if(pDelete)
				pContext.getContentResolver().delete(PoiContentProvider.POI_CONTENT_URI, null, null);
			pContext.getContentResolver().bulkInsert(PoiContentProvider.POI_CONTENT_URI, values);
		}
	}

	/**
	 * Fills love and hate counts into the given points in place. A map keyed by id lets each
	 * returned vote row find its point directly. Points without a vote row keep their current
	 * counts, and an empty list issues no query.
	 */
	public static void getVotes(Context pContext,
			ArrayList<IPointOfInterest> pPoints) {
		if(pPoints.size() != 0) {
			Map<Long, IPointOfInterest> points = new HashMap<Long, IPointOfInterest>();
			points.put(pPoints.get(0).getId(), pPoints.get(0));

			String whereString = "vote_poi_id = '" + pPoints.get(0).getId() + "'";
			if(pPoints.size() > 1) {
				for(int i = 1; i < pPoints.size(); i++) {
					points.put(pPoints.get(i).getId(), pPoints.get(i));
					whereString += " OR vote_poi_id = '" + pPoints.get(i).getId() + "'";
				}
			}

			String[] projection = new String[] { "vote_poi_id",
					"loves",
					"hates"};

			Cursor mCursor = pContext.getContentResolver().query(PoiContentProvider.VOTES_CONTENT_URI, projection,
					whereString, null, null);

			if (mCursor.moveToFirst()) { 
				do {
					IPointOfInterest temp = points.get(mCursor.getLong(mCursor.getColumnIndex("vote_poi_id")));
					if(temp != null) {
						temp.setHate(mCursor.getInt(mCursor.getColumnIndex("hates")));
						temp.setLove(mCursor.getInt(mCursor.getColumnIndex("loves")));
					}
				} while (mCursor.moveToNext());
			}

			mCursor.close();
		}

	}

	/**
	 * Stores vote totals from a server object whose votes member maps each poi id string to its
	 * loves and hates. For example, {"votes":{"12":{"loves":3,"hates":1}}} becomes one row. Any
	 * missing member throws JSONException to the caller before anything is inserted.
	 */
	public static void populateVotes(Context pContext, JSONObject pVotes) throws JSONException {
		
		JSONObject voteData = pVotes.getJSONObject("votes");
		Iterator<?> votes = voteData.keys();
		
		ArrayList<ContentValues> valuesArray = new ArrayList<ContentValues>();
		
		
		while(votes.hasNext()) {
			String poi = (String) votes.next();
			
			int love = voteData.getJSONObject(poi).getInt("loves");
			int hate = voteData.getJSONObject(poi).getInt("hates");
			
			ContentValues values = new ContentValues();
			values.put("vote_poi_id", poi);
			values.put("loves", love);
			values.put("hates", hate);
			valuesArray.add(values);
		}
		
		// Copies the list into the array form that bulkInsert takes.
		ContentValues[] operationValues = new ContentValues[valuesArray.size()];
		for(int i = 0; i < valuesArray.size(); i++) {
			operationValues[i] = valuesArray.get(i);
		}
		
		pContext.getContentResolver().bulkInsert(PoiContentProvider.VOTES_CONTENT_URI, operationValues);
	}

	/**
	 * Writes one vote total row for pPoiId through a single provider insert, the one-row
	 * counterpart of populateVotes.
	 */
	public static void updateVote(Context pContext, int pLove, int pHate, long pPoiId) {
        ContentValues values = new ContentValues();
        values.put("vote_poi_id", pPoiId);
        values.put("loves", pLove);
        values.put("hates", pHate);

        ContentResolver resolver = pContext.getContentResolver();
        
        resolver.insert(PoiContentProvider.VOTES_CONTENT_URI, values);
	}

	/**
	 * Records the user's own vote, stored as 1 for love and 0 for hate.
	 */
	public static void setVote(Context pContext, long pPoiId, boolean pLove) {
		ContentValues vals = new ContentValues();
		if(pLove) {
		    vals.put("love_or_hate", 1);
		} else {
			vals.put("love_or_hate", 0);
		}
	    vals.put("vote_poi_id", pPoiId);
	    
	    pContext.getContentResolver().insert(PoiContentProvider.USER_VOTES_CONTENT_URI, vals);		
	}

	/**
	 * Returns love_or_hate from the first matching row: 1 for love, 0 for hate, or -1 when the
	 * user has not voted on this point.
	 */
	public static int getUserVote(Context pContext, long pId) {
		String[] projection = new String[] { "vote_poi_id",
				"love_or_hate"};

		Cursor mCursor = pContext.getContentResolver().query(PoiContentProvider.USER_VOTES_CONTENT_URI, projection,
				"vote_poi_id=" + pId, null, null);

		int result = -1;
		
		if (mCursor.moveToFirst()) { 
		    result = mCursor.getInt(mCursor.getColumnIndex("love_or_hate"));
		}
		
		mCursor.close();
		
		return result;
	}

	/**
	 * Collects the ids of points the user loved; the selection leaves out hate votes, which are
	 * stored as 0.
	 */
	private static ArrayList<Long> getUserVotedPoiIds(Context pContext) {
		String[] projection = new String[] { "vote_poi_id",
				"love_or_hate"};

		Cursor mCursor = pContext.getContentResolver().query(PoiContentProvider.USER_VOTES_CONTENT_URI, projection,
				"love_or_hate=1", null, null);

		ArrayList<Long> ids = new ArrayList<Long>();
		if (mCursor.moveToFirst()) { 
			do {
				ids.add(mCursor.getLong(mCursor.getColumnIndex("vote_poi_id")));
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		
		return ids;
	}
	
	/**
	 * Returns skeleton records for the loved points. When there are none it returns an empty list
	 * without querying, since the OR chain needs at least one id.
	 */
	public static ArrayList<PointOfInterestSkelCont> getUserVotedPois(Context pContext) {
		ArrayList<Long> ids = getUserVotedPoiIds(pContext);
		
		if(ids.size() == 0) {
			return new ArrayList<PointOfInterestSkelCont>();
		} else {
			ContentResolver mResolver = pContext.getContentResolver();

			String[] projection = new String[] { "id",
					"poi_id",
					"parent_name",
					"level_name", "name",
					"lat", "lon"};

			String whereString = "poi_id = '" + String.valueOf(ids.get(0)) + "'";
			if(ids.size() > 1) {
				for(int i = 1; i < ids.size(); i++) {
					whereString += " OR poi_id = '" + String.valueOf(ids.get(i)) + "'";
				}
			}

			Cursor mCursor = mResolver.query(PoiContentProvider.POI_CONTENT_URI, projection,
					whereString, null, null);

			ArrayList<PointOfInterestSkelCont> points = PointOfInterestTable.getPointsFromCursorSkel(mCursor);
			mCursor.close();
			return points;
		}
	}

}
