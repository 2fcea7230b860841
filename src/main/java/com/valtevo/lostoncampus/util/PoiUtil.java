package com.valtevo.lostoncampus.util;

import com.google.android.maps.GeoPoint;
import com.valtevo.lostoncampus.poi.PointOfInterestSkelCont;

public class PoiUtil {

	/** @return where the point of interest is, or null if it has no location */
	public static GeoPoint getPoiLocation(PointOfInterestSkelCont pPoi) {
		if (!pPoi.hasLocation()) {
			return null;
		}
		// GeoPoint takes microdegrees: 43.5 becomes 43500000, with the cast truncating any
		// remainder.
		return new GeoPoint((int) (Double.parseDouble(pPoi.getLatitude()) * 1E6),
				(int) (Double.parseDouble(pPoi.getLongitude()) * 1E6));
	}
}
