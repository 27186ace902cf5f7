package com.telvator.bfglib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the file that bfgManagerInternal.beginDownload asks for (extras url, filename,
 * component, resume) into the local storage path on a worker thread. The download is recorded in
 * bfgDownloadDb, its size and status are kept there as it goes, and each change is broadcast as
 * NOTIFY, which bfgManagerInternal turns into the game's status callback. A stop request in the
 * database ends it as interrupted by the user.
 */
public class bfgDownloadService extends Service
{
	public static final String NOTIFY = "com.telvator.bfglib.bfgDownloadService.NOTIFY";
	private static final String TAG = "bfgDownloadService";
	private static final int BUFFER_SIZE = 16384;
	// Size updates are written and broadcast at most this often; status changes always are.
	private static final long NOTIFY_INTERVAL_MS = 250;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		// A null intent carries no url, so this start ends at once.
		if (intent == null)
		{
			stopSelf(startId);
			return START_NOT_STICKY;
		}

		final String sUrl = intent.getStringExtra("url");
		final String sFilename = intent.getStringExtra("filename");
		// Only the exact string "yes" resumes; any other value, or none, starts from zero.
		final boolean bResume = "yes".equals(intent.getStringExtra("resume"));
		final File file = new File(bfgDownload.getLocalStoragePath(), sFilename);
		final bfgDownloadDb db = new bfgDownloadDb(this);
		db.open();
		// A record left by an earlier run of this url is replaced, so status, size and stop
		// request start afresh.
		db.removeDownload(sUrl);
		db.insertDownload(sUrl, sFilename, intent.getStringExtra("component"));
		notifyChange();

		// The network and file work runs off the main thread. stopSelf(startId) stops the service
		// only if no later start has arrived since.
		new Thread(new Runnable()
		{
			public void run()
			{
				int nStatus = download(db, sUrl, file, bResume);
				// The final status is stored before the database closes and before the last
				// broadcast, so listeners read the outcome.
				db.setDownloadStatus(sUrl, nStatus);
				db.close();
				notifyChange();
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	/**
	 * Returns the final status. On resume the file's current length is asked for with a Range
	 * header; a 200 answer instead of 206 means the whole file comes again and it is rewritten.
	 */
	private int download(bfgDownloadDb db, String sUrl, File file, boolean bResume)
	{
		HttpURLConnection connection = null;
		OutputStream out = null;
		try
		{
			// Resumes only onto a file already on disk. Its length is the first byte asked for: a
			// 5000-byte file sends Range bytes=5000-.
			long nSize = (bResume && file.exists()) ? file.length() : 0;
			connection = (HttpURLConnection)new URL(sUrl).openConnection();
			if (nSize > 0)
				connection.setRequestProperty("Range", "bytes=" + nSize + "-");

			int nResponse = connection.getResponseCode();
			// 200 means the server ignored the range and sends the whole file, so counting
			// restarts at zero and the file is overwritten.
			if (nResponse == HttpURLConnection.HTTP_OK)
				nSize = 0;
			else if (nResponse != HttpURLConnection.HTTP_PARTIAL)
			{
				Log.v(TAG, "download of " + sUrl + " answered " + nResponse);
				return bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR;
			}

			file.getParentFile().mkdirs();
			// Appends only when a partial answer continues the existing file.
			out = new FileOutputStream(file, nSize > 0);
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			long lastNotify = 0;
			int nRead;
			while ((nRead = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, nRead);
				nSize += nRead;
				// Checked after each buffer is written, so the stored size includes that buffer.
				if (db.getDownloadStopRequest(sUrl) == 1)
				{
					db.setDownloadSize(sUrl, (int)nSize);
					return bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_BY_USER;
				}
				long now = System.currentTimeMillis();
				// lastNotify starts at 0, so the first buffer is always reported.
				if (now - lastNotify >= NOTIFY_INTERVAL_MS)
				{
					lastNotify = now;
					db.setDownloadSize(sUrl, (int)nSize);
					notifyChange();
				}
			}
			// Stores the exact final size even when the last interval update was skipped.
			db.setDownloadSize(sUrl, (int)nSize);
			return bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS;
		}
		catch (Exception e)
		{
			Log.v(TAG, "download of " + sUrl + " failed: " + e.toString());
			return bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR;
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (Exception e)
			{
			}
			if (connection != null)
				connection.disconnect();
		}
	}

	private void notifyChange()
	{
		Intent intent = new Intent(NOTIFY);
		// Limited to this app's package, so only its own receivers get the broadcast.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
