// The host for the start command: runs the app's launcher activity under Robolectric against the
// backend stand-in and prints the text of the screen it shows.
package com.valtevo.lostoncampus.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtevo.lostoncampus.HomeActivity;
import com.valtevo.lostoncampus.backend.Backend;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	public static void main(String[] pArgs) {
		Backend.start();
		Result result = JUnitCore.runClasses(AppHost.class);
		for (int i = 0; i < result.getFailures().size(); i++) {
			System.out.println(result.getFailures().get(i).getTrace());
		}
		Backend.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).create();
		Activity activity = home.get();
		if (activity.isFinishing()) {
			Intent next = shadowOf(activity).getNextStartedActivity();
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		} else {
			home.start().postCreate(null).resume().visible();
		}
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View pView) {
		if (!pView.isShown()) {
			return;
		}
		if (pView instanceof TextView && ((TextView) pView).getText().length() > 0) {
			System.out.println(((TextView) pView).getText());
		}
		if (pView instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) pView;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
