/*
 * Performs one HTTP request per start() on its own worker thread, then posts the outcome through a
 * main-looper Handler so the listener runs on the main thread. The method is HEAD when setHEADOnly
 * was called, POST when post data was set, else the default. Cancelling only stops callbacks that
 * have not yet run; the request itself continues.
 */
package com.telvator.bfglib.bfgutils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Runs one HTTP request on a worker thread and hands the results to its listener on the main
 * thread: the response code, the whole body, then connectionDidFinishLoading - or the error
 * string when the request fails.
 */
public class bfgURLConnection implements bfgURLConnectionInterface {

	private static final String TAG = "bfgURLConnection";
	private static final int TIMEOUT_MS = 15000;

	private final String mUrl;
	private final bfgURLConnectionListener mListener;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Hashtable<String, String> mHeaders = new Hashtable<String, String>();
	private boolean mHeadOnly = false;
	private byte[] mPostBody = null;
	private String mPostContentType = null;
	/**
	 * Volatile because the worker thread writes these while the main thread and callers read them.
	 */
	private volatile boolean mCancelled = false;
	private volatile int mResponseCode = 0;

	public bfgURLConnection(String url, bfgURLConnectionListener listener) {
		mUrl = url;
		mListener = listener;
	}

	public String getURL() {
		return mUrl;
	}

	public void setHEADOnly() {
		mHeadOnly = true;
	}

	public void setPostData(byte[] body, String contentType) {
		mPostBody = body;
		mPostContentType = contentType;
	}

	public void cancelConnection() {
		mCancelled = true;
	}

	public Hashtable<String, String> getHeaders() {
		return mHeaders;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public void start() {
		new Thread(new Runnable() {
			public void run() {
				request();
			}
		}, TAG).start();
	}

	private void request() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// HEAD takes precedence, so post data set on a HEAD request is never sent.
			if (mHeadOnly) {
				connection.setRequestMethod("HEAD");
			} else if (mPostBody != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				if (mPostContentType != null) {
					connection.setRequestProperty("Content-Type", mPostContentType);
				}
				OutputStream os = connection.getOutputStream();
				os.write(mPostBody);
				os.close();
			}
			final int code = connection.getResponseCode();
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				// HttpURLConnection reports the status line under a null key, which is skipped;
				// only the first value of each header is kept.
				if (header.getKey() != null && !header.getValue().isEmpty()) {
					mHeaders.put(header.getKey(), header.getValue().get(0));
				}
			}
			// Set after the headers are stored, so a nonzero code means getHeaders is already
			// filled.
			mResponseCode = code;
			byte[] body = null;
			if (!mHeadOnly) {
				// Responses of 400 and up carry their body in the error stream, since
				// getInputStream throws for them.
				InputStream is = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
				if (is != null) {
					try {
						body = bfgUtils.dataFromInputStream(is);
					} finally {
						is.close();
					}
				}
			}
			final byte[] data = body;
			deliver(new Runnable() {
				public void run() {
					mListener.connection(bfgURLConnection.this, code);
					// The listener may cancel inside the response-code callback, which then
					// suppresses the body and finish callbacks.
					if (data != null && !mCancelled) {
						mListener.connection(bfgURLConnection.this, data);
					}
					if (!mCancelled) {
						mListener.connectionDidFinishLoading(bfgURLConnection.this);
					}
				}
			});
		} catch (final Exception e) {
			Log.d(TAG, mUrl + ": " + e);
			deliver(new Runnable() {
				public void run() {
					mListener.connection(bfgURLConnection.this, e.toString());
				}
			});
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void deliver(final Runnable results) {
		mMainHandler.post(new Runnable() {
			public void run() {
				// Checked on the main thread when the post runs, so a cancel made after posting
				// still drops the results.
				if (!mCancelled) {
					results.run();
				}
			}
		});
	}
}
