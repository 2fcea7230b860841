/*
 * Follows sign-up from the launcher through the Setup steps to Home against a local backend.
 * launch builds the launcher and turns the intent it started into Setup. The step helpers then
 * click through the user type, name and email, and the studies step, and wait for the campus list
 * or its retry button. After a campus is chosen and the terms agreed, a test waits until Setup
 * finishes or an email dialog shows. It then checks the stored preferences against the single user
 * the backend recorded. The after hook calls TestApp.settle so background work does not carry
 * over.
 */
package com.valtevo.lostoncampus.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtevo.lostoncampus.HomeActivity;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.TestApp;
import com.valtevo.lostoncampus.backend.Backend;
import com.valtevo.lostoncampus.options.Campus;
import com.valtevo.lostoncampus.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}

	private final Context mContext = RuntimeEnvironment.getApplication();
	private Setup mSetup;

	/** Starts the launcher as a new user and follows it to the sign-up screen. */
	private void launch() {
		// Only create is run, and the test relies on the launcher having started Setup by then,
		// taking that started intent.
		HomeActivity launcher = Robolectric.buildActivity(HomeActivity.class).create().get();
		mSetup = Robolectric.buildActivity(Setup.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
	}

	private void click(int pId) {
		mSetup.findViewById(pId).performClick();
		// Idling the main looper after each click runs posted work, so the next findViewById sees
		// the new step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void aboutYou(String pFirstName, String pEmail) {
		((EditText) mSetup.findViewById(R.id.nameedit)).setText(pFirstName);
		((EditText) mSetup.findViewById(R.id.emailedit)).setText(pEmail);
		click(R.id.rightbutton);
	}

	/** Signs up to the user type's step five (student steps left at their defaults). */
	private void toCampuses(int pUserType, String pEmail) {
		launch();
		click(R.id.signup);
		click(pUserType);
		aboutYou("Ada", pEmail);
		// The studies spinner exists only on steps that ask about study. Where it is absent, no
		// extra Next is needed.
		if (mSetup.findViewById(R.id.spinner_aos) != null) {
			click(R.id.rightbutton);
		}
	}

	private StickyListHeadersListView campuses() throws Exception {
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends when either the list or the retry button shows, so a failed load
				// returns here too.
				return mSetup.findViewById(R.id.campuslist).getVisibility() == View.VISIBLE
						|| mSetup.findViewById(R.id.retrybutton).getVisibility() == View.VISIBLE;
			}
		});
		return (StickyListHeadersListView) mSetup.findViewById(R.id.campuslist);
	}

	/** Picks the first listed campus and agrees, then waits for Home or the email dialog. */
	private Campus chooseAndAgree() throws Exception {
		StickyListHeadersListView list = campuses();
		// The campus is read from the adapter first. The wrapped list is then clicked at position
		// 0 with a null view and id 0.
		Campus campus = (Campus) list.getAdapter().getItem(0);
		list.getWrappedList().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.rightbutton);
		waitForHomeOrDialog();
		return campus;
	}

	private void waitForHomeOrDialog() throws Exception {
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return mSetup.isFinishing() || emailDialog() != null;
			}
		});
	}

	/**
	 * ProgressDialog is a subclass of AlertDialog, so it is excluded to keep a sign-up spinner
	 * from being taken for the email prompt. A dialog that is no longer showing counts as none.
	 */
	private static AlertDialog emailDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Home was opened, and the stand-in holds the user whose keyhash and locid were stored. */
	private Map<String, String> assertAtHomeWithUser(Campus pCampus) {
		// Setup's next started activity must be Home.
		Intent home = shadowOf(mSetup).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("Ada", PreferencesUtil.getFirstName(mContext));
		assertEquals(pCampus.getCampusId(), PreferencesUtil.getCampusId(mContext));
		// Backend.start() is called here only to get the backend whose users are read. Exactly one
		// user must be recorded.
		List<Map<String, String>> users = Backend.start().getUsers();
		assertEquals(1, users.size());
		Map<String, String> user = users.get(0);
		assertEquals(user.get("keyhash"), PreferencesUtil.getKeyHash(mContext));
		// The stored locid is a number, so prefixing "" turns it into a string to compare with the
		// backend's value.
		assertEquals(user.get("locid"), "" + PreferencesUtil.getLocId(mContext));
		assertEquals("" + pCampus.getCampusId(), user.get("campusid"));
		return user;
	}

	@Test
	public void studentSignsUpFromTheLauncherToHome() throws Exception {
		TestApp.backend();
		toCampuses(R.id.student, "ada@uni.example");
		Map<String, String> user = assertAtHomeWithUser(chooseAndAgree());
		assertEquals("Student", user.get("studenttype"));
		assertEquals("ada@uni.example", user.get("email"));
		// These are the student defaults left untouched by toCampuses, with entry 4 of the
		// start-year list as the enrolled year.
		assertEquals("Business", user.get("baos1"));
		assertEquals("Male", user.get("gender"));
		assertEquals(PreferencesUtil.getStartYearDates().get(4), user.get("enrolledyear"));
	}

	@Test
	public void visitorSkipsStudiesAndFutureStudentSeesDegreeType() throws Exception {
		TestApp.backend();
		toCampuses(R.id.visitor, "ada@uni.example");
		Map<String, String> user = assertAtHomeWithUser(chooseAndAgree());
		assertEquals("Visitor", user.get("studenttype"));
		// A visitor's record has no study, year or gender keys at all, rather than keys with empty
		// values.
		assertTrue(!user.containsKey("baos1") && !user.containsKey("enrolledyear") && !user.containsKey("gender"));

		launch();
		click(R.id.signup);
		click(R.id.future_student);
		assertEquals("Future Student", PreferencesUtil.getUserType(mContext));
		click(R.id.rightbutton);
		assertEquals(View.VISIBLE, mSetup.findViewById(R.id.degree_type).getVisibility());
		assertEquals(View.GONE, mSetup.findViewById(R.id.spinner_aos2).getVisibility());
		((Spinner) mSetup.findViewById(R.id.degree_type)).setSelection(1);
		PreferencesUtil.setAreaOfStudy(mContext, new ArrayList<String>(Arrays.asList("Business", "Law")));
		click(R.id.rightbutton);
		assertEquals("Postgraduate", PreferencesUtil.getPrefs(mContext).getString("pDegreeType", null));
		// the one area chosen now replaces the two saved before
		assertEquals(Arrays.asList("Business"), PreferencesUtil.getAreaOfStudy(mContext));
	}

	@Test
	public void nextNeedsAFirstNameAndAnEmailThatPassesTheCheck() throws Exception {
		launch();
		click(R.id.signup);
		click(R.id.student);
		aboutYou("", "ada@uni.example");
		// Ticks are compared by the drawable resource they were created from. A failing field
		// keeps the step in place, which is why the studies spinner is still missing.
		assertTick(R.id.name_tick, R.drawable.btn_check_buttonless_off);
		assertTick(R.id.email_tick, R.drawable.btn_check_buttonless_on);
		aboutYou("Ada", "ada@uni");
		assertTick(R.id.name_tick, R.drawable.btn_check_buttonless_on);
		assertTick(R.id.email_tick, R.drawable.btn_check_buttonless_off);
		assertTrue(mSetup.findViewById(R.id.spinner_aos) == null);
		aboutYou("Ada", "ada@uni.example");
		assertNotNull(mSetup.findViewById(R.id.spinner_aos));
	}

	private void assertTick(int pTick, int pDrawable) {
		assertEquals(pDrawable, shadowOf(((ImageView) mSetup.findViewById(pTick)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void campusesListSupportedFirstThenNearestFirst() throws Exception {
		TestApp.backend();
		// north of the campuses: Cumberland, then City, then Camperdown by distance
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-33.80);
		fix.setLongitude(151.177);
		fix.setTime(System.currentTimeMillis());
		// A last known location is set before Setup starts, so the fix is already there when Setup
		// reads it for the campus order.
		shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		toCampuses(R.id.visitor, "ada@uni.example");
		StickyListHeadersAdapter adapter = campuses().getAdapter();
		String[] names = { "Cumberland", "Camperdown", "City" };
		String[] headers = { "Supported", "Supported", "Unsupported" };
		// Rows 0 and 1 must share one header id, so the sticky list shows a single Supported
		// header above both of them.
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((Campus) adapter.getItem(i)).getCampusName());
			View header = adapter.getHeaderView(i, null, null);
			assertEquals(headers[i], ((TextView) header.findViewById(R.id.text)).getText().toString());
		}
		assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
	}

	@Test
	public void refusedOrEmptyEmailAsksAgainUntilAGoodOneSignsUp() throws Exception {
		TestApp.backend();
		// This address passes the step's own check and reaches the campus list, so the refusal
		// comes later, as the email dialog.
		toCampuses(R.id.visitor, "ada@@uni.example");
		Campus campus = chooseAndAgree();
		String[] retries = { "", "ada@uni.example" };
		// No toast has appeared, so the refusal is shown only through the dialog.
		assertNull(ShadowToast.getTextOfLatestToast());
		// The first retry is empty and the second is valid. After the empty one the dialog must
		// come back, and no user exists until the valid address goes through.
		for (int i = 0; i < retries.length; i++) {
			AlertDialog dialog = emailDialog();
			assertEquals("Invalid email address", shadowOf(dialog).getTitle().toString());
			assertEquals(0, Backend.start().getUsers().size());
			((EditText) shadowOf(dialog).getView()).setText(retries[i]);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			waitForHomeOrDialog();
		}
		assertEquals("ada@uni.example", assertAtHomeWithUser(campus).get("email"));
	}

	@Test
	public void campusListOffersRetryWhileTheBackendIsDown() throws Exception {
		TestApp.backend();
		Backend.stop();
		try {
			toCampuses(R.id.visitor, "ada@uni.example");
			campuses();
			assertEquals(View.VISIBLE, mSetup.findViewById(R.id.retrybutton).getVisibility());
			assertEquals(View.INVISIBLE, mSetup.findViewById(R.id.campuslist).getVisibility());
			assertEquals("Cannot retrieve campus list at this time. Try again later", ShadowToast.getTextOfLatestToast());
		} finally {
			// The backend is started again before the retry, so the retry lists all 3 campuses.
			Backend.start();
		}
		click(R.id.retrybutton);
		assertEquals(3, campuses().getAdapter().getCount());
		assertEquals(View.VISIBLE, mSetup.findViewById(R.id.campuslist).getVisibility());

		// back from the terms lists the campuses once more, each once
		campuses().getWrappedList().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Idling after onBackPressed lets the list step redraw before its adapter is counted.
		mSetup.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, campuses().getAdapter().getCount());

		// a campus the server no longer takes
		campuses().getWrappedList().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Writing campus id 99 over the chosen one makes sign-up send a campus the backend
		// rejects, and the toast carries the backend's reason.
		PreferencesUtil.setCampusId(mContext, 99);
		click(R.id.rightbutton);
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast().startsWith("Unable to create account:");
			}
		});
		assertEquals("Unable to create account: Campus is invalid", ShadowToast.getTextOfLatestToast());
	}
}
