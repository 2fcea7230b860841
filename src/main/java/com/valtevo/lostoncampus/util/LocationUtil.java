package com.valtevo.lostoncampus.util;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

/** Keeps the user's latest known location. */
public class LocationUtil {

	private static final long MIN_UPDATE_TIME = 5000;
	private static final float MIN_UPDATE_DISTANCE = 5;

	/**
	 * Volatile because listener callbacks write it and any thread may read it.
	 */
	private static volatile Location mLocation;

	/**
	 * Receives the single updates pingLocation asks for and only records the location.
	 */
	private static final LocationListener mPingListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location pLocation) {
			mLocation = pLocation;
		}
	};

	/** Listens to a provider; every fix it hears becomes the known location. */
	public static abstract class LocLocationListener implements LocationListener {
		private LocationManager mLocationManager;
		private boolean mContinuous;

		/**
		 * @param pContinuous true to keep listening, false to stop after the
		 *            first fix
		 */
		public LocLocationListener(LocationManager pLocationManager, boolean pContinuous) {
			mLocationManager = pLocationManager;
			mContinuous = pContinuous;
		}

		@Override
		public void onLocationChanged(Location pLocation) {
			mLocation = pLocation;
			// A one-shot listener unregisters itself before its callback runs.
			if (!mContinuous) {
				mLocationManager.removeUpdates(this);
			}
			onLocationUpdated(pLocation);
		}

		@Override
		public void onProviderDisabled(String pProvider) {
			onProviderNotAvailable(pProvider);
		}

		public abstract void onLocationUpdated(Location pLocation);

		public abstract void onProviderNotAvailable(String pProvider);
	}

	/** @return the latest known location, or null if none is known */
	public static Location getLocation() {
		return mLocation;
	}

	/**
	 * Takes the newest last known fix of the enabled providers and asks each
	 * of them for one new fix.
	 */
	public static void pingLocation(LocationManager pLocationManager) {
		List<String> providers = pLocationManager.getProviders(true);
		for (String provider : providers) {
			Location last = pLocationManager.getLastKnownLocation(provider);
			// Only a newer reading replaces the known location; providers with no last location
			// are skipped.
			if (last != null && (mLocation == null || last.getTime() > mLocation.getTime())) {
				mLocation = last;
			}
			// Updates are delivered on the main thread's looper.
			pLocationManager.requestSingleUpdate(provider, mPingListener, Looper.getMainLooper());
		}
	}

	public static void requestUpdatesFromProvider(LocationManager pLocationManager, LocLocationListener pListener,
			String pProvider) {
		if (pLocationManager.isProviderEnabled(pProvider)) {
			// Updates come no more often than every 5000 ms and after at least 5 m of movement.
			pLocationManager.requestLocationUpdates(pProvider, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, pListener);
		} else {
			// A disabled provider is reported at once instead of being requested.
			pListener.onProviderNotAvailable(pProvider);
		}
	}

	public static void removeLocationUpdates(LocationManager pLocationManager, LocLocationListener pListener) {
		pLocationManager.removeUpdates(pListener);
	}

	/** @return the distance to show, e.g. "350 m" or "1.2 km" */
	public static String getDistanceText(float pMetres) {
		// Rounding comes first: 999.6 m becomes 1000 and shows "1.0 km", while 999.4 m shows "999
		// m".
		int metres = Math.round(pMetres);
		if (metres < 1000) {
			return metres + " m";
		}
		// String.format uses the default locale, so the decimal mark may be a comma.
		return String.format("%.1f km", pMetres / 1000);
	}
}
