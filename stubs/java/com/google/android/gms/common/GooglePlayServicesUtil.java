// Stand-in for Google Play services (com.google.android.gms.common): the services are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context pContext) {
		// Always SUCCESS here; the real one checks the installed services.
		return ConnectionResult.SUCCESS;
	}

	/** @return true if the user can fix pErrorCode by installing, updating or enabling the services */
	public static boolean isUserRecoverableError(int pErrorCode) {
		return pErrorCode == ConnectionResult.SERVICE_MISSING
				|| pErrorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| pErrorCode == ConnectionResult.SERVICE_DISABLED;
	}

	/** @return a dialog telling the user about pErrorCode */
	public static Dialog getErrorDialog(int pErrorCode, Activity pActivity, int pRequestCode) {
		return new AlertDialog.Builder(pActivity)
				.setMessage("Google Play services are not usable (error " + pErrorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
