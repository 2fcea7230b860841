// Stand-in for Google Maps API v1 (com.google.android.maps): moves and zooms a MapView.
package com.google.android.maps;

public class MapController {

	private final MapView mMapView;

	MapController(MapView pMapView) {
		mMapView = pMapView;
	}

	public void setCenter(GeoPoint pPoint) {
		mMapView.setMapCenter(pPoint);
	}

	/** moves the centre to pPoint */
	public void animateTo(GeoPoint pPoint) {
		// Jumps at once; the real controller animates the pan.
		mMapView.setMapCenter(pPoint);
	}

	/** @return the zoom level now set, within the map's range */
	public int setZoom(int pZoomLevel) {
		return mMapView.setZoom(pZoomLevel);
	}

	/**
	 * Zooms to the closest level that shows the given spans (microdegrees)
	 * around the current centre.
	 */
	public void zoomToSpan(int pLatSpanE6, int pLonSpanE6) {
		double scale = 1 / Math.cos(Math.toRadians(mMapView.getMapCenter().getLatitudeE6() / 1E6));
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM) {
			double size = MapView.worldSize(zoom);
			if (pLonSpanE6 / 360E6 * size <= mMapView.getWidth()
					&& pLatSpanE6 / 360E6 * size * scale <= mMapView.getHeight()) {
				break;
			}
			zoom--;
		}
		mMapView.setZoom(zoom);
	}
}
