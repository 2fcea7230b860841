package com.valtevo.lostoncampus.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valtevo.lostoncampus.server.ServerRunner;
import com.valtevo.lostoncampus.util.PreferencesUtil;
import com.valtevo.lostoncampus.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/** Push registration through Google Cloud Messaging. */
public class NewPushUtils {

	/**
	 * Request code the error dialog hands back to the activity's onActivityResult.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String PROPERTY_REG_ID = "pGcmRegistrationId";
	private static final String PROPERTY_APP_VERSION = "pGcmRegistrationVersion";

	/**
	 * @return true if Google Play services can be used; if not and the user
	 *         can fix it, shows the dialog that does
	 */
	public static boolean checkPlayServices(Activity pActivity) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(pActivity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, pActivity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			// False both when the dialog is shown and when the user cannot resolve the error.
			return false;
		}
		return true;
	}

	/** @return the stored registration id, or "" if there is none for this app version */
	public static String getRegistrationId(Context pContext) {
		// With no stored version the default Integer.MIN_VALUE matches no versionCode, so "" is
		// returned.
		SharedPreferences prefs = PreferencesUtil.getPrefs(pContext);
		// an id from another app version may no longer be valid
		if (prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != Util.getAppVersion(pContext)) {
			return "";
		}
		return prefs.getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Registers with GCM on a background thread, stores the new id and sends
	 * it to the server if it differs from pRegId (the id held so far).
	 */
	public static void registerInBackground(final Context pContext, final String pRegId) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// register blocks on the network, so it must stay on the background thread.
					String regId = GoogleCloudMessaging.getInstance(pContext).register(PushUtils.SENDER_ID);
					// The id and current version are stored before sending, so a failed send still
					// leaves the id stored.
					storeRegistrationId(pContext, regId);
					// Only a changed id is sent; getting back the id already held sends nothing.
					if (!regId.equals(pRegId)) {
						sendRegistrationIdToBackend(pContext, regId);
					}
				} catch (IOException e) {
					Log.e("LostOnCampus", "GCM registration failed: " + e.getMessage());
				}
				return null;
			}
		};
		task.execute();
	}

	private static void storeRegistrationId(Context pContext, String pRegId) {
		SharedPreferences.Editor editor = PreferencesUtil.getPrefs(pContext).edit();
		editor.putString(PROPERTY_REG_ID, pRegId);
		editor.putInt(PROPERTY_APP_VERSION, Util.getAppVersion(pContext));
		// commit writes synchronously, which is acceptable on this background thread.
		editor.commit();
	}

	/** Sends the id to the push server; call it off the UI thread. An empty id is not sent. */
	public static void sendRegistrationIdToBackend(Context pContext, String pRegId) {
		// pRegId must not be null.
		if (pRegId.equals("")) {
			return;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("regId", pRegId));
		try {
			ServerRunner.postToServer(PushUtils.PUSH_URL, params);
		} catch (IOException e) {
			Log.e("LostOnCampus", "Could not send the push id: " + e.getMessage());
		}
	}
}
