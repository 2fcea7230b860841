package com.valtevo.lostoncampus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;

/** 
 * This is the Update utility class for upgrading between versions of Lost on Campus.
*/
public class UpdateUtil {

	/**
	 * Checks to see if any version updates need to be made.
	 * @param pContext
	 */
	public static void checkUpdates(Context pContext) {
		Log.e("LostOnCampus", "Checking Updates...");
		Log.e("LostOnCampus", "App Launch version: "+
				PreferencesUtil.getStoredVersionNum(pContext));
		Log.e("LostOnCampus", "Current version: "+Util.getAppVersion(pContext));
		
		// This runs whenever the default preferences still hold a non-empty first name, whatever
		// the stored version, and it runs before the version is stored.
		checkUpdateV11(pContext);
		
		// Update needed
		if (Util.getAppVersion(pContext) != PreferencesUtil.getStoredVersionNum(pContext))
		{
			Log.e("LostOnCampus", "Updated from "+PreferencesUtil.getStoredVersionNum(pContext) +
					" -> "+Util.getAppVersion(pContext));
		}
		// The stored version is always overwritten, so the comparison above only logs.
		PreferencesUtil.setVersionNum(pContext, Util.getAppVersion(pContext));
		Log.e("LostOnCampus", "Finished checking updates! ");
	}

	
	private static void checkUpdateV11(Context pContext) {
		SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(pContext);
		// update11to12 blanks this name after copying, so the migration runs once per non-empty
		// name.
		if (!defaultSharedPrefs.getString("pFirstName", "").equals("")) {
			update11to12(pContext);
		}
	}


	private static void update11to12(Context pContext) {
		Log.e("LostOnCampus", "Updating v11 -> v12");
		SharedPreferences customsPrefs = PreferencesUtil.getPrefs(pContext);
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(pContext);
		Editor editor = customsPrefs.edit();
		// The custom file becomes a copy of the default preferences. Values of types without a
		// branch below, such as string sets, are not copied.
		editor.clear();
		
		for (Map.Entry<String, ?> item : defaultPrefs.getAll().entrySet())
        {
            Object v = item.getValue();
            String key = item.getKey();
            if (v instanceof Boolean)
                editor.putBoolean(key, ((Boolean)v).booleanValue());
            else if (v instanceof Float)
                editor.putFloat(key, ((Float)v).floatValue());
            else if (v instanceof Integer)
                editor.putInt(key, ((Integer)v).intValue());
            else if (v instanceof Long)
                editor.putLong(key, ((Long)v).longValue());
            else if (v instanceof String)
                editor.putString(key, ((String)v));
        }
		editor.commit();
		// The name is blanked only after the copy is committed, so the copy keeps the real name.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pContext);
		Editor edit = prefs.edit();
		// Clear name, we need to recheck that the user is signed in to the new version.
		// We don't need to clear everything else.
		edit.putString("pFirstName", "");
		edit.commit();
		Log.e("LostOncampus", "First: "+PreferencesUtil.getFirstName(pContext));
		Log.e("LostOncampus", "Last : "+PreferencesUtil.getLastName(pContext));
	}
}
