// Stand-in for Google Maps API v1 (com.google.android.maps): screen pixels <-> GeoPoints.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/** screen pixel of pIn, written into pOut (or a new Point if null) */
	public Point toPixels(GeoPoint pIn, Point pOut);

	public GeoPoint fromPixels(int pX, int pY);

	/** pixels covered by pMeters at the equator */
	public float metersToEquatorPixels(float pMeters);
}
