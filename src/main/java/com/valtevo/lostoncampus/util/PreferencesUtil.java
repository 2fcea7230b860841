/*
 * Keeps the user's profile, chosen campus and app bookkeeping values as key/value pairs in one
 * named preferences file. Each getter supplies its own default when a key is absent. Every
 * accessor goes through getPrefs, so all reads and writes hit the same store in the same mode.
 * Writers open an editor, put their values and commit synchronously. setCampus spreads a Campus
 * over several keys and resets the database marker that isCampusInDatabase and setCampusInDatabase
 * share.
 */
package com.valtevo.lostoncampus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import com.google.android.maps.GeoPoint;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.options.Campus;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * This class handles the Preferences utilities for Lost on Campus.
 */
public class PreferencesUtil {

	/**
	 * File name shared by every accessor here; values saved under another name are not seen by
	 * these methods.
	 */
	public static final String PREF_NAME = "LOC_PREFS";
	
	

	/**
	 * True from API level 11 upward; getPrefs uses it to choose multi-process mode over private
	 * mode.
	 */
	public static boolean requiresMultiMode() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static String getFirstName(Context pContext) {
		return getPrefs(pContext).getString("pFirstName", "");
	}

	public static SharedPreferences getPrefs(Context pContext) {
		SharedPreferences prefs;
		// MODE_MULTI_PROCESS makes the platform check the file for changes written by other
		// processes of the app; older levels get MODE_PRIVATE.
		if (requiresMultiMode())
			prefs = pContext.getSharedPreferences(PREF_NAME,
					Context.MODE_MULTI_PROCESS);
		else
			prefs = pContext.getSharedPreferences(PREF_NAME,
					Context.MODE_PRIVATE);
		return prefs;
	}

