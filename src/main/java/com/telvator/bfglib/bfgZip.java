package com.telvator.bfglib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Opens a zip archive and extracts all of it into a folder.
 */
public class bfgZip {
	private ZipFile zipFile;

	/** False when the file is missing or not a readable zip. */
	public boolean zipOpenFile(String path) {
		try {
			zipFile = new ZipFile(path);
			return true;
		} catch (Exception e) {
			// Cleared on failure, so a later unzipFileTo returns false instead of reading an
			// earlier archive.
			zipFile = null;
			return false;
		}
	}

	/**
	 * Extracts every entry under path, keeping the entries' folders. Existing files are replaced
	 * only when overwrite is set. False on the first entry that fails.
	 */
	public boolean unzipFileTo(String path, boolean overwrite) {
		if (zipFile == null) {
			return false;
		}
		try {
			byte[] buffer = new byte[8192];
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names are joined to path as they stand, folders included.
				File target = new File(path, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else if (overwrite || !target.exists()) {
					// An archive need not list folder entries before their files, so the parents
					// are made here.
					target.getParentFile().mkdirs();
					InputStream in = zipFile.getInputStream(entry);
					OutputStream out = new FileOutputStream(target);
					try {
						int read;
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
						}
					} finally {
						out.close();
						in.close();
					}
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void zipCloseFile() {
		try {
			if (zipFile != null) {
				zipFile.close();
			}
		} catch (Exception e) {
		}
		// Cleared even when close fails, so the object can open another file.
		zipFile = null;
	}
}
