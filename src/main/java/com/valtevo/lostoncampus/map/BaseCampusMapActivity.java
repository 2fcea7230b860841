package com.valtevo.lostoncampus.map;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.readystatesoftware.maps.OnSingleTapListener;
import com.readystatesoftware.maps.TapControlledMapView;
import com.valtevo.lostoncampus.Category;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.database.ContentWrapper;
import com.valtevo.lostoncampus.poi.PoiActivity;
import com.valtevo.lostoncampus.poi.PointOfInterest;
import com.valtevo.lostoncampus.poi.PointOfInterestSkelCont;
import com.valtevo.lostoncampus.util.AndroidUtil;
import com.valtevo.lostoncampus.util.Font;
import com.valtevo.lostoncampus.util.MapUtil;
import com.valtevo.lostoncampus.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * Base for campus map screens. A subclass must call initializeMapView from onCreate, because
 * onStart adds tiles to its overlay list and onResume/onPause use the route overlay it creates.
 */
public abstract class BaseCampusMapActivity extends SherlockMapActivity {

	/**
	 * Tiles are fetched as base + zoom/x/y + ".png", with y passed through
	 * MapUtil.convertOsmToGoogleY.
	 */
	public static final String TILESOURCE_BASE_URL = "http://api.mapdata.example/tiles2/";
	public static final String TILESOURCE_IMAGEFILENAME = ".png";
	public static final int TILESOURCE_TILESIZE = 256;
	public static final int TILESOURCE_MINZOOM = 0;

	/** default activity zoom level */
	public static final int MAP_DEFAULT_STARTZOOM = 17;

	/** default map category */
	public static final Category DEFAULT_MAP_CATEGORY = Category.Buildings;

	/** upper zoom that can be reached */
	public static final int TILESOURCE_MAXZOOM = 20;

	private Drawable mDefaultItemMarker;

	/** offset in pixel */
	private int mMarkerOffset;

	/** for smoothmove */
	private SmoothGoogleMapTileOverlay overlay;

	/** for smoothmove */
	private ErrorCheckingMapTileProviderBasic tileProvider;

	/** overlays for user location and route */
	private RouteLocationOverlay mRouteLocationOverlay;

	/** overlays user is currently displayed */
	private List<Overlay> mMapOverlays;

	/** balloons Overlay on top of mMapOverlays */
	private PointOfInterestItemizedOverlay mItemizedOverlay;

	/** the default general google map */
	private TapControlledMapView mMapView;

	/** ui to display stats of specific poi */
	private LinearLayout mPoiNavigationView;

	/** currently selected map category */
	private Category mCurrentMapCategory = DEFAULT_MAP_CATEGORY;

	private ArrayList<PointOfInterestSkelCont> mDisplayedPois;

	/**
	 * Read once in onCreate; decides whether the custom tile overlay is added at all.
	 */
	private boolean hasCampusBounds = false;

	/**
	 * determine if tile overlays have to be added
	 */
	private boolean mTilesNeedAdding = true;

	private boolean showOverlay = false;

	/**
	 * Package-private so subclasses can set it. When true, back ends navigation and the location
	 * button does not recenter the map.
	 */
	boolean isNavigationEnabled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		hasCampusBounds = PreferencesUtil.getCampusHasMapBounds(this);

