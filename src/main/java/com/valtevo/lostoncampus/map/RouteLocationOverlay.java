package com.valtevo.lostoncampus.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.ViewTreeObserver;

import com.crittercism.app.Crittercism;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.valtevo.lostoncampus.poi.PointOfInterestSkelCont;
import com.valtevo.lostoncampus.util.PoiUtil;
import com.valtevo.lostoncampus.util.PreferencesUtil;

/**
 * This class is a subclass of Google Maps {@link MyLocationOverlay} that tracks the user
 * on screen and can draw a straight line from the user to a place of interest.
 * 
 * It also reports distance, walking time and bearing towards a tracked place of interest.
 */
public class RouteLocationOverlay extends MyLocationOverlay implements SensorEventListener {
	/*** Class Data ***/
	
	/// Trackers
	private boolean trackingInstantiated = false; /// Tells if we should instantiate or not
	private PointOfInterestSkelCont mTrackStatsPoi; /// Null implies we aren't tracking
	private GeoPoint mTrackStatsPoiPoint; /// Point conversion of mTrackStatsPoi
	private GeoPoint mSpanPoiLocation; /// Null implies we aren't spanning to a location
	private PointOfInterestSkelCont mRoutePoi; /// Null implies we don't display a route to the location
	
	/// Provides compass to this overlay
 	private SensorManager mSensorManager;
	private Sensor mOrientation;
	private SensorEventListener mSensorEventListener;
	
 	/// Data Trackers	
	private IPoiMapStatListener mStatListener;
	private boolean drawRoute = false;
	private MapView mMapView;
	private Paint mPathPaint;
	
	/*** Data Access ***/
	/**
	 * @param pContext Context in which our map exists
	 * @param pMapView The map view associated with this overlay
	 */
	public RouteLocationOverlay(Context pContext, MapView pMapView) {
		super(pContext, pMapView);
	    mMapView = pMapView;
	    
	    mPathPaint = new Paint();
        mPathPaint.setStrokeWidth(10);
        mPathPaint.setARGB(255, 100, 162, 214);
        mPathPaint.setAntiAlias(true);
        // This overrides the 255 alpha from setARGB, so the route line is drawn at 180/255
        // opacity.
        mPathPaint.setAlpha(180);
        mPathPaint.setStyle(Paint.Style.STROKE);
        
        // Compass Compatability
		mSensorManager = (SensorManager) pContext.getSystemService(Context.SENSOR_SERVICE);	
		mOrientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// Kept so disableCompass unregisters the same listener that enableCompass registered.
		mSensorEventListener = this;
	}
	
	/// Remove any sort of routing in effect
	public void disableRouteToPoi() { drawRoute = false; }
	
	/**
	 * Sets the route that we would like to navigate to from our current location.
	 * 
	 * @param pPoi - Place of interest we are trying to navigate to
	 */
	public void setRouteToPoi(PointOfInterestSkelCont pPoi) {
		drawRoute = true;
		mRoutePoi = pPoi;
	}
	
	/**
	 * Sets a POI that we wish to update the distance and time towards.
	 * 
	 * @param pPoi
	 * @param pListener
	 * @return boolean - True if we set, false if we could not set (i.e. we didn't have a
	 * 					location on the poi, mTrackStatsPoi is not going to be set
	 */
	public boolean setTrackStatsOfPoi(PointOfInterestSkelCont pPoi, IPoiMapStatListener pListener) {
		// Defensive check to ensure that we do not try to track a POI without a location
		if (!pPoi.hasLocation()) {
			Crittercism.logHandledException(new IllegalArgumentException("Poi " + pPoi.getId() + ": " + pPoi.getName() + 
					" on " + PreferencesUtil.getCampusShortName(mMapView.getContext()) + " has no location"));
			return false;
		}
		
		mTrackStatsPoi = pPoi;
		// Degrees to microdegrees with truncation, e.g. "45.5" becomes 45500000; a non-numeric
		// string throws NumberFormatException.
		mTrackStatsPoiPoint = new GeoPoint(
				(int)(Double.parseDouble(pPoi.getLatitude()) * 1E6),
				(int)(Double.parseDouble(pPoi.getLongitude()) * 1E6));
		mStatListener = pListener;
		// getLastFix may be null before the first fix; updateStats then does nothing.
		updateStats(getLastFix());

		return true;
	}
	
