package com.valtevo.lostoncampus.map;

public interface IPoiMapStatListener {
	public void onBearingReceived(float pNewBearing);
	
	/**
	 * Called when new stats of the map are being sent
	 * @param pIndex indicates where in the set of markers it is
	 * @param pTotal indicates the size of the set of markers
	 */
	public void onStatsReceived(int pIndex, int pTotal);
}
