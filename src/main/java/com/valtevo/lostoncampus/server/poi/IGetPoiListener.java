/*
 * Callbacks for POI download progress by index, success, or error code.
 */
package com.valtevo.lostoncampus.server.poi;

public interface IGetPoiListener {
	public void onGetPoiDbInsert(int pIndex, int pMax);
	public void onGetPoiSuccess();
	public void onGetPoiFail(int pErrorCode);
}
