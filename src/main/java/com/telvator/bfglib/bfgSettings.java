package com.telvator.bfglib;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * The SDK's key/value settings. Values set in memory come first, then those stored in the app's
 * files by write(), then the defaults of a raw JSON resource. JSON objects are held as
 * Hashtables and arrays as Vectors.
 */
public class bfgSettings {

	private static final String TAG = "bfgSettings";
	private static final String SETTINGS_FILE = "bfg_settings.json";

	private static Hashtable<String, Object> z_settings = null;
	private static File z_file = null;
	/**
	 * Stays false while no context and no earlier file are known, so every use retries the lookup.
	 */
	private static boolean z_read = false;

	/**
	 * Loads the stored settings once a context is known, or from the last known file after
	 * destroy(); keys already set keep their values.
	 */
	public static synchronized void initialize() {
		if (z_settings == null) {
			z_settings = new Hashtable<String, Object>();
			// After destroy() the stored file is read again into the new table.
			z_read = false;
		}
		if (!z_read) {
			Context context = bfgManager.getWorkingContext();
			if (context != null) {
				// z_file outlives destroy(), so a later call without a context still finds the
				// file.
				z_file = new File(context.getFilesDir(), SETTINGS_FILE);
			}
			if (z_file != null) {
				// Marked read before parsing, so an unreadable file is not retried on every call.
				z_read = true;
				if (z_file.exists()) {
					try {
						// Values set before the first read win over the file's.
						addMissing(readFromJSON(readStream(new FileInputStream(z_file)), null));
					} catch (Exception e) {
						Log.e(TAG, "Cannot read " + z_file + ": " + e);
					}
				}
			}
		}
	}

	/**
	 * Forgets everything held in memory; what write() stored stays in the file, which a later
	 * use (an answer that arrives after the SDK has ended) reads and writes again.
	 */
	public static synchronized void destroy() {
		// z_file stays; the null table makes the next use start over and read the file again.
		z_settings = null;
	}

	/**
	 * Takes the defaults from res/raw/<rawName>.json for the keys not set yet.
	 */
	public static synchronized void loadDefaultFile(String rawName) {
		initialize();
		Context context = bfgManager.getWorkingContext();
		if (context == null) {
			Log.e(TAG, "No context to load " + rawName);
			return;
		}
		// getIdentifier returns 0 when no resource of that name exists.
		int id = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
		if (id == 0) {
			Log.e(TAG, "No raw resource " + rawName);
			return;
		}
		try {
			// Only keys not present yet are taken, so stored and set values override these
			// defaults.
			addMissing(readFromJSON(readStream(context.getResources().openRawResource(id)), null));
		} catch (Exception e) {
			Log.e(TAG, "Cannot read " + rawName + ": " + e);
		}
	}

