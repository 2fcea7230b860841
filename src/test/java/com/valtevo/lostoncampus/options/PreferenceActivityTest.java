/*
 * Exercises the campus preferences screen under Robolectric, both when it is opened from the home
 * menu and when it is built on its own. Before each test, setUp calls TestApp to start the backend
 * and sign up a user. The after hook calls TestApp.settle so that one test's background work does
 * not carry into the next. Helpers open the screen from home, wait for its loading indicator to go
 * before reading the list, poll the preferences until a campus is marked as stored, and count
 * places through the content provider.
 */
package com.valtevo.lostoncampus.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valtevo.lostoncampus.HomeActivity;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.TestApp;
import com.valtevo.lostoncampus.backend.Backend;
import com.valtevo.lostoncampus.database.contentprovider.PoiContentProvider;
import com.valtevo.lostoncampus.util.PreferencesUtil;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}

	private Context mContext;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		TestApp.backend();
		TestApp.signUp(mContext, 0);
	}

	@Test
	public void homeMenuListsTheCampuses() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = campusList(open(home));
		String rows = "";
		// Each row is built straight from the adapter with a null convertView, so every campus is
		// read even if the list has not laid out all its rows. Each row adds "label, description;
		// " to the string.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows += ((TextView) row.findViewById(R.id.label)).getText() + ", " + ((TextView) row.findViewById(R.id.description)).getText() + "; ";
		}
		assertEquals("University of Example, Camperdown; University of Example, Cumberland; Example Institute of Technology, City; ", rows);
	}

	@Test
	public void choosingACampusSavesItAndHomeDownloadsItsPlaces() throws Exception {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Home fetches a campus by itself when it starts. The test waits until campus 1 is marked
		// as stored before counting, so the 12 is not read partway through the download.
		awaitCampusInDatabase(1);
		assertEquals(12, places());
		// Pausing and stopping home lets the later restart().start().resume() replay the lifecycle
		// of a user coming back from preferences.
		home.pause().stop();

		PreferenceActivity prefs = open(home.get());
		// Position 1 is the second listed row, Cumberland, which is why campus id 2 and that name
		// are expected and why the screen should be finishing.
		shadowOf(campusList(prefs)).performItemClick(1);
		assertTrue(prefs.isFinishing());
		assertEquals(2, PreferencesUtil.getCampusId(mContext));
		assertEquals("Cumberland", PreferencesUtil.getCampusCampusName(mContext));
		assertTrue(PreferencesUtil.isCampusSupported(mContext));

		home.restart().start().resume();
		// After it resumes, home must fetch the newly chosen campus, so the test polls for campus
		// 2 before counting again.
		awaitCampusInDatabase(2);
		// with its pool, in a category this version does not know
		assertEquals(4, places());
	}

	@Test
	public void aFailedListLoadSaysSo() throws Exception {
		// With the backend stopped, the campus list request fails. The finally block starts it
		// again so that later tests have a backend.
		Backend.stop();
		try {
			final PreferenceActivity prefs = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
			TestApp.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return prefs.findViewById(R.id.prefs_text).getVisibility() == View.VISIBLE;
				}
			});
			assertEquals("Cannot retrieve campus list at this time. Try again later", ((TextView) prefs.findViewById(R.id.prefs_text)).getText().toString());
			assertEquals(View.GONE, prefs.findViewById(R.id.prefs_loading).getVisibility());
		} finally {
			TestApp.backend();
		}
	}

	/**
	 * Clicks the preferences menu item, then builds the screen from the intent that home recorded,
	 * so the screen gets whatever extras home put on it.
	 */
	private static PreferenceActivity open(HomeActivity pHome) {
		shadowOf(pHome).clickMenuItem(R.id.preferences);
		return Robolectric.buildActivity(PreferenceActivity.class, shadowOf(pHome).getNextStartedActivity()).setup().get();
	}

	/**
	 * A GONE loading indicator is taken to mean the list is filled. The sticky-header view is then
	 * unwrapped to the plain ListView, whose adapter and item clicks the tests use.
	 */
	private static ListView campusList(final PreferenceActivity pPrefs) throws Exception {
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return pPrefs.findViewById(R.id.prefs_loading).getVisibility() == View.GONE;
			}
		});
		return ((StickyListHeadersListView) pPrefs.findViewById(R.id.prefs_list)).getWrappedList();
	}

	/**
	 * The download finishes in the background at a point the test cannot know, so this check is
	 * repeated through TestApp.idleUntil instead of being read once.
	 */
	private void awaitCampusInDatabase(final long pCampusId) throws Exception {
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PreferencesUtil.isCampusInDatabase(mContext, pCampusId);
			}
		});
	}

	private int places() {
		// Null projection, selection and sort ask for every place row. The cursor is closed before
		// returning so that repeated counts do not leave cursors open.
		Cursor cursor = mContext.getContentResolver().query(PoiContentProvider.POI_CONTENT_URI, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
