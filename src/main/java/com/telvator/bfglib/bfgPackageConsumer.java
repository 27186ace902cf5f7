/*
 * Base class for owners of downloaded packages. It gives the package manager a directory to unzip
 * into, a hook run after updates, and a list of active files for cache cleanup. It also reads JSON
 * from that directory, falling back to a bundled default zip or to a store-specific resource when
 * the downloaded file is missing or unusable.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;

import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class bfgPackageConsumer {
	public final static String BFG_DEFAULT_AD_PACKAGE = "bfgads_bundlepackage.zip";
	public static final String kIconsHiddenFolder = ".icons";
	private static final String TAG = "bfgPackageConsumer";

	/**
	 * Static and shared by every consumer; it is opened only by the first constructor that finds
	 * it null.
	 */
	protected static ZipLoaderVM defaultPackage_zipFile = null;
	
	public bfgPackageConsumer() {
		if (defaultPackage_zipFile == null) {
			String zipFilepath = bfgUtils.fullPathFromBundle(BFG_DEFAULT_AD_PACKAGE);
			defaultPackage_zipFile = new ZipLoaderVM();
			// The result of initialisation is ignored; later loads still go through this object
			// either way.
			if (!defaultPackage_zipFile.initFromZipFile(zipFilepath)) {
			}
		}		
	}

	public String getPackagePath() {
		return bfgUtils.getExternalCachePath();
	}
	
	/** Called when package updates finish */
	public void updated() { }
	
	/** Used for cache cleanup. Using a null array will prevent any cache cleanup */
	public Vector<String> getActiveFiles() { return null; }
	
	public Bitmap loadImage(String filename) {
		return bfgUtils.loadImageFromZipFile(defaultPackage_zipFile, filename, 1.0f, getPackagePath());
	}

	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> loadJSONUseDefaultIfKeyNonexistentOrEmpty(String filename, String keyToCheck) {
		
		boolean useDefault = false;
		Hashtable<String, Object> loadedData = loadJSON(filename);
		if (loadedData != null) {
			Set<String> setKeys = loadedData.keySet();
			boolean containsKey = setKeys.contains(keyToCheck);
			Object checkedValue = loadedData.get(keyToCheck);
			boolean isVector = checkedValue instanceof Vector;
			boolean isEmpty = isVector && ((Vector<Object>)checkedValue).isEmpty();
			useDefault = !containsKey || !isVector || isEmpty;
		} else {
			useDefault = true;
		}
		
		if (useDefault) {
			loadedData = loadFileAsTextFromDefaultPackage(filename);
		}
		return loadedData;
	}

	public Hashtable<String, Object> loadJSONUseDefaultOnException(String filename) {
		Hashtable<String, Object> loadedData = loadJSON(filename);
		
		// The fallback resource name drops ".json" and appends the lower-cased store name:
		// "ads.json" with store "Store" becomes "ads_store".
		if (loadedData == null) {
			loadedData = bfgUtils.getJSONObjectFromRes(filename.replace(".json", "") + "_" 
					+ bfgPurchase.sharedInstance().getAppstoreName().toLowerCase());
		}		
		
		return loadedData;
	}

	/**
	 * Returns null on any read or parse failure, and callers treat null as a missing file;
	 * try-with-resources closes the stream on every path.
	 */
	private Hashtable<String, Object> loadJSON(String filename) {
		Hashtable<String, Object> jsonData = null;

		String packagePath = getPackagePath();
		File fileToLoad = new File(packagePath, filename);

		try (FileInputStream is = new FileInputStream(fileToLoad)) {
			byte[] data = bfgUtils.dataFromInputStream(is);

			String jsonText = new String(data, "UTF-8");
			jsonData = bfgSettings.readFromJSON(jsonText, null);
		} catch (FileNotFoundException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (Exception e) {
		}
		return jsonData;
	}
	
	private Hashtable<String, Object> loadFileAsTextFromDefaultPackage(String filename) {
		return bfgSettings.readFromJSON(defaultPackage_zipFile.fileAsText(filename), null);
	}
}
