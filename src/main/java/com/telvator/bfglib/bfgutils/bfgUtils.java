package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.telvator.bfglib.ZipLoaderVM;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgStrings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgUDIDManager;
import com.telvator.bfglib.bfgWebp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the SDK: resources, device facts, files, URLs and dates. The context is the
 * manager's base context.
 */
public class bfgUtils {

	private static final String TAG = "bfgUtils";

	/** The UDID reported while bfgUDIDManager has none (no context to make one). */
	public static final String PLACEHOLDER_UDID = "0000000000000000000000000000000000000000";

	/** Date format of the server's date strings (prompts, placement and analytics windows). */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Made lazily. destroy drops it, so the next sharedInstance makes a fresh one.
	 */
	private static bfgUtils z_sharedInstance = null;

	public static synchronized bfgUtils sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgUtils();
		}
		return z_sharedInstance;
	}

	public static void initialize() {
		sharedInstance();
	}

	public static synchronized void destroy() {
		z_sharedInstance = null;
	}

	/**
	 * Every helper that uses this fails while the manager has no base context.
	 */
	private static Context context() {
		return bfgManager.getBaseContext();
	}

	/**
	 * 0 small, 1 normal, 2 large, 3 extra large screen.
	 */
	public int getScreenResolutionType() {
		int size = context().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// The size bits run 1 (small) to 4 (xlarge), so 4 gives 3. An undefined size of 0 is
		// clamped to 0.
		return Math.max(0, Math.min(3, size - 1));
	}

	/**
	 * Reads and writes the server's date strings in the device's time zone.
	 */
	public DateFormat getDateFormatterCurrentZone() {
		// There is no time zone, so the device's zone applies. Locale.US keeps digits ASCII. A new
		// instance each call, since SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(DATE_FORMAT, Locale.US);
	}

	// ------------------------------------------------------------------ identity

	public static String bfgUDID() {
		String udid = bfgUDIDManager.currentUDID();
		// Never null.
		return udid != null ? udid : PLACEHOLDER_UDID;
	}

	public static String getAppIdentifier() {
		return context().getPackageName();
	}

	public static String getAppVersion() {
		try {
			Context c = context();
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Any failure, a missing package info included, gives "0".
			return "0";
		}
	}

	public static String getDeviceCarrier() {
		TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = tm != null ? tm.getNetworkOperatorName() : null;
		// Never null. It is "" without a telephony service.
		return carrier != null ? carrier : "";
	}

	public static String userPreferredLanguage() {
		// The language code only, with no country, e.g. "en".
		return Locale.getDefault().getLanguage();
	}

	public static String getResolution() {
		DisplayMetrics dm = context().getResources().getDisplayMetrics();
		// Width by height in the current orientation, e.g. "1080x1920" in portrait.
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	/**
	 * One of Configuration.ORIENTATION_*.
	 */
	public static int getDeviceOrientation() {
		return context().getResources().getConfiguration().orientation;
	}

	public static boolean isIntentFromDeepLink(Intent intent) {
		return Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
	}

	// ------------------------------------------------------------------ resources

	public static int getResourceId(Context context, String type, String name) {
		// 0 when there is no such resource.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * The app's string resource of that name, or null when there is none.
	 */
	public static String getStringFromRes(String name) {
		return bfgStrings.getString(context(), name);
	}

	public static int getColorFromRes(String name) {
		Context c = context();
		// A missing colour gives id 0, for which getColor throws.
		return c.getResources().getColor(getResourceId(c, "color", name));
	}

	/**
	 * The JSON object of res/raw/<rawName>.json as a Hashtable tree, or null.
	 */
	public static Hashtable<String, Object> getJSONObjectFromRes(String rawName) {
		Context c = context();
		int id = getResourceId(c, "raw", rawName);
		if (id == 0) {
			return null;
		}
		try {
			InputStream is = c.getResources().openRawResource(id);
			try {
				return bfgSettings.readFromJSON(new String(dataFromInputStream(is), "UTF-8"), null);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot read raw " + rawName + ": " + e);
			return null;
		}
	}

	// ------------------------------------------------------------------ files

	public static byte[] dataFromInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// read blocks until at least one byte or the end (-1), so the loop stops only at the end.
		while ((n = is.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * The file's bytes, or null when it cannot be read.
	 */
	public static byte[] dataWithContentsOfExternalFile(String path) {
		try {
			InputStream is = new FileInputStream(path);
			try {
				return dataFromInputStream(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			// A missing file and a read error alike give null.
			return null;
		}
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	public static String stringByDeletingLastPathComponent(String path) {
		int slash = path.lastIndexOf('/');
		// "/a/b" gives "/a", "/a" gives "/", and "a" gives "".
		return slash > 0 ? path.substring(0, slash) : (slash == 0 ? "/" : "");
	}

	public static String changeExtension(String filename, String extension) {
		int dot = filename.lastIndexOf('.');
		int slash = filename.lastIndexOf('/');
		// Only a dot in the last component counts: "a.png" gives "a.webp", and "dir.v2/file" gives
		// "dir.v2/file.webp".
		String base = dot > slash ? filename.substring(0, dot) : filename;
		return base + "." + extension;
	}

	public static String getExternalCachePath() {
		Context c = context();
		File dir = c.getExternalCacheDir();
		if (dir == null) {
			// The external cache is null when external storage is unavailable. The internal cache
			// is used then.
			dir = c.getCacheDir();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * A file bundled in the app's assets, copied once to the cache folder so it has a path.
	 * Null when there is no such asset.
	 */
	public static String fullPathFromBundle(String name) {
		Context c = context();
		File file = new File(c.getCacheDir(), name);
		// Copied only once. A changed asset never replaces a copy already in the cache.
		if (!file.exists()) {
			try {
				InputStream is = c.getAssets().open(name);
				try {
					OutputStream os = new FileOutputStream(file);
					try {
						os.write(dataFromInputStream(is));
					} finally {
						os.close();
					}
				} finally {
					is.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "No bundled " + name + ": " + e);
				// The partial copy is deleted, so the next call retries instead of returning a
				// truncated file.
				file.delete();
				return null;
			}
		}
		return file.getAbsolutePath();
	}

	/**
	 * An image from the downloaded package folder (as named, or its WebP form), else from the
	 * bundled package zip.
	 */
	public static Bitmap loadImageFromZipFile(ZipLoaderVM zip, String filename, float scale, String packagePath) {
		Bitmap bitmap = null;
		if (packagePath != null) {
			File file = new File(packagePath, filename);
			File webp = new File(packagePath, changeExtension(filename, "webp"));
			// The named file is tried before its WebP form. A file that fails to decode falls back
			// to the zip.
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			} else if (webp.exists()) {
				bitmap = bfgWebp.decodeWebPFromFile(webp.getAbsolutePath());
			}
		}
		if (bitmap == null && zip != null) {
			bitmap = zip.loadImage(filename);
		}
		if (bitmap != null && scale != 1.0f) {
			// 100x50 at scale 1.5 becomes 150x75. Scale 1 keeps the bitmap as loaded.
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
		}
		return bitmap;
	}

	/**
	 * A small named store of key/value tables shared between launches (a JSON file in the app's
	 * files). An empty table when nothing was stored.
	 */
	public static Hashtable<String, Object> getPasteboardItem(String name) {
		// A missing, unreadable or malformed file gives an empty table.
		byte[] data = dataWithContentsOfExternalFile(new File(context().getFilesDir(), name).getAbsolutePath());
		Hashtable<String, Object> item = null;
		if (data != null) {
			try {
				item = bfgSettings.readFromJSON(new String(data, "UTF-8"), null);
			} catch (IOException e) {
			}
		}
		return item != null ? item : new Hashtable<String, Object>();
	}

	public static void setPasteboardItem(String name, Hashtable<String, Object> item) {
		try {
			// Replaces the whole stored table.
			OutputStream os = new FileOutputStream(new File(context().getFilesDir(), name));
			try {
				os.write(bfgSettings.writeToJSON(item).getBytes("UTF-8"));
			} finally {
				os.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot store " + name + ": " + e);
		}
	}

	// ------------------------------------------------------------------ values

	public static Boolean stringToBoolean(String value, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		// Trimmed and case-insensitive, so " YES " is true. Any other text gives the default.
		String v = value.trim().toLowerCase(Locale.US);
		if (v.equals("true") || v.equals("yes") || v.equals("1")) {
			return true;
		}
		if (v.equals("false") || v.equals("no") || v.equals("0")) {
			return false;
		}
		return defaultValue;
	}

	public static boolean readBooleanFromDictionary(Hashtable<String, Object> table, String key, boolean defaultValue) {
		Object value = table.get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			// The number is truncated first, so 2.5 is true and 0.5 is false.
			return ((Number) value).intValue() != 0;
		}
		return value != null ? stringToBoolean(value.toString(), defaultValue) : defaultValue;
	}

	public static int readIntFromDictionary(Hashtable<String, Object> table, String key, int defaultValue) {
		Object value = table.get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value != null) {
			try {
				// "12" gives 12, but "12.0" gives the default.
				return Integer.parseInt(value.toString().trim());
			} catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}

	public static String sha1StringAsHex(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// Two lower-case hex digits per byte, 40 characters for SHA-1.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	// ------------------------------------------------------------------ dates

	/**
	 * The date as GMT "yyyy-MM-dd HH:mm:ss".
	 */
	public static String standardizedTime(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		// GMT, unlike getDateFormatterCurrentZone, which reads in the device's zone.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	/**
	 * The server's current time (device time corrected by bfgTimeManager), as standardizedTime.
	 */
	public static String standardizedServerAdjustedTime() {
		return standardizedTime(bfgTimeManager.sharedInstance().adjustedDate());
	}

	/**
	 * True when the server's current time lies in [begin, end). A missing bound does not limit;
	 * an unreadable one disables.
	 */
	public static boolean isDateEnabled(String begin, String end) {
		DateFormat format = sharedInstance().getDateFormatterCurrentZone();
		Date now = bfgTimeManager.sharedInstance().adjustedDate();
		try {
			// begin is inclusive: at exactly begin the window is enabled. end is exclusive.
			if (begin != null && now.before(format.parse(begin))) {
				return false;
			}
			if (end != null && !now.before(format.parse(end))) {
				return false;
			}
		} catch (java.text.ParseException e) {
			Log.d(TAG, "Unreadable date window " + begin + " - " + end);
			// One unreadable bound disables the whole window.
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------ strings and URLs

	public static String replaceString(String text, String target, String replacement) {
		return text.replace(target, replacement);
	}

	/**
	 * Fills VAR_BFGUDID, VAR_BUNDLE_ID, VAR_APP_VERSION and VAR_LANGUAGE in the URL; a null
	 * argument stands for the current value.
	 */
	public static String replaceURLKeywords(String udid, String bundleId, String url, String language) {
		if (url == null) {
			return null;
		}
		url = url.replace("VAR_BFGUDID", udid != null ? udid : bfgUDID());
		url = url.replace("VAR_BUNDLE_ID", bundleId != null ? bundleId : getAppIdentifier());
		// Always the installed version; this keyword cannot be supplied.
		url = url.replace("VAR_APP_VERSION", getAppVersion());
		return url.replace("VAR_LANGUAGE", language != null ? language : userPreferredLanguage());
	}

	/**
	 * Fills the tracking link's VAR_UI_TYPE keyword with the screen the link was opened from.
	 */
	public static String replace_U1LINK_Keywords(String url, String uiType) {
		return url == null ? null : url.replace("VAR_UI_TYPE", uiType);
	}

	/**
	 * The server base comes from the setting named (defaultBase when unset) and replaces
	 * VAR_SERVER in the path (or is put before it); the standard query parameters follow.
	 */
	public static String standardizeGetURL(String settingName, String defaultBase, String path) {
		String base = bfgSettings.getString(settingName, defaultBase);
		// Trailing slashes are dropped, so "base/" with "VAR_SERVER/3/x.php" gives "base/3/x.php"
		// with no double slash.
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		String url = path.contains("VAR_SERVER") ? path.replace("VAR_SERVER", base) : base + path;
		// No "?" adds one. A URL ending in "?" or "&" gets no separator, and any other query gets
		// "&".
		if (!url.contains("?")) {
			url += "?";
		} else if (!url.endsWith("?") && !url.endsWith("&")) {
			url += "&";
		}
		Hashtable<String, String> params = standardParameters();
		StringBuilder query = new StringBuilder(url);
		boolean first = true;
		// Hashtable order is not fixed, so the parameter order can vary between calls.
		for (String key : params.keySet()) {
			if (!first) {
				query.append('&');
			}
			first = false;
			try {
				// Only values are encoded. The keys are fixed names that need no encoding.
				query.append(key).append('=').append(URLEncoder.encode(params.get(key), "UTF-8"));
			} catch (IOException e) {
				// UTF-8 is always supported, so this is not reached in practice.
				throw new IllegalStateException(e);
			}
		}
		return query.toString();
	}

	/**
	 * A JSON payload for posts to the SDK's services: the given values plus, when asked, the
	 * standard device parameters.
	 */
	public static String standardizePostPayload(boolean withDeviceInfo, Hashtable<String, Object> values) {
		Hashtable<String, Object> payload = new Hashtable<String, Object>();
		if (withDeviceInfo) {
			payload.putAll(standardParameters());
		}
		if (values != null) {
			// The given values go in last and override standard parameters of the same key. A
			// Hashtable takes no null values.
			payload.putAll(values);
		}
		return bfgSettings.writeToJSON(payload);
	}

	private static Hashtable<String, String> standardParameters() {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("bfgudid", bfgUDID());
		params.put("bundle_id", getAppIdentifier());
		params.put("app_version", getAppVersion());
		params.put("platform", "android");
		// A null release becomes "", since the Hashtable takes no null.
		params.put("os_version", android.os.Build.VERSION.RELEASE == null ? "" : android.os.Build.VERSION.RELEASE);
		params.put("language", userPreferredLanguage());
		// "google" when the app_store setting is unset.
		params.put("app_store", bfgSettings.getString("app_store", "google"));
		return params;
	}
}
