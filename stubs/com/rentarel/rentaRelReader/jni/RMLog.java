// Stands in for the native rendering SDK's logger: forwards to android.util.Log.
package com.rentarel.rentaRelReader.jni;

import android.util.Log;

public class RMLog {

	private RMLog() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		Log.d(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
