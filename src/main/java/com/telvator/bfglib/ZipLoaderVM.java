package com.telvator.bfglib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A zip archive held in memory: every file is read once by initFromZipFile and then served by
 * name. Used for the bundled default package.
 */
public class ZipLoaderVM {
	private Hashtable<String, byte[]> files = new Hashtable<String, byte[]>();

	/** False when the path is null or the file cannot be read as a zip. */
	public boolean initFromZipFile(String path) {
		// Cleared first, so a null path or a failed load leaves the loader empty instead of
		// holding the previous archive.
		files.clear();
		if (path == null) {
			return false;
		}
		try {
			InputStream is = new FileInputStream(path);
			try {
				ZipInputStream zis = new ZipInputStream(is);
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					if (!entry.isDirectory()) {
						// Reads the current entry from zis. When a name repeats, the last entry's
						// bytes win.
						files.put(entry.getName(), bfgUtils.dataFromInputStream(zis));
					}
				}
			} finally {
				is.close();
			}
			return true;
		} catch (Exception e) {
			// An archive that breaks partway keeps none of the entries read before the error.
			files.clear();
			return false;
		}
	}

	/** The file's contents as UTF-8 text, or null when the archive has no such file. */
	public String fileAsText(String filename) {
		byte[] data = files.get(filename);
		try {
			return data != null ? new String(data, "UTF-8") : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Decodes the named image, or its .webp form when the archive has only that; null when
	 * neither is there or it does not decode.
	 */
	public Bitmap loadImage(String filename) {
		byte[] data = files.get(filename);
		if (data != null) {
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		// For example, "logo.png" falls back to "logo.webp", which bfgWebp decodes at scale 1.0.
		data = files.get(bfgUtils.changeExtension(filename, "webp"));
		return data != null ? bfgWebp.decodeWebPFromData(data, 1.0f) : null;
	}
}
