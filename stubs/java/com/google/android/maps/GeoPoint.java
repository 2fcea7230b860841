// Stand-in for Google Maps API v1 (com.google.android.maps): a point in microdegrees.
package com.google.android.maps;

public class GeoPoint {

	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int pLatitudeE6, int pLongitudeE6) {
		mLatitudeE6 = pLatitudeE6;
		mLongitudeE6 = pLongitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}
}
