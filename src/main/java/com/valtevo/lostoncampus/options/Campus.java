/*
 * Holds one campus as parsed from a server JSON object. The ids and names are required, so a
 * missing one throws JSONException. Location and bounds are kept as text and are null when absent.
 * The supported flag does not come from the object; it starts false until a caller sets it.
 * fromJSON keeps the array's order and stops at the first bad element.
 */
package com.valtevo.lostoncampus.options;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A campus as the server lists it; supported campuses also carry map bounds. */
public class Campus {

	private long mCampusId;
	private long mInstitutionId;
	private String mInstitutionName;
	private String mInstitutionShortName;
	private String mCampusName;
	private String mLat;
	private String mLon;
	private String mNorth;
	private String mSouth;
	private String mEast;
	private String mWest;
	/**
	 * Set only through setSupported; the JSON constructor leaves it false.
	 */
	private boolean mSupported = false;

	public Campus(JSONObject pJSONObject) throws JSONException {
		mCampusId = pJSONObject.getLong("campusid");
		mInstitutionId = pJSONObject.getLong("institutionid");
		mInstitutionName = pJSONObject.getString("institution");
		mInstitutionShortName = pJSONObject.getString("shortname");
		mCampusName = pJSONObject.getString("campus");
		// null when absent: some campuses have no location, unsupported ones no bounds
		mLat = pJSONObject.optString("lat", null);
		mLon = pJSONObject.optString("lon", null);
		mNorth = pJSONObject.optString("north", null);
		mSouth = pJSONObject.optString("south", null);
		mEast = pJSONObject.optString("east", null);
		mWest = pJSONObject.optString("west", null);
	}

	public static ArrayList<Campus> fromJSON(JSONArray pJSONArray) throws JSONException {
		ArrayList<Campus> campuses = new ArrayList<Campus>();
		// Any element that fails to parse throws, so no partial list is returned.
		for (int i = 0; i < pJSONArray.length(); i++) {
			campuses.add(new Campus(pJSONArray.getJSONObject(i)));
		}
		return campuses;
	}

	public long getCampusId() { return mCampusId; }

	public long getInstitutionId() { return mInstitutionId; }

	public String getInstitutionName() { return mInstitutionName; }

	public String getInstitutionShortName() { return mInstitutionShortName; }

	public String getCampusName() { return mCampusName; }

	public String getLat() { return mLat; }

	public String getLon() { return mLon; }

	public String getNorth() { return mNorth; }

	public String getSouth() { return mSouth; }

	public String getEast() { return mEast; }

	public String getWest() { return mWest; }

	public boolean isSupported() { return mSupported; }

	public void setSupported(boolean pSupported) { mSupported = pSupported; }
}
