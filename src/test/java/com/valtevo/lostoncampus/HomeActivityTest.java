package com.valtevo.lostoncampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.valtevo.lostoncampus.database.contentprovider.PoiContentProvider;
import com.valtevo.lostoncampus.setup.Setup;
import com.valtevo.lostoncampus.util.PreferencesUtil;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void launcherOpensSetupForNewUserAndHomeForSignedUpUser() {
		HomeActivity first = Robolectric.buildActivity(HomeActivity.class).create().get();
		assertTrue(first.isFinishing());
		assertEquals(Setup.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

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
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PreferencesUtil.isCampusInDatabase(context, 1);
			}
		});
		Cursor cursor = context.getContentResolver().query(PoiContentProvider.POI_CONTENT_URI, null, null, null, null);
		assertEquals(12, cursor.getCount());
		cursor.close();
	}
}
