/*
 * Holds one image's caption and URL, read from a JSON object as PointOfInterest does for each
 * entry of its imgs array.
 */
package com.valtevo.lostoncampus.poi;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PointOfInterestImage {

	private String mImageCaption;
	private String mImageURL;
	
	public PointOfInterestImage(JSONObject pJSONObject)
	{
		// A missing key leaves its field null; a JSONException is logged and not rethrown, unlike
		// in PointOfInterest.
		try {
			if(pJSONObject.has("caption"))
				mImageCaption = pJSONObject.getString("caption");
			if(pJSONObject.has("url"))
				mImageURL = pJSONObject.getString("url");			
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("LostOnCampus", "Point of Interest Image failed to generate");
		}
	}
	
	public String getImageName() { return mImageCaption; }
	
	public void setImageName(String pImageName) { mImageCaption = pImageName; }
	
	public String getImageUrl() { return mImageURL; }
	
	public void setImageUrl(String pImageUrl) { mImageURL = pImageUrl; }
	
}