		mDefaultItemMarker = this.getResources().getDrawable(R.drawable.pin);

	}

	@Override
	protected void onStart() {

		// onStop removes the tile overlay and sets this flag, so each start builds a fresh overlay
		// and provider.
		if (mTilesNeedAdding) {
			addCampusTileOverlay();
		}

		EasyTracker.getInstance().activityStart(this);
		super.onStart();
	}

	/**
	 * overrides onResume from Android.
	 * 
	 * the route location overlay is enabled again -> compass and thus the
	 * location overlay is enabled when user comes back
	 */
	@Override
	protected void onResume() {

		// all overlays will be enabled again
		mRouteLocationOverlay.enableCompass();
		mRouteLocationOverlay.enableMyLocation();

		super.onResume();
	}

	@Override
	protected void onStop() {

		if (mMapView != null) {
			// The map and provider may not exist yet if the activity stops before
			// initializeMapView ran.
			mMapView.getOverlays().remove(overlay);
		}
		if (tileProvider != null) {
			// Clear the cache and detach before dropping the reference, so a stopped activity
			// keeps no tile provider or cached tiles.
			tileProvider.clearTileCache();
			tileProvider.detach();
			tileProvider = null;
		}
		overlay = null;
		mTilesNeedAdding = true;

		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}

	/**
	 * overrides onPause from Android.
	 * 
	 * most importantly the route location overlay is disabled -> compass and
	 * thus the location overlay is disabled when user leaves the activity
	 */
	@Override
	protected void onPause() {

		// all overlays will be disabled
		mRouteLocationOverlay.disableCompass();
		mRouteLocationOverlay.disableMyLocation();

		super.onPause();
	}

	@Override
	public void onBackPressed() {

		// Back only leaves navigation on screens that enabled the overlay; anywhere else it
		// behaves normally.
		if (isNavigationEnabled && showOverlay) {

			isNavigationEnabled = false;

			// Restores the pins of the category shown before navigation started.
			setOverlayItems(mCurrentMapCategory);
			hideLocationOverlay();
			mRouteLocationOverlay.removeTrackStatsOfPoiListener();
			removeTrackUserPoiSpan();

		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Must be set before showLocationOverlay and hideLocationOverlay do anything. It also gates
	 * the back handling.
	 */
	public void setShowNavigationOverlay(boolean isVisible) {

		this.showOverlay = isVisible;

	}

	/**
	 * initialize map view - initialize route and user overlays - add my
	 * location to default location button
	 * 
	 * @param pMapView
	 */
	public void initializeMapView(TapControlledMapView pMapView) {

		Log.e("LostOnCampus", "Initializing Map View for "
				+ PreferencesUtil.getCampusShortName(getBaseContext()));

		mMapView = pMapView;

		mMapView.getController().setCenter(
				PreferencesUtil.getCampusLocation(this.getBaseContext()));
		mMapView.getController().setZoom(MAP_DEFAULT_STARTZOOM);

		// Marker offset is given as 40 in dp and converted to pixels for this screen.
		mMarkerOffset = AndroidUtil.getDpPixels(this, 40);

		mMapView.setOnSingleTapListener(new OnSingleTapListener() {

			@Override
			public boolean onSingleTap(MotionEvent e) {
				// Any single tap on the map closes open balloons. Returning true consumes the tap.
				mItemizedOverlay.hideAllBalloons();
				return true;
			}

		});

		// This is the map's live overlay list, so adding or removing here changes what the map
		// draws.
		mMapOverlays = mMapView.getOverlays();
		mRouteLocationOverlay = new RouteLocationOverlay(this, mMapView);
		mMapOverlays.add(mRouteLocationOverlay);

		mDisplayedPois = new ArrayList<PointOfInterestSkelCont>();

		ImageView currentLocationButton = (ImageView) findViewById(R.id.currentlocation);

		if (currentLocationButton != null) {

			// centers the view on the user's location when the button is
			// tapped
			currentLocationButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Null until the first location fix arrives.
					if (mRouteLocationOverlay.getMyLocation() == null) {

						Toast.makeText(BaseCampusMapActivity.this,
								"Waiting for location...", Toast.LENGTH_SHORT)
								.show();
						return;
					}

					/** only animate to user location if navigation is OFF **/
					if (!isNavigationEnabled) {
						// While navigating, the button leaves the map position alone.
						mMapView.getController().animateTo(
								mRouteLocationOverlay.getMyLocation());
					}

				}

			});
		}

		mPoiNavigationView = (LinearLayout) findViewById(R.id.map_poi_stats);

		// Layouts without the stats view are allowed. It starts hidden until navigation shows it.
		if (mPoiNavigationView != null)
			mPoiNavigationView.setVisibility(View.GONE);

	}

	/**
	 * displays route information and route to the point of interest given
	 * 
	 * @param pPoi
	 *            the point of interest which has to be shown
	 */
	public void showLocationOverlay(final PointOfInterestSkelCont pPoi) {

		// Does nothing unless setShowNavigationOverlay(true) was called. mPoiNavigationView must
		// then exist in the layout.
		if (showOverlay) {

			mPoiNavigationView.setVisibility(View.VISIBLE);

			TextView name = (TextView) findViewById(R.id.poi_name);

			name.setText(pPoi.getName());
			name.setTypeface(Font.ROBOTO_LIGHT(this));

			LinearLayout card = (LinearLayout) findViewById(R.id.mapstats_card);
			card.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(BaseCampusMapActivity.this,
							PoiActivity.class);
					i.putExtra("poi", pPoi.getId());
					BaseCampusMapActivity.this.startActivity(i);
				}
			});// ! overlay card

			// right header in overlay holding distance and time to poi
			final TextView distance = (TextView) findViewById(R.id.distance);
			final TextView distanceLabel = (TextView) findViewById(R.id.distance_label);
			final TextView time = (TextView) findViewById(R.id.time);
			final ImageView compass = (ImageView) findViewById(R.id.compass);

			// setting the actual overlay with all the information
			setOverlayItem(pPoi, true, new IPoiMapStatListener() {

				/**
				 * sets distance and time to poi onto user interface {@inheritDoc}
				 */
				@Override
				public void onStatsReceived(int pDistanceToInMeters,
						int pTimeToWalkToInMinutes) {

					// Kilometres are truncated, not rounded, to two decimals. For example, 1234 m
					// gives 123.4, then "123", then 1.23.
					if (pDistanceToInMeters >= 1000) {
						float km = (pDistanceToInMeters / 1000f) * 100;
						km = Float.parseFloat(("" + km).split("\\.")[0]) / 100;
						distance.setText("" + km);
						distanceLabel.setText(" km   ");
					} else {
						distance.setText("" + pDistanceToInMeters);
						distanceLabel.setText(" m   ");
					}
					time.setText("" + pTimeToWalkToInMinutes);

				}

				/** {@inheritDoc} */
				@Override
				public void onBearingReceived(float pBearingToInDegrees) {

					Matrix matrix = new Matrix();

					// setImageMatrix only takes effect with scale type MATRIX.
					compass.setScaleType(ImageView.ScaleType.MATRIX);

					Rect rect = compass.getDrawable().getBounds();

					RectF drawableRect = new RectF(rect.left, rect.top,
							rect.right, rect.bottom);
					RectF viewRect = new RectF(0, 0, compass.getWidth(),
							compass.getHeight());
					// Fit the drawable centred in the view first, then rotate about the view
					// centre so the arrow turns in place by the bearing.
					matrix.setRectToRect(drawableRect, viewRect,
							Matrix.ScaleToFit.CENTER);
					matrix.postRotate(pBearingToInDegrees, viewRect.centerX(),
							viewRect.centerY());

					compass.setImageMatrix(matrix);
				}

			});

			/* the user mustnt touch MapView while navigation is enabled */
			mMapView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
	}

	/**
	 * hides the location overlay shown while navigating to a point of
	 * interest
	 */
	private void hideLocationOverlay() {

		if (showOverlay) {

			mPoiNavigationView.setVisibility(View.GONE);

			/*
			 * the user is allowed to touch MapView again while navigation is
			 * disabled
			 */
			mMapView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}
	}

	private void addCampusTileOverlay() {
		// Only campuses with map bounds get the custom tile layer.
		if (hasCampusBounds) {
			ITileSource tileSource = new XYTileSource("LostOnCampus", null, TILESOURCE_MINZOOM,
					TILESOURCE_MAXZOOM, TILESOURCE_TILESIZE, TILESOURCE_IMAGEFILENAME,
					TILESOURCE_BASE_URL) {
				@Override
				public String getTileURLString(MapTile aTile) {
					// For example, zoom 17 and x 70000 give base + "17/70000/" + converted y +
					// ".png".
					return getBaseUrl() + aTile.getZoomLevel() + "/" + aTile.getX() + "/"
							+ MapUtil.convertOsmToGoogleY(aTile.getY(), aTile.getZoomLevel())
							+ mImageFilenameEnding;
				}
			};

			tileProvider = new ErrorCheckingMapTileProviderBasic(getApplicationContext(), tileSource);

			overlay = new SmoothGoogleMapTileOverlay(tileProvider, this);
			// Index 0 makes tiles draw beneath the route, location and pin overlays.
			mMapOverlays.add(0, overlay);
		}
	}

	/**
	 * initializes icons to display on map view
	 * 
	 * @param pCategory
	 *            category whose points of interest are displayed on map
	 */
	public void setOverlayItems(final Category pCategory) {

		// Choosing a category always ends navigation: the route is turned off, stats tracking and
		// the span are removed, and the old pins are dropped.
		mCurrentMapCategory = pCategory;

		// disable the drawing of the red track polyline if user taps on a
		// balloon's navigation
		mRouteLocationOverlay.disableRouteToPoi();
		isNavigationEnabled = false;

		// disable the user overlay so that it cannot be seen on this pin
		// overlay
		this.hideLocationOverlay();
		mRouteLocationOverlay.removeTrackStatsOfPoiListener();
		removeTrackUserPoiSpan();

		if (mItemizedOverlay != null) {
			mItemizedOverlay.hideAllBalloons();
			mMapOverlays.remove(mItemizedOverlay);
		}
		// instantiate overlay items
		mItemizedOverlay = new PointOfInterestItemizedOverlay(
				mDefaultItemMarker, mMarkerOffset, mMapView,
				new PointOfInterestItemizedOverlay.OnBalloonTapListener() {

					@Override
					public void onBalloonTapped(PointOfInterestSkelCont e) {

						Intent i = new Intent(BaseCampusMapActivity.this,
								PoiActivity.class);
						i.putExtra("poi", e.getId());
						BaseCampusMapActivity.this.startActivity(i);

					}

					@Override
					public void onBalloonNavigateTapped(PointOfInterestSkelCont e) {

						isNavigationEnabled = true;
						showLocationOverlay(e);
					}
				});
		mItemizedOverlay.setShowClose(false);
		// Snapshot of the overlay for this request. The async result compares it with the field to
		// discard results that a later call superseded.
		final PointOfInterestItemizedOverlay itemizedOverlay = mItemizedOverlay;

		// Cleared now. Points are added back only when the result is accepted.
		mDisplayedPois.clear();

		AsyncTask<Void, Void, ArrayList<PointOfInterestSkelCont>> categoryTask = new AsyncTask<Void, Void, ArrayList<PointOfInterestSkelCont>>() {
			@Override
			protected ArrayList<PointOfInterestSkelCont> doInBackground(
					Void... params) {
				// Database read runs off the UI thread.
				ArrayList<PointOfInterestSkelCont> points = ContentWrapper
						.getCategoryPoints(
								BaseCampusMapActivity.this,
								pCategory);

				return points;
			};

			@Override
			protected void onPostExecute(
					final ArrayList<PointOfInterestSkelCont> points) {
				// a later category or navigation has replaced this overlay
				if (itemizedOverlay != mItemizedOverlay) {
					return;
				}
				// Runs on the UI thread. It relies on fullPoints lining up index-for-index with
				// points.
				ArrayList<PointOfInterest> fullPoints = ContentWrapper.getPoints(BaseCampusMapActivity.this
						, points);
				for (int i = 0; i < points.size(); i++) {
					// Points without a location are skipped and never count as displayed.
					if (points.get(i).hasLocation()) {
						mDisplayedPois.add(points.get(i));

						// GeoPoint takes microdegrees. For example, 48.137154 becomes 48137154,
						// and the cast truncates toward zero. A non-numeric coordinate throws.
						GeoPoint point = new GeoPoint(
								(int) (Double.parseDouble(points.get(i)
										.getLatitude()) * 1E6),
								(int) (Double.parseDouble(points.get(i)
										.getLongitude()) * 1E6));
						PointOfInterest poi = fullPoints.get(i);
						String imageUrl = null;
						if (poi.hasImages()) {
							// Only the first image is used for the balloon. The URL stays null
							// when the point has no images.
							imageUrl = poi.getImages()[0].getImageUrl();
						}

						PointOfInterestItemizedOverlay.PoiOverlayItem overlayitem = new PointOfInterestItemizedOverlay.PoiOverlayItem(point,
								points.get(i).getName(), poi.getDescription(),
								imageUrl);
						mItemizedOverlay.addOverlay(overlayitem,
								points.get(i));
					}
				}
				// Populate once after all items are added and before the overlay joins the map.
				mItemizedOverlay.populateOverlay();
				// Appended last, so the pins draw above tiles and the route.
				mMapOverlays.add(mItemizedOverlay);
				mMapView.invalidate();
			}

		};
		categoryTask.execute();


	}

	/**
	 * same as {@link setOverlayItem} only setting the poi stats listener to
	 * null
	 * 
	 * @param pPoi
	 *            point of interest to display baloon on
	 * @param pDisplayRoute
	 *            displays route from user to poi if true
	 */
	public void setOverlayItem(final PointOfInterestSkelCont pPoi,
			boolean pDisplayRoute) {

		setOverlayItem(pPoi, pDisplayRoute, null);

	}

	/**
	 * initializes point of interest icons to display on map view when displayed
	 * from a poi
	 * 
	 * @param pPoi
	 *            point of interest to display baloon on
	 * @param pDisplayRoute
	 *            displays route from user to poi if true
	 * @param pListener
	 *            listener which is called each time when the route to poi
	 *            update (live) and which propagates the distance, walking
	 *            time and bearing
	 */
	public void setOverlayItem(final PointOfInterestSkelCont pPoi,
			boolean pDisplayRoute, IPoiMapStatListener pListener) {

		// When false, this method does not disable a route set earlier.
		if (pDisplayRoute) {
			mRouteLocationOverlay.setRouteToPoi(pPoi);
		}

		if (pListener != null) {
			mRouteLocationOverlay.setTrackStatsOfPoi(pPoi, pListener);
			setTrackUserPoiSpan(pPoi);
		} else {
			// A null listener always removes stats tracking.
			mRouteLocationOverlay.removeTrackStatsOfPoiListener();
		}

		if (mItemizedOverlay != null) {
			mItemizedOverlay.hideAllBalloons();
			mMapOverlays.remove(mItemizedOverlay);
		}

		mDisplayedPois.clear();

		// instantiate
		mItemizedOverlay = new PointOfInterestItemizedOverlay(
				mDefaultItemMarker, mMarkerOffset, mMapView,
				new PointOfInterestItemizedOverlay.OnBalloonTapListener() {

					@Override
					public void onBalloonTapped(PointOfInterestSkelCont e) {

						Intent i = new Intent(BaseCampusMapActivity.this,
								PoiActivity.class);
						i.putExtra("poi", e.getId());
						BaseCampusMapActivity.this.startActivity(i);

					}

					@Override
					public void onBalloonNavigateTapped(PointOfInterestSkelCont e) {

						// Re-enters without a listener, so the route is shown but stats tracking
						// is removed.
						setOverlayItem(e, true);
					}
				});
		mItemizedOverlay.setShowClose(false);

		// The overlay holds only this point. Its coordinates must parse, or the method throws
		// before anything is added.
		mDisplayedPois.add(pPoi);

		GeoPoint point = new GeoPoint(
				(int) (Double.parseDouble(pPoi.getLatitude()) * 1E6),
				(int) (Double.parseDouble(pPoi.getLongitude()) * 1E6));
		// Synchronous read on the calling thread.
		PointOfInterest poi = ContentWrapper
				.getPoint(this, pPoi.getId());
		String imageUrl = null;
		if (poi.hasImages()) {
			imageUrl = poi.getImages()[0].getImageUrl();
		}

		PointOfInterestItemizedOverlay.PoiOverlayItem overlayitem = new PointOfInterestItemizedOverlay.PoiOverlayItem(point, pPoi.getName(),
				poi.getDescription(), imageUrl);

		mItemizedOverlay.addOverlay(overlayitem, pPoi);
		mItemizedOverlay.populateOverlay();

		mMapOverlays.add(mItemizedOverlay);

	}


	/**
	 * displays track user/poi span button
	 * 
	 * @param pPoi
	 *            point of interest to track together with the user
	 */
	public void setTrackUserPoiSpan(PointOfInterestSkelCont pPoi) {
		mRouteLocationOverlay.trackUserPoiSpan(pPoi);
	}

	/**
	 * disables track user/poi span button
	 */
	public void removeTrackUserPoiSpan() {
		mRouteLocationOverlay.stopTrackUserPoiSpan();
	}

	/**
	 * getter for mMapView
	 * 
	 * @return the master section map view
	 */
	public TapControlledMapView getMapView() {
		return mMapView;
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; the walking route is drawn by an overlay.
		return false;
	}

}
