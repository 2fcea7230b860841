/*
 * Holds a named URL for a point of interest, read from one entry of its links array, and can write
 * itself back as JSON.
 */
package com.valtevo.lostoncampus.poi;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TODO: make this properly accessible,
 * @see PointOfInterest
 *
 */
public class PointOfInterestLink {

	private String mName;
	private String mURL;
	
	public PointOfInterestLink(JSONObject pJSONObject)
	{
		// Absent keys leave fields null; JSON errors are logged, not thrown.
		try {
			if(pJSONObject.has("name"))
				mName = pJSONObject.getString("name");
			if(pJSONObject.has("url"))
				mURL = pJSONObject.getString("url");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("LostOnCampus", "Point Of Interest failed to generate");
		}
	}
	
	public String getName() {
		return mName;
	}

	public String getURL() {
		return mURL;
	}
	
	public void setName(String pName) { this.mName = pName; }
	
	public void setURL(String pURL) { this.mURL = pURL; }
	
	public JSONObject toJSON() {
		JSONObject mObj = new JSONObject();
		// With org.json, putting a null value removes the key, so an unset name or URL is left
		// out.
		try {
			mObj.put("name", mName);
			mObj.put("url", mURL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mObj;
	}
	
}
