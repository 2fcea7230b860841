/*
 * Holds one comment as parsed from a server JSON object. Every field is read with getLong or
 * getString, so a missing key throws JSONException and no Comment is built.
 */
package com.valtevo.lostoncampus.comments;

import org.json.JSONException;
import org.json.JSONObject;

/** A comment a user left on a point of interest. */
public class Comment {

	private long mCommentId;
	private String mComment;
	private String mFirstName;
	private String mLastName;
	private long mTimeAdded;	// unix seconds
	private long mPoiId;
	private String mPoiName;
	private String mCategory;	// category id as text, or ""

	/**
	 * The time field is unix seconds, so display code multiplies by 1000 before treating it as
	 * milliseconds.
	 */
	public Comment(JSONObject pJSONObject) throws JSONException {
		mCommentId = pJSONObject.getLong("id");
		mComment = pJSONObject.getString("comment");
		mFirstName = pJSONObject.getString("firstname");
		mLastName = pJSONObject.getString("lastname");
		mTimeAdded = pJSONObject.getLong("time");
		mPoiId = pJSONObject.getLong("poi");
		mPoiName = pJSONObject.getString("poiname");
		mCategory = pJSONObject.getString("category");
	}

	public long getCommentId() { return mCommentId; }

	public String getComment() { return mComment; }

	public String getFirstName() { return mFirstName; }

	public String getLastName() { return mLastName; }

	public long getTimeAdded() { return mTimeAdded; }

	public long getPoiId() { return mPoiId; }

	public String getPoiName() { return mPoiName; }

	public String getCategory() { return mCategory; }
}
