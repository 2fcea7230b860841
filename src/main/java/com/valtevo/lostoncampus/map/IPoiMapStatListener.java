package com.valtevo.lostoncampus.map;

/**
 * Receives bearing updates and distance and walking-time updates for a point of interest.
 */
public interface IPoiMapStatListener {
	public void onBearingReceived(float pNewBearing);
	
	/**
	 * Called when new stats of the map are being sent
	 * @param pDistanceToInMeters indicates the distance to the point of interest in meters
	 * @param pTimeToWalkToInMinutes indicates the time to walk to it in minutes
	 */
	public void onStatsReceived(int pDistanceToInMeters, int pTimeToWalkToInMinutes);
}
