/*
 * Robolectric tests of three screens that open from the home screen: the heresay comments list,
 * favourites and textbooks. Before each test, a backend is reset, a user is signed up on campus 0,
 * that campus is downloaded into the database and a HomeActivity is built. After each test,
 * TestApp.settle waits for background tasks to finish. The helpers open screens from home icons or
 * by place id, cast votes, click rows and read row text. Every wait for asynchronous work goes
 * through TestApp.idleUntil, which pumps the main looper until a condition holds or 15 seconds
 * pass.
 */
package com.valtevo.lostoncampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valtevo.lostoncampus.backend.Backend;
import com.valtevo.lostoncampus.comments.Comment;
import com.valtevo.lostoncampus.comments.CommentsActivity;
import com.valtevo.lostoncampus.comments.CommentsUtil;
import com.valtevo.lostoncampus.favs.FavsActivity;
import com.valtevo.lostoncampus.poi.PoiActivity;
import com.valtevo.lostoncampus.textbooks.TextbooksActivity;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

	/**
	 * Runs after every test so that no background task posts into the next test's activities.
	 */
	@After
	public void settle() throws Exception {
		TestApp.settle();
	}

	private HomeActivity mHome;

	/**
	 * The order matters: signUp creates the user on the backend, so the backend must be running
	 * first. downloadCampus reads the campus id that signUp stored. Home is built last so it finds
	 * the campus already in the database.
	 */
	@Before
	public void signUpAndOpenHome() throws Exception {
		TestApp.backend();
		TestApp.signUp(RuntimeEnvironment.getApplication(), 0);
		TestApp.downloadCampus(RuntimeEnvironment.getApplication());
		mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/**
	 * Clicks a home icon and checks that the started intent targets pScreen. It then builds that
	 * screen from the same intent, so any extras the icon set reach the screen.
	 */
	private <T extends Activity> T openFromHome(int pIcon, Class<T> pScreen) {
		mHome.findViewById(pIcon).performClick();
		Intent intent = shadowOf(mHome).getNextStartedActivity();
		assertEquals(pScreen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(pScreen, intent).setup().get();
	}

	/**
	 * Opens a place screen directly with its id in the "poi" extra, without going through home.
	 */
	private static PoiActivity openPlace(long pId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoiActivity.class).putExtra("poi", pId);
		return Robolectric.buildActivity(PoiActivity.class, intent).setup().get();
	}

	/**
	 * Presses the love or hate button of a place. The vote counts as finished once loveprogressbar
	 * stops being visible.
	 */
	private static void vote(long pPlace, int pButton) throws Exception {
		final PoiActivity poi = openPlace(pPlace);
		poi.findViewById(pButton).performClick();
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return poi.findViewById(R.id.loveprogressbar).getVisibility() != View.VISIBLE;
			}
		});
	}

	/** Clicks row pRow and returns the place it opened, or null. */
	private static Long clickRow(Activity pScreen, ListView pList, int pRow) {
		// Passes the adapter's own item id so the list's click listener sees what a real tap would
		// give. A row with no place starts nothing, so next is null and the method returns null
		// instead of the extra.
		pList.performItemClick(null, pRow, pList.getAdapter().getItemId(pRow));
		Intent next = shadowOf(pScreen).getNextStartedActivity();
		return next == null ? null : next.getLongExtra("poi", 0);
	}

	private static String heresayRow(ListView pList, int pRow) {
		View row = pList.getAdapter().getView(pRow, null, pList);
		int[] ids = { R.id.user, R.id.comment, R.id.place, R.id.location };
		String text = "";
		for (int i = 0; i < ids.length; i++) {
			text += ((TextView) row.findViewById(ids[i])).getText() + "|";
		}
		return text;
	}

	/**
	 * Opens the heresay screen without home and waits until the bottom text is visible and the
	 * list holds exactly pRows rows. With pRows 0, the caller reads the bottom text as the load
	 * result.
	 */
	private static CommentsActivity heresayWhen(final int pRows) throws Exception {
		CommentsActivity heresay = Robolectric.buildActivity(CommentsActivity.class).setup().get();
		final TextView bottom = (TextView) heresay.findViewById(R.id.comments_text);
		final ListView list = (ListView) heresay.findViewById(R.id.comments_list);
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return bottom.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == pRows;
			}
		});
		return heresay;
	}

	@Test
	public void heresayListsCommentsPostedOnPlacesNewestFirst() throws Exception {
		// Posts "comment 0" on place 102, then "comment 1" on place 104. An emptied input box is
		// taken as the send having finished.
		long[] places = { 102, 104 };
		for (int i = 0; i < places.length; i++) {
			PoiActivity poi = openPlace(places[i]);
			final EditText box = (EditText) poi.findViewById(R.id.edittext);
			box.setText("comment " + i);
			poi.findViewById(R.id.button_send).performClick();
			TestApp.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return box.getText().length() == 0;
				}
			});
		}
		// Newest first means the later comment, on 104, is row 0.
		CommentsActivity heresay = openFromHome(R.id.icon_heresay, CommentsActivity.class);
		final ListView list = (ListView) heresay.findViewById(R.id.comments_list);
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		assertEquals("Ada  |comment 1|@Fisher Library|Just now|", heresayRow(list, 0));
		assertEquals("Ada  |comment 0|@Quad Cafe|Just now|", heresayRow(list, 1));
		assertEquals(Long.valueOf(104), clickRow(heresay, list, 0));
	}

	/**
	 * Sends through CommentsUtil without any screen. The one-element array lets the listener flip
	 * a flag the waiting loop can read. onFail turns a failed send into an AssertionError.
	 */
	private void sendComment(long pPlace, String pText) throws Exception {
		final boolean[] sent = new boolean[1];
		CommentsUtil.sendComment(mHome, pPlace, pText, new CommentsUtil.IOnSendCommentListener() {
			public void onComplete(ArrayList<Comment> pComments) {
				sent[0] = true;
			}

			public void onFail(int pErrorCode) {
				throw new AssertionError("send failed: " + pErrorCode);
			}
		});
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sent[0];
			}
		});
	}

	@Test
	public void heresayCommentWithoutPlaceIsOnTheCampusAndAFailedLoadSaysSo() throws Exception {
		// the stand-in keeps comments on a place since deleted, with no place name
		sendComment(113, "where did it go");
		// Exactly one row, the comment just sent on place 113.
		CommentsActivity heresay = heresayWhen(1);
		ListView list = (ListView) heresay.findViewById(R.id.comments_list);
		assertEquals("Ada  |where did it go|@UoE|Just now|", heresayRow(list, 0));
		// A row with no place opens nothing, so clickRow gives null.
		assertNull(clickRow(heresay, list, 0));

		// on Cumberland, a comment on its pool, in a category this version does not know
		TestApp.signUp(mHome, 1);
		// After switching to campus 1, the list holds one row: only that campus's comment is
		// shown, not the earlier one.
		sendComment(204, "lanes open");
		list = (ListView) heresayWhen(1).findViewById(R.id.comments_list);
		assertEquals("Ada  |lanes open|@Cumberland Pool|Just now|", heresayRow(list, 0));

		// With the backend stopped, the list stays empty and shows the error text. The finally
		// block restarts the backend so settle and later tests have one.
		Backend.stop();
		try {
			TextView bottom = (TextView) heresayWhen(0).findViewById(R.id.comments_text);
			assertEquals("Failed to load comments", bottom.getText().toString());
		} finally {
			TestApp.backend();
		}
	}

	@Test
	public void favouritesListOnlyTheLovedPlace() throws Exception {
		// Love 102 and hate 104. Only the loved place is listed, and the adapter's item is the
		// place name.
		vote(102, R.id.lovebutton);
		vote(104, R.id.hatebutton);
		FavsActivity favs = openFromHome(R.id.icon_favs, FavsActivity.class);
		ListView list = (ListView) favs.findViewById(R.id.favs_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Quad Cafe", list.getAdapter().getItem(0));
		assertEquals(Long.valueOf(102), clickRow(favs, list, 0));
	}

	@Test
	public void favouritesShowEmptyStateWhenNothingLovedOrLoveWasTakenBack() throws Exception {
		// A new user has loved nothing, so the empty view shows at once.
		FavsActivity favs = Robolectric.buildActivity(FavsActivity.class).setup().get();
		assertEquals(View.VISIBLE, favs.findViewById(R.id.favs_empty).getVisibility());

		vote(102, R.id.lovebutton);
		vote(102, R.id.hatebutton);
		// A new screen is built so the list is read after both votes. Love followed by hate on the
		// same place leaves it out.
		favs = Robolectric.buildActivity(FavsActivity.class).setup().get();
		assertEquals(0, ((ListView) favs.findViewById(R.id.favs_list)).getAdapter().getCount());
		assertEquals(View.VISIBLE, favs.findViewById(R.id.favs_empty).getVisibility());
	}

	@Test
	public void textbooksLoadsTheMarketplace() {
		TextbooksActivity books = openFromHome(R.id.icon_textbooks, TextbooksActivity.class);
		// The screen's WebView is expected to have loaded the marketplace address.
		assertEquals("http://books.example", shadowOf((WebView) books.findViewById(R.id.textbooks_web)).getLastLoadedUrl());
	}
}
