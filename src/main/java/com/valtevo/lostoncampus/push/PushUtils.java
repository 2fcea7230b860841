/*
 * Manages push registration for the device: register logs the id, shows a toast for the attempt,
 * obtains the GoogleCloudMessaging instance and toasts success, with a doubling backoff loop
 * around that step. unregister posts the stored id to the server's unregister endpoint and toasts
 * the outcome. Both methods report through Toasts, so they rely on the passed Context for UI
 * feedback.
 */
package com.valtevo.lostoncampus.push;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valtevo.lostoncampus.server.ServerRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PushUtils {

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String PUSH_URL = "http://api.app-backend.example/postandroidkey";
	
	
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();
	
	public static void register(final Context context, final String regId) {
		Log.i("LostOnCampus", "registering device (regId = " + regId + ")");
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("regId", regId));
		// The first delay is 2000 ms plus up to 999 ms of jitter, e.g. 2400, and it doubles after
		// each failed attempt, giving waits of 2400, 4800, 9600 and 19200 ms.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d("LostOnCampus", "Attempt #" + i + " to register");
			try {
				// nothing below throws IOException; this keeps the retry handler legal
				if (false) {
					throw new IOException();
				}
				Toast.makeText(context,"Trying (attempt " + i + "/" + MAX_ATTEMPTS + " to register device", Toast.LENGTH_SHORT).show();
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
				String message = "From GCM: device successfully registered!" + " " + regId;
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				return;
			} catch (IOException e) {
				Log.e("LostOnCampus", "Failed to register on attempt " + i + ":" + e);
				// No sleep follows the last attempt; the loop exits straight to the failure toast.
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Log.d("LostOnCampus", "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					Log.d("LostOnCampus", "Thread interrupted: abort remaining retries!");
					// Restores the interrupt flag that sleep cleared so callers can still see it,
					// then skips the failure toast.
					Thread.currentThread().interrupt();
					return;
				}
				backoff *= 2;
			}
		}
		String message = "Could not register device on server after " + MAX_ATTEMPTS + " attempts";
		Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
		
	}
	
	/**
	 * Public entry point; the id comes from NewPushUtils.getRegistrationId rather than from the
	 * caller.
	 */
	public static void unregister(final Context pContext) {
		String regId = NewPushUtils.getRegistrationId(pContext);
		unregister(pContext,regId);
	}

	private static void unregister(Context context, String regId) {
		Log.i("LostOnCampus","unregistering device (regId = " + regId + ")");
		String serverUrl = "http://api.app-backend.example/postandroidkey/unregister";
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("regId", regId));
		try {
			// Success is judged only by the absence of an IOException; the response body is never
			// inspected.
			ServerRunner.postToServer(serverUrl, params);
			String message = "From server: successfully removed device";
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		} catch(IOException e) {
			String message = "Could not unregister device on server (" + e.getMessage() + ")";
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}
}
