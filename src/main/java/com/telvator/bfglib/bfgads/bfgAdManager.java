package com.telvator.bfglib.bfgads;

import com.telvator.bfglib.bfgPackageConsumer;
import com.telvator.bfglib.bfgSettings;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The default consumer of the ad package (the startup setting "ad_url"). The package holds
 * ads.json, {"ads": [{"id", "type", "title", "image", "url"}, ...]} (an ad may add an
 * "image_landscape"), and the ads' images. The
 * list comes from the package path, else from the bundled package, else from the raw resource
 * "ads_" plus the store name.
 */
public class bfgAdManager extends bfgPackageConsumer {
	public static final String ADS_FILE = "ads.json";
	public static final String ADS_KEY = "ads";
	private static final String ADS_FOLDER = "bfgads";

	/**
	 * Created on first use by sharedInstance(). destroy() drops it, so the next call builds a new
	 * one and reads the list again.
	 */
	private static bfgAdManager z_sharedInstance = null;

	/**
	 * Only ever replaced whole by loadAds, never changed in place. getAds hands out a new vector
	 * holding the same ad tables.
	 */
	private Vector<Hashtable<String, Object>> mAds = new Vector<Hashtable<String, Object>>();

	public static bfgAdManager sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgAdManager();
		}
		return z_sharedInstance;
	}

	public static void initialize() {
		sharedInstance();
	}

	public static void destroy() {
		z_sharedInstance = null;
	}

	private bfgAdManager() {
		loadAds();
	}

	/** A folder of its own, since the package cleanup deletes whatever the ads do not name. */
	@Override
	public String getPackagePath() {
		return super.getPackagePath() + "/" + ADS_FOLDER;
	}

	@Override
	public void updated() {
		loadAds();
	}

	/**
	 * The list file and every image of the package just unpacked (read again here, since the
	 * cleanup runs before updated()).
	 */
	@Override
	public Vector<String> getActiveFiles() {
		loadAds();
		Vector<String> files = new Vector<String>();
		files.add(ADS_FILE);
		for (Hashtable<String, Object> ad : mAds) {
			files.add(String.valueOf(ad.get("image")));
			if (ad.get("image_landscape") != null) {
				files.add(String.valueOf(ad.get("image_landscape")));
			}
		}
		return files;
	}

	/**
	 * The ads whose type the setting "allowed_ad_types" lists (a JSON array or a comma-separated
	 * string); all of them when the setting is absent.
	 */
	public synchronized Vector<Hashtable<String, Object>> getAds() {
		Object allowed = bfgSettings.get("allowed_ad_types");
		if (allowed == null) {
			return new Vector<Hashtable<String, Object>>(mAds);
		}
		// A List (a JSON array) is used as it is. Other values are split on commas, dropping the
		// spaces around each comma: "banner, video" gives ["banner", "video"].
		List<?> allowedTypes = allowed instanceof List ? (List<?>)allowed : Arrays.asList(allowed.toString().split("\\s*,\\s*"));
		Vector<Hashtable<String, Object>> ads = new Vector<Hashtable<String, Object>>();
		for (Hashtable<String, Object> ad : mAds) {
			// A missing type becomes the text "null", so such an ad passes only if "null" is
			// listed.
			if (allowedTypes.contains(String.valueOf(ad.get("type")))) {
				ads.add(ad);
			}
		}
		return ads;
	}

	@SuppressWarnings("unchecked")
	private synchronized void loadAds() {
		// The package's list is kept only when its "ads" entry is a Vector; otherwise the default
		// list is read.
		Hashtable<String, Object> data = loadJSONUseDefaultIfKeyNonexistentOrEmpty(ADS_FILE, ADS_KEY);
		if (data == null || !(data.get(ADS_KEY) instanceof Vector)) {
			data = loadJSONUseDefaultOnException(ADS_FILE);
		}
		Object list = data != null ? data.get(ADS_KEY) : null;
		// Anything but a Vector leaves an empty list, so mAds is never null.
		mAds = list instanceof Vector ? (Vector<Hashtable<String, Object>>)list : new Vector<Hashtable<String, Object>>();
	}
}
