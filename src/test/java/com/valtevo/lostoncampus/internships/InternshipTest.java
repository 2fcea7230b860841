/*
 * Robolectric tests of the internships list and details screens against the backend. setUp only
 * resets the backend; only the home test signs up, because home needs a user. listed polls until
 * the list shows the expected rows and swallows the timeout, so the caller's assertEquals shows
 * the actual rows. rows reports "loading" while the list is hidden. details builds a details
 * screen for an id and waits for its content to show. awaitToast waits for any toast and then
 * checks its text.
 */
package com.valtevo.lostoncampus.internships;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtevo.lostoncampus.HomeActivity;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.TestApp;
import com.valtevo.lostoncampus.backend.Backend;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InternshipTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}

	/**
	 * The detail fields in the order shown joins them, which is the order of the expected
	 * "|"-separated strings.
	 */
	private static final int[] DETAILS = { R.id.position, R.id.organisation, R.id.summary, R.id.about, R.id.requirements, R.id.moreinfo, R.id.howtoapply };

	@Before
	public void setUp() {
		TestApp.backend();
	}

	@Test
	public void homeListsTheInternshipsAndARowOpensItsDetails() throws Exception {
		// Home needs a signed-up user, unlike the screens the other tests build directly.
		TestApp.signUp(RuntimeEnvironment.getApplication(), 0);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.icon_internships).performClick();
		InternshipActivity list = Robolectric.buildActivity(InternshipActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("Business Analyst Intern, Quay Consulting, Feb 28, 2014; ", listed(list, "Business Analyst Intern, Quay Consulting, Feb 28, 2014; "));

		shadowOf((ListView) list.findViewById(R.id.internships_list)).performItemClick(0);
		Intent details = shadowOf(list).getNextStartedActivity();
		assertEquals(InternshipDetailsActivity.class.getName(), details.getComponent().getClassName());
		// Row 0 opens internship id 3 through the long extra.
		assertEquals(3, details.getLongExtra(InternshipDetailsActivity.EXTRA_INTERNSHIP_ID, 0));
	}

	@Test
	public void detailsShowEveryFieldOfTheInternship() throws Exception {
		InternshipDetailsActivity details = details(1);
		// The action bar title is the organisation.
		assertEquals("Example Software", details.getSupportActionBar().getTitle().toString());
		// moreinfo joins the opening date, closing date and pay on separate lines.
		assertEquals("Graduate Developer Intern|Example Software|Twelve weeks building mobile apps.|Work with a product team on Android and web apps.|"
				+ "Penultimate-year computing students.|Opens: Feb 1, 2014\nCloses: Mar 31, 2014\nRenumeration: $25 an hour|Apply online with a CV and transcript.|", shown(details));
	}

	@Test
	public void eachStateAndAreaListsItsOwnInternships() throws Exception {
		// Built without home, so no sign-up is needed.
		InternshipActivity list = Robolectric.buildActivity(InternshipActivity.class).setup().get();
		Spinner state = (Spinner) list.findViewById(R.id.spinner_state);
		Spinner area = (Spinner) list.findViewById(R.id.spinner_baos);
		listed(list, "Business Analyst Intern, Quay Consulting, Feb 28, 2014; ");

		// The state and area spinners filter together. Changing one keeps the other's selection,
		// so state 0 after area 6 lists two rows.
		state.setSelection(6);
		assertEquals("Finance Intern, Yarra Bank, May 15, 2014; ", listed(list, "Finance Intern, Yarra Bank, May 15, 2014; "));
		area.setSelection(6);
		// This row's date view is hidden, so rows adds no date.
		assertEquals("QA Tester Intern, Southbank Games; ", listed(list, "QA Tester Intern, Southbank Games; "));
		state.setSelection(0);
		String nswIt = "Graduate Developer Intern, Example Software, Mar 31, 2014; Network Engineering Intern, Harbour Networks; ";
		assertEquals(nswIt, listed(list, nswIt));
		state.setSelection(3);
		// This state has no internships in the chosen area. The list is visible but empty, so rows
		// gives "" rather than "loading".
		assertEquals("", listed(list, ""));
	}

	@Test
	public void applyEmailsAnAddressOpensAUrlAndIsHiddenWithoutEither() throws Exception {
		// Internship 2 has an email address. Apply wraps an ACTION_SENDTO mailto intent in a
		// chooser.
		InternshipDetailsActivity email = details(2);
		email.findViewById(R.id.button_apply).performClick();
		Intent chooser = shadowOf(email).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, send.getAction());
		assertEquals("mailto", send.getData().getScheme());
		assertEquals("jobs@harbour-networks.example", send.getData().getSchemeSpecificPart());

		// Internship 1 has a link. Apply starts ACTION_VIEW on it.
		InternshipDetailsActivity url = details(1);
		url.findViewById(R.id.button_apply).performClick();
		Intent view = shadowOf(url).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://api.internships.example/apply/1", view.getDataString());
		// a phone with no app for the link
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// checkActivities(true) makes startActivity throw when nothing can handle the intent. The
		// screen reports this with a toast naming the link.
		url.findViewById(R.id.button_apply).performClick();
		assertEquals("Unable to open http://api.internships.example/apply/1", ShadowToast.getTextOfLatestToast());

		// Internship 5 has neither, so Apply is invisible. moreinfo has no "Closes" line because
		// there is no closing date.
		InternshipDetailsActivity none = details(5);
		assertEquals(View.INVISIBLE, none.findViewById(R.id.button_apply).getVisibility());
		assertEquals("Opens: May 1, 2014\nRenumeration: Unpaid, with course credit", ((TextView) none.findViewById(R.id.moreinfo)).getText().toString());
	}

	@Test
	public void failedRequestsToastAnError() throws Exception {
		// No internship has id 99. The request fails with a toast, the spinner is gone and Apply
		// stays invisible.
		InternshipDetailsActivity missing = Robolectric.buildActivity(InternshipDetailsActivity.class,
				new Intent().putExtra(InternshipDetailsActivity.EXTRA_INTERNSHIP_ID, 99L)).setup().get();
		awaitToast();
		assertEquals(View.GONE, missing.findViewById(R.id.loading).getVisibility());
		assertEquals(View.INVISIBLE, missing.findViewById(R.id.button_apply).getVisibility());

		// Clears the earlier toast so awaitToast waits for a new one.
		ShadowToast.reset();
		Backend.stop();
		try {
			// With the backend stopped, loading the list fails and toasts the same error.
			Robolectric.buildActivity(InternshipActivity.class).setup();
			awaitToast();
		} finally {
			TestApp.backend();
		}
	}

	/**
	 * Waits for any toast, then checks it is the generic error text.
	 */
	private static void awaitToast() throws Exception {
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
	}

	private static InternshipDetailsActivity details(long pId) throws Exception {
		final InternshipDetailsActivity details = Robolectric.buildActivity(InternshipDetailsActivity.class,
				new Intent().putExtra(InternshipDetailsActivity.EXTRA_INTERNSHIP_ID, pId)).setup().get();
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return details.findViewById(R.id.details_scrollroot).getVisibility() == View.VISIBLE;
			}
		});
		return details;
	}

	private static String shown(InternshipDetailsActivity pDetails) {
		String text = "";
		for (int i = 0; i < DETAILS.length; i++) {
			text += ((TextView) pDetails.findViewById(DETAILS[i])).getText() + "|";
		}
		return text;
	}

	/** The rows the list shows once it shows pExpected (or what it shows when that times out). */
	private static String listed(final InternshipActivity pList, final String pExpected) throws Exception {
		// idleUntil fails its "timed out" assertion after 15 s.
		try {
			TestApp.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return rows(pList).equals(pExpected);
				}
			});
		} catch (AssertionError e) {
			// the caller's assertion shows the difference
		}
		return rows(pList);
	}

	/**
	 * Each row reads "position, organisation" plus ", date" when the date view is visible, then ";
	 * ". For example: "QA Tester Intern, Southbank Games; ".
	 */
	private static String rows(InternshipActivity pList) {
		ListView list = (ListView) pList.findViewById(R.id.internships_list);
		if (list.getVisibility() != View.VISIBLE) {
			return "loading";
		}
		String text = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			text += ((TextView) row.findViewById(R.id.position)).getText() + ", " + ((TextView) row.findViewById(R.id.organisation)).getText();
			TextView date = (TextView) row.findViewById(R.id.date);
			text += (date.getVisibility() == View.VISIBLE ? ", " + date.getText() : "") + "; ";
		}
		return text;
	}
}
