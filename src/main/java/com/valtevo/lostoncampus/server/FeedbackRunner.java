/*
 * Sends a user's feedback about a point of interest to the feedback endpoint on a background
 * AsyncTask and reports the outcome to an IFeedbackListener on the UI thread. doInBackground
 * records any failure in two fields of the task, and onPostExecute reads them to choose between
 * onFail and onSuccess.
 */
package com.valtevo.lostoncampus.server;

import android.content.Context;
import android.os.AsyncTask;

import com.valtevo.lostoncampus.util.PreferencesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackRunner {

	private final static String FEEDBACK_URL = "https://api.app-backend.example/feedback";
			
	public static void sendFeedback(final Context pContext, final long pPoiId, final String pFeedback, final IFeedbackListener pListener) {
		AsyncTask<Void,Void,Void> feedbackTask = new AsyncTask<Void,Void,Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Null or empty feedback fails before any network call, and both cases use the
					// same message.
					if(pFeedback == null) {
						mExceptionCaught = true;
						mErrorMessage = "No feedback to send";
						return null;
					}
					else if(pFeedback.equals("")) {
						mExceptionCaught = true;
						mErrorMessage = "No feedback to send";
						return null;
					}
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        		// The stored loc id and key hash identify the user alongside the feedback, and
	        		// the numeric ids are sent as decimal text.
	        		nameValuePairs.add(new BasicNameValuePair("locid", PreferencesUtil.getLocId(pContext)+""));
	        		nameValuePairs.add(new BasicNameValuePair("keyhash", PreferencesUtil.getKeyHash(pContext)));
	        		nameValuePairs.add(new BasicNameValuePair("poi", pPoiId +""));
	        		nameValuePairs.add(new BasicNameValuePair("feedback", pFeedback));
					JSONObject reply = new JSONObject(ServerRunner.postToServer(FeedbackRunner.FEEDBACK_URL, nameValuePairs));
					// optInt yields 0 when errors is absent, so a reply without that key counts as
					// success.
					if(reply.optInt("errors") > 0) {
						mExceptionCaught = true;
						mErrorMessage = "Unable to send feedback at this time. Try again later";
					}
				} catch (IOException e) {
					e.printStackTrace();
					mExceptionCaught = true;
					mErrorMessage = "No internet connection. Try again later";
				} catch (JSONException e) {
					e.printStackTrace();
					mExceptionCaught = true;
					mErrorMessage = "Unable to send feedback at this time. Try again later";
				}
				return null;
			}

			
			@Override
			protected void onPostExecute(Void result) {
				if(mExceptionCaught) {
					pListener.onFail(mErrorMessage);
				} else {
					pListener.onSuccess();
				}
			}
			
			// Shared between doInBackground and onPostExecute; if the flag is still false at the
			// end, the send succeeded.
			private boolean mExceptionCaught = false;
			private String mErrorMessage = "";
			
			
		};
		
		feedbackTask.execute();
	}
	
	
	
}
