/*
 * Callbacks reporting whether a POI update succeeded or failed with a code.
 */
package com.valtevo.lostoncampus.server.poi;

public interface IUpdatePoiListener {
	public void onUpdatePoiSuccess();
	public void onUpdatePoiFail(int pErrorCode);
}
