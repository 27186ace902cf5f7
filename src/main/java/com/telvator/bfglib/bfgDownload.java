package com.telvator.bfglib;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

/**
 * Game code passes a relative content path. Every method builds the full URL the same way, as
 * data_url, then "/" if missing, then the package name, "/" and the path. That full URL is the key
 * in bfgDownloadDb, so all the builders must stay identical. For example, "base", "pkg" and
 * "a.zip" give "base/pkg/a.zip".
 */
public class bfgDownload
{
	public static final int		DOWNLOAD_STATUS_IN_PROGRESS = 0;
	public static final int		DOWNLOAD_STATUS_COMPLETED_SUCCESS = 1;
	public static final int		DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR = 2;
	public static final int		DOWNLOAD_STATUS_INTERRUPTED_BY_USER = 3;
	public static final int		DOWNLOAD_STATUS_UNLISTED = -1;
	
	/**
	 * Prefers the app's external files directory when the media is mounted. Otherwise, or on any
	 * exception, it falls back to internal storage. getExternalFilesDir needs API level 8.
	 */
	public static String getLocalStoragePath()
	{
		String sStoragePath = bfgManager.getParentViewController().getFilesDir().getAbsolutePath();
		if ( Build.VERSION.SDK_INT >= 8 )
		{
			try
			{
				String sStorageState = Environment.getExternalStorageState();
				if ( Environment.MEDIA_MOUNTED.equals(sStorageState) )
					sStoragePath = bfgManager.getParentViewController().getExternalFilesDir(null).getAbsolutePath();
			}
			catch ( Exception e )
			{
				// this can occur if we fail to request the android.permission.WRITE_EXTERNAL_STORAGE permission correctly in manifest
				Log.v("bfgDownload", "No permission to access external storage, missing android.permission.WRITE_EXTERNAL_STORAGE in manifest");
			}
		}

		return sStoragePath;
	}
	
	public static int getLocalStorageFreeMegabytes()
	{
		String sStoragePath = getLocalStoragePath();
		// get a statistics object for the storage location
		StatFs stat = new StatFs(sStoragePath);
		// The long cast keeps the product from overflowing int. 1,000,000 blocks of 4096 bytes is
		// 4,096,000,000, which is above Integer.MAX_VALUE, and yields 3906 MB.
		return (int)(stat.getAvailableBlocks() * (long)stat.getBlockSize() / 1024 / 1024);
	}
	
	public static void setDownloadStatusChangeCallback(Runnable downloadStatusChangeRunnable)
	{
		m_downloadStatusChangeRunnable = downloadStatusChangeRunnable;
	}
	
	/**
	 * Returns false without starting anything when data_url is missing or empty. Downloads started
	 * here are tagged with the "game" component.
	 */
	public static boolean beginDownload(String sUrl, String sFilename, boolean bResume)
	{
		boolean bProceed = false;
		
		// get the base url from the config
		String sDataUrl = bfgSettings.getString("data_url", null);
		
		if ( (sDataUrl != null) && !sDataUrl.isEmpty() )
		{
			// make sureURL ends in a path delimiter
			if ( !sDataUrl.endsWith("/") ) sDataUrl += "/";

			// append data location info, game package name, and content URL
			sDataUrl += getGamePackageName();
			sDataUrl += "/";
			sDataUrl += sUrl;

			Log.v("bfgDownload", "game requests download of " + sDataUrl);

			bfgManagerInternal bm = (bfgManagerInternal)bfgManager.sharedInstance();
			bProceed = bm.beginDownload(sDataUrl, sFilename, bResume, "game"); // specifies 'component' as game
		}
		else
		{
			Log.v("bfgDownload", "error, data_url not set in bfgconfig.json; download not started");
		}
		
		return bProceed;
	}
	
