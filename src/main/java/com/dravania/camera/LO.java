/*
 * Static wrappers over android.util.Log; every message goes out under one shared tag, so init
 * affects all later calls from any class.
 */
package com.dravania.camera;

import android.util.Log;

/**
 * App-wide logging through android.util.Log under one tag, set by init.
 */
public class LO {

	/**
	 * Default tag, used until init replaces it.
	 */
	private static String tag = "ShareLens";

	public static void init(String tag) {
		LO.tag = tag;
	}

	public static void i(String msg) {
		Log.i(tag, msg);
	}

	public static void e(String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	public static void reportException(String where, Exception e) {
		Log.e(tag, "exception in " + where, e);
	}
}
