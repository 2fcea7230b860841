/*
 * Serves the app's SQLite data through a content provider covering three tables: points of
 * interest, votes and user votes. A static UriMatcher maps each URI to a code, and each code pair
 * maps to one table. Every code pair has a collection form and a numeric item form, where the
 * number is appended as an equality clause. Each write operation notifies observers of the URI it
 * was given, and query registers its cursor on that URI, so registered observers are told of those
 * changes. bulkInsert reports progress per row to a static listener set from outside.
 */
package com.valtevo.lostoncampus.database.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.valtevo.lostoncampus.database.DatabaseAdapter;

public class PoiContentProvider extends ContentProvider {

	/**
	 * Callback for bulkInsert progress, invoked once per row with the running success count and
	 * the batch size.
	 */
	public interface IPoiInsertListener {
		public void onInsert(int current, int total);
	}

	/**
	 * Static, so one listener is shared by every instance of the provider and stays registered
	 * until removeOnPoiInsertListener clears it.
	 */
	private static IPoiInsertListener mListener;

	/**
	 * Created in onCreate; every operation opens its readable or writable database through this
	 * adapter.
	 */
	private DatabaseAdapter mDB;

	// Authority for this provider
	private static final String AUTHORITY = "com.valtevo.sydneyumap.contentprovider";

