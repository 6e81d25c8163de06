/*
 * Runs three RMLocation calls through RMBookAdapter: compareTo and getBookmark go through call,
 * which hands back the value the Callable returns, and release goes through run, which gives no
 * result, so the caller gets nothing back from it.
 */
package com.rentarel.rentaRelReader;

import com.rentarel.rentaRelReader.jni.RMLocation;

import java.util.concurrent.Callable;

/**
 * RMLocation calls for the UI thread, run on the RMSDK executor (see RMBookAdapter).
 */
public class RMLocationThreadAdapter {

	public static int compareTo(final RMLocation a, final RMLocation b) {
		return RMBookAdapter.call(new Callable<Integer>() {
			@Override
			public Integer call() {
				return a.compareTo(b);
			}
		});
	}

	public static String getBookmark(final RMLocation location) {
		return RMBookAdapter.call(new Callable<String>() {
			@Override
			public String call() {
				return location.getBookmark();
			}
		});
	}

	public static void release(final RMLocation location) {
		RMBookAdapter.run(new Runnable() {
			@Override
			public void run() {
				location.release();
			}
		});
	}
}
