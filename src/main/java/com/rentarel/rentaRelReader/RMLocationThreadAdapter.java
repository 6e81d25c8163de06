package com.rentarel.rentaRelReader;

import com.rentarel.rentaRelReader.jni.RMLocation;

/**
 * RMLocation calls for the UI thread, run on the RMSDK executor (see RMBookAdapter).
 */
public class RMLocationThreadAdapter {

	public static int compareTo(RMLocation a, RMLocation b) {
		return RMBookAdapter.call(() -> a.compareTo(b));
	}

	public static String getBookmark(RMLocation location) {
		return RMBookAdapter.call(() -> location.getBookmark());
	}

	public static void release(RMLocation location) {
		RMBookAdapter.run(() -> location.release());
	}
}
