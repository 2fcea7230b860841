/*
 * Drives PoiActivity pages, and the hours, levels, map and link screens they open, against a
 * backend with a signed-up user and a downloaded campus. Pages are built from intents, and every
 * click is followed through the intent the activity recorded, which is then built into the next
 * screen. Wherever content arrives in the background (gallery images, comments, vote counts,
 * toasts), the tests poll with TestApp.idleUntil. Votes are checked both on screen and in the
 * stored user vote, feedback through what the backend recorded, and opening hours through TimeUtil
 * on hand-built schedules.
 */
package com.valtevo.lostoncampus.poi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.TestApp;
import com.valtevo.lostoncampus.backend.Backend;
import com.valtevo.lostoncampus.database.ContentWrapper;
import com.valtevo.lostoncampus.database.contentprovider.PoiContentProvider;
import com.valtevo.lostoncampus.server.ServerRunner;
import com.valtevo.lostoncampus.server.votes.ISendVoteListener;
import com.valtevo.lostoncampus.util.PreferencesUtil;
import com.valtevo.lostoncampus.util.TimeUtil;

import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PoiActivityTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void buildingPageFillsEveryCardAndItsTapsOpenTheirPages() throws Exception {
		signedUpWithCampus();
		final PoiActivity quad = page(101);
		assertEquals("MAIN QUADRANGLE", quad.getSupportActionBar().getTitle().toString());
		assertEquals(View.GONE, quad.findViewById(R.id.root_location).getVisibility());
		assertEquals("The sandstone heart of the campus, home of the Great Hall.", text(quad, R.id.description));
		// The expected hours text is computed from the stored hours at run time rather than fixed,
		// because the open or closed status depends on the current clock.
		String[] status = TimeUtil.getHoursStatus(ContentWrapper.getPoint(mContext, 101).getHours());
		assertEquals(status[0] + status[1], text(quad, R.id.hours));
		assertEquals("3 levels", text(quad, R.id.levels));
		final ViewPager pager = (ViewPager) quad.findViewById(R.id.poi_gallery);
		// The page counts as ready only when both gallery children show loaded images and the
		// comments footer reports there are no more comments.
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getChildCount() == 2 && loaded(pager.getChildAt(0)) && loaded(pager.getChildAt(1))
						&& "No more comments".equals(text(quad, R.id.bottom_text));
			}
		});
		// The third link row is the events link. Tapping it must start a VIEW intent on its URL
		// rather than another screen in the app.
		ViewGroup links = (ViewGroup) quad.findViewById(R.id.root_links);
		assertEquals("Great Hall events", text(links.getChildAt(2), R.id.label));
		links.getChildAt(2).performClick();
		Intent view = shadowOf(quad).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://campus.example/greathall", view.getAction() + " " + view.getData());

		// Each card click is followed by building the activity from the intent it started, so the
		// new screen receives the page's extras.
		Activity hours = open(clicked(quad, R.id.root_hours));
		ViewGroup days = (ViewGroup) hours.findViewById(R.id.hours_list);
		// There is one row per day, and the seventh row, index 6, is expected to be Sunday.
		assertEquals(7, days.getChildCount());
		assertEquals("Sunday 9:00 AM - 5:00 PM", text(days.getChildAt(6), android.R.id.text1) + " " + text(days.getChildAt(6), android.R.id.text2));

		Activity levels = open(clicked(quad, R.id.root_levels));
		ExpandableListView list = (ExpandableListView) levels.findViewById(R.id.levels_list);
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		list.expandGroup(1);
		// The expanded rows exist only after the main looper runs its pending work, so it is idled
		// before any positions are read.
		shadowOf(Looper.getMainLooper()).idle();
		// The packed child position is turned into a flat position that counts the visible group
		// and child rows. For example, with group 0 collapsed at flat 0 and group 1 at flat 1,
		// child 0 of group 1 is flat 2. Subtracting the first visible position gives its index
		// among the current child views.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
		View cafeRow = list.getChildAt(flat - list.getFirstVisiblePosition());
		assertEquals("Ground Floor - Cloisters > Quad Cafe", text(list.getChildAt(1), android.R.id.text1) + " > " + text(cafeRow, android.R.id.text1));
		// The click passes the row, its flat position and its id, like a user tap, and it starts
		// the cafe's own page.
		list.performItemClick(cafeRow, flat, list.getItemIdAtPosition(flat));
		PoiActivity cafe = open(shadowOf(levels).getNextStartedActivity());
		assertEquals("Ground Floor in Main Quadrangle", text(cafe, R.id.parent_level) + " in " + text(cafe, R.id.parent_name));
		// On the cafe page, the location card leads to its parent place, so the started intent
		// carries poi 101.
		assertEquals(101L, clicked(cafe, R.id.location_root).getLongExtra("poi", 0));

		// A fresh GPS fix is fed to the location service shadow. After idling, the quad page's
		// distance, label and time fields reflect that fix.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-33.8880);
		fix.setLongitude(151.1880);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("240 M   3", text(quad, R.id.distance) + text(quad, R.id.distance_label) + text(quad, R.id.time));
		// The map opened from the page must show the stats panel and the place's name.
		Activity map = open(clicked(quad, R.id.maptouch));
		assertEquals(View.VISIBLE, map.findViewById(R.id.map_poi_stats).getVisibility());
		assertEquals("Main Quadrangle", text(map, R.id.poi_name));

		// For place 103, the page is expected to hide its map view.
		PoiActivity toilets = page(103);
		assertEquals(View.GONE, toilets.findViewById(R.id.mapview).getVisibility());
	}

	@Test
	public void voteCountFollowsTheStandInAndButtonsFollowTheStoredVote() throws Exception {
		TestApp.backend();
		TestApp.signUp(mContext, 0);
		TestApp.downloadCampus(mContext);
		// A one-element array lets the anonymous listener set a flag the test can read, because
		// locals captured by an anonymous class must be final.
		final boolean[] counted = new boolean[1];
		// The first signed-up user sends one vote (value 1) for place 101. The second sign-up
		// below gives the page a user with no vote of its own.
		ServerRunner.sendVote(mContext, 101, 1, new ISendVoteListener() {
			public void onRequestComplete(JSONObject pResponse) {
				counted[0] = true;
			}

			public void onError(Exception pException) {
				throw new AssertionError(pException);
			}
		});
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return counted[0];
			}
		});
		TestApp.signUp(mContext, 0);
		PoiActivity page = page(101);
		assertVotes(page, "0 votes", 1, true, true, -1);
		// A love vote raises the count to 2, disables love and stores vote 1.
		vote(page, R.id.lovebutton, "2 votes");
		assertVotes(page, "2 votes", 2, false, true, 1);
		// Switching to hate leaves the count at 2, so the user's vote is changed rather than
		// added. It re-enables love and stores 0.
		vote(page, R.id.hatebutton, "2 votes");
		assertVotes(page, "2 votes", 1, true, false, 0);
		// A freshly opened page must show the same state, and the provider must hold exactly one
		// vote row for the place.
		PoiActivity again = page(101);
		assertVotes(again, "2 votes", 1, true, false, 0);
		Cursor stored = mContext.getContentResolver().query(Uri.withAppendedPath(PoiContentProvider.USER_VOTES_CONTENT_URI, "101"), null, null, null, null);
		assertEquals(1, stored.getCount());
		stored.close();

		// With the backend stopped, another vote fails. After the toast appears, the buttons and
		// stored vote must be as before and the count must be visible again.
		Backend.stop();
		try {
			again.findViewById(R.id.lovebutton).performClick();
			TestApp.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return "Unable to vote at this time. Try again later".equals(ShadowToast.getTextOfLatestToast());
				}
			});
			// the user can try again
			assertVotes(again, "2 votes", 1, true, false, 0);
			assertEquals(View.VISIBLE, again.findViewById(R.id.votecount).getVisibility());
		} finally {
			TestApp.backend();
		}
	}

	@Test
	public void feedbackIsSentToTheStandInAndEmptyFeedbackIsRefused() throws Exception {
		Backend backend = signedUpWithCampus();
		PoiActivity page = page(101);
		sendFeedback(page, "The tours start at the clock tower", "Feedback sent");
		// The backend keeps each feedback as a map. Exactly one entry must exist, holding the
		// place id and the text.
		assertEquals(1, backend.getFeedback().size());
		assertEquals("101 The tours start at the clock tower", backend.getFeedback().get(0).get("poi") + " " + backend.getFeedback().get(0).get("feedback"));
		// Empty text is refused with its own toast, and the backend still holds one entry.
		sendFeedback(page, "", "No feedback to send");
		assertEquals(1, backend.getFeedback().size());
		// a user the server does not know, as after a sign-up left before its end
		PreferencesUtil.setKeyHash(mContext, "");
		// With an empty key hash, sending fails and nothing new is recorded.
		sendFeedback(page, "Lifts are out", "Unable to send feedback at this time. Try again later");
		assertEquals(1, backend.getFeedback().size());
	}

	@Test
	public void sentCommentsShowAndOlderPagesComeInWithoutDuplicates() throws Exception {
		signedUpWithCampus();
		PoiActivity first = page(101);
		EditText edit = (EditText) first.findViewById(R.id.edittext);
		// The string all builds the expected text, "c1 c2 ... c11", one comment at a time. Each
		// send is awaited before the next, so the order is fixed.
		String all = "c1";
		for (int i = 1; i <= 11; i++) {
			all += i == 1 ? "" : " c" + i;
			edit.setText("c" + i);
			first.findViewById(R.id.button_send).performClick();
			waitForComments(first, all);
		}
		// After a send the input is cleared. Pressing send on the empty input must not show the
		// send progress.
		assertEquals("", edit.getText().toString());
		first.findViewById(R.id.button_send).performClick();
		assertEquals(View.INVISIBLE, first.findViewById(R.id.send_comment_progress).getVisibility());

		final PoiActivity page = page(101);
		// A freshly opened page first shows only the newest ten comments. all.substring(3) drops
		// "c1 " from "c1 c2 ... c11".
		waitForComments(page, all.substring(3));
		ScrollView scroll = (ScrollView) page.findViewById(R.id.root_scroll);
		// Scrolling to the bottom loads the older page, which brings c1 in at the end.
		scrollToBottom(scroll);
		waitForComments(page, all);
		// Scrolling away and back asks for more once again. The footer must say there are none,
		// and the rows must still match all exactly, with no repeats.
		scroll.scrollTo(0, 0);
		scrollToBottom(scroll);
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "No more comments".equals(text(page, R.id.bottom_text));
			}
		});
		assertEquals(all, comments(page));
		// from a phone whose clock is a little behind the server's
		assertEquals("Just now", TimeUtil.getTimeAgo(System.currentTimeMillis() + 5000));
	}

	@Test
	public void hoursAreOpenUntilClosingOrClosedUntilTheNextOpening() throws Exception {
		String[] days = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
		// Calendar numbers Sunday as 1, so subtracting one gives an index into days, where 0 is
		// sun.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		JSONObject allDay = new JSONObject();
		for (int i = 0; i < 7; i++) {
			// Every day open from 0000 to 2359 means the current time always falls within the
			// opening hours.
			allDay.put(days[i] + "open", "0000").put(days[i] + "close", "2359");
		}
		assertStatus(allDay, "Open until 11:59 PM");
		// Only tomorrow has hours, so the next opening is tomorrow at 0900. The % 7 wraps Saturday
		// (6) round to Sunday (0).
		JSONObject tomorrow = new JSONObject().put(days[(today + 1) % 7] + "open", "0900").put(days[(today + 1) % 7] + "close", "1700");
		assertStatus(tomorrow, "Closed until 9:00 AM tomorrow");
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DAY_OF_MONTH, 3);
		// The day three days ahead is named by its weekday. For example, if today is Friday (5),
		// index (5 + 3) % 7 = 1 is mon, and the expected text ends in Monday.
		String name = later.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, java.util.Locale.ENGLISH);
		JSONObject inThreeDays = new JSONObject().put(days[(today + 3) % 7] + "open", "1030").put(days[(today + 3) % 7] + "close", "1200");
		assertStatus(inThreeDays, "Closed until 10:30 AM " + name);
	}

	/**
	 * Starts the backend, signs up and downloads the campus. The backend is returned so that tests
	 * can read what it received.
	 */
	private Backend signedUpWithCampus() throws Exception {
		Backend backend = TestApp.backend();
		TestApp.signUp(mContext, 0);
		TestApp.downloadCampus(mContext);
		return backend;
	}

	private PoiActivity page(long pId) throws Exception {
		return open(new Intent(mContext, PoiActivity.class).putExtra("poi", pId));
	}

	/**
	 * Resolves the class from the intent's component, so one helper can open whatever screen a
	 * click started. The unchecked cast holds only if the caller's expected type matches that
	 * class.
	 */
	private static <T extends Activity> T open(Intent pIntent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName(pIntent.getComponent().getClassName());
		return Robolectric.buildActivity(type, pIntent).setup().get();
	}

	/**
	 * Clicks the view and returns the next intent the activity recorded, which is null if the
	 * click started nothing.
	 */
	private static Intent clicked(Activity pActivity, int pId) {
		pActivity.findViewById(pId).performClick();
		return shadowOf(pActivity).getNextStartedActivity();
	}

	private static String text(Activity pActivity, int pId) {
		return text(pActivity.getWindow().getDecorView(), pId);
	}

	private static String text(View pView, int pId) {
		return ((TextView) pView.findViewById(pId)).getText().toString();
	}

	/**
	 * An image counts as loaded once its scale type is CENTER_CROP.
	 */
	private static boolean loaded(View pImage) {
		return ((ImageView) pImage).getScaleType() == ImageView.ScaleType.CENTER_CROP;
	}

	/**
	 * Checks the whole vote card: the count text, the love bar's secondary progress, whether each
	 * button is enabled, and the stored vote. The stored vote is read for place 101 whatever page
	 * is passed.
	 */
	private void assertVotes(PoiActivity pPage, String pCount, int pLoveBar, boolean pLove, boolean pHate, int pStored) {
		assertEquals(pCount, text(pPage, R.id.votecount));
		assertEquals(pLoveBar, ((ProgressBar) pPage.findViewById(R.id.progressBar1)).getSecondaryProgress());
		assertEquals(pLove, pPage.findViewById(R.id.lovebutton).isEnabled());
		assertEquals(pHate, pPage.findViewById(R.id.hatebutton).isEnabled());
		assertEquals(pStored, ContentWrapper.getUserVote(mContext, 101));
	}

	/**
	 * Waits until the count is visible and shows the expected text, since both must hold before
	 * the vote's result is on screen.
	 */
	private static void vote(final PoiActivity pPage, int pButton, final String pCount) throws Exception {
		pPage.findViewById(pButton).performClick();
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return pPage.findViewById(R.id.votecount).getVisibility() == View.VISIBLE && pCount.equals(text(pPage, R.id.votecount));
			}
		});
	}

	/**
	 * Opens the improve-listing dialog, fills it in and confirms, then waits for the given toast.
	 * That toast marks the outcome, whether the feedback was sent, refused or failed.
	 */
	private static void sendFeedback(PoiActivity pPage, String pText, final String pToast) throws Exception {
		pPage.findViewById(R.id.root_improvelisting).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edittext_feedback)).setText(pText);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return pToast.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * Joins the comment texts in on-screen order with single spaces, the same form the tests build
	 * in all.
	 */
	private static String comments(PoiActivity pPage) {
		ViewGroup rows = (ViewGroup) pPage.findViewById(R.id.comments_container);
		String texts = "";
		for (int i = 0; i < rows.getChildCount(); i++) {
			texts += (i == 0 ? "" : " ") + text(rows.getChildAt(i), R.id.comment);
		}
		return texts;
	}

	private static void waitForComments(final PoiActivity pPage, final String pTexts) throws Exception {
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return pTexts.equals(comments(pPage));
			}
		});
	}

	/**
	 * Lets 100 ms of main-looper time pass so pending layout runs before scrolling to the full
	 * content height.
	 */
	private static void scrollToBottom(ScrollView pScroll) {
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		pScroll.scrollTo(0, pScroll.getChildAt(0).getHeight());
	}

	/**
	 * Builds a PointOfInterest from raw hours JSON and joins TimeUtil's two status parts, as the
	 * page test does with stored hours.
	 */
	private static void assertStatus(JSONObject pHours, String pStatus) throws Exception {
		String[] status = TimeUtil.getHoursStatus(new PointOfInterest(pHours).getHours());
		assertEquals(pStatus, status[0] + status[1]);
	}
}
