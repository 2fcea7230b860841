// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm): registration gives a stable local id.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {

	private final Context mContext;

	private GoogleCloudMessaging(Context pContext) {
		mContext = pContext.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context pContext) {
		return new GoogleCloudMessaging(pContext);
	}

	/**
	 * @return a registration id that stays the same for this app and these senders
	 */
	public String register(String... pSenderIds) throws IOException {
		StringBuilder source = new StringBuilder(mContext.getPackageName());
		for (int i = 0; i < pSenderIds.length; i++) {
			source.append(':').append(pSenderIds[i]);
		}
		try {
			// Hashed locally; real GCM gets the id from Google's servers.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(source.toString().getBytes("UTF-8"));
			StringBuilder id = new StringBuilder("APA91b");
			for (int i = 0; i < digest.length; i++) {
				id.append(String.format("%02x", digest[i]));
			}
			return id.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
