package com.valtevo.lostoncampus.poi;

/**
 * <p>Class to hold the minimal information needed for a POI to be displayed
 * in combination with an instantaneous vote.</p>
 *
 */

public class PointOfInterestSkelCont implements IPointOfInterest {

	/**
	 * Values are taken once at construction; later changes to the source POI do not reach this
	 * object.
	 */
	long mId;		// campus specific POI id
	String mName;	// the name of the point of interest
	String mLevelName;//level it is on if more than one level
	String mParentName;//name of the parent POI
	String mLatitude;//latitude
	String mLongitude;//longitude
	/**
	 * Both counts start at 0. fromPointOfInterest does not carry over the source's votes, so
	 * callers must call setLove and setHate.
	 */
	int mLove;		// the current instantaneous Love count
	int mHate;		// the current instantaneous Hate count
	
	/**
	 * <p>Constructor for basic POI skeleton with a vote</p>
	 * @param pId		Point of Interest ID
	 * @param pName		Point of Interest Name
	 * @param pLevelName Level Name of the Point of Interest
	 * @param pParentName Parent Point of Interest Name
	 * @param pLatitude	Point of Interest Latitude
	 * @param pLongitude Point of Interest Longitude
	 */
	public PointOfInterestSkelCont(long pId, String pName, String pLevelName, String pParentName, String pLatitude, String pLongitude)
	{
		mId = pId;
		mName = pName;
		mLevelName = pLevelName;
		mParentName = pParentName;
		mLatitude = pLatitude;
		mLongitude = pLongitude;
	}
	
	/** @return The current instantaneous Love rating (+1) */
	public int getLove() { return mLove; }
	
	/** @return The current instantaneous Hate rating (-1) */
	public int getHate() { return mHate; }
	
	/** <p>Public setter for existing instantaneous Love rating (+1)</p> */
	@Override
	public void setLove(int pLove) { mLove = pLove; }
	
	/** <p>Public setter for existing instantaneous Hate rating (-1)</p> */
	@Override
	public void setHate(int pHate) { mHate = pHate; }
	
	@Override
	public long getId() { return mId; }
	
	/**
	 * Reads the same field as getHate, just as getVoteLove matches getLove.
	 */
	public int getVoteHate() { return mHate; }
	
	public int getVoteLove() { return mLove; }
	
	public String getLatitude() { return mLatitude; }
	
	public String getLongitude() { return mLongitude; }
	
	public String getParentName() { return mParentName; }
	
	public String getName() { return mName; }
	
	public String getLevelName() { return mLevelName; }
	
	/**
	 * Based only on null checks. For objects made by fromPointOfInterest this matches
	 * PointOfInterest.hasLocation, since there a missing lat or lon leaves that string null.
	 */
	public boolean hasLocation() { if(mLatitude == null || mLongitude == null) { return false; } else { return true; }}
	
	/**
	 * <p>Factory function to build a minimal container from filled POIs</p>
	 * @param pPoi full point of interest object
	 * @return new point of interest skeleton
	 */
	public static PointOfInterestSkelCont fromPointOfInterest(PointOfInterest pPoi)
	{
		// Level name and parent name are null when the source POI lacked those keys.
		return new PointOfInterestSkelCont(pPoi.getId(), pPoi.getName(), pPoi.getLevelName(), pPoi.getParentName(), pPoi.getLatitude(), pPoi.getLongitude());
	}
	
}
