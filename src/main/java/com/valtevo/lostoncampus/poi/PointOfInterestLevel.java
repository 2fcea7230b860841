/*
 * Describes one level of a point of interest, parsed from an entry of its levels array, and keeps
 * that entry's JSON text.
 */
package com.valtevo.lostoncampus.poi;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PointOfInterestLevel {

	private String mJSONString;
	private long mId;
	private String mName;
	private String mOptionalName;
	private boolean mUnderground;
	private int mOrder;
	
	public PointOfInterestLevel(JSONObject pJSONObject)
	{
		// The JSON text is captured before parsing, so it is kept even if a field below fails.
		mJSONString = pJSONObject.toString();
		
		// Absent keys leave defaults of id 0, order 0, null names and not underground; a
		// JSONException stops parsing at the failing key, keeps fields already read and is only
		// logged.
		try {
			if(pJSONObject.has("id")) {
				mId = pJSONObject.getLong("id");}
			if(pJSONObject.has("name")) {
				mName = pJSONObject.getString("name");}
			if(pJSONObject.has("optionalname")) {
				mOptionalName = pJSONObject.getString("optionalname");}
			if(pJSONObject.has("underground")) {
				// Only the integer 1 marks a level as underground; 0, 2 or any other value leaves
				// it false.
				if(pJSONObject.getInt("underground") == 1) {
					mUnderground = true;
				}}
			if(pJSONObject.has("order")) {
				mOrder = pJSONObject.getInt("order");}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("LostOnCampus", "Point Of Interest Level failed to generate.");
		}
	}

	public long getmId() {
		return mId;
	}

	public void setmId(long mId) {
		this.mId = mId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String pName) {
		this.mName = pName;
	}

	public String getOptionalName() {
		return mOptionalName;
	}

	public void setOptionalName(String pOptionalName) {
		this.mOptionalName = pOptionalName;
	}

	public boolean isUnderground() {
		return mUnderground;
	}

	public void setUnderground(boolean pIsUnderground) {
		this.mUnderground = pIsUnderground;
	}

	public int getOrder() {
		return mOrder;
	}

	public void setOrder(int pOrder) {
		this.mOrder = pOrder;
	}
	
	
}
