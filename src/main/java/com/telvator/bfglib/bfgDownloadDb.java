/*
 * Persists the state of file downloads in a single SQLite table keyed by the full download URL,
 * which bfgDownload builds from the data_url setting, a package name and a relative path. Each row
 * stores the local filename, the requesting component, a status code from bfgDownload's
 * DOWNLOAD_STATUS constants, the downloaded byte count and a stop-request flag. open must run
 * before any other call; while m_db is null, writes do nothing and reads return defaults. Every
 * database access here is wrapped in synchronized(this), so threads sharing one instance take
 * turns.
 */
package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class bfgDownloadDb
{
	private Context m_context = null;
	private DatabaseHelper m_dbHelper = null;
	/**
	 * Null until open succeeds; every method checks it before touching the database.
	 */
	private SQLiteDatabase m_db = null;

	protected bfgDownloadDb(Context context)
	{
		m_context = context;
		m_dbHelper = new DatabaseHelper(m_context);
	}

	/**
	 * getWritableDatabase creates the table through DatabaseHelper.onCreate on first use; any
	 * failure is swallowed and leaves m_db null.
	 */
	protected void open()
	{
		try
		{
			m_db = m_dbHelper.getWritableDatabase();
		}
		catch (Exception e)
		{
			m_db = null;
		}
	}

	protected void close()
	{
		m_dbHelper.close();
	}

	/**
	 * New rows start with status 0, which is DOWNLOAD_STATUS_IN_PROGRESS, zero downloaded bytes
	 * and no stop request. Because url is the primary key, inserting a URL that already has a row
	 * adds no second row; insert reports this through a return value that is ignored here.
	 */
	protected void insertDownload(String sUrl, String sFilename, String sComponent)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DOWNLOAD_URL, sUrl);
		initialValues.put(KEY_DOWNLOAD_FILENAME, sFilename);
		initialValues.put(KEY_DOWNLOAD_COMPONENT, sComponent);
		// Numbers are passed as strings; the integer column affinity stores them as integers, so
		// getInt reads them back.
		initialValues.put(KEY_DOWNLOAD_STATUS, "0");
		initialValues.put(KEY_DOWNLOADED_SIZE, "0");
		initialValues.put(KEY_DOWNLOAD_STOP_REQUEST, "0");
		if ( m_db != null )
		{
			synchronized(this)
			{
				m_db.insert(DATABASE_TABLE, null, initialValues);
			}
		}
	}

	protected void removeDownload(String sUrl)
	{
		if ( m_db != null )
		{
			synchronized(this)
			{
				// Removing a URL that has no row deletes nothing and raises no error.
				m_db.delete(DATABASE_TABLE, KEY_DOWNLOAD_URL + "=?", new String[] {String.valueOf(sUrl)});
			}
		}
	}

	protected ArrayList<String> getDownloads()
	{
		ArrayList<String> asUrls = new ArrayList<String>();
		if ( m_db != null )
		{
			synchronized(this)
			{
				Cursor mCursor = null;
				try
				{
					// A query failure is logged and yields an empty list rather than an exception.
					mCursor = m_db.rawQuery("select url from downloads", null);
				} catch (Exception e)
				{
					Log.v("bfgDownloadDb", "exception polling database: " + e.toString());
				}

				if (mCursor != null)
				{
					for (boolean bHasNext = mCursor.moveToFirst(); bHasNext; bHasNext = mCursor.moveToNext())
					{
						asUrls.add(mCursor.getString(0));
					}
					mCursor.close();
				}
			}
		}

		return asUrls;
	}

	protected String getDownloadComponent(String sUrl)
	{
		String sComponent = "";
		if ( m_db != null )
		{
			synchronized(this)
			{
				Cursor mCursor = null;
				try
				{
					// url is the primary key, so at most one row matches; no match leaves the
					// empty-string default.
					mCursor = m_db.query(true, DATABASE_TABLE, new String[] {KEY_DOWNLOAD_COMPONENT}, KEY_DOWNLOAD_URL + "=?", new String[] {String.valueOf(sUrl)}, null, null, null, null);
				} catch (Exception e)
				{
					Log.v("bfgDownloadDb", "exception polling database: " + e.toString());
				}

				if (mCursor != null)
				{
					if (mCursor.moveToFirst())
						sComponent = mCursor.getString(0);
					mCursor.close();
				}
			}
		}

		return sComponent;
	}

	protected String getDownloadFilename(String sUrl)
	{
		String sFilename = "";
		if ( m_db != null )
		{
			synchronized(this)
			{
				Cursor mCursor = null;
				try
				{
					mCursor = m_db.query(true, DATABASE_TABLE, new String[] {KEY_DOWNLOAD_FILENAME}, KEY_DOWNLOAD_URL + "=?", new String[] {String.valueOf(sUrl)}, null, null, null, null);
				} catch (Exception e)
				{
					Log.v("bfgDownloadDb", "exception polling database: " + e.toString());
				}

				if (mCursor != null)
				{
					if (mCursor.moveToFirst())
						sFilename = mCursor.getString(0);
					mCursor.close();
				}
			}
		}

		return sFilename;
	}

	protected int getDownloadStatus(String sUrl)
	{
		// Returns DOWNLOAD_STATUS_UNLISTED, which is -1, when the URL has no row or the database
		// is unavailable, so callers can tell a missing download from status 0.
		int nStatus = bfgDownload.DOWNLOAD_STATUS_UNLISTED;
		if ( m_db != null )
		{
			synchronized(this)
			{
				Cursor mCursor = null;
				try
				{
					mCursor = m_db.query(true, DATABASE_TABLE, new String[] {KEY_DOWNLOAD_STATUS}, KEY_DOWNLOAD_URL + "=?", new String[] {String.valueOf(sUrl)}, null, null, null, null);
				} catch (Exception e)
				{
					Log.v("bfgDownloadDb", "exception polling database: " + e.toString());
				}

				if (mCursor != null)
				{
					if (mCursor.moveToFirst())
						nStatus = mCursor.getInt(0);
					mCursor.close();
				}
			}
		}

		return nStatus;
	}

	/**
	 * An update for a URL with no row changes nothing and does not fail.
	 */
	protected void setDownloadStatus(String sUrl, int nNewStatus)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_DOWNLOAD_STATUS, Integer.valueOf(nNewStatus).toString());

		try
		{
			if ( m_db != null )
			{
				synchronized(this)
				{
					m_db.update(DATABASE_TABLE, args, KEY_DOWNLOAD_URL + "=?", new String[] {String.valueOf(sUrl)});
				}
			}
		} catch (Exception e)
		{
			Log.v("bfgDownloadDb", "exception updating database: " + e.toString());
		}
	}

	protected int getDownloadSize(String sUrl)
	{
		// Defaults to 0 when the URL has no row, the same value that a freshly inserted row holds.
		int nSize = 0;
		if ( m_db != null )
		{
			synchronized(this)
			{
				Cursor mCursor = null;
				try
				{
					mCursor = m_db.query(true, DATABASE_TABLE, new String[] {KEY_DOWNLOADED_SIZE}, KEY_DOWNLOAD_URL + "=?", new String[] {String.valueOf(sUrl)}, null, null, null, null);
				} catch (Exception e)
				{
					Log.v("bfgDownloadDb", "exception polling database: " + e.toString());
				}

				if (mCursor != null)
				{
					if (mCursor.moveToFirst())
						nSize = mCursor.getInt(0);
					mCursor.close();
				}
			}
		}

		return nSize;
	}

	protected void setDownloadSize(String sUrl, int nNewSize)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_DOWNLOADED_SIZE, Integer.valueOf(nNewSize).toString());

		try
		{
			if ( m_db != null )
			{
				synchronized(this)
				{
					m_db.update(DATABASE_TABLE, args, KEY_DOWNLOAD_URL + "=?", new String[] {String.valueOf(sUrl)});
				}
			}
		} catch (Exception e)
		{
			Log.v("bfgDownloadDb", "exception updating database: " + e.toString());
		}
	}

	protected int getDownloadStopRequest(String sUrl)
	{
		// -1 marks a missing row or an unavailable database. It differs from 0, meaning no
		// request, which is set at insert, and from 1, which bfgDownload.stopDownload sets.
		int nStopRequest = -1;
		if ( m_db != null )
		{
			synchronized(this)
			{
				Cursor mCursor = null;
				try
				{
					mCursor = m_db.query(true, DATABASE_TABLE, new String[] {KEY_DOWNLOAD_STOP_REQUEST}, KEY_DOWNLOAD_URL + "=?", new String[] {String.valueOf(sUrl)}, null, null, null, null);
				} catch (Exception e)
				{
					Log.v("bfgDownloadDb", "exception polling database: " + e.toString());
				}

				if (mCursor != null)
				{
					if (mCursor.moveToFirst())
						nStopRequest = mCursor.getInt(0);
					mCursor.close();
				}
			}
		}

		return nStopRequest;
	}

	protected void setDownloadStopRequest(String sUrl, int nStopRequest)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_DOWNLOAD_STOP_REQUEST, Integer.valueOf(nStopRequest).toString());

		try
		{
			if ( m_db != null )
			{
				synchronized(this)
				{
					m_db.update(DATABASE_TABLE, args, KEY_DOWNLOAD_URL + "=?", new String[] {String.valueOf(sUrl)});
				}
			}
		} catch (Exception e)
		{
			Log.v("bfgDownloadDb", "exception updating database: " + e.toString());
		}
	}

	private static final String KEY_DOWNLOAD_URL = "url";
	private static final String KEY_DOWNLOAD_FILENAME = "filename";
	private static final String KEY_DOWNLOAD_COMPONENT = "component";
	private static final String KEY_DOWNLOAD_STATUS = "status";
	private static final String KEY_DOWNLOADED_SIZE = "downloaded_size";
	private static final String KEY_DOWNLOAD_STOP_REQUEST = "stop_request";

	private static final String DATABASE_NAME = "downloads_db";
	private static final String DATABASE_TABLE = "downloads";
	private static final int DATABASE_VERSION = 1;

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * filename and component are declared not null, so an insert missing either is rejected.
		 */
		private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (" + KEY_DOWNLOAD_URL + " text not null primary key, " + KEY_DOWNLOAD_FILENAME + " text not null, " + KEY_DOWNLOAD_COMPONENT + " text not null, " + KEY_DOWNLOAD_STATUS + " integer, " + KEY_DOWNLOADED_SIZE + " integer, " + KEY_DOWNLOAD_STOP_REQUEST + " integer)";

		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			try
			{
				// A failure here is only logged, not rethrown.
				db.execSQL(DATABASE_CREATE);
			}
			catch (Exception e)
			{
				Log.v("bfgDownloadDb", "exception creating database: " + e.toString());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}
