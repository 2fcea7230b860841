/*
 * Sends a single vote to the server and downloads a campus's vote totals, each on its own
 * AsyncTask that ends by calling the given listener on the main thread. Voting posts form pairs
 * and hands the parsed JSON reply back to the caller. Vote retrieval stores the reply through
 * ContentWrapper.populateVotes and reports only success or an error code.
 */
package com.valtevo.lostoncampus.server.votes;

import android.content.Context;
import android.os.AsyncTask;

import com.valtevo.lostoncampus.database.ContentWrapper;
import com.valtevo.lostoncampus.server.ServerRunner;
import com.valtevo.lostoncampus.util.PreferencesUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerVoteRunner {
	public static final String SEND_VOTE_URL = "https://api.mapservice.example/vote";
	public static final String LOVE_URL = "https://api.mapservice.example/getvotes/campus";
	
	/**
	 * Posts the vote together with locid and keyhash read from preferences; any exception,
	 * including a parse failure of the reply, goes to onError instead of being mapped to an error
	 * code.
	 */
	public static void sendVote(final Context pContext, final long pPoiId, final int pVote, final ISendVoteListener pListener){
		AsyncTask<Void, Void, Void> sendVoteTask = new AsyncTask<Void, Void, Void>() {
			private JSONObject mResultObject;
			private Exception mException;
			// Set together with mException; onPostExecute branches on this flag alone.
			private boolean mExceptionCaught = false;
			@Override
			protected Void doInBackground(Void... params) {
				try{
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("vote", "" + pVote));
					nameValuePairs.add(new BasicNameValuePair("poi", "" + pPoiId));
					nameValuePairs.add(new BasicNameValuePair("locid", "" + PreferencesUtil.getLocId(pContext)));
					nameValuePairs.add(new BasicNameValuePair("keyhash", "" + PreferencesUtil.getKeyHash(pContext)));
                    mResultObject = new JSONObject(ServerRunner.postToServer(SEND_VOTE_URL, nameValuePairs));
				} catch (Exception e) {
					mExceptionCaught = true;
					mException = e;
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				if(mExceptionCaught){
					pListener.onError(mException);
				} else {
					pListener.onRequestComplete(mResultObject);
				}
				super.onPostExecute(result);
			}
		};
		sendVoteTask.execute();
	}
	
	public static void getCampusVotes(final Context pContext, final long pCampusID, final IRetrieveVoteListener pListener){
		AsyncTask<Void, Void, Void> getCampusVotesTask = new AsyncTask<Void, Void, Void>() {			
			private int mErrorCode = ServerRunner.ERROR_CODE_NONE;
			@Override
			protected Void doInBackground(Void... params) {
				// The campus id is appended with no separator, as in the POI download URL.
				String urlString = LOVE_URL + pCampusID;
				try {
                    JSONObject jsonRoot = new JSONObject(ServerRunner.getFromServer(urlString));
                    ContentWrapper.populateVotes(pContext, jsonRoot);
				} catch (MalformedURLException e){
					e.printStackTrace();
					mErrorCode = ServerRunner.ERROR_CODE_MALFORMED_URL;
				} catch (JSONException e){
					e.printStackTrace();
					mErrorCode = ServerRunner.ERROR_CODE_JSON;
				} catch (IOException e){
					e.printStackTrace();
					mErrorCode = ServerRunner.ERROR_CODE_IO;
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// A network or parse failure before populateVotes leaves stored votes untouched;
				// either way the listener gets exactly one callback.
				if(mErrorCode != ServerRunner.ERROR_CODE_NONE) {
					pListener.onRetrieveLoveFail(mErrorCode);
				} else {
					pListener.onSuccess();
				}
				super.onPostExecute(result);
			}
		};
		getCampusVotesTask.execute();
	}
}