	/**
	 * Stops tracking the location set by setTrackStatsOfPoi.
	 * 
	 * Must be set by setTrackStatsOfPoi to do anything.
	 */
	public void removeTrackStatsOfPoiListener() {
		mStatListener = null;
		mTrackStatsPoi = null;
	}
	
	/**
	 * Zooms the map so that a POI and the user are both in one view
	 * 
	 * @param pPoi
	 */
	public void trackUserPoiSpan(PointOfInterestSkelCont pPoi) {
		mSpanPoiLocation = PoiUtil.getPoiLocation(pPoi);		
		
		// Tries to add on the GlobalLayoutListener (force zoom to happen on this),
		// trackingInstantiated ensures we do not continually force
		trackingInstantiated = false;
        mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
            public void onGlobalLayout() {
				if (!trackingInstantiated) {
					GeoPoint me = getMyLocation();
					if (me != null) {
						zoomToUserPoiSpan(me, mSpanPoiLocation);
						trackingInstantiated = true;
					}
				}
				if (trackingInstantiated) {
					mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
            }
        });
	}
	
	/**
	 * Stops tracking a location that was set by trackUserPoiSpan.
	 * 
	 * Must be set by trackUserPoiSpan to do anything.
	 */
	public void stopTrackUserPoiSpan() {
		mSpanPoiLocation = null;
	}
	
	/**
	 * Called on every compass update
	 * 
	 * @param sensor id
	 * @param array of sensor values
	 * @return void
	 */
	public synchronized void onSensorChanged(int sensor, float[] values) {
		// mTrackStatsPoiPoint is set together with mStatListener in setTrackStatsOfPoi, so the
		// listener check also guards the point.
		if(mStatListener != null && getLastFix() != null) {
			float azimuth = values[0]; // Value 0 necessary for orientation
			Location currentLoc = getLastFix();
			GeomagneticField geoField = new GeomagneticField(
					new Double(currentLoc.getLatitude()).floatValue(), new Double(currentLoc.getLongitude()).floatValue(), 
					new Double(currentLoc.getAltitude()).floatValue(), System.currentTimeMillis() );
			azimuth += geoField.getDeclination(); // converts magnetic north into true north
			
			Location point = new Location("Custom");
			point.setLatitude(mTrackStatsPoiPoint.getLatitudeE6() / 1E6);
			point.setLongitude(mTrackStatsPoiPoint.getLongitudeE6() / 1E6);
			
			float bearing = currentLoc.bearingTo(point);
			// Positive means the POI is clockwise of the device heading, e.g. azimuth 90 and
			// bearing 120 give 30. The result is not wrapped: azimuth 350 and bearing 10 give
			// -340, the same heading as 20.
			float direction = -(azimuth - bearing);
			
			mStatListener.onBearingReceived(direction);
		}
	}
	
	/**
	 * Overriding method called on when the user moves. In this method we re-span the map
	 * if needed and call onLocationChanged on the base class.
	 * 
	 * Additionally, we calculate the new distance and update/notify mStatListener
	 * 
	 * @param pLocation - The new location of the user
	 */
	@Override
	public synchronized void onLocationChanged(Location pLocation) {
		// Re-spans on every location update until stopTrackUserPoiSpan clears the target.
		if (mSpanPoiLocation != null) {
			int latitude  = (int)(pLocation.getLatitude() * 1E6);
			int longitude = (int)(pLocation.getLongitude() * 1E6);
			GeoPoint me = new GeoPoint(latitude, longitude);
			
			zoomToUserPoiSpan(me, mSpanPoiLocation);
		}
		
		if (mStatListener != null) {
			updateStats(pLocation);
		}

		// Called last so the base overlay updates its own location state after the span and stats
		// work here.
		super.onLocationChanged(pLocation);
	}
	
	/**
	 * Enables the Compass on this Overlay.
	 * 
	 * @return boolean - Whether or not registering was successful
	 */
	@Override
	public synchronized boolean enableCompass() {
    	return mSensorManager.registerListener(this, mOrientation, SensorManager.SENSOR_DELAY_UI);	
	}

	/**
	 * Disables the Compass on this Overlay.
	 * 
	 * @return void
	 */
	@Override
	public synchronized void disableCompass() {
    	mSensorManager.unregisterListener(mSensorEventListener);	 
	}
	
	/**
	 * Updates the stats in the direct view of the point of interest, regarding
	 * distance and walking time
	 * 
	 * @param pLocation - The location received from the onLocationChanged
	 */
	private void updateStats(Location pLocation) {
		if (pLocation != null) {
			// Rounding through microdegrees matches the precision of mTrackStatsPoiPoint before
			// measuring distance.
			int latitude  = (int)(pLocation.getLatitude() * 1E6);
			int longitude = (int)(pLocation.getLongitude() * 1E6);
			GeoPoint me = new GeoPoint(latitude, longitude);
			
			float dist[] = new float[1];
			Location.distanceBetween(me.getLatitudeE6() / 1E6, me.getLongitudeE6() / 1E6,
					mTrackStatsPoiPoint.getLatitudeE6() / 1E6, mTrackStatsPoiPoint.getLongitudeE6() / 1E6,
					dist);

			// Truncates the metres to an integer, e.g. 1234.56 becomes 1234.
			int distInMeters = Integer.parseInt(("" + dist[0]).split("\\.")[0]);
			// Walking time in minutes at 4 km/h
			int walkingMinutes = Integer.parseInt(("" + distInMeters / 1000f / 4f * 60f).split("\\.")[0]);
			mStatListener.onStatsReceived(distInMeters, walkingMinutes);
		}
	}

	/**
	 * Draws the route from the location of the user to the route POI, if possible
	 * 
	 * @param pCanvas - Canvas given by the map
	 * @param pMapView - Should be the same as the mapView variable defined in super class
	 * @param pLocation 
	 * @param myPoint 
	 * @param when 
	 */
	@Override
	protected void drawMyLocation(Canvas pCanvas, MapView pMapView, Location pLocation, GeoPoint myPoint, long when) {
		// drawRoute is only set together with mRoutePoi, whose latitude and longitude must parse
		// as numbers here. disableRouteToPoi keeps mRoutePoi but stops drawing.
		if (drawRoute) {
			// Convert the POI location to map pixels from a GeoPoint
	        GeoPoint locPoint = new GeoPoint(
	        		(int)(Double.parseDouble(mRoutePoi.getLatitude()) * 1E6),
	        		(int)(Double.parseDouble(mRoutePoi.getLongitude()) * 1E6));
	        Point poiPoint = new Point();
	        mMapView.getProjection().toPixels(locPoint, poiPoint);
	        
	        // Convert our point from GeoPoint to map pixels
	        Point myScreenCords = new Point();
	        mMapView.getProjection().toPixels(myPoint, myScreenCords);

	        // Drawn before super so the location marker appears on top of the line.
	        pCanvas.drawLine(myScreenCords.x, myScreenCords.y, poiPoint.x, poiPoint.y, mPathPaint);
		}
	
		super.drawMyLocation(pCanvas, pMapView, pLocation, myPoint, when);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Not interested in this event
	}
	
	/**
	 * Forwards sensor events to the orientation handler above
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// The sensor id argument is not read by the handler.
		onSensorChanged(0, event.values);
	}
	
	// Zooms and centres the map so that both points are in view
	private void zoomToUserPoiSpan(GeoPoint pMyLocation, GeoPoint pPoiLocation) {
		// Nothing happens without both points, e.g. before the first fix.
		if (pMyLocation != null && pPoiLocation != null) {
			int minLat = Integer.MAX_VALUE;
			int maxLat = Integer.MIN_VALUE;
			int minLon = Integer.MAX_VALUE;
			int maxLon = Integer.MIN_VALUE;
			
			for(GeoPoint item : new GeoPoint[] {pMyLocation, pPoiLocation}) {
				int lat = item.getLatitudeE6();
				int lon = item.getLongitudeE6();
				
				maxLat = Math.max(lat, maxLat);
				minLat = Math.min(lat, minLat);
				maxLon = Math.max(lon, maxLon);
				minLon = Math.min(lon, minLon);
			}
			
			// The span is the difference of the two points, e.g. latitudes 45500000 and 45510000
			// give 10000. The centre is their midpoint.
			mMapView.getController().zoomToSpan(Math.abs(maxLat - minLat), Math.abs(maxLon - minLon));			
			mMapView.getController().setCenter(new GeoPoint((maxLat + minLat)/2, (maxLon + minLon)/2 ));
		}
	}

	
}
