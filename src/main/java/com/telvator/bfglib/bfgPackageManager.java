/*
 * Downloads queued zip packages one at a time and unzips each into its consumer's directory. The
 * head of packages is the active download: addPackage starts processing only when the queue goes
 * from empty to one entry, and each finish or error posts downloadOperation again on the handler.
 * The connection callbacks write received bytes to the head's output stream, close it, then unzip.
 * A failed unzip or an incomplete cache puts the same package object back on the queue, keeping
 * its retry count.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Vector;

public class bfgPackageManager implements bfgURLConnectionListener {
	private static bfgPackageManager z_sharedInstance;
	/**
	 * Index 0 is the current download; every connection callback acts on it.
	 */
	private Vector<bfgPackage> packages = new Vector<bfgPackage>();
	/**
	 * Attempts 1 and 2 use the plain URL, attempt 3 asks for the full package, and attempt 4 drops
	 * the package.
	 */
	private final static int MAX_RETRY_COUNT = 3;
	private static final String TAG = "bfgPackageManager";
	
	/**
	 * Downloads are started by posting to this handler rather than by calling directly from within
	 * connection callbacks.
	 */
	private Handler mHandler = new Handler();

	private Runnable mDownloadInvoker = new Runnable() {
		public void run() 
		{
			downloadOperation();			
		}
	};

	public bfgPackageManager()
	{		
	}
	
	public Vector<bfgPackage> getpackages() {
		return packages;
	}
	
	public static bfgPackageManager sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgPackageManager();
		}
		
		return z_sharedInstance;
	}
	
	public void addPackage(String url, bfgPackageConsumer consumer) {
		bfgPackage newPackage = new bfgPackage(url, consumer);
		addPackage(newPackage);
	}

	private void addPackage(bfgPackage thePackage) {
		packages.add(thePackage);
		// A size of 1 means the queue was idle; otherwise the running chain reaches the new entry
		// later.
		if (packages.size() == 1) {
			downloadNextPackage();
		}
	}

	/**
	 * Appends the flag at most once: "x?v=2" becomes "x?v=2&full_package=true", and a second call
	 * leaves it unchanged.
	 */
	private void setPackageFull(bfgPackage thePackage){
		String full = "&full_package=true";
		if (thePackage.geturl().indexOf(full) == -1) {
			thePackage.seturl(thePackage.geturl() + full);
		}
	}
	
	private void downloadNextPackage() {
		mHandler.post(mDownloadInvoker);
	}
	
	private void downloadOperation() {
		bfgPackage packageInfo;
		bfgURLConnection urlConnection;
		
		if (packages.size() > 0) {
			packageInfo = packages.get(0);
			// The attempt is counted before trying, so a package that errors every time runs
			// attempts 1, 2 and 3, then is removed on the 4th call.
			packageInfo.setretryCount(packageInfo.getretryCount() + 1);
			if (packageInfo.getretryCount() > MAX_RETRY_COUNT) {
				packages.remove(0);
				// Moves straight on to the next queued package without posting.
				downloadOperation();
			} else {
				if (packageInfo.getretryCount() == MAX_RETRY_COUNT) {
					setPackageFull(packageInfo);
				}

				String saveLocation = bfgUtils.stringByDeletingLastPathComponent(packageInfo.getfilename());
				File savePath = new File(saveLocation);
				boolean bPathExists = savePath.exists();
				if (!savePath.exists()) {
					bPathExists = savePath.mkdirs();
				}
				
				if (!bPathExists) {
					// If the target directory can't be created, the whole queue is dropped.
					packages.clear();
				} else {
					if (packageInfo.getoutputStream() == null) {
						try {
							packageInfo.setoutputStream(new FileOutputStream(packageInfo.getfilename()));
						} catch (Exception ex) {
						}
					}

					if (packageInfo.getoutputStream() != null) {
						String request = packageInfo.geturl();
						
						// This object is the listener, so the callbacks below receive this
						// download's response, data, error and completion.
						urlConnection = new bfgURLConnection(request, this);
						urlConnection.start();
					} else {
						// The file cannot be written: count this as a failed attempt.
						downloadNextPackage();
					}
				}
			}
		}
	}
	
	private void unzipFile(bfgPackage thePackage) {
		bfgZip zipArchive = new bfgZip();
		boolean success = false;
		
		if (zipArchive.zipOpenFile(thePackage.getfilename()))
		{
			String pathPackage = thePackage.getconsumer().getPackagePath();
			if (pathPackage != null) {
				if (zipArchive.unzipFileTo(pathPackage, true)) {
					success = true;
				} else {
					addPackage(thePackage);
				}
			}
			zipArchive.zipCloseFile();
		} else {
			addPackage(thePackage);
		}
		
		if (success) {
			bfgUtils.deleteFile(thePackage.getfilename());
			cleanupCache(thePackage);
			thePackage.getconsumer().updated();
		}
	}
	
	private boolean cleanupCache(bfgPackage thePackage) {
		Vector<String> activeFiles = thePackage.getconsumer().getActiveFiles();
		
		if (activeFiles != null) {
			File packagePath = new File(thePackage.getconsumer().getPackagePath());
			File[] filesList = packagePath.listFiles();
			HashSet<String> directoryContents = new HashSet<String>();
			HashSet<String> uniqueActiveFilesSet = new HashSet<String>();

			for (int i = 0; i < filesList.length; i++) {
				directoryContents.add(filesList[i].getName());
			}
			
			for (int i = 0; i < activeFiles.size(); i++) {
				uniqueActiveFilesSet.add(activeFiles.get(i));
			}
			
			Object[] uniqueActiveFiles = uniqueActiveFilesSet.toArray();
			
			// An active file counts as present under its own name or its .webp variant; both names
			// are taken out of the delete candidates.
			for (int i = 0; i < uniqueActiveFiles.length; i++) {
				String filename = uniqueActiveFiles[i].toString();
				String filenamewebp = bfgUtils.changeExtension(filename, "webp");
				
				if (directoryContents.contains(filename) || directoryContents.contains(filenamewebp)) {
					directoryContents.remove(filename);
					directoryContents.remove(filenamewebp);
				} else {
					// A missing active file requeues the package with the full flag and returns
					// before anything is deleted.
					setPackageFull(thePackage);
					addPackage(thePackage); // this will add another request for the full image package, in case something is broken in the cache
					return false;
				}
			}
			
			Object[] contentsOfDirectory = directoryContents.toArray();
			// at this point all items remaining in directoryContents are potentially garbage.
			
			for (int i = 0; i < contentsOfDirectory.length; i++) {
				String filename = contentsOfDirectory[i].toString();				
				
				// Only files left over, meaning those not listed as active, are deleted.
				bfgUtils.deleteFile(thePackage.getconsumer().getPackagePath() + "/" + filename);
			}
		}
		return true;
	}
	

	// bfgURLConnectionListener callbacks

	@Override
	public void connection(bfgURLConnectionInterface urlConnection, int response) {
		// A non-200 status is only logged; any data that follows is still written and unzipped.
		if (response != 200) {
			Log.d(TAG, "connection didReceiveResponse bad status Code = " + response);
		}
	}

	@Override
	public void connection(bfgURLConnectionInterface urlConnection, byte[] data) {
		if ((packages != null) && (packages.size() > 0)) {
			try {
				bfgPackage packageInfo = packages.get(0);
				if (packageInfo.getoutputStream() != null) {
					// Each chunk is flushed so that the file is complete when the stream is closed
					// on finish.
					packageInfo.getoutputStream().write(data);
					packageInfo.getoutputStream().flush();
				}
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void connection(bfgURLConnectionInterface connection, String error) {
		// The head stays queued, so the next run retries it and counts the attempt. Its partial
		// file is closed, so the retry writes a new one from the start.
		if ((packages != null) && (packages.size() > 0)) {
			bfgPackage packageInfo = packages.get(0);
			if (packageInfo.getoutputStream() != null) {
				try {
					packageInfo.getoutputStream().close();
				} catch (Exception e) {
				}
				packageInfo.setoutputStream(null);
			}
		}
		downloadNextPackage();
	}

	@Override
	public void connectionDidFinishLoading(bfgURLConnectionInterface connection) {
		if ((packages != null) && (packages.size() > 0)) {
			bfgPackage packageInfo = packages.get(0);
			if (packageInfo.getoutputStream() != null) {
				try {
					packageInfo.getoutputStream().close();
					packageInfo.setoutputStream(null);
				} catch (Exception e) {
				}
			}
			// The unzip runs while the head is still queued, so a requeue inside it sees size
			// above 1 and does not start a second download. The head is removed after that, and
			// the requeued copy waits at the tail.
			unzipFile(packageInfo);
			packages.remove(0);
		}
		downloadNextPackage();
	}
}
