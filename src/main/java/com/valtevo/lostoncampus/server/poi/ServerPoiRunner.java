/*
 * Downloads a campus's points of interest on a background AsyncTask and stores them through
 * ContentWrapper. It offers either a full fetch or an incremental update keyed by the last update
 * time kept in preferences. Each call builds a fresh task whose doInBackground records any failure
 * in an error-code field, which onPostExecute reads on the main thread to pick the failure or
 * success callback. Both flows get a DatabaseAdapter first and close it in finally, and a full
 * fetch stores the last update time that the update flow later reads.
 */
package com.valtevo.lostoncampus.server.poi;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.valtevo.lostoncampus.database.ContentWrapper;
import com.valtevo.lostoncampus.database.DatabaseAdapter;
import com.valtevo.lostoncampus.server.ServerRunner;
import com.valtevo.lostoncampus.util.PreferencesUtil;
import com.valtevo.lostoncampus.util.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServerPoiRunner {
	public static final String URL_GET_POI = "https://api.mapservice.example/getpois/campus";
	/**
	 * Full fetch: the campus id is appended straight onto URL_GET_POI with no separator, so id 12
	 * adds the digits "12". The listener is called unconditionally in onPostExecute, so it must
	 * not be null.
	 */
	public static void getPoiForCampus(final Context pContext, final long pCampusId, final IGetPoiListener pListener){
		
		AsyncTask<Void, Void, Void> getPoiTask = new AsyncTask<Void, Void, Void>() {
			// Stays ERROR_CODE_NONE unless one of the catch blocks below overwrites it.
			private int mErrorCode = ServerRunner.ERROR_CODE_NONE;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected Void doInBackground(Void... params) {
				DatabaseAdapter dba = Util.getDatabaseAdapter(pContext);
				try {
					String response = ServerRunner.getFromServer(URL_GET_POI + pCampusId);
					JSONObject jsonRoot = new JSONObject(response);
					JSONArray array = jsonRoot.getJSONArray("poi");

					ContentWrapper.addPointsOfInterest(pContext, array, pListener);
					// Campus and timestamp are saved only after the insert returns, so any
					// exception above leaves the previous values in place.
					PreferencesUtil.setCampusInDatabase(pContext, pCampusId);
					PreferencesUtil.setLastUpdateTime(pContext, System.currentTimeMillis());
				} catch (MalformedURLException e){
					e.printStackTrace();
					mErrorCode = ServerRunner.ERROR_CODE_MALFORMED_URL;
				} catch (JSONException e){
					e.printStackTrace();
					mErrorCode = ServerRunner.ERROR_CODE_JSON;
				} catch (IOException e){
					e.printStackTrace();
					mErrorCode = ServerRunner.ERROR_CODE_IO;
				} catch (OutOfMemoryError e){
					e.printStackTrace();
					mErrorCode = ServerRunner.ERROR_CODE_OOM;
				} finally {
					// Runs whether or not an exception was caught; the close is skipped when no
					// adapter was returned or its database is already closed.
					if(dba!=null){
						if(dba.isDatabaseOpen()){
							dba.close();
						}
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread after doInBackground, so listener callbacks may touch
				// the UI.
				if(mErrorCode != ServerRunner.ERROR_CODE_NONE){
					pListener.onGetPoiFail(mErrorCode);
				} else {
					pListener.onGetPoiSuccess();
				}
				super.onPostExecute(result);
			}
		};
		getPoiTask.execute();
	}
	/**
	 * Incremental update: asks the server for changes since the stored last update time.
	 */
	public static void updatePoiForCampus(final Context pContext, final long pCampusId, final IUpdatePoiListener pListener){
		AsyncTask<Void, Void, Void> updatePoiTask = new AsyncTask<Void, Void, Void>() {
			private int mErrorCode = ServerRunner.ERROR_CODE_NONE;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected Void doInBackground(Void... params) {
				DatabaseAdapter dba = Util.getDatabaseAdapter(pContext);
				try {
					long time = PreferencesUtil.getLastUpdateTime(pContext);
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(time);
					// The path appends year, month, day and hour of the stored time in the
					// device's default time zone; Calendar.MONTH is zero-based, so January's 0
					// becomes 1 before padding.
					String Url = URL_GET_POI + pCampusId + "/" + c.get(Calendar.YEAR) + "/" + Util.getDoubleDigitNum(c.get(Calendar.MONTH)+1) + "/" + Util.getDoubleDigitNum(c.get(Calendar.DAY_OF_MONTH)) + "/" + Util.getDoubleDigitNum(c.get(Calendar.HOUR_OF_DAY));
					String pois = ServerRunner.getFromServer(Url);
					Log.e("LostOnCampus", "Url: " + Url);
					Log.e("LostOnCampus", "Response: " + pois);
					// A "poi" value of 0 means nothing changed since the last update
					if(!new JSONObject(pois).get("poi").equals(0)){
						JSONArray array = new JSONObject(pois).getJSONArray("poi");
						ContentWrapper.updatePointsOfInterest(pContext, array);
						// The timestamp advances only when changes were applied, so an unchanged
						// reply asks again from the same hour next time.
						PreferencesUtil.setLastUpdateTime(pContext, System.currentTimeMillis());
					}
				} catch (MalformedURLException e){
					e.printStackTrace();
					mErrorCode = ServerRunner.ERROR_CODE_MALFORMED_URL;
				} catch (JSONException e){
					e.printStackTrace();
					mErrorCode = ServerRunner.ERROR_CODE_JSON;
				} catch (IOException e) {
					mErrorCode = ServerRunner.ERROR_CODE_IO;
					e.printStackTrace();
				} finally {
					if(dba!=null){
						if(dba.isDatabaseOpen()){
							dba.close();
						}
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if(mErrorCode != ServerRunner.ERROR_CODE_NONE){
					pListener.onUpdatePoiFail(mErrorCode);
				} else {
					pListener.onUpdatePoiSuccess();
				}
				super.onPostExecute(result);
			}
		};
		updatePoiTask.execute();
	}
	
	private static boolean hasPois(String pData) throws JSONException{
		Object json = new JSONTokener(pData).nextValue();
		if (json instanceof JSONObject) {
		  return false;
		} else {
			return true;
		}
	}	
	
}