	public static void setFirstName(Context pContext, String pFirstName) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		editor.putString("pFirstName", pFirstName);
		// commit writes to disk before returning and reports success as a boolean, which is
		// ignored here and in the other setters.
		editor.commit();
	}

	public static String getLastName(Context pContext) {
		return getPrefs(pContext).getString("pLastName", "");
	}

	public static void setLastName(Context pContext, String pLastName) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		editor.putString("pLastName", pLastName);
		editor.commit();
	}

	public static String getEmail(Context pContext) {
		return getPrefs(pContext).getString("pEmail", "lostoncampus@example.com");
	}

	public static void setEmail(Context pContext, String pEmail) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		editor.putString("pEmail", pEmail);
		editor.commit();
	}

	public static void setCampus(Context pContext, Campus pCampus) {
		// Each setter below commits on its own, so a failure partway through leaves the earlier
		// campus keys already updated.
		setCampusId(pContext, pCampus.getCampusId());
		setCampusShortName(pContext, pCampus.getInstitutionShortName());
		setCampusCampusName(pContext, pCampus.getCampusName());
		// Done before the location is stored, so after any campus change isCampusInDatabase is
		// false until setCampusInDatabase is called again.
		clearCampusInDatabase(pContext);
		// Degrees are scaled to the integer microdegrees GeoPoint expects, for example "43.4723"
		// becomes 43472300, with the cast truncating toward zero; a null or non-numeric string
		// makes parseDouble throw.
		int lat = (int) (Double.parseDouble(pCampus.getLat())*1E6);
		int lon = (int) (Double.parseDouble(pCampus.getLon())*1E6);
		putCampusLocation(pContext, new GeoPoint(lat, lon));
		// Only the north value is tested; when it is null, the bound keys and the pCampusHasBounds
		// flag keep whatever values they already held.
		if (pCampus.getNorth()!=null)
			putCampusMapBounds(pContext, pCampus.getNorth(), pCampus.getSouth(), pCampus.getEast(), pCampus.getWest());
		setCampusSupported(pContext, pCampus.isSupported());
	}
	
	public static boolean isCampusSupported(Context pContext) {
		return getPrefs(pContext).getBoolean("pCampusSupported", false);
	}
	
	public static void setCampusSupported(Context pContext, boolean pIsSupported) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		editor.putBoolean("pCampusSupported", pIsSupported);
		editor.commit();
	}

	public static String getUserType(Context pContext) {
		return getPrefs(pContext).getString("pUserType", "NoUserType");
	}

	public static void setUserType(Context pContext, String pUserType) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		editor.putString("pUserType", pUserType);
		editor.commit();
	}

	public static int getGender(Context pContext) {
		// Returns -1 when no gender has been saved.
		return getPrefs(pContext).getInt("pGender", -1);
	}

	public static void setGender(Context pContext, int pGender) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		editor.putInt("pGender", pGender);
		editor.commit();
	}

	public static void setStartYear(Context pContext, int pStartYear) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		editor.putInt("pStartYear", pStartYear);
		editor.commit();
	}

	public static void setDegreeType(Context pContext, String pDegreeType) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		editor.putString("pDegreeType", pDegreeType);
		editor.commit();
	}

	public static int getStartYear(Context pContext) {
		// Returns 0 when no start year has been saved.
		return getPrefs(pContext).getInt("pStartYear", 0);
	}

	public static void setAreaOfStudy(Context pContext,
			ArrayList<String> pAreasOfStudy) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		for (int i = 0; i < pAreasOfStudy.size(); i++) {
			// Each entry gets its own indexed key, pAreaOfStudy0, pAreaOfStudy1 and so on, because
			// a single preference cannot hold a list.
			editor.putString("pAreaOfStudy" + i, pAreasOfStudy.get(i));
		}
		// areas left from a longer list saved before
		for (int i = pAreasOfStudy.size(); prefs.contains("pAreaOfStudy" + i); i++) {
			// contains reads what is already saved, not the pending edits, so saving 2 areas over
			// an earlier 4 removes pAreaOfStudy2 and pAreaOfStudy3.
			editor.remove("pAreaOfStudy" + i);
		}
		editor.commit();
	}

	public static ArrayList<String> getAreaOfStudy(Context pContext) {
		SharedPreferences prefs = getPrefs(pContext);
		ArrayList<String> areasOfStudy = new ArrayList<String>();
		int i = 0;
		// Reading stops at the first missing index, so an empty list comes back when pAreaOfStudy0
		// is absent.
		while (prefs.contains("pAreaOfStudy" + i)) {
			areasOfStudy.add(prefs.getString("pAreaOfStudy" + i, "Other"));
			i++;
		}
		return areasOfStudy;
	}

	public static long getCampusId(Context pContext) {
		SharedPreferences prefs = getPrefs(pContext);
		// The default id comes from a string resource and is parsed as an int; a non-integer
		// resource makes parseInt throw.
		return prefs.getLong("pCampus", Integer.parseInt(pContext.getString(R.string.custom_campus_id)));
	}

	public static void setCampusId(Context pContext, long pCampusId) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		editor.putLong("pCampus", pCampusId);
		editor.commit();
	}

	public static void setLocId(Context pContext, long pLocId) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		editor.putLong("pLostOnCampusId", pLocId);
		editor.commit();
	}

	public static long getLocId(Context pContext) {
		// Returns 0 when no id has been stored.
		return getPrefs(pContext).getLong("pLostOnCampusId", 0);
	}

	public static void setKeyHash(Context pContext, String pKeyHash) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		editor.putString("pLostOnCampusKeyHash", pKeyHash);
		editor.commit();
	}

	public static String getKeyHash(Context pContext) {
		return getPrefs(pContext).getString("pLostOnCampusKeyHash", "");
	}

	public static void setCampusShortName(Context pContext,
			String pCampusShortName) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		editor.putString("pCampusShortName", pCampusShortName);
		editor.commit();
	}

	public static String getCampusShortName(Context pContext) {
		return getPrefs(pContext).getString("pCampusShortName", "No Campus Selected!");
	}
	
	public static String getCampusCampusName(Context pContext) {
		// Unlike the other string getters, this one returns null when no campus name is stored.
		return getPrefs(pContext).getString("pCampusCampusName", null);
	}
	
	public static void setCampusCampusName(Context pContext, String pCampusName) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		editor.putString("pCampusCampusName", pCampusName);
		editor.commit();
	}

	public static boolean isCampusInDatabase(Context pContext,
			long pCampusId) {
		SharedPreferences prefs = getPrefs(pContext);
		boolean exists = prefs.getBoolean("pDatabasePopulated", false);
		// The -1 default is the same value clearCampusInDatabase writes, so a cleared store and an
		// empty store compare alike.
		boolean equal = prefs.getLong("pDatabaseCampusId", -1) == pCampusId;
		// Both conditions must hold: the database was marked populated, and it was populated for
		// this same campus id.
		return exists && equal;
	}
	
	public static void putCampusLocation(Context pContext,
			GeoPoint pPoint) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		editor.putInt("pCampusLat", pPoint.getLatitudeE6());
		editor.putInt("pCampusLon", pPoint.getLongitudeE6());
		editor.commit();
	}
	
	public static void putCampusMapBounds(Context pContext, String pNorth, String pSouth, String pEast, String pWest) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		editor.putString("pCampusNorth", pNorth);
		editor.putString("pCampusSouth", pSouth);
		editor.putString("pCampusEast", pEast);
		editor.putString("pCampusWest", pWest);
		// The flag is written in the same commit as the four bounds, so callers can test it before
		// reading them.
		editor.putBoolean("pCampusHasBounds", true);
		editor.commit();
	}
	
	/** North, south, east, west */
	public static double[] getCampusMapBounds(Context pContext) {
		SharedPreferences prefs = getPrefs(pContext);
		// Missing keys parse from "0", so without getCampusHasMapBounds an absent bound cannot be
		// told apart from a real zero coordinate.
		double north = Double.parseDouble(prefs.getString("pCampusNorth", "0"));
		double south = Double.parseDouble(prefs.getString("pCampusSouth", "0"));
		double east = Double.parseDouble(prefs.getString("pCampusEast", "0"));
		double west = Double.parseDouble(prefs.getString("pCampusWest", "0"));
		return new double[] { north, south, east, west };
	}
	
	public static boolean getCampusHasMapBounds(Context pContext) {
		return getPrefs(pContext).getBoolean("pCampusHasBounds", false);
	}
	
	public static GeoPoint getCampusLocation(Context pContext) {
		SharedPreferences prefs = getPrefs(pContext);
		// Gives the point (0, 0) when no campus location has been saved.
		return new GeoPoint(prefs.getInt("pCampusLat", 0),
							prefs.getInt("pCampusLon", 0));
	}

	public static void setCampusInDatabase(Context pContext,
			long pCampusId) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		editor.putBoolean("pDatabasePopulated", true);
		// Records which campus filled the database; isCampusInDatabase compares this id against
		// the one it is asked about.
		editor.putLong("pDatabaseCampusId", pCampusId);
		editor.commit();
	}

	public static long getLastUpdateTime(Context pContext) {
		return getPrefs(pContext).getLong("pLastTimeUpdated", 0);
	}
	
	public static void clearCampusInDatabase(Context pContext) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		editor.putBoolean("pDatabasePopulated", false);
		editor.putLong("pDatabaseCampusId", -1);
		editor.commit();
	}

	public static void setLastUpdateTime(Context pContext,
			long pLastUpdateTime) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		editor.putLong("pLastTimeUpdated", pLastUpdateTime);
		editor.commit();
	}

	public static ArrayList<String> getStartYearDates() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// If the current year is Y, the list runs from Y+4 down to Y-15, which makes 20 strings
		// with the newest year first.
		int start = year - 15;
		int finish = year + 4;
		ArrayList<String> years = new ArrayList<String>();
		for (int i = finish; i >= start; i--) {
			years.add(i + "");
		}
		return years;
	}

	public static boolean resetCampusInDatabase(Context pContext) {
		SharedPreferences prefs = getPrefs(pContext);
		// The default is true, so the first call on a store without this key returns true and
		// writes false; every later call returns false.
		boolean needsRes = prefs.getBoolean("pResetCampus1.2", true);
		if (needsRes) {
			Editor edit = prefs.edit();
			edit.putBoolean("pResetCampus1.2", false);
			edit.commit();
		}
		return needsRes;
	}

	public static boolean getNeedsProfileUpdate(Context pContext) {
		return getPrefs(pContext).getBoolean("pProfileNeedsUpdate", false);
	}

	public static void setNeedsProfileUpdate(Context pContext,
			boolean pNeedsUpdate) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor edit = prefs.edit();
		edit.putBoolean("pProfileNeedsUpdate", pNeedsUpdate);
		edit.commit();
	}

	public static void setVersionNum(Context pContext, int pVersionNum) {
		SharedPreferences prefs = getPrefs(pContext);
		Editor editor = prefs.edit();
		editor.putInt("pStoredVersion", pVersionNum);
		editor.commit();
	}

	public static int getStoredVersionNum(Context pContext) {
		SharedPreferences prefs = getPrefs(pContext);
		// Falls back to the running app version, so a store with no saved version looks current.
		return prefs.getInt("pStoredVersion", Util.getAppVersion(pContext));
	}
}