	private static void addMissing(Hashtable<String, Object> values) {
		if (values != null) {
			for (Map.Entry<String, Object> e : values.entrySet()) {
				// An existing key wins even when the new value differs.
				if (!z_settings.containsKey(e.getKey())) {
					z_settings.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	private static String readStream(InputStream is) throws java.io.IOException {
		try {
			return new String(com.telvator.bfglib.bfgutils.bfgUtils.dataFromInputStream(is), "UTF-8");
		} finally {
			// The stream is closed even when reading fails.
			is.close();
		}
	}

	/**
	 * Stores the settings as they stand now (live Vectors and Hashtables included) in the app's
	 * files.
	 */
	public static synchronized void write() {
		initialize();
		if (z_file == null) {
			Log.e(TAG, "No context to write the settings");
			return;
		}
		try {
			// The whole table replaces the file's content on every write.
			FileOutputStream os = new FileOutputStream(z_file);
			try {
				os.write(writeToJSON(z_settings).getBytes("UTF-8"));
			} finally {
				os.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot write " + z_file + ": " + e);
		}
	}

	/**
	 * Sets a value; null removes the key.
	 */
	public static synchronized void set(String key, Object value) {
		initialize();
		if (value == null) {
			z_settings.remove(key);
		} else {
			z_settings.put(key, value);
		}
	}

	public static synchronized Object get(String key) {
		return get(key, null);
	}

	public static synchronized Object get(String key, Object defaultValue) {
		initialize();
		Object value = z_settings.get(key);
		// set() removes on null, so a null here always means absent and the default is returned.
		return value != null ? value : defaultValue;
	}

	public static String getString(String key, String defaultValue) {
		Object value = get(key);
		return value != null ? value.toString() : defaultValue;
	}

	public static int getInteger(String key, int defaultValue) {
		// Narrowed from the long: a stored 3.9 reads as 3.
		return (int) getLong(key, defaultValue);
	}

	public static long getLong(String key, long defaultValue) {
		Object value = get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			try {
				// Parsed as a double and truncated toward zero: "2.7" gives 2, "-2.7" gives -2;
				// unparseable text gives the default.
				return (long) Double.parseDouble((String) value);
			} catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		Object value = get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			// Truncated before the test, so 0.5 reads as false.
			return ((Number) value).intValue() != 0;
		}
		if (value instanceof String) {
			return com.telvator.bfglib.bfgutils.bfgUtils.stringToBoolean((String) value, defaultValue);
		}
		return defaultValue;
	}

	@SuppressWarnings("unchecked")
	public static Vector<String> getStringVector(String key, Vector<String> defaultValue) {
		Object value = get(key);
		// Only the Vector type is checked, not its members; a wrong element type shows only when
		// an element is used.
		return value instanceof Vector ? (Vector<String>) value : defaultValue;
	}

	@SuppressWarnings("unchecked")
	public static Vector<Hashtable<String, Object>> getDictionaryArray(String key, Vector<Hashtable<String, Object>> defaultValue) {
		Object value = get(key);
		return value instanceof Vector ? (Vector<Hashtable<String, Object>>) value : defaultValue;
	}

	/**
	 * Parses a JSON object into a Hashtable tree (objects as Hashtables, arrays as Vectors, null
	 * members left out). Returns null when the text is not a JSON object; the reason is appended
	 * to error when one is given.
	 */
	@SuppressWarnings("unchecked")
	public static Hashtable<String, Object> readFromJSON(String json, StringBuilder error) {
		if (json == null) {
			return null;
		}
		try {
			// nextValue reads only the first value; text after it is not checked.
			Object value = new JSONTokener(json).nextValue();
			if (value instanceof JSONObject) {
				return (Hashtable<String, Object>) fromJSON(value);
			}
			if (error != null) {
				error.append("not a JSON object");
			}
		} catch (JSONException e) {
			if (error != null) {
				error.append(e.getMessage());
			}
		}
		return null;
	}

	private static Object fromJSON(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			Hashtable<String, Object> table = new Hashtable<String, Object>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object member = fromJSON(object.get(key));
				// JSON null members are dropped, so they read as absent rather than as a stored
				// null.
				if (member != null) {
					table.put(key, member);
				}
			}
			return table;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			Vector<Object> vector = new Vector<Object>();
			for (int i = 0; i < array.length(); i++) {
				Object member = fromJSON(array.get(i));
				if (member != null) {
					vector.add(member);
				}
			}
			return vector;
		}
		// Numbers, strings and booleans pass through as org.json gives them, e.g. Integer, Long or
		// Double.
		return value == JSONObject.NULL ? null : value;
	}

	/**
	 * Writes a Hashtable/Vector tree (or a single value) as JSON text.
	 */
	public static String writeToJSON(Object value) {
		try {
			Object json = toJSON(value);
			// A lone string is quoted to be valid JSON; objects and arrays print themselves, other
			// values print their toString, e.g. true.
			return json instanceof String ? JSONObject.quote((String) json) : json.toString();
		} catch (JSONException e) {
			Log.e(TAG, "Cannot write JSON: " + e);
			return null;
		}
	}

	private static Object toJSON(Object value) throws JSONException {
		if (value instanceof Map) {
			JSONObject object = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				// Keys are turned into strings, so a non-string key comes back as a string after a
				// read.
				object.put(e.getKey().toString(), toJSON(e.getValue()));
			}
			return object;
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object member : (Collection<?>) value) {
				array.put(toJSON(member));
			}
			return array;
		}
		// Null becomes JSON null, which fromJSON drops on the next read.
		return value == null ? JSONObject.NULL : value;
	}
}