	// All uris below conform to the general pattern of content://nameprovider/whatever
	private static final String POI_BASE_PATH = "pois";
	public static final Uri POI_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + POI_BASE_PATH);

	private static final String VOTES_BASE_PATH = "votes";
	public static final Uri VOTES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + VOTES_BASE_PATH);

	private static final String USER_VOTES_PATH = "user_votes";
	public static final Uri USER_VOTES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + USER_VOTES_PATH);

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/mt-poi";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/mt-poi";

	/**
	 * Collection codes end in 00 and item codes in 10, so each table has one code for the whole
	 * table and one for a single id.
	 */
	public static final int POIS = 100;
	public static final int POIS_ID = 110;

	public static final int VOTES = 200;
	public static final int VOTES_ID = 210;

	public static final int USER_VOTES = 300;
	public static final int USER_VOTES_ID = 310;

	/**
	 * match returns NO_MATCH (-1) for any URI not registered below, which sends callers to their
	 * default branch.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI(AUTHORITY, POI_BASE_PATH, POIS);
		// The "#" wildcard matches only a numeric segment, so pois/42 gives POIS_ID while pois/abc
		// gives NO_MATCH.
		sURIMatcher.addURI(AUTHORITY, POI_BASE_PATH + "/#", POIS_ID);

		sURIMatcher.addURI(AUTHORITY, VOTES_BASE_PATH, VOTES);
		sURIMatcher.addURI(AUTHORITY, VOTES_BASE_PATH + "/#", VOTES_ID);

		sURIMatcher.addURI(AUTHORITY, USER_VOTES_PATH, USER_VOTES);
		sURIMatcher.addURI(AUTHORITY, USER_VOTES_PATH + "/#", USER_VOTES_ID);
	}

	/**
	 * Looks the name up in sqlite_master with a bound argument; true only when at least one row
	 * comes back, and the cursor is closed on both paths.
	 */
	public boolean doesTableExists(SQLiteDatabase pDatabase, String tableName) {
		Cursor lCursor = pDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { tableName });
		if (lCursor != null) {
			if (lCursor.getCount() > 0) {
				lCursor.close();
				return true; // Table exists.
			}
			lCursor.close();
		}
		return false; // Table does not exist.
	}

	/**
	 * Determines which table to use, based on what type of URI it was
	 */
	private String getTableName(final int uriType) {
		String tableName;

		switch (uriType) {
		case POIS:
		case POIS_ID:
			tableName = "point_of_interests";
			break;

		case VOTES:
		case VOTES_ID:
			tableName = "votes";
			break;

		case USER_VOTES:
		case USER_VOTES_ID:
			tableName = "user_votes";
			break;

		// An unmatched URI throws here, so in delete it fails during the table check, before
		// delete's own switch is reached.
		default:
			throw new IllegalArgumentException("Invalid URI");
		}

		return tableName;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = mDB.getWritableDatabase();
		int rowsDeleted = 0;
		String id;

		// A missing table yields 0 rows deleted and skips the change notification.
		if (!doesTableExists(sqlDB, getTableName(uriType))) {
			return 0;
		}

		switch (uriType) {
		case POIS:
			rowsDeleted = sqlDB.delete("point_of_interests", selection, selectionArgs);
			break;
		case POIS_ID:
			id = uri.getLastPathSegment();
			if (selection != null) {
				// The id clause is ANDed with the caller's selection, e.g. pois/5 with "name=?"
				// deletes where "poi_id=5 and name=?"; selectionArgs bind only the caller's part.
				rowsDeleted = sqlDB.delete("point_of_interests", "poi_id=" + id + " and " + selection, selectionArgs);
			} else {
				rowsDeleted = sqlDB.delete("point_of_interests", "poi_id=" + id, null);
			}
			break;

		case VOTES:
			rowsDeleted = sqlDB.delete("votes", selection, selectionArgs);
			break;
		case VOTES_ID:
			id = uri.getLastPathSegment();
			if (selection != null) {
				// The item id of votes and user votes is matched against vote_poi_id, so a single
				// item URI can remove every vote row of that point.
				rowsDeleted = sqlDB.delete("votes", "vote_poi_id=" + id + " and " + selection, selectionArgs);
			} else {
				rowsDeleted = sqlDB.delete("votes", "vote_poi_id=" + id, null);
			}
			break;

		case USER_VOTES:
			rowsDeleted = sqlDB.delete("user_votes", selection, selectionArgs);
			break;

		case USER_VOTES_ID:
			id = uri.getLastPathSegment();
			if (selection != null) {
				rowsDeleted = sqlDB.delete("user_votes", "vote_poi_id=" + id + " and " + selection, selectionArgs);
			} else {
				rowsDeleted = sqlDB.delete("user_votes", "vote_poi_id=" + id, null);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Fires even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);

		return rowsDeleted;
	}

	@Override
	public String getType(final Uri uri) {
		return null;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		// Only the votes and user_votes collections accept single inserts; point URIs and item
		// URIs throw.
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = mDB.getWritableDatabase();
		long id = 0;
		Uri newUri;

		switch (uriType) {
		case VOTES:
			// CONFLICT_REPLACE deletes any row clashing on a unique or primary key before
			// inserting, so re-sending a vote overwrites it instead of failing.
			id = sqlDB.insertWithOnConflict("votes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			// The returned URI carries the new rowid, not the vote_poi_id used by item URIs.
			newUri = Uri.parse(VOTES_CONTENT_URI + "/" + id);
			break;

		case USER_VOTES:
			id = sqlDB.insertWithOnConflict("user_votes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			newUri = Uri.parse(USER_VOTES_CONTENT_URI + "/" + id);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return newUri;
	}

	@Override
	public boolean onCreate() {
		// Returning true tells the system the provider loaded; the database itself is opened
		// lazily by the get*Database calls.
		mDB = new DatabaseAdapter(getContext());
		return true;
	}

	/**
	 * Queries the table matching the URI; item URIs are restricted to the id in
	 * the last path segment.
	 */
	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		int uriType = sURIMatcher.match(uri);

		switch (uriType) {

		case POIS:
			queryBuilder.setTables("point_of_interests");
			break;
		case POIS_ID:
			queryBuilder.setTables("point_of_interests");
			// appendWhere text is ANDed with the selection passed to query, so item URIs always
			// narrow to that id.
			queryBuilder.appendWhere("poi_id=" + uri.getLastPathSegment());
			break;
		case VOTES:
			queryBuilder.setTables("votes");
			break;
		case VOTES_ID:
			queryBuilder.setTables("votes");
			queryBuilder.appendWhere("vote_poi_id=" + uri.getLastPathSegment());
			break;

		case USER_VOTES:
			queryBuilder.setTables("user_votes");
			break;

		case USER_VOTES_ID:
			queryBuilder.setTables("user_votes");
			queryBuilder.appendWhere("vote_poi_id=" + uri.getLastPathSegment());
			break;

		default:
			throw new IllegalArgumentException("Unknown URI");
		}

		// No grouping or having clause is applied.
		Cursor cursor = queryBuilder.query(mDB.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		// Lets loaders or observers on this URI hear the notifyChange calls made by delete,
		// insert, update and bulkInsert.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = mDB.getWritableDatabase();
		int rowsUpdated = 0;

		String idString;

		switch (uriType) {
		case POIS:
			rowsUpdated = sqlDB.update("point_of_interests", values, selection, selectionArgs);
			break;
		case POIS_ID:
			idString = uri.getLastPathSegment();
			// With no selection the caller's selectionArgs are dropped and only the id clause is
			// used.
			if (selection == null) {
				rowsUpdated = sqlDB.update("point_of_interests", values, "poi_id=" + idString, null);
			} else {
				rowsUpdated = sqlDB.update("point_of_interests", values, "poi_id=" + idString + " and " + selection, selectionArgs);
			}
			break;

		case VOTES:
			rowsUpdated = sqlDB.update("votes", values, selection, selectionArgs);
			break;
		case VOTES_ID:
			idString = uri.getLastPathSegment();
			if (selection == null) {
				rowsUpdated = sqlDB.update("votes", values, "vote_poi_id=" + idString, null);
			} else {
				rowsUpdated = sqlDB.update("votes", values, "vote_poi_id=" + idString + " and " + selection, selectionArgs);
			}
			break;

		case USER_VOTES:
			rowsUpdated = sqlDB.update("user_votes", values, selection, selectionArgs);
			break;
		case USER_VOTES_ID:
			idString = uri.getLastPathSegment();
			if (selection == null) {
				rowsUpdated = sqlDB.update("user_votes", values, "vote_poi_id=" + idString, null);
			} else {
				rowsUpdated = sqlDB.update("user_votes", values, "vote_poi_id=" + idString + " and " + selection, selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return rowsUpdated;
	}

	/**
	 * Register before calling bulkInsert to receive progress; the listener is called on whatever
	 * thread runs the insert.
	 */
	public static void setOnPoiInsertListener(final IPoiInsertListener pListener) {
		mListener = pListener;
	}

	public static void removeOnPoiInsertListener() {
		mListener = null;
	}

	@Override
	public int bulkInsert(final Uri uri, final ContentValues[] values) {
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = mDB.getWritableDatabase();
		String tableName;
		int numInserted = 0;

		// Only collection URIs are accepted; item URIs throw here.
		switch (uriType) {
		case POIS:
			tableName = "point_of_interests";
			break;

		case VOTES:
			tableName = "votes";
			break;

		case USER_VOTES:
			tableName = "user_votes";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		try {
			long id;
			// All rows share one transaction, so the batch commits together and avoids a commit
			// per row.
			sqlDB.beginTransaction();

			for (ContentValues value : values) {
				id = sqlDB.insertWithOnConflict(tableName, null, value, SQLiteDatabase.CONFLICT_REPLACE);
				// insertWithOnConflict returns -1 for a row it could not insert, so such rows are
				// not counted.
				if (id > 0) {
					numInserted++;
				}
				if (mListener != null) {
					// current is the running success count, so with one failed row in ten the last
					// call reports 9 of 10.
					mListener.onInsert(numInserted, values.length);
				}
			}

			// An SQLException skips this call, so endTransaction below rolls back every row of the
			// batch.
			sqlDB.setTransactionSuccessful();

		} catch (SQLException ex) {
			Log.e("Loc", "Error doing bulk insert " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			sqlDB.endTransaction();
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return numInserted;
	}
}
