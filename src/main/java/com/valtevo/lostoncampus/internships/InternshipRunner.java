/*
 * Fetches internship data on background threads and reports back through listener callbacks on the
 * main thread. getInternships fills the list URL with state and area slugs, GETs it and parses the
 * "results" array into InternshipListItems. getInternship POSTs an id and parses the "results"
 * object with Internship.fromJson. Each AsyncTask records its result or an error flag in
 * doInBackground, then onPostExecute calls exactly one of onSuccess or onFail.
 */
package com.valtevo.lostoncampus.internships;

import android.os.AsyncTask;

import com.valtevo.lostoncampus.server.ServerRunner;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class InternshipRunner {

	/**
	 * The two %s are filled with state then area, so "qld" and "it" become the last two path
	 * segments.
	 */
	private static final String INTERNSHIPS_URL = "http://api.internships.example/get-internships/%s/%s";
	private static final String INTERNSHIP_URL = "http://api.internships.example/get-internship";
	
	public static void getInternship(final long pInternshipId, final IInternshipListener pListener) {
		AsyncTask<Void, Void, Void> getInternshipTask = new AsyncTask<Void, Void, Void>() {

			// Written in doInBackground and read in onPostExecute, which AsyncTask runs on the
			// main thread after the background work ends.
			private boolean mError = false;
			private Internship internship;
			private String mErrorMessage;
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					List<NameValuePair> values = new ArrayList<NameValuePair>();
					// The id is sent as a form field named id, in decimal text.
					values.add(new BasicNameValuePair("id", ""+pInternshipId));
					String response = ServerRunner.postToServer(INTERNSHIP_URL, values);
					JSONObject resultsObject = new JSONObject(response);
					JSONObject internObject = resultsObject.getJSONObject("results");
					// fromJson catches its own JSON errors and returns null, so that case reaches
					// onSuccess with null rather than onFail.
					internship = Internship.fromJson(internObject);
				} catch (Exception e) {
					e.printStackTrace();
					mError = true;
					mErrorMessage = "An error occurred";
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (mError) {
					pListener.onFail(mErrorMessage);
				} else {
					pListener.onSuccess(internship);
				}

				super.onPostExecute(result);
			}

		};

		getInternshipTask.execute();
	}

	public static void getInternships(final String state, final String baos, final IInternshipListItemListener pListener) {
		AsyncTask<Void, Void, Void> getInternshipsTask = new AsyncTask<Void, Void, Void>() {

			private boolean mExceptionCaught = false;
			private String mErrorMessage = "";
			private ArrayList<InternshipListItem> mInternships;
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String response = ServerRunner.getFromServer(String.format(INTERNSHIPS_URL, state, baos));
					JSONObject outerJson = new JSONObject(response);
					JSONArray data = outerJson.getJSONArray("results");
					// Bad individual entries are dropped by getInternships, so success may bring
					// fewer items than the server sent.
					mInternships = InternshipListItem.getInternships(data);
				} catch (Exception e) {
					e.printStackTrace();
					mExceptionCaught = true;
					mErrorMessage = "An error occurred";
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (mExceptionCaught) {
					pListener.onFail(mErrorMessage);
				} else {
					pListener.onSuccess(mInternships);
				}
			}

		};

		getInternshipsTask.execute();
	}
}
