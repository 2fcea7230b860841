/*
 * Static helpers for the app backend: GET readers fetch campus lists, points of interest and vote
 * counts as JSON, and form-encoded POSTs handle account setup, votes and arbitrary endpoints. Most
 * methods run synchronously on the calling thread and throw I/O or JSON errors to the caller.
 * sendVote instead runs its request on an AsyncTask, and createUser reports through
 * ICreateUserListener callbacks. getAllCampusWithSupport merges two downloads into one sorted
 * list, and updatePointsOfInterestFromServer builds its URL from the last update time in
 * preferences.
 */
package com.valtevo.lostoncampus.server;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.valtevo.lostoncampus.database.DatabaseAdapter;
import com.valtevo.lostoncampus.options.Campus;
import com.valtevo.lostoncampus.server.votes.ISendVoteListener;
import com.valtevo.lostoncampus.util.PreferencesUtil;
import com.valtevo.lostoncampus.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerRunner {
	public static final String SETUP_URL = "http://api.app-backend.example/setup";
	public static final String CAMPUS_POI_URL = "http://api.app-backend.example/getpois/campus";
	public static final String DOWNLOAD_ALL_CAMPUS = "http://api.app-backend.example/getallcampuses";
	public static final String CAMPUS_POI_URL_UPDATE = "http://api.app-backend.example/getpois/campus#/YYYY/MM/DD/HH"; 
	public static final String SEND_VOTE_URL = "https://api.app-backend.example/vote";
	public static final String LOVE_URL = "http://api.app-backend.example/getvotes/campus";
	public static final String DOWNLOAD_SUPPORTED_CAMPUS = "http://api.app-backend.example/getvalidcampuses";
	
	/**
	 * Failure kinds as integers; NONE is -1, which leaves 0 for I/O errors.
	 */
	public static final int ERROR_CODE_NONE = -1;
	public static final int ERROR_CODE_IO = 0;
	public static final int ERROR_CODE_MALFORMED_URL = 1;
	public static final int ERROR_CODE_JSON = 2;
	public static final int ERROR_CODE_OOM = 3;
	
	/**
	 * The campus id is appended straight onto LOVE_URL, so id 12 requests the URL ending in
	 * campus12. The body is read one char at a time as UTF-8, and only its votes object is
	 * returned; a missing votes key raises JSONException.
	 */
	public static JSONObject getCampusPointsOfInterestVotes(long pCampusID) throws MalformedURLException,IOException,JSONException {
		String urlString = LOVE_URL + pCampusID;
		URL url = new URL(urlString);
		
		InputStreamReader is = new InputStreamReader(url.openStream(), "UTF-8");
		int ptr = 0;
		StringBuffer buffer = new StringBuffer();
		
		try {
		while((ptr = is.read()) != -1){
			buffer.append((char)ptr);
		}
		} finally {
			is.close();
		}

		JSONObject object = new JSONObject(buffer.toString());
		JSONObject results = object.getJSONObject("votes");
		return results;
		
	}
	
	/**
	 * Catches only OutOfMemoryError and retries while counter is 0 to 3, so at most four tries are
	 * made. After the fourth failure it returns null, while any other exception leaves at once.
	 */
	public static JSONArray getCampusPointsOfInterest(String pUrl) throws MalformedURLException,IOException,JSONException {
		int counter = 0;
		while(counter <= 3) {
			try {
				URL url = new URL(pUrl);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				try {
				InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[2048];
		        int n;
		        while((n = in.read(buf)) >= 0) {
		            baos.write(buf, 0, n);
		        }
		        byte[] content = baos.toByteArray();
		        // The String constructor without a charset decodes with the platform default.
		        JSONObject results = new JSONObject(new String(content));
		        if (results.optJSONObject("poi") != null){
		        }
		        // Throws JSONException when poi is missing or is not an array.
		        return results.getJSONArray("poi");
				} finally {
					urlConnection.disconnect();
				}
			} catch(OutOfMemoryError e) {
				System.gc();
				Log.e("LostOnCampus", "Out Of Memory. Failed "+counter + " times");
				counter++;
			}
		}
		return null;
		
	}
	
	/**
	 * Unlike the other readers, this expects the whole body to be a top-level JSON array.
	 */
	public static JSONArray getAllCampus() throws MalformedURLException,IOException,JSONException {
		URL url = new URL(DOWNLOAD_ALL_CAMPUS);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		try {
		InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[2048];
        int n;
        while((n = in.read(buf)) >= 0) {
            baos.write(buf, 0, n);
        }
        byte[] content = baos.toByteArray();
        JSONArray results = new JSONArray(new String(content));
        return results;
		} finally {
			urlConnection.disconnect();
		}
	}
	
	public static JSONArray getSupportedCampus() throws MalformedURLException,IOException,JSONException {
		String response =  fetchServerContent(DOWNLOAD_SUPPORTED_CAMPUS);
		JSONArray results = new JSONArray(response);
		return results;
	}
	
	/**
	 * Reads the full body into memory through a 2048-byte buffer and returns it as text, and the
	 * connection is disconnected whether it returns or throws.
	 */
	public static String fetchServerContent(String pUrl) throws MalformedURLException,IOException,JSONException {
		URL url = new URL(pUrl);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		try {
		InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[2048];
        int n;
        while((n = in.read(buf)) >= 0) {
            baos.write(buf, 0, n);
        }
        byte[] content = baos.toByteArray();
        return new String(content);
		} finally {
			urlConnection.disconnect();
		}
	}
	
	/**
	 * Each supported campus replaces every entry in the full list that has the same id and is
	 * marked supported; one with no match is appended. The list is then sorted supported first,
	 * then by institution name ignoring case, e.g. full [Beta 1, Alpha 2] and supported [Gamma 3]
	 * give [Gamma, Alpha, Beta].
	 */
	public static ArrayList<Campus> getAllCampusWithSupport() throws MalformedURLException,IOException,JSONException {
		ArrayList<Campus> supportedCampuses = Campus.fromJSON(getSupportedCampus());
		ArrayList<Campus> allCampuses = Campus.fromJSON(getAllCampus());
		for(Campus lCampus : supportedCampuses) {
			boolean found = false;
			for(int lcounter=0; lcounter < allCampuses.size(); lcounter++) {
				if(allCampuses.get(lcounter).getCampusId() == lCampus.getCampusId()) {
					allCampuses.set(lcounter, lCampus);
					// After set, this index holds lCampus itself, so the flag lands on the
					// supported object.
					allCampuses.get(lcounter).setSupported(true);
					found = true;
				}
			}
			if(!found) {
				lCampus.setSupported(true);
				allCampuses.add(lCampus);
			}
		}
		Comparator<Campus> supportedAlphabetical = new Comparator<Campus>() {

			@Override
			public int compare(Campus lhs, Campus rhs) {
				if(lhs.isSupported() && !rhs.isSupported()) return -1;
				else if(!lhs.isSupported() && rhs.isSupported()) return 1;
				return lhs.getInstitutionName().compareToIgnoreCase(rhs.getInstitutionName());
			}
			
		};
		Collections.sort(allCampuses,supportedAlphabetical);
		return allCampuses;
		
		
	}
	
	/**
	 * The URL is the campus id followed by /year/month/day/hour of the stored last update time.
	 * The month is Calendar.MONTH plus one because that field counts from zero, and month, day and
	 * hour pass through Util.getDoubleDigitNum.
	 */
	public static void updatePointsOfInterestFromServer(long pCampusId,Context pContext) throws MalformedURLException,IOException,JSONException  {
		long time = PreferencesUtil.getLastUpdateTime(pContext);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		
		String Url = CAMPUS_POI_URL+pCampusId+"/"+c.get(Calendar.YEAR)+"/"+
				Util.getDoubleDigitNum(c.get(Calendar.MONTH)+1)+"/"+Util.getDoubleDigitNum(c.get(Calendar.DAY_OF_MONTH))
				+"/"+Util.getDoubleDigitNum(c.get(Calendar.HOUR_OF_DAY));
		// Can be null when every OutOfMemoryError retry fails.
		JSONArray results = getCampusPointsOfInterest(Url);
		DatabaseAdapter dba = Util.getDatabaseAdapter(pContext);
		dba.open();
        
        
        
        dba.close();
		// Stored only after the fetch succeeds; an exception above keeps the old time, so the next
		// call asks for the same period again.
		PreferencesUtil.setLastUpdateTime(pContext, System.currentTimeMillis());
    }
	
	/**
	 * createUser reports its outcome through these methods on its own calling thread.
	 */
	public interface ICreateUserListener {
		public void onUserCreated(String pKeyhash,long pLocid);
		
		public void onException(Exception pException);
		
		public void onServerError(int pErrorCode,String[] pErrorMessages);
	}
	/**
	 * Posts the sign-up form synchronously and always returns null, so the result reaches the
	 * caller only through pListener. A null pLastName, pBAOS, pBAOS2 or pYearStarted raises
	 * NullPointerException inside the try, which ends in onException.
	 */
	public static JSONObject createUser(final Context pContext,String pFirstName, String pLastName, String pEmail, int pGender,String pCampusId, String pStudentType, String pBAOS, 
			String pBAOS2, String pYearStarted,final ICreateUserListener pListener) {
		HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(SETUP_URL);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("firstname",pFirstName));
			// An empty last name is sent as a single space rather than as an empty value.
			if(pLastName.equals("")) {
				pLastName = " ";
			}
			nameValuePairs.add(new BasicNameValuePair("familyname", pLastName));
			nameValuePairs.add(new BasicNameValuePair("email", pEmail));
			// Gender -1 omits the field, 0 sends Male and any other value sends Female.
			if(pGender != -1) {
				if(pGender == 0) {
					nameValuePairs.add(new BasicNameValuePair("gender", "Male"));
				}
				else {
					nameValuePairs.add(new BasicNameValuePair("gender", "Female"));
				}
			}
			nameValuePairs.add(new BasicNameValuePair("campusid", pCampusId));
			nameValuePairs.add(new BasicNameValuePair("studenttype", pStudentType));
			if(!pBAOS.equals("")) {
				nameValuePairs.add(new BasicNameValuePair("baos1", pBAOS));
			}
			if(!pBAOS2.equals("")) {
				nameValuePairs.add(new BasicNameValuePair("baos2", pBAOS2));
			}
			// The year text "0" leaves the field out, just as empty study fields are left out
			// above.
			if(!pYearStarted.equals("0")) {
				nameValuePairs.add(new BasicNameValuePair("enrolledyear", pYearStarted));
			}
			// Settings.Secure.ANDROID_ID identifies the device, and the Android API level is sent
			// under the iosversion key.
			nameValuePairs.add(new BasicNameValuePair("device_token",Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID)));
			nameValuePairs.add(new BasicNameValuePair("devicemodel",getDeviceName()));
			nameValuePairs.add(new BasicNameValuePair("iosversion",android.os.Build.VERSION.SDK_INT+""));
			// getPackageInfo can throw NameNotFoundException, which the catch below passes to
			// onException.
			nameValuePairs.add(new BasicNameValuePair("locversion",pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionName));
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			String result = EntityUtils.toString(response.getEntity());
			JSONObject responseObject = new JSONObject(result);
			// has() is checked first because getInt throws when the key is absent; a positive
			// count copies errormessage into a String array for onServerError with code 0.
			if(responseObject.has("errors") && responseObject.getInt("errors") > 0) {
				JSONArray errors = responseObject.getJSONArray("errormessage");
				// The tracker's context is set before getTracker is used to log the failed request
				// along with the raw reply.
				EasyTracker.getInstance().setContext(pContext);
				String[] errorMessages = new String[errors.length()];
		        for(int i=0; i<errors.length(); i++) {
		        	errorMessages[i] = errors.getString(i);
		        }
		        pListener.onServerError(0,errorMessages);
				EasyTracker.getTracker().trackEvent("create_user", "request",result, 0L);
				return null;
			}
			// A success reply must hold locuser with keyhash and locid; otherwise the
			// JSONException goes to onException.
			JSONObject userObject = responseObject.getJSONObject("locuser");
			pListener.onUserCreated(userObject.getString("keyhash"), userObject.getLong("locid"));
		}catch(Exception e) {
			pListener.onException(e);
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	/**
	 * Drops the manufacturer when the model already begins with it, a check that is
	 * case-sensitive: manufacturer abc with model Z1 gives Abc Z1, and model abc Z1 also gives Abc
	 * Z1 without repeating the name.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Upper-cases only the first character and leaves the rest unchanged; null or empty input
	 * gives an empty string.
	 */
	private static String capitalize(String s) {
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	} 
	
	/**
	 * Posts vote, poi, locid and keyhash on an AsyncTask. On the UI thread it hands the parsed
	 * reply to onRequestComplete, or any exception, including a non-JSON reply, to onError. Any
	 * error fields inside the reply are left for the listener to check.
	 */
	public static void sendVote(final Context pContext, final long pPoiId, final int pVote, final ISendVoteListener pListener) {
		AsyncTask<Void,Void,Void> sendVoteTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try{
					
				HttpClient httpclient = new DefaultHttpClient();
			    HttpPost httppost = new HttpPost(SEND_VOTE_URL);
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("vote", pVote + ""));
			    nameValuePairs.add(new BasicNameValuePair("poi", pPoiId + ""));
			    nameValuePairs.add(new BasicNameValuePair("locid", PreferencesUtil.getLocId(pContext) +""));
			    // Concatenating with an empty string turns a null key hash into the text null.
			    nameValuePairs.add(new BasicNameValuePair("keyhash", PreferencesUtil.getKeyHash(pContext)+""));
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
					// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				String result = EntityUtils.toString(response.getEntity());
				mResultObject = new JSONObject(result);
				
				} catch(Exception e) {
					mExceptionCaught = true;
					mException = e;
					e.printStackTrace();
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(mExceptionCaught) {
					pListener.onError(mException);
				} else {
					pListener.onRequestComplete(mResultObject);
				}
				super.onPostExecute(result);
			}
			// Written in doInBackground and read in onPostExecute, these fields carry the outcome
			// across threads.
			private Exception mException;
			private boolean mExceptionCaught = false;
			private JSONObject mResultObject;
			
			
		};
		
		sendVoteTask.execute();
		
	}
	
	/**
	 * Synchronous form-encoded POST that returns the response body whatever the HTTP status;
	 * IOException covers both encoding and transport failures.
	 */
	public static String postToServer(String pUrl, List<NameValuePair> pPostParams) throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(pUrl);
		httppost.setEntity(new UrlEncodedFormEntity(pPostParams));
		HttpResponse response = httpclient.execute(httppost);
		return EntityUtils.toString(response.getEntity());
	}
	
	/**
	 * Uses the same read loop as fetchServerContent but declares OutOfMemoryError, which buffering
	 * a very large body in memory can raise.
	 */
	public static String getFromServer(String pUrl) throws MalformedURLException,IOException, OutOfMemoryError{
		URL url = new URL(pUrl);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		try {
		InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[2048];
        int n;
        while((n = in.read(buf)) >= 0) {
            baos.write(buf, 0, n);
        }
        byte[] content = baos.toByteArray();
        return new String(content);
		} finally {
			urlConnection.disconnect();
		}
	}
	
}
