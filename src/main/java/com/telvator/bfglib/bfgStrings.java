package com.telvator.bfglib;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

/**
 * The app's string resources looked up by name, kept once read.
 */
public class bfgStrings {

	private static final String TAG = "bfgStrings";

	private static Hashtable<String, String> z_strings = new Hashtable<String, String>();

	/**
	 * The string resource of that name, or null when the app has none.
	 */
	public static synchronized String getString(Context context, String name) {
		String value = z_strings.get(name);
		// Only found strings are cached; a missing name is looked up again on every call.
		if (value == null) {
			int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
			if (id == 0) {
				Log.e(TAG, "No string resource " + name);
				return null;
			}
			// Cached until destroy(), so later changes of the resolved resource, such as a new
			// locale, are not seen.
			value = context.getString(id);
			z_strings.put(name, value);
		}
		return value;
	}

	public static synchronized void destroy() {
		z_strings.clear();
	}
}
