// Stand-in for Google Maps API v1 (com.google.android.maps): a layer drawn on a MapView.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/**
	 * Draws this layer; called once with pShadow true, then with false.
	 */
	public void draw(Canvas pCanvas, MapView pMapView, boolean pShadow) {
		// a bare layer shows nothing: subclasses draw
	}

	/**
	 * @return true to have the map drawn again right away
	 */
	public boolean draw(Canvas pCanvas, MapView pMapView, boolean pShadow, long pWhen) {
		draw(pCanvas, pMapView, pShadow);
		return false;
	}

	/**
	 * @return true if this layer handled the tap at pPoint
	 */
	public boolean onTap(GeoPoint pPoint, MapView pMapView) {
		return false;
	}
}
