/*
 * Robolectric tests of the find flow. Home opens a category list, a category opens
 * FindCategoryActivity, and that activity holds an A-to-Z fragment and a nearest-first fragment.
 * Both fragments are narrowed by one filter box, and a map action opens CampusMapActivity for the
 * category. setUp clears the location cached in LocationUtil, then resets the backend, signs up on
 * campus 0 and downloads that campus. setFix sets the last known GPS location. startHost waits
 * until both fragments' adapters are built. filter types into the box and polls until both lists
 * read as expected.
 */
package com.valtevo.lostoncampus.find;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtevo.lostoncampus.HomeActivity;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.TestApp;
import com.valtevo.lostoncampus.adapter.BasePointOfInterestAdapter;
import com.valtevo.lostoncampus.map.CampusMapActivity;
import com.valtevo.lostoncampus.poi.PoiActivity;
import com.valtevo.lostoncampus.poi.PointOfInterestSkelCont;
import com.valtevo.lostoncampus.util.LocationUtil;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FindTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}

	private Context mContext;

	@Before
	public void setUp() throws Exception {
		// mLocation is static, so a fix cached by an earlier test in the same JVM would otherwise
		// order the nearest list here.
		ReflectionHelpers.setStaticField(LocationUtil.class, "mLocation", null);
		mContext = RuntimeEnvironment.getApplication();
		TestApp.backend();
		TestApp.signUp(mContext, 0);
		TestApp.downloadCampus(mContext);
	}

	@Test
	public void findListsBuildingsAToZAndNearestFiltersOpensAPlaceAndTheMap() throws Exception {
		// The fix is set before any screen is built, so the category host can sort by it from the
		// start.
		setFix(-33.8880, 151.1878);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.icon_find).performClick();
		FindFragment find = Robolectric.buildActivity(FindFragment.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView categories = (ListView) find.findViewById(R.id.find_list);
		// Six categories are shown. populateItems is needed before getChildAt can return row views
		// under Robolectric.
		assertEquals(6, categories.getAdapter().getCount());
		shadowOf(categories).populateItems();
		assertEquals("Buildings", ((TextView) categories.getChildAt(0).findViewById(R.id.name)).getText().toString());
		shadowOf(categories).performItemClick(0);

		// Tapping "Buildings", row 0, starts the host with category "1" as a string extra.
		FindCategoryActivity host = startHost(shadowOf(find).getNextStartedActivity(), "1");
		assertEquals("Engineering Building, Main Quadrangle, Union Building", names(alphabetical(host)));
		// The nearest list orders by distance from the fix, and its first place is 29 m away.
		assertEquals("Union Building, Main Quadrangle, Engineering Building", names(nearest(host)));
		ListView nearList = (ListView) host.getSupportFragmentManager().findFragmentById(R.id.find_distance).getView().findViewById(R.id.list);
		shadowOf(nearList).populateItems();
		assertEquals("29 m", ((TextView) nearList.getChildAt(0).findViewById(R.id.distance)).getText().toString());

		// Lowercase "quad" still matches "Main Quadrangle" in both lists.
		filter(host, "quad", "Main Quadrangle", "Main Quadrangle");
		// An empty filter restores both full lists.
		filter(host, "", "Engineering Building, Main Quadrangle, Union Building", "Union Building, Main Quadrangle, Engineering Building");

		ListView azList = (ListView) host.getSupportFragmentManager().findFragmentById(R.id.find_alphabetical).getView().findViewById(R.id.list);
		shadowOf(azList).populateItems();
		// Row 1 of the A-to-Z list is Main Quadrangle, which opens place 101.
		shadowOf(azList).performItemClick(1);
		Intent poi = shadowOf(host).getNextStartedActivity();
		assertEquals(PoiActivity.class.getName(), poi.getComponent().getClassName());
		assertEquals(101L, poi.getLongExtra("poi", 0));

		// The map action passes the category on as the same string extra.
		host.findViewById(R.id.find_map).performClick();
		Intent map = shadowOf(host).getNextStartedActivity();
		assertEquals(CampusMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("1", map.getStringExtra("category"));
	}

	@Test
	public void withoutAFixNearestIsAToZWithDashesAndLeavesOutPlacesWithoutALocation() throws Exception {
		// No fix is set and LocationUtil was cleared. The nearest list then keeps A-to-Z order,
		// shows "--" for distance and leaves out Quad Toilets, which has no location.
		FindCategoryActivity host = startHost(new Intent(mContext, FindCategoryActivity.class).putExtra("category", "5"), "5");
		assertEquals("Library Toilets, Quad Toilets", names(alphabetical(host)));
		assertEquals("Library Toilets", names(nearest(host)));
		TextView distance = (TextView) nearest(host).getView(0, null, null).findViewById(R.id.distance);
		assertEquals("--", distance.getText().toString());

		// The filter leaves the A-to-Z list with Quad Toilets and the nearest list empty.
		filter(host, "Quad", "Quad Toilets", "");
	}

	@Test
	public void filterKeepsToTheCategoryAndReSortsNearestFirst() throws Exception {
		setFix(-33.8880, 151.1878);
		// The fix is also passed through LocationUtil before the host is built.
		LocationUtil.pingLocation((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE));
		FindCategoryActivity host = startHost(new Intent(mContext, FindCategoryActivity.class).putExtra("category", "1"), "1");
		// "food" is a keyword of two cafes too, which are not buildings
		filter(host, "food", "Union Building", "Union Building");
		// "Building" matches two names; the nearest list puts Union Building first.
		filter(host, "Building", "Engineering Building, Union Building", "Union Building, Engineering Building");
	}

	@Test
	public void mapActionSelectsTheCategoryInTheMapSpinner() throws Exception {
		// Category "6" must come out as "Parking" selected in the map's spinner. The spinner sits
		// in the action bar, so it is found through the decor view.
		FindCategoryActivity host = startHost(new Intent(mContext, FindCategoryActivity.class).putExtra("category", "6"), "6");
		host.findViewById(R.id.find_map).performClick();
		CampusMapActivity map = Robolectric.buildActivity(CampusMapActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		Spinner spinner = (Spinner) map.getWindow().getDecorView().findViewById(R.id.menu_spinner);
		assertEquals("Parking", spinner.getSelectedItem());
	}

	private void setFix(double pLat, double pLon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(pLat);
		fix.setLongitude(pLon);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/**
	 * Checks that the intent targets the host with pCategory. It then waits for both adapters to
	 * be instantiated, so callers never read a list before it has loaded.
	 */
	private FindCategoryActivity startHost(Intent pIntent, String pCategory) throws Exception {
		assertEquals(FindCategoryActivity.class.getName(), pIntent.getComponent().getClassName());
		assertEquals(pCategory, pIntent.getStringExtra("category"));
		final FindCategoryActivity host = Robolectric.buildActivity(FindCategoryActivity.class, pIntent).setup().get();
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return alphabetical(host).isInstantiated() && nearest(host).isInstantiated();
			}
		});
		return host;
	}

	/**
	 * Polls until both lists show the expected names, or idleUntil fails with "timed out" after 15
	 * s.
	 */
	private void filter(final FindCategoryActivity pHost, String pText, final String pAToZ, final String pNearest) throws Exception {
		((EditText) pHost.findViewById(R.id.find_filter)).setText(pText);
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return names(alphabetical(pHost)).equals(pAToZ) && names(nearest(pHost)).equals(pNearest);
			}
		});
	}

	/**
	 * Fragments are found by their container ids in the host's support fragment manager.
	 */
	private static BasePointOfInterestAdapter alphabetical(Activity pHost) {
		return ((AlphabeticalPoiFragment) ((FindCategoryActivity) pHost).getSupportFragmentManager().findFragmentById(R.id.find_alphabetical)).getAdapter();
	}

	private static BasePointOfInterestAdapter nearest(Activity pHost) {
		return ((DistancePoiFragment) ((FindCategoryActivity) pHost).getSupportFragmentManager().findFragmentById(R.id.find_distance)).getAdapter();
	}

	/**
	 * Joins the place names in adapter order with ", ". An empty adapter gives "".
	 */
	private static String names(BasePointOfInterestAdapter pAdapter) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < pAdapter.getCount(); i++) {
			names.append(i == 0 ? "" : ", ").append(((PointOfInterestSkelCont) pAdapter.getItem(i)).getName());
		}
		return names.toString();
	}
}
