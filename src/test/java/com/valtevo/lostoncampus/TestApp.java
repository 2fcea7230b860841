package com.valtevo.lostoncampus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.valtevo.lostoncampus.backend.Backend;
import com.valtevo.lostoncampus.options.Campus;
import com.valtevo.lostoncampus.server.ServerRunner;
import com.valtevo.lostoncampus.server.poi.IGetPoiListener;
import com.valtevo.lostoncampus.server.poi.ServerPoiRunner;
import com.valtevo.lostoncampus.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** Shared steps of the tests: the backend stand-in, a signed-up user and a downloaded campus. */
public class TestApp {

	/** Starts the backend stand-in (once per JVM) with nothing stored. */
	public static Backend backend() {
		Backend backend = Backend.start();
		// start returns the backend shared by the whole JVM, which still holds data from earlier
		// tests, so it is reset every time.
		backend.reset();
		return backend;
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	public static void idleUntil(Callable<Boolean> pCondition) throws Exception {
		// 15 s deadline. The 20 ms sleep lets background threads run and post results before the
		// main looper is idled again.
		long end = System.currentTimeMillis() + 15000;
		while (!pCondition.call()) {
			// A timeout shows up as an assertion failure, not a hang.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the app's background tasks to finish, so that none of them reaches the next test. */
	public static void settle() throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
				// A queued AsyncTask has not started yet, so the active count alone misses it. The
				// queue and the app's own executor are checked too.
				return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && LostOnCampusApplication.getExecutor().getActiveCount() == 0;
			}
		});
		// Runs the results posted by the last tasks to finish.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs a student up on the stand-in's campus with the given index (0: the first supported one). */
	public static void signUp(final Context pContext, int pCampus) throws Exception {
		ArrayList<Campus> campuses = ServerRunner.getAllCampusWithSupport();
		// Campus and name are stored before createUser, which is passed the campus id read back
		// from preferences.
		PreferencesUtil.setCampus(pContext, campuses.get(pCampus));
		PreferencesUtil.setFirstName(pContext, "Ada");
		ServerRunner.createUser(pContext, "Ada", "", "ada@uni.example", -1, "" + PreferencesUtil.getCampusId(pContext), "Student", "", "", "0", new ServerRunner.ICreateUserListener() {
			public void onUserCreated(String pKeyhash, long pLocid) {
				PreferencesUtil.setKeyHash(pContext, pKeyhash);
				PreferencesUtil.setLocId(pContext, pLocid);
			}

			public void onException(Exception pException) {
				throw new AssertionError(pException);
			}

			public void onServerError(int pErrorCode, String[] pErrorMessages) {
				throw new AssertionError(pErrorMessages[0]);
			}
		});
	}

	/** Downloads the signed-up user's campus into the app's database, as Home does. */
	public static void downloadCampus(final Context pContext) throws Exception {
		final boolean[] done = new boolean[1];
		ServerPoiRunner.getPoiForCampus(pContext, PreferencesUtil.getCampusId(pContext), new IGetPoiListener() {
			public void onGetPoiSuccess() {
				done[0] = true;
			}

			public void onGetPoiDbInsert(int pProgress, int pTotal) {
			}

			public void onGetPoiFail(int pErrorCode) {
				throw new AssertionError("download failed: " + pErrorCode);
			}
		});
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
	}
}
