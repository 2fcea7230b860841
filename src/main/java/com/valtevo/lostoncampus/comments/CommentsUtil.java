/*
 * Fetches pages of comments for a place or a whole campus, and posts new comments, all through the
 * single helper requestComments. With no post parameters it sends a GET, otherwise a POST. Either
 * reply is read as a JSON object whose "comments" array is parsed into Comment objects. Failures
 * are caught on the background thread and stored as one of ServerRunner's error codes.
 * onPostExecute then calls onComplete or onFail on the UI thread.
 */
package com.valtevo.lostoncampus.comments;

import android.content.Context;
import android.os.AsyncTask;

import com.valtevo.lostoncampus.server.ServerRunner;
import com.valtevo.lostoncampus.util.PreferencesUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Fetches and sends comments; listeners are called on the UI thread. */
public class CommentsUtil {

	private static final String GET_COMMENTS_URL = "http://api.app-backend.example/getcomments/";
	private static final String SEND_COMMENT_URL = "https://api.app-backend.example/comment";

	public interface IOnGetCommentsListener {
		public void onComplete(ArrayList<Comment> pComments);

		/** @param pErrorCode one of ServerRunner's ERROR_CODE_* */
		public void onFail(int pErrorCode);
	}

	/**
	 * Redeclares onComplete with the same signature only to document what its list holds for a
	 * send.
	 */
	public interface IOnSendCommentListener extends IOnGetCommentsListener {
		/** @param pComments the sent comment, as the server stored it */
		public void onComplete(ArrayList<Comment> pComments);
	}

	/** Gets a page of a place's comments older than pBeforeId (-1: the newest). */
	public static void getComments(Context pContext, long pPoiId, long pBeforeId, IOnGetCommentsListener pListener) {
		// The subject for place 42 is "poi42", appended to the comments base URL by getPageUrl.
		requestComments(getPageUrl("poi" + pPoiId, pBeforeId), null, pListener);
	}

	/** Gets a page of the whole campus's comments older than pBeforeId (-1: the newest). */
	public static void getCampusComments(Context pContext, long pCampusId, long pBeforeId,
			IOnGetCommentsListener pListener) {
		requestComments(getPageUrl("campus" + pCampusId, pBeforeId), null, pListener);
	}

	public static void sendComment(Context pContext, long pPoiId, String pComment, IOnSendCommentListener pListener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The sender is identified by the loc id and key hash stored in preferences; the server's
		// reply is parsed like a page of comments.
		params.add(new BasicNameValuePair("locid", PreferencesUtil.getLocId(pContext) + ""));
		params.add(new BasicNameValuePair("keyhash", PreferencesUtil.getKeyHash(pContext)));
		params.add(new BasicNameValuePair("poi", pPoiId + ""));
		params.add(new BasicNameValuePair("comment", pComment));
		requestComments(SEND_COMMENT_URL, params, pListener);
	}

	/**
	 * For subject "campus7" and pBeforeId 120, this appends "campus7/before120" to the base URL;
	 * -1 leaves off the "/before" part and asks for the newest page.
	 */
	private static String getPageUrl(String pSubject, long pBeforeId) {
		String url = GET_COMMENTS_URL + pSubject;
		if (pBeforeId != -1) {
			url += "/before" + pBeforeId;
		}
		return url;
	}

	/** GETs pUrl, or POSTs pPostParams to it, and reads the "comments" of the reply. */
	private static void requestComments(final String pUrl, final List<NameValuePair> pPostParams,
			final IOnGetCommentsListener pListener) {
		AsyncTask<Void, Void, ArrayList<Comment>> task = new AsyncTask<Void, Void, ArrayList<Comment>>() {
			// Each task has its own code; doInBackground writes it and onPostExecute reads it, and
			// AsyncTask makes the write visible to the UI thread.
			private int mErrorCode = ServerRunner.ERROR_CODE_NONE;

			@Override
			protected ArrayList<Comment> doInBackground(Void... params) {
				// If parsing fails partway through the array, this partly filled list still comes
				// back, but the error code routes it to onFail.
				ArrayList<Comment> comments = new ArrayList<Comment>();
				try {
					String response;
					if (pPostParams == null) {
						response = ServerRunner.getFromServer(pUrl);
					} else {
						response = ServerRunner.postToServer(pUrl, pPostParams);
					}
					JSONArray array = new JSONObject(response).getJSONArray("comments");
					for (int i = 0; i < array.length(); i++) {
						comments.add(new Comment(array.getJSONObject(i)));
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					mErrorCode = ServerRunner.ERROR_CODE_MALFORMED_URL;
				} catch (IOException e) {
					e.printStackTrace();
					mErrorCode = ServerRunner.ERROR_CODE_IO;
				} catch (JSONException e) {
					e.printStackTrace();
					mErrorCode = ServerRunner.ERROR_CODE_JSON;
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					mErrorCode = ServerRunner.ERROR_CODE_OOM;
				}
				return comments;
			}

			@Override
			protected void onPostExecute(ArrayList<Comment> result) {
				if (mErrorCode == ServerRunner.ERROR_CODE_NONE) {
					pListener.onComplete(result);
				} else {
					pListener.onFail(mErrorCode);
				}
			}
		};
		task.execute();
	}
}
