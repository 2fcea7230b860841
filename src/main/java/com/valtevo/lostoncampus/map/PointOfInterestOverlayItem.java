/*
 * Map marker that carries its point of interest, titled with the point's name and an empty
 * snippet, so tap handling can get back the full object.
 */
package com.valtevo.lostoncampus.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.valtevo.lostoncampus.poi.PointOfInterest;

public class PointOfInterestOverlayItem extends OverlayItem {
	private PointOfInterest mPointOfInterest;

	public PointOfInterestOverlayItem(GeoPoint point, PointOfInterest pPointOfInterest) {
		super(point, pPointOfInterest.getName(), "");
		mPointOfInterest = pPointOfInterest;
	}
	
	public PointOfInterest getPointOfInterest() { return mPointOfInterest; }
}
