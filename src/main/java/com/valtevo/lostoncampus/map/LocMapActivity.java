/*
 * Shows a campus map built on Google Maps, with custom campus tiles layered under pins for the
 * points of interest in one category. onCreate centres the map on the campus, adds the tile
 * overlay and the location overlay, and loads the Buildings category. After that, the action bar
 * spinner swaps the pin overlay whenever another category is picked. The tile overlay is torn down
 * in onStop and rebuilt in onStart, flagged by tilesNeedAdding, while location updates are
 * requested in onResume and removed in onPause; the last known position is kept in mMyLocation for
 * the locate button and the nested drawing overlay.
 */
package com.valtevo.lostoncampus.map;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.readystatesoftware.maps.OnSingleTapListener;
import com.readystatesoftware.maps.TapControlledMapView;
import com.valtevo.lostoncampus.Category;
import com.valtevo.lostoncampus.HomeActivity;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.database.ContentWrapper;
import com.valtevo.lostoncampus.options.PreferenceActivity;
import com.valtevo.lostoncampus.poi.PoiActivity;
import com.valtevo.lostoncampus.poi.PointOfInterestSkelCont;
import com.valtevo.lostoncampus.util.LocationUtil;
import com.valtevo.lostoncampus.util.MapUtil;
import com.valtevo.lostoncampus.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class LocMapActivity extends SherlockMapActivity {

	// Create basic members
	private List<Overlay> mMapOverlays;
	/**
	 * Pin drawable passed to every points-of-interest overlay built in setOverlayItems.
	 */
	private Drawable mDefaultItemMarker;

	/**
	 * Every Category value in declaration order; spinner positions index straight into this list.
	 */
	ArrayList<Category> mCategories;
	private Spinner mMenuSpinner;

	private TapControlledMapView mMapView;
	private PointOfInterestItemizedOverlay mItemizedOverlay;

	private com.google.android.maps.MyLocationOverlay mMyLocationOverlay;

	/**
	 * False when the campus has no stored map bounds; then no tile overlay is added and
	 * mCampusBounds stays null.
	 */
	private boolean hasCampusBounds;
	private double[] mCampusBounds;
	private ArrayList<PointOfInterestSkelCont> mDisplayedPois;

	/**
	 * The current tile overlay and its provider; onStop nulls the overlay, and addTileOverlay
	 * replaces both.
	 */
	SmoothGoogleMapTileOverlay overlay;
	ErrorCheckingMapTileProviderBasic tileProvider;
	/**
	 * Set in onStop so that the next onStart rebuilds the tile overlay; it stays false through the
	 * first onStart because onCreate has already added one.
	 */
	boolean tilesNeedAdding = false;

	/**
	 * Last known position in microdegrees, null until a location is known; the listener created in
	 * onResume overwrites it.
	 */
	GeoPoint mMyLocation;

	/**
	 * Replaced in every onResume and unregistered in onPause.
	 */
	private LocationUtil.LocLocationListener mListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_main);

		ActionBar ab = getSupportActionBar();

		ab.setTitle(PreferencesUtil.getCampusShortName(this));
		ab.setDisplayHomeAsUpEnabled(true);

		// The bounds must be read before addTileOverlay below, which checks hasCampusBounds.
		hasCampusBounds = PreferencesUtil.getCampusHasMapBounds(this);
		if (hasCampusBounds) {
			mCampusBounds = PreferencesUtil.getCampusMapBounds(this);
		}

		mCategories = new ArrayList<Category>();
		for (int i = 0; i < Category.values().length; i++) {
			mCategories.add(Category.values()[i]);
		}

		// Image to use for every OverlayItem
		mDefaultItemMarker = getResources().getDrawable(R.drawable.pin);

		mMapView = (TapControlledMapView) findViewById(R.id.mapview);
		mMapView.getController().setCenter(
				PreferencesUtil.getCampusLocation(this));
		mMapView.getController().setZoom(BaseCampusMapActivity.MAP_DEFAULT_STARTZOOM);
		// A tap on the map itself closes any open balloon; the setOverlayItems call at the end of
		// onCreate has already set mItemizedOverlay by the time a tap arrives.
		mMapView.setOnSingleTapListener(new OnSingleTapListener() {
			@Override
			public boolean onSingleTap(MotionEvent e) {
				mItemizedOverlay.hideAllBalloons();
				return true;
			}
		});

		/*
		 * Check if there is a last known position and use this as the start
		 * point
		 */
		Location location = LocationUtil.getLocation();
		// GeoPoint takes integer microdegrees, so 51.5 degrees becomes 51500000.
		if (location != null) {
			mMyLocation = new GeoPoint((int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6));
		}

		mMapOverlays = mMapView.getOverlays();
		// The tile overlay goes in first, so the location overlay added next and the pin overlay
		// added later sit above it.
		addTileOverlay();

		mMyLocationOverlay = new com.google.android.maps.MyLocationOverlay(this, mMapView);
		mMapOverlays.add(mMyLocationOverlay);

		mDisplayedPois = new ArrayList<PointOfInterestSkelCont>();

		/**
		 * Direct the map to the user's current location if it is known
		 */
		ImageView currentLocationButton = (ImageView) findViewById(R.id.currentlocation);
		currentLocationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mMyLocation != null) {
					mMapView.getController().animateTo(mMyLocation);
				} else {
					Toast.makeText(LocMapActivity.this,
							"Waiting for location...", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		// Buildings is loaded before any spinner choice is made.
		setOverlayItems(Category.Buildings);
	}

	@Override
	protected void onStart() {
		if (tilesNeedAdding) {
			addTileOverlay();
		}
		EasyTracker.getInstance().activityStart(this);
		super.onStart();
	}

	private void addTileOverlay() {
		// Each call builds a fresh source, provider and overlay; onStop removes the previous
		// overlay so that onStart can call this again.
		if (hasCampusBounds) {

			ITileSource tileSource = new XYTileSource("LostOnCampus", null, BaseCampusMapActivity.TILESOURCE_MINZOOM,
					BaseCampusMapActivity.TILESOURCE_MAXZOOM, BaseCampusMapActivity.TILESOURCE_TILESIZE, ".png", "http://api.tiles.example/tiles2/") {
				@Override
				public String getTileURLString(MapTile aTile) {
					return getBaseUrl()
							+ aTile.getZoomLevel()
							+ "/"
							+ aTile.getX()
							+ "/"
							+ MapUtil.convertOsmToGoogleY(aTile.getY(),
									aTile.getZoomLevel()) + mImageFilenameEnding;
				}
			};
			// The provider reads the campus bounds from preferences through this context, and
			// those bounds decide which tiles get fetched.
			tileProvider = new ErrorCheckingMapTileProviderBasic(
					getApplicationContext(), tileSource);
			overlay = new SmoothGoogleMapTileOverlay(tileProvider, this);

			// Index 0 draws the tiles before every other overlay, so the pins and the location
			// marker stay on top.
			mMapOverlays.add(0, overlay);
		}
	}

	@Override
	protected void onDestroy() {
		// tileProvider is null when the campus has no bounds.
		if (tileProvider != null) {
			tileProvider.clearTileCache();
		}
		super.onDestroy();
	}

	private void setOverlayItems(final Category pCategory) {
		// The old pin overlay has its balloons closed and is taken off the map before the new one
		// replaces it.
		if (mItemizedOverlay != null) {
			mItemizedOverlay.hideAllBalloons();
			mMapOverlays.remove(mItemizedOverlay);
		}
		mItemizedOverlay = new PointOfInterestItemizedOverlay(mDefaultItemMarker, 0,
				mMapView, new PointOfInterestItemizedOverlay.OnBalloonTapListener() {
					@Override
					public void onBalloonTapped(PointOfInterestSkelCont e) {
						Intent i = new Intent(LocMapActivity.this,
								PoiActivity.class);
						i.putExtra("poi", e.getId());
						startActivity(i);
					}

					@Override
					public void onBalloonNavigateTapped(PointOfInterestSkelCont e) {

					}
				});
		
		mItemizedOverlay.setShowClose(false);
		// Captured for the identity check in onPostExecute, which drops results from a call that a
		// newer one has superseded.
		final PointOfInterestItemizedOverlay itemizedOverlay = mItemizedOverlay;
		// Cleared now, before the query starts, so a superseded task that returns early adds
		// nothing here.
		mDisplayedPois.clear();
		AsyncTask<Void, Void, ArrayList<PointOfInterestSkelCont>> categoryTask = new AsyncTask<Void, Void, ArrayList<PointOfInterestSkelCont>>() {

			@Override
			protected ArrayList<PointOfInterestSkelCont> doInBackground(
					Void... params) {
				// The query runs off the main thread; the list is touched only in onPostExecute,
				// on the main thread.
				ArrayList<PointOfInterestSkelCont> points = ContentWrapper.getCategoryPoints(
						LocMapActivity.this, pCategory);
				return points;
			}

			@Override
			protected void onPostExecute(
					ArrayList<PointOfInterestSkelCont> points) {
				// a later category has replaced this overlay
				if (itemizedOverlay != mItemizedOverlay) {
					return;
				}
				for (int i = 0; i < points.size(); i++) {
					// Points without a location are skipped entirely, so they appear neither on
					// the map nor in mDisplayedPois.
					if (points.get(i).hasLocation()) {
						mDisplayedPois.add(points.get(i));
						// Latitude and longitude arrive as strings; they are parsed to doubles,
						// then scaled to microdegrees.
						GeoPoint point = new GeoPoint(
								(int) (Double.parseDouble(points.get(i)
										.getLatitude()) * 1E6),
								(int) (Double.parseDouble(points.get(i)
										.getLongitude()) * 1E6));
						OverlayItem overlayitem = new OverlayItem(point, points
								.get(i).getName(), null);
						mItemizedOverlay.addOverlay(overlayitem, points.get(i));
					}
				}
				// The overlay is populated once, after all items are added, then appended so that
				// it draws above the tile overlay.
				mItemizedOverlay.populateOverlay();
				mMapOverlays.add(mItemizedOverlay);
			}
		};
		categoryTask.execute();
	}

	@Override
	protected void onPause() {
		// Compass and location tracking stop while the activity is hidden and are turned back on
		// in onResume.
		mMyLocationOverlay.disableCompass();
		mMyLocationOverlay.disableMyLocation();

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// mListener is the listener registered by the most recent onResume.
		LocationUtil.removeLocationUpdates(locationManager, mListener);
		super.onPause();
	};

	@Override
	protected void onStop() {
		if (mMapView != null) {
			// The tile overlay is removed and its provider cleared and detached while stopped;
			// onStart rebuilds them because tilesNeedAdding is set below.
			mMapView.getOverlays().remove(overlay);
		}
		if (tileProvider != null) {
			tileProvider.clearTileCache();
			tileProvider.detach();
		}
		overlay = null;
		tilesNeedAdding = true;
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}

	@Override
	protected void onResume() {
		mMyLocationOverlay.enableCompass();
		mMyLocationOverlay.enableMyLocation();

		final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Each update overwrites mMyLocation, which the locate button and the location drawing
		// read.
		mListener = new LocationUtil.LocLocationListener(locationManager, true) {

			@Override
			public void onLocationUpdated(Location aLocation) {
				mMyLocation = new GeoPoint((int) (aLocation.getLatitude() * 1E6),
						(int) (aLocation.getLongitude() * 1E6));
			}

			@Override
			public void onProviderNotAvailable(String provider) {

			}

		};
		// GPS and network updates feed the same listener, so whichever provider reports last sets
		// mMyLocation.
		LocationUtil.requestUpdatesFromProvider(locationManager, mListener,
				LocationManager.GPS_PROVIDER);
		LocationUtil.requestUpdatesFromProvider(locationManager, mListener,
				LocationManager.NETWORK_PROVIDER);

		if (mMapView != null) {
			mMapView.invalidate();
		}
		super.onResume();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// IMPORTANT: This method must return true if a route is being
		// displayed, otherwise false
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.map_menu, menu);

		// The spinner is the action view of this menu item, so it exists only once this menu is
		// inflated.
		mMenuSpinner = (Spinner) menu.findItem(R.id.menu_spinner)
				.getActionView();

		ArrayList<String> strings = new ArrayList<String>();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, strings);

		// Labels are added in mCategories order, so a spinner position maps directly to
		// mCategories.get(position).
		for (int i = 0; i < mCategories.size(); i++) {
			mCategories.get(i).getId();
			strings.add(getString(mCategories.get(i).getLabelResource()));
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mMenuSpinner.setAdapter(adapter);
		mMenuSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Each selection rebuilds the pin overlay for that category.
				Category selected = mCategories.get(position);
				setOverlayItems(selected);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		// An incoming "category" extra preselects the matching spinner entry; the spinner then
		// reports the change through the listener above, which loads that category. With no match,
		// the selection is left unchanged.
		if (getIntent().hasExtra("category")) {
			String category = getIntent().getStringExtra("category");
			Category c = Category.getCategory(category);
			for (int i = 0; i < mCategories.size(); i++) {
				if (mCategories.get(i).equals(c)) {
					mMenuSpinner.setSelection(i);
				}
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// App icon in action bar clicked; go home
			Intent intent = new Intent(this, HomeActivity.class);
			// CLEAR_TOP returns to an existing HomeActivity by removing the activities above it,
			// instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case R.id.preferences:
			Intent i = new Intent(LocMapActivity.this, PreferenceActivity.class);
			LocMapActivity.this.startActivity(i);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Location marker that cycles through twelve animation frames on a handler, drawn over a
	 * translucent accuracy circle.
	 */
	protected class MyLocationOverlay extends Overlay {
		private Handler handler = new Handler();
		private int ic_cur_loc_anim_index = 0;
		private Runnable overlayAnimationTask;
		private Drawable[] ic_cur_loc_anims;
		Paint paint;
		Paint innerCirclePaint;
		Paint outerCirclePaint;
		Bitmap bmp;
		Rect rect = new Rect();
		int px;

		public MyLocationOverlay(Context pContext) {
			/** Make sure paint object is only instantiated once **/
			initializePaint();
			// The frames run from 1 up to 7, then back down through 6 to 2, so the modulo loop
			// pulses without repeating either end frame.
			ic_cur_loc_anims = new Drawable[12];
			ic_cur_loc_anims[0] = pContext.getResources().getDrawable(
					R.drawable.ic_curr_loc_1);
			ic_cur_loc_anims[1] = pContext.getResources().getDrawable(
					R.drawable.ic_curr_loc_2);
			ic_cur_loc_anims[2] = pContext.getResources().getDrawable(
					R.drawable.ic_curr_loc_3);
			ic_cur_loc_anims[3] = pContext.getResources().getDrawable(
					R.drawable.ic_curr_loc_4);
			ic_cur_loc_anims[4] = pContext.getResources().getDrawable(
					R.drawable.ic_curr_loc_5);
			ic_cur_loc_anims[5] = pContext.getResources().getDrawable(
					R.drawable.ic_curr_loc_6);
			ic_cur_loc_anims[6] = pContext.getResources().getDrawable(
					R.drawable.ic_curr_loc_7);

			ic_cur_loc_anims[7] = pContext.getResources().getDrawable(
					R.drawable.ic_curr_loc_6);
			ic_cur_loc_anims[8] = pContext.getResources().getDrawable(
					R.drawable.ic_curr_loc_5);
			ic_cur_loc_anims[9] = pContext.getResources().getDrawable(
					R.drawable.ic_curr_loc_4);
			ic_cur_loc_anims[10] = pContext.getResources().getDrawable(
					R.drawable.ic_curr_loc_3);
			ic_cur_loc_anims[11] = pContext.getResources().getDrawable(
					R.drawable.ic_curr_loc_2);

			overlayAnimationTask = new Runnable() {
				@Override
				public void run() {
					// Advances the frame index and reschedules itself every 100 ms; with 12
					// frames, one full pulse takes 1.2 seconds.
					ic_cur_loc_anim_index = (ic_cur_loc_anim_index + 1)
							% ic_cur_loc_anims.length;
					handler.removeCallbacks(overlayAnimationTask);
					handler.postDelayed(overlayAnimationTask, 100);
				}
			};

			handler.removeCallbacks(overlayAnimationTask);
			// postAtTime takes an absolute uptime in milliseconds, and 100 is already past, so the
			// first step is queued to run at once.
			handler.postAtTime(overlayAnimationTask, 100);
		}

		public void initializePaint() {
			// outer border.
			paint = new Paint();
			paint.setStrokeWidth(1);
			paint.setARGB(255, 255, 255, 255);
			paint.setStyle(Paint.Style.STROKE);

			// filling.
			innerCirclePaint = new Paint();
			innerCirclePaint.setColor(Color.BLUE);
			innerCirclePaint.setAlpha(25);
			innerCirclePaint.setAntiAlias(true);
			innerCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);

			outerCirclePaint = new Paint();
			outerCirclePaint.setColor(Color.BLACK);
			outerCirclePaint.setAntiAlias(true);
			outerCirclePaint.setStyle(Paint.Style.STROKE);

			Resources resources = getResources();
			// 10 dp converted to pixels; the marker is drawn in a square 2 * px wide, centred on
			// the position.
			px = Math.round(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 10,
					resources.getDisplayMetrics()));
		}

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			super.draw(canvas, mapView, shadow, when);

			// Only the non-shadow pass paints, so the circle and the marker are drawn once per
			// frame.
			if (!shadow) {
				if (mMyLocation == null){
					return true;
				}
				// ---translate the GeoPoint to screen pixels---
				Projection projection = mapView.getProjection();
				Point pt = new Point();
				Location loc = LocationUtil.getLocation();
				projection.toPixels(mMyLocation, pt);

				// Pixel radius for the reported accuracy: metersToEquatorPixels uses the equator
				// scale, and Mercator stretches by 1/cos(latitude), so at 60 degrees the radius
				// doubles.
				float circleRadius = projection
						.metersToEquatorPixels(loc.getAccuracy())
						* (1 / (float) Math.cos((float) Math.toRadians(loc
								.getLatitude())));

				// The same circle is drawn twice, first as a translucent blue fill and then as a
				// black outline.
				canvas.drawCircle(pt.x, pt.y, circleRadius, innerCirclePaint);
				canvas.drawCircle(pt.x, pt.y, circleRadius, outerCirclePaint);

				Point myScreenCords = new Point();
				mapView.getProjection().toPixels(mMyLocation, myScreenCords);

				rect.left = myScreenCords.x - px;
				rect.top = myScreenCords.y - px;
				rect.right = myScreenCords.x + px;
				rect.bottom = myScreenCords.y + px;

				// Draws the current animation frame, as chosen by the handler task.
				ic_cur_loc_anims[ic_cur_loc_anim_index].setBounds(rect);
				ic_cur_loc_anims[ic_cur_loc_anim_index].draw(canvas);
			}
			return true;

		}
	}
}
