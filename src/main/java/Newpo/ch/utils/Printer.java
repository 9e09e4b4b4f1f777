package Newpo.ch.utils;

import android.util.Log;

/**
 * Log lines of the player, under one tag.
 */
public class Printer {
	private static final String TAG = "Newpo";

	public static void p(String msg) {
		Log.d(TAG, msg);
	}

	public static void p(String name, Object value) {
		// The value is joined as text, so a null value logs as "pos:null".
		Log.d(TAG, name + ":" + value);
	}
}
