// Stand-in for Google Maps API v1 (com.google.android.maps): shows the user's location from LocationManager.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

	private final Context mContext;
	private final MapView mMapView;
	private final LocationManager mLocationManager;
	private final Paint mAccuracyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Point mPoint = new Point();

	private Location mLastFix;
	private boolean mCompassEnabled;

	public MyLocationOverlay(Context pContext, MapView pMapView) {
		mContext = pContext;
		mMapView = pMapView;
		mLocationManager = (LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE);
		mAccuracyPaint.setColor(0x303399FF);
		mDotPaint.setColor(0xFF3399FF);
	}

	/**
	 * Listens to every enabled location provider.
	 *
	 * @return true if at least one provider is listened to
	 */
	public synchronized boolean enableMyLocation() {
		List<String> providers = mLocationManager.getProviders(true);
		for (int i = 0; i < providers.size(); i++) {
			// The real overlay uses only the GPS and network providers.
			mLocationManager.requestLocationUpdates(providers.get(i), 0, 0, this);
		}
		return !providers.isEmpty();
	}

	public synchronized void disableMyLocation() {
		mLocationManager.removeUpdates(this);
	}

	/**
	 * There is no compass rose to draw: this only notes whether the device has
	 * an orientation sensor.
	 *
	 * @return true if the compass is on
	 */
	public synchronized boolean enableCompass() {
		SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		mCompassEnabled = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null;
		return mCompassEnabled;
	}

	public synchronized void disableCompass() {
		mCompassEnabled = false;
	}

	public Location getLastFix() {
		return mLastFix;
	}

	/** @return the last fix as a GeoPoint, or null before the first fix */
	public GeoPoint getMyLocation() {
		if (mLastFix == null) {
			return null;
		}
		return new GeoPoint((int) (mLastFix.getLatitude() * 1E6), (int) (mLastFix.getLongitude() * 1E6));
	}

	@Override
	public synchronized void onLocationChanged(Location pLocation) {
		mLastFix = pLocation;
		mMapView.postInvalidate();
	}

	@Override
	public boolean draw(Canvas pCanvas, MapView pMapView, boolean pShadow, long pWhen) {
		Location fix = mLastFix;
		if (!pShadow && fix != null) {
			drawMyLocation(pCanvas, pMapView, fix, getMyLocation(), pWhen);
		}
		return false;
	}

	/** Draws the accuracy circle and a dot at the user's location. */
	protected void drawMyLocation(Canvas pCanvas, MapView pMapView, Location pLastFix, GeoPoint pMyLocation, long pWhen) {
		pMapView.getProjection().toPixels(pMyLocation, mPoint);
		float radius = pMapView.getProjection().metersToEquatorPixels(pLastFix.getAccuracy())
				/ (float) Math.cos(Math.toRadians(pLastFix.getLatitude()));
		pCanvas.drawCircle(mPoint.x, mPoint.y, radius, mAccuracyPaint);
		pCanvas.drawCircle(mPoint.x, mPoint.y, 8 * mContext.getResources().getDisplayMetrics().density, mDotPaint);
	}
}
