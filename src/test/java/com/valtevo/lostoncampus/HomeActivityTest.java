/*
 * Robolectric tests of what HomeActivity does at start-up. They cover sending new users to Setup,
 * downloading and updating campus places, storing vote counts, the update notice, push id
 * registration and icon clicks. Most tests sign up, start or resume Home through load and then
 * query the content provider directly. load registers a love listener on the application and idles
 * until that listener is called. TestApp.backend() starts the Backend that answers the requests,
 * and TestApp.settle runs after each test.
 */
package com.valtevo.lostoncampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.view.View;

import com.valtevo.lostoncampus.backend.Backend;
import com.valtevo.lostoncampus.database.ContentWrapper;
import com.valtevo.lostoncampus.database.PointOfInterestTable;
import com.valtevo.lostoncampus.database.contentprovider.PoiContentProvider;
import com.valtevo.lostoncampus.map.CampusMapActivity;
import com.valtevo.lostoncampus.poi.IPointOfInterest;
import com.valtevo.lostoncampus.poi.PointOfInterest;
import com.valtevo.lostoncampus.poi.PointOfInterestSkelCont;
import com.valtevo.lostoncampus.push.NewPushUtils;
import com.valtevo.lostoncampus.push.PushUtils;
import com.valtevo.lostoncampus.server.ServerRunner;
import com.valtevo.lostoncampus.server.votes.ISendVoteListener;
import com.valtevo.lostoncampus.setup.Setup;
import com.valtevo.lostoncampus.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}

	private Backend mBackend;
	/**
	 * A one-element array so that anonymous classes can count the love-listener calls.
	 */
	private final int[] mLoads = new int[1];

	@Test
	public void launcherOpensSetupForNewUserAndHomeForSignedUpUser() {
		// With no stored first name, creating Home finishes it and starts Setup.
		HomeActivity first = Robolectric.buildActivity(HomeActivity.class).create().get();
		assertTrue(first.isFinishing());
		assertEquals(Setup.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

		// A first name is enough for Home to stay open and show all seven icons.
		PreferencesUtil.setFirstName(RuntimeEnvironment.getApplication(), "Ada");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().get();
		int[] icons = { R.id.icon_map, R.id.icon_find, R.id.icon_heresay, R.id.icon_favs, R.id.icon_textbooks, R.id.icon_internships, R.id.icon_feedback };
		for (int i = 0; i < icons.length; i++) {
			assertEquals(View.VISIBLE, home.findViewById(icons[i]).getVisibility());
		}
		assertTrue(!home.isFinishing());
	}

	@Test
	public void firstResumeDownloadsTheCampusIntoTheDatabase() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		TestApp.backend();
		TestApp.signUp(context, 0);
		Robolectric.buildActivity(HomeActivity.class).setup();
		// The download runs in the background, so the test idles until campus 1 is marked as
		// stored.
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PreferencesUtil.isCampusInDatabase(context, 1);
			}
		});
		Cursor cursor = context.getContentResolver().query(PoiContentProvider.POI_CONTENT_URI, null, null, null, null);
		// The download leaves 12 rows in the places table.
		assertEquals(12, cursor.getCount());
		cursor.close();
	}

	private Context signedUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		mBackend = TestApp.backend();
		TestApp.signUp(context, 0);
		return context;
	}

	/** Starts Home (pHome null) or resumes it, and waits until it has loaded the campus and then its votes. */
	private ActivityController<HomeActivity> load(ActivityController<HomeActivity> pHome) throws Exception {
		// Reset before starting, so the wait only ends on a listener call made by this load.
		mLoads[0] = 0;
		((LostOnCampusApplication) RuntimeEnvironment.getApplication()).setLoveListener(new LostOnCampusApplication.LoveListener() {
			public void onLoveUpdated() {
				mLoads[0]++;
			}
		});
		if (pHome == null) {
			pHome = Robolectric.buildActivity(HomeActivity.class).setup();
		} else {
			// Pausing and resuming an existing Home triggers a new load, without building a new
			// activity.
			pHome.pause().resume();
		}
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return mLoads[0] > 0;
			}
		});
		return pHome;
	}

	/**
	 * Calendar months count from zero, hence pMonth - 1; the time is taken in the default time
	 * zone.
	 */
	private static long localTime(int pYear, int pMonth, int pDay, int pHour) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(pYear, pMonth - 1, pDay, pHour, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Builds text such as "101=Main Quadrangle 107=Student Centre Cafe " from the rows matching
	 * pWhere, ordered by poi_id, with a space after each pair.
	 */
	private static String places(Context pContext, String pWhere) {
		Cursor cursor = pContext.getContentResolver().query(PoiContentProvider.POI_CONTENT_URI, new String[] { "poi_id", "name" }, pWhere, null, "poi_id");
		String text = "";
		while (cursor.moveToNext()) {
			text += cursor.getLong(0) + "=" + cursor.getString(1) + " ";
		}
		cursor.close();
		return text;
	}

	@Test
	public void laterResumesApplyOnlyThePlacesChangedSinceTheLastUpdate() throws Exception {
		Context context = signedUp();
		ActivityController<HomeActivity> home = load(null);
		// the database as an older download left it: 101 before its change, 107 not yet there, 113 not yet deleted
		ContentValues oldName = new ContentValues();
		oldName.put("name", "Old Quadrangle");
		context.getContentResolver().update(PoiContentProvider.POI_CONTENT_URI, oldName, "poi_id=101", null);
		context.getContentResolver().delete(PoiContentProvider.POI_CONTENT_URI, "poi_id=107", null);
		PointOfInterest gone = new PointOfInterest(new JSONObject("{\"id\":113,\"campus\":1,\"name\":\"Old Computer Lab\",\"cats\":[\"4\"]}"));
		context.getContentResolver().bulkInsert(PoiContentProvider.POI_CONTENT_URI, new ContentValues[] { PointOfInterestTable.getPointOfInterestContent(gone) });
		String older = "101=Old Quadrangle 113=Old Computer Lab ";

		// nothing changed after 2014-07-01 15:00: the server answers {"poi":0}
		PreferencesUtil.setLastUpdateTime(context, localTime(2014, 7, 1, 16));
		load(home);
		assertEquals(older, places(context, "poi_id IN (101,107,113)"));
		assertEquals(localTime(2014, 7, 1, 16), PreferencesUtil.getLastUpdateTime(context));

		// Taken before the load, so the new stored time can be checked to be no earlier than this
		// update.
		long before = System.currentTimeMillis();
		// An earlier time makes the load fetch the changes: 101 gets its new name back, 107 is
		// added and 113 is removed.
		PreferencesUtil.setLastUpdateTime(context, localTime(2014, 6, 16, 10));
		load(home);
		assertEquals("101=Main Quadrangle 107=Student Centre Cafe ", places(context, "poi_id IN (101,107,113)"));
		// An empty search returns every place, showing the count is back at 12.
		assertEquals(12, ContentWrapper.getPointsFromSearch(context, "").size());
		assertTrue(PreferencesUtil.getLastUpdateTime(context) >= before);
	}

	@Test
	public void aPlaceThatDoesNotParseIsLeftOutAndTheOthersAreStillSaved() throws Exception {
		// Calls updatePointsOfInterest directly, with no Home and no backend involved.
		Context context = RuntimeEnvironment.getApplication();
		// 302 is no object
		ContentWrapper.updatePointsOfInterest(context, new JSONArray("[{\"id\":301,\"name\":\"A\",\"cats\":[\"1\"]}, 302,"
				+ " {\"id\":304,\"name\":\"D\",\"cats\":[\"2\"]}]"));
		assertEquals("301=A 304=D ", places(context, null));
	}

	/**
	 * Sends a vote through ServerRunner and idles until the listener reports completion; an error
	 * fails the test from inside the callback.
	 */
	private static void vote(Context pContext, long pPlace, int pVote) throws Exception {
		final boolean[] done = new boolean[1];
		ServerRunner.sendVote(pContext, pPlace, pVote, new ISendVoteListener() {
			public void onRequestComplete(JSONObject pResult) {
				done[0] = true;
			}

			public void onError(Exception pException) {
				throw new AssertionError(pException);
			}
		});
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
	}

	private static String votes(Context pContext) {
		ArrayList<IPointOfInterest> points = new ArrayList<IPointOfInterest>();
		// Skeletons with no votes of their own; getVotes fills in their love and hate counts from
		// the stored vote rows.
		points.add(new PointOfInterestSkelCont(104, "", null, null, null, null));
		points.add(new PointOfInterestSkelCont(111, "", null, null, null, null));
		ContentWrapper.getVotes(pContext, points);
		String text = "";
		for (int i = 0; i < points.size(); i++) {
			PointOfInterestSkelCont point = (PointOfInterestSkelCont) points.get(i);
			// One entry per place, e.g. "104:1/0 " after one vote of 1.
			text += point.getId() + ":" + point.getLove() + "/" + point.getHate() + " ";
		}
		return text;
	}

	@Test
	public void everyLoadStoresTheCampusVotes() throws Exception {
		Context context = signedUp();
		final boolean[] changed = new boolean[1];
		// Records whether the votes URI is notified when a load stores the votes.
		context.getContentResolver().registerContentObserver(PoiContentProvider.VOTES_CONTENT_URI, false, new ContentObserver(null) {
			public void onChange(boolean pSelfChange) {
				changed[0] = true;
			}
		});
		// As the expectations below show, vote 1 counts as love and vote 0 counts as hate.
		vote(context, 104, 1);
		vote(context, 111, 0);
		ActivityController<HomeActivity> home = load(null);
		assertEquals("104:1/0 111:0/1 ", votes(context));
		assertTrue(changed[0]);

		// Changing 104's vote must replace its stored counts rather than add a second row.
		vote(context, 104, 0);
		load(home);
		assertEquals("104:0/1 111:0/1 ", votes(context));
		// one row a place, however often its votes were loaded
		Cursor rows = context.getContentResolver().query(PoiContentProvider.VOTES_CONTENT_URI, null, null, null, null);
		assertEquals(2, rows.getCount());
		rows.close();

		// with the stand-in down the votes are not reported as loaded
		Backend.stop();
		try {
			mLoads[0] = 0;
			final LostOnCampusApplication app = (LostOnCampusApplication) RuntimeEnvironment.getApplication();
			app.updatePoiLove(context);
			TestApp.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return !app.isUpdatingLove();
				}
			});
			assertEquals(0, mLoads[0]);
		} finally {
			// Restarts the backend even if the assertion fails, so later tests find it running.
			TestApp.backend();
		}
	}

	private static int updateNotices() {
		int shown = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only dialogs still showing with the title "Update Available" count; concatenating
			// with "" turns a null title into text instead of throwing.
			if (dialog.isShowing() && "Update Available".equals("" + shadowOf(dialog).getTitle())) {
				shown++;
			}
		}
		return shown;
	}

	@Test
	public void updateNoticeShowsOnlyWhenTheServerHasAHigherVersion() throws Exception {
		Context context = signedUp();
		load(null);
		assertEquals(0, updateNotices());

		// Only the installed versionCode changes between the two loads, and each load(null) builds
		// a new Home.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 11;
		load(null);
		assertEquals(1, updateNotices());
	}

	@Test
	public void pushIdIsRegisteredStoredAndSentAndAStoredIdIsSentAgain() throws Exception {
		Context context = signedUp();
		load(null);
		// The first load registers, stores the id for this app version and sends it, so the
		// backend must hold exactly that id.
		String registered = NewPushUtils.getRegistrationId(context);
		assertTrue(registered.length() > 0);
		assertEquals(Arrays.asList(registered), mBackend.getPushIds());

		mBackend.reset();
		// Written under the key that NewPushUtils reads; the app version stored at registration
		// still matches, so this id counts as the stored one.
		PreferencesUtil.getPrefs(context).edit().putString("pGcmRegistrationId", "APA91b-stored").commit();
		load(null);
		// After the reset, the next load sends the stored id again, and that id stays stored.
		assertEquals(Arrays.asList("APA91b-stored"), mBackend.getPushIds());
		assertEquals("APA91b-stored", NewPushUtils.getRegistrationId(context));

		// Unregistering empties the backend's list of push ids.
		PushUtils.unregister(context);
		assertEquals(0, mBackend.getPushIds().size());
	}

	@Test
	public void mapIconOpensTheMapAndFeedbackDoesNothing() throws Exception {
		signedUp();
		HomeActivity home = load(null).get();
		// performClick runs the icon's click listener at once.
		home.findViewById(R.id.icon_map).performClick();
		assertEquals(CampusMapActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.icon_feedback).performClick();
		// Clicking the feedback icon starts no activity.
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
