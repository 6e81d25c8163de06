// Stands in for the native rendering SDK's entry point: keeps the display metrics the books lay
// their pages out for, and the client identity given at initialisation.
package com.rentarel.rentaRelReader.jni;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

public class RMSDK_JNI {
	private static final String TAG = "RMSDK";

	private static DisplayMetrics s_displayMetrics;

	public RMSDK_JNI(Context appContext, DisplayMetrics dm) {
		s_displayMetrics = dm;
	}

	public void initRMSDK(String appName, String clientVersion, String clientOS, String language) {
		Log.i(TAG, String.format("Initialised for %s %s on %s (%s)", appName, clientVersion, clientOS, language));
	}

	/** The metrics given at start, or the system's before that. */
	static DisplayMetrics getDisplayMetrics() {
		DisplayMetrics dm = s_displayMetrics;
		return (dm != null) ? dm : Resources.getSystem().getDisplayMetrics();
	}
}
