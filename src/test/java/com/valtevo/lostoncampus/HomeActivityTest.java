package com.valtevo.lostoncampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.valtevo.lostoncampus.setup.Setup;
import com.valtevo.lostoncampus.util.PreferencesUtil;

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
}
