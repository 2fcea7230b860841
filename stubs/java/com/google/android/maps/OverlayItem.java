// Stand-in for Google Maps API v1 (com.google.android.maps): an item of an ItemizedOverlay.
package com.google.android.maps;

public class OverlayItem {

	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;

	public OverlayItem(GeoPoint pPoint, String pTitle, String pSnippet) {
		mPoint = pPoint;
		mTitle = pTitle;
		mSnippet = pSnippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