	/**
	 * Only records a stop request of 1 for the row. It does nothing when data_url is unset or the
	 * database is unavailable.
	 */
	public static void stopDownload(String sUrl)
	{
		// get the base url from the config
		String sDataUrl = bfgSettings.getString("data_url", null);
		
		if ( (sDataUrl != null) && !sDataUrl.isEmpty() )
		{				
			// get reference to bfgDownloadDb object, which represents download db
			bfgManagerInternal bm = (bfgManagerInternal)bfgManager.sharedInstance();
			bfgDownloadDb bfgdb = bm.getDownloadDb();
			
			// make sure URL ends in a path delimiter
			if ( !sDataUrl.endsWith("/") ) sDataUrl += "/";

			// append data location info, game package name, and content URL
			sDataUrl += getGamePackageName();
			sDataUrl += "/";
			sDataUrl += sUrl;

			if ( bfgdb != null )
			{
				Log.v("bfgDownload", "request stop of " + sDataUrl);
				bfgdb.setDownloadStopRequest(sDataUrl, 1);
			}
		}

		return;
	}

	/**
	 * The default results ("", DOWNLOAD_STATUS_UNLISTED, 0) come back whenever the database or
	 * data_url is missing, the same as for an unknown URL.
	 */
	public static String getDownloadFilename(String sUrl)
	{
		String sFilename = "";
		bfgManagerInternal bm = (bfgManagerInternal)bfgManager.sharedInstance();
		bfgDownloadDb bfgdb = bm.getDownloadDb();
		
		if ( bfgdb != null )
		{
			// get the base url from the config
			String sDataUrl = bfgSettings.getString("data_url", null);
			
			if ( (sDataUrl != null) && !sDataUrl.isEmpty() )
			{
				// make sure URL ends in a path delimiter
				if ( !sDataUrl.endsWith("/") ) sDataUrl += "/";

				// append data location info, game package name, and content URL
				sDataUrl += getGamePackageName();
				sDataUrl += "/";
				sDataUrl += sUrl;
				
				sFilename = bfgdb.getDownloadFilename(sDataUrl);
			}
		}
		
		return sFilename;
	}

	public static int getDownloadStatus(String sUrl)
	{
		int nStatus = DOWNLOAD_STATUS_UNLISTED;
		bfgManagerInternal bm = (bfgManagerInternal)bfgManager.sharedInstance();
		bfgDownloadDb bfgdb = bm.getDownloadDb();
		
		if ( bfgdb != null )
		{
			// get the base url from the config
			String sDataUrl = bfgSettings.getString("data_url", null);
			
			if ( (sDataUrl != null) && !sDataUrl.isEmpty() )
			{
				// make sure URL ends in a path delimiter
				if ( !sDataUrl.endsWith("/") ) sDataUrl += "/";

				// append data location info, game package name, and content URL
				sDataUrl += getGamePackageName();
				sDataUrl += "/";
				sDataUrl += sUrl;

				nStatus = bfgdb.getDownloadStatus(sDataUrl);
			}
		}
		
		return nStatus;
	}

	public static int getDownloadSize(String sUrl)
	{
		int nBytes = 0;
		bfgManagerInternal bm = (bfgManagerInternal)bfgManager.sharedInstance();
		bfgDownloadDb bfgdb = bm.getDownloadDb();
		
		if ( bfgdb != null )
		{
			// get the base url from the config
			String sDataUrl = bfgSettings.getString("data_url", null);
			
			if ( (sDataUrl != null) && !sDataUrl.isEmpty() )
			{
				// make sure URL ends in a path delimiter
				if ( !sDataUrl.endsWith("/") ) sDataUrl += "/";

				// append data location info, game package name, and content URL
				sDataUrl += getGamePackageName();
				sDataUrl += "/";
				sDataUrl += sUrl;
				
				nBytes = bfgdb.getDownloadSize(sDataUrl);
			}
		}
		
		return nBytes;
	}

	/**
	 * Hands the callback to bfgManager.postRunnable instead of running it on the calling thread.
	 * It is ignored while no callback is set.
	 */
	static void downloadStatusChanged()
	{
		if ( m_downloadStatusChangeRunnable != null )
		{
			bfgManager.postRunnable(m_downloadStatusChangeRunnable);
		}
	}

	/**
	 * A non-empty data_url_package overrides the app's own package name in download URLs.
	 */
	private static String getGamePackageName()
	{
		String sPackage = bfgSettings.getString("data_url_package", null);
		if ( (sPackage != null) && !sPackage.isEmpty() )
			return sPackage;

		return bfgManager.getParentViewController().getPackageName();
	}


	private static Runnable m_downloadStatusChangeRunnable = null;
}
