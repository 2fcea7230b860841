/*
 * Robolectric tests of the two map screens, the route overlay and the tile provider. setUp mounts
 * external storage and registers an orientation sensor. It then resets the backend, signs up on
 * campus 0 and downloads that campus. start lays each activity out at 480x800, so the map has a
 * size for projection and taps. fix simulates a GPS location and drains the main looper. compass
 * sends an orientation reading to the sensor listeners. waitForPins polls the pin titles, and
 * tapPin taps a pin so its balloon opens. Minutes in the stats card and route overlay come from a
 * 4 km/h walk, cut down to whole minutes.
 */
package com.valtevo.lostoncampus.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.Overlay;
import com.readystatesoftware.maps.TapControlledMapView;
import com.valtevo.lostoncampus.HomeActivity;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.TestApp;
import com.valtevo.lostoncampus.database.ContentWrapper;
import com.valtevo.lostoncampus.options.PreferenceActivity;
import com.valtevo.lostoncampus.poi.PoiActivity;
import com.valtevo.lostoncampus.poi.PointOfInterestSkelCont;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}

	/**
	 * The pin order for Buildings, which is not alphabetical.
	 */
	private static final String BUILDINGS = "Main Quadrangle, Engineering Building, Union Building";

	private Context mContext;
	private Sensor mCompass;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		// osmdroid draws downloaded tiles from the card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Orientation readings sent by compass go to listeners registered for this sensor.
		mCompass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE)).addSensor(mCompass);
		TestApp.backend();
		TestApp.signUp(mContext, 0);
		TestApp.downloadCampus(mContext);
	}

	@Test
	public void campusMapShowsPinsTilesBalloonsAndNavigation() throws Exception {
		// With no extras, the map opens at the shown centre, in microdegrees, at zoom 17.
		CampusMapActivity map = start(CampusMapActivity.class, new Intent());
		final TapControlledMapView view = map.getMapView();
		assertEquals("-33888000,151187000 z17", where(view));
		waitForPins(view, BUILDINGS);
		// Draws the map into a bitmap until the shadow bitmap's description names the cached tile
		// file. This shows that the tile was read from storage and drawn.
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(screen));
				return shadowOf(screen).getDescription().contains("/osmdroid/tiles/LostOnCampus/16/60290/39331.png");
			}
		});
		// Overlay 0 is the tile overlay. Its alpha reaches a tile only when that tile is drawn,
		// hence the redraw before the check.
		SmoothGoogleMapTileOverlay tiles = (SmoothGoogleMapTileOverlay) view.getOverlays().get(0);
		tiles.setAlpha(128);
		view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		assertEquals(128, tiles.mTileProvider.getMapTile(new MapTile(16, 60290, 39331)).getAlpha());
		// Without a fix, the location button only toasts.
		map.findViewById(R.id.currentlocation).performClick();
		assertEquals("Waiting for location...", ShadowToast.getTextOfLatestToast());

		tapPin(view, 0);
		// The balloon of a tapped pin is added as child 0 of the map view.
		final View balloon = view.getChildAt(0);
		assertEquals("Main Quadrangle: The sandstone heart of the campus, home of the Great Hall.",
				text(balloon, R.id.balloon_item_title) + ": " + text(balloon, R.id.balloon_item_snippet));
		// the photo, not the placeholder (a resource)
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Drawable photo = ((ImageView) balloon.findViewById(R.id.poi_image)).getDrawable();
				// A photo decoded from downloaded bytes, rather than from a resource, has " bytes"
				// in its description.
				return shadowOf(((BitmapDrawable) photo).getBitmap()).getDescription().contains(" bytes");
			}
		});
		balloon.performClick();
		// Tapping the balloon opens place 101.
		assertEquals(101, started(map, PoiActivity.class).getLongExtra("poi", 0));

		fix(-33.8980, 151.1890);
		// Once there is a fix, the location button centres on it: -33.8980, 151.1890 becomes
		// -33898000,151189000.
		map.findViewById(R.id.currentlocation).performClick();
		assertEquals("-33898000,151189000 z17", where(view));

		tapPin(view, 0);
		view.getChildAt(0).findViewById(R.id.balloon_navigate_icon).performClick();
		// The card joins name, distance text, distance label and minutes. 1.33 km at 4 km/h is
		// 19.95 minutes, shown as 19.
		assertEquals("Main Quadrangle 1.33 km   19", card(map));
		fix(-33.8880, 151.1878);
		// A new fix updates the card: 248 m is 3.72 minutes, shown as 3.
		assertEquals("Main Quadrangle 248 m   3", card(map));
		compass(90);
		// A compass reading rotates the compass image, so its matrix is no longer identity.
		assertFalse(((ImageView) map.findViewById(R.id.compass)).getImageMatrix().isIdentity());

		// Back ends navigation: the card hides and all Buildings pins return.
		map.onBackPressed();
		assertEquals(View.GONE, map.findViewById(R.id.map_poi_stats).getVisibility());
		waitForPins(view, BUILDINGS);
		shadowOf(map).clickMenuItem(R.id.preferences);
		started(map, PreferenceActivity.class);
		shadowOf(map).clickMenuItem(android.R.id.home);
		// Home (up) returns to HomeActivity with CLEAR_TOP set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(map, HomeActivity.class).getFlags());
	}

	@Test
	public void locMapOpensWithBuildingsPinsItsSpinnerAndMyLocation() throws Exception {
		LocMapActivity map = start(LocMapActivity.class, new Intent());
		TapControlledMapView view = (TapControlledMapView) map.findViewById(R.id.mapview);
		waitForPins(view, BUILDINGS);
		assertEquals(View.GONE, map.findViewById(R.id.map_poi_stats).getVisibility());
		// Spinner entry 5 replaces the pins with the two car parks.
		spinner(map).setSelection(5);
		waitForPins(view, "Footbridge Car Park, Western Avenue Car Park");
		fix(-33.8870, 151.1878);
		map.findViewById(R.id.currentlocation).performClick();
		assertEquals("-33887000,151187800 z17", where(view));
		tapPin(view, 1);
		assertEquals("Western Avenue Car Park", text(view.getChildAt(0), R.id.balloon_item_title));
		view.getChildAt(0).performClick();
		// Pin 1, Western Avenue Car Park, opens place 112.
		assertEquals(112, started(map, PoiActivity.class).getLongExtra("poi", 0));
	}

	@Test
	public void placeExtraNavigatesUntilTheSpinnerPicksACategoryAndCategoryExtraSelectsIt() throws Exception {
		// A "poi" extra shows only that place and navigates to it.
		CampusMapActivity map = start(CampusMapActivity.class, new Intent().putExtra("poi", 104L));
		waitForPins(map.getMapView(), "Fisher Library");
		fix(-33.8880, 151.1878);
		// 274 m is 4.1 minutes at 4 km/h, shown as 4.
		assertEquals("Fisher Library 274 m   4", card(map));
		// zoomed to show both the user and the place
		assertEquals("-33887400,151189100 z18", where(map.getMapView()));
		map.findViewById(R.id.mapstats_card).performClick();
		assertEquals(104, started(map, PoiActivity.class).getLongExtra("poi", 0));

		// Picking a category in the spinner ends navigation and shows that category's pins.
		spinner(map).setSelection(1);
		assertEquals(View.GONE, map.findViewById(R.id.map_poi_stats).getVisibility());
		waitForPins(map.getMapView(), "Quad Cafe, Student Centre Cafe, Union Building");
		// Quad Toilets has no location
		spinner(map).setSelection(4);
		waitForPins(map.getMapView(), "Library Toilets");

		// A "category" extra of "3" preselects Libraries.
		map = start(CampusMapActivity.class, new Intent().putExtra("category", "3"));
		assertEquals("Libraries", spinner(map).getSelectedItem());
		waitForPins(map.getMapView(), "Fisher Library");
	}

	@Test
	public void routeOverlayReportsDistanceMinutesAndBearingFromEachFix() throws Exception {
		// Holds metres, minutes and bearing. -1 marks that no stats have arrived yet.
		final float[] stats = { -1, -1, 0 };
		IPoiMapStatListener listener = new IPoiMapStatListener() {
			public void onStatsReceived(int pMetres, int pMinutes) {
				stats[0] = pMetres;
				stats[1] = pMinutes;
			}

			public void onBearingReceived(float pBearing) {
				stats[2] = pBearing;
			}
		};
		// The overlay is tested on its own, on a map view with no activity.
		RouteLocationOverlay overlay = new RouteLocationOverlay(mContext, new TapControlledMapView(mContext, null));
		overlay.enableMyLocation();
		overlay.enableCompass();
		// Place 103 is refused and 104 accepted, and only 104's stats reach the listener.
		assertFalse(overlay.setTrackStatsOfPoi(place(103), listener));
		assertTrue(overlay.setTrackStatsOfPoi(place(104), listener));
		// 0.01 degree south of Fisher Library: 1109 m, 16.6 min at 4 km/h
		fix(-33.8968, 151.1904);
		// 1109 m at 4 km/h (66.7 m a minute) is 16.6 minutes, reported as 16.
		assertEquals("1109 m 16 min", (int) stats[0] + " m " + (int) stats[1] + " min");
		// facing true east with the place due north: turn left
		compass(90 - new GeomagneticField(-33.8968f, 151.1904f, 0, System.currentTimeMillis()).getDeclination());
		assertEquals(-90, stats[2], 0.5);

		// Once the listener is removed, a new fix and compass reading no longer change stats, so
		// the old values remain.
		overlay.removeTrackStatsOfPoiListener();
		fix(-33.8878, 151.1904);
		compass(0);
		assertEquals("1109 -90", (int) stats[0] + " " + Math.round(stats[2]));
	}

	@Test
	public void tilesShowOnlyOverTheCampusAndATileIsDroppedAfterThreeFailures() {
		// Tiles of 256 px for zooms 0 to 20, fetched from the app's tile base URL.
		XYTileSource source = new XYTileSource("LostOnCampus", null, 0, 20, 256, ".png", BaseCampusMapActivity.TILESOURCE_BASE_URL);
		// Built with a context, this provider knows the campus bounds and drops tiles outside
		// them.
		ErrorCheckingMapTileProviderBasic tiles = new ErrorCheckingMapTileProviderBasic(mContext, source);
		// zoom 16: tiles x 60289 to 60292 hold the campus, 60295 lies east of it
		MapTile campus = new MapTile(16, 60290, 39331);
		MapTile east = new MapTile(16, 60295, 39331);
		Drawable drawable = new ColorDrawable();
		tiles.mapTileRequestCompleted(request(tiles, campus), drawable);
		// The tile east of the campus is completed but never stored, so getMapTile gives null.
		tiles.mapTileRequestCompleted(request(tiles, east), drawable);
		assertSame(drawable, tiles.getMapTile(campus));
		assertNull(tiles.getMapTile(east));

		// Two failures keep the cached tile; the third removes it.
		tiles.mapTileRequestFailed(request(tiles, campus));
		tiles.mapTileRequestFailed(request(tiles, campus));
		assertSame(drawable, tiles.getMapTile(campus));
		tiles.mapTileRequestFailed(request(tiles, campus));
		assertNull(tiles.getMapTile(campus));

		// built without a context: no campus bounds to keep to, and failures still count
		tiles = new ErrorCheckingMapTileProviderBasic(new SimpleRegisterReceiver(mContext), new NetworkAvailabliltyCheck(mContext), source);
		// Without bounds, the east tile is kept.
		tiles.mapTileRequestCompleted(request(tiles, east), drawable);
		assertSame(drawable, tiles.getMapTile(east));
		for (int i = 0; i < 3; i++) {
			tiles.mapTileRequestFailed(request(tiles, east));
		}
		assertNull(tiles.getMapTile(east));
	}

	private PointOfInterestSkelCont place(long pId) {
		return PointOfInterestSkelCont.fromPointOfInterest(ContentWrapper.getPoint(mContext, pId));
	}

	private static MapTileRequestState request(ErrorCheckingMapTileProviderBasic pTiles, MapTile pTile) {
		// A request with no module providers, reporting back to pTiles.
		return new MapTileRequestState(pTile, new MapTileModuleProviderBase[0], pTiles);
	}

	private <T extends Activity> T start(Class<T> pClass, Intent pIntent) {
		T activity = Robolectric.buildActivity(pClass, pIntent.setClass(mContext, pClass)).setup().get();
		View decor = activity.getWindow().getDecorView();
		// Passing the size with MeasureSpec.EXACTLY set in the mode bits measures the window at
		// exactly 480x800.
		decor.measure(480 | View.MeasureSpec.EXACTLY, 800 | View.MeasureSpec.EXACTLY);
		decor.layout(0, 0, 480, 800);
		return activity;
	}

	private void fix(double pLatitude, double pLongitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(pLatitude);
		fix.setLongitude(pLongitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Location updates are delivered on the main looper, so idling lets overlays and cards
		// update before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void compass(float pAzimuth) {
		// For the orientation sensor, values[0] is the azimuth in degrees.
		shadowOf((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(mCompass).setValues(new float[] { pAzimuth, 0, 0 }).build());
	}

	private static String where(TapControlledMapView pView) {
		// Centre in microdegrees plus zoom, for example "-33888000,151187000 z17".
		return pView.getMapCenter().getLatitudeE6() + "," + pView.getMapCenter().getLongitudeE6() + " z" + pView.getZoomLevel();
	}

	private static String card(Activity pMap) {
		View stats = pMap.findViewById(R.id.map_poi_stats);
		// Fails unless the stats card is showing before its text is read.
		assertEquals(View.VISIBLE, stats.getVisibility());
		return text(stats, R.id.poi_name) + " " + text(stats, R.id.distance) + text(stats, R.id.distance_label) + text(stats, R.id.time);
	}

	private static String text(View pParent, int pId) {
		return ((TextView) pParent.findViewById(pId)).getText().toString();
	}

	private static Spinner spinner(Activity pMap) {
		// The spinner lives in the action bar, outside the content view, so it is found from the
		// decor view.
		return (Spinner) pMap.getWindow().getDecorView().findViewById(R.id.menu_spinner);
	}

	private static Intent started(Activity pActivity, Class<?> pClass) {
		Intent started = shadowOf(pActivity).getNextStartedActivity();
		assertEquals(pClass.getName(), started.getComponent().getClassName());
		return started;
	}

	/**
	 * Returns the last pin overlay in the map's list, or null before pins are added.
	 */
	private static PointOfInterestItemizedOverlay pins(TapControlledMapView pView) {
		PointOfInterestItemizedOverlay pins = null;
		for (Overlay overlay : pView.getOverlays()) {
			if (overlay instanceof PointOfInterestItemizedOverlay) {
				pins = (PointOfInterestItemizedOverlay) overlay;
			}
		}
		return pins;
	}

	private static void waitForPins(final TapControlledMapView pView, final String pNames) throws Exception {
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				PointOfInterestItemizedOverlay pins = pins(pView);
				String names = "";
				// Missing pins count as no names, so the wait keeps polling.
				for (int i = 0; pins != null && i < pins.size(); i++) {
					names += (i > 0 ? ", " : "") + pins.getItem(i).getTitle();
				}
				return names.equals(pNames);
			}
		});
	}

	private static void tapPin(TapControlledMapView pView, int pIndex) {
		// Projects the pin's point to screen pixels and taps 5 px above it. A down and an up 50 ms
		// apart form a tap, and idling lets the balloon open.
		Point pin = pView.getProjection().toPixels(pins(pView).getItem(pIndex).getPoint(), null);
		pView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pin.x, pin.y - 5, 0));
		pView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, pin.x, pin.y - 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
