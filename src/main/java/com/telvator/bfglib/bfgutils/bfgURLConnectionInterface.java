package com.telvator.bfglib.bfgutils;

import java.util.Hashtable;

/**
 * A single HTTP request whose results go to a bfgURLConnectionListener.
 */
public interface bfgURLConnectionInterface {

	/**
	 * The URL the connection was made with.
	 */
	String getURL();

	/** Ask for the headers only (HEAD). */
	void setHEADOnly();

	/** Send the body as a POST with that content type. */
	void setPostData(byte[] body, String contentType);

	/**
	 * In bfgURLConnection this returns at once, and the results come through the listener.
	 */
	void start();

	/** No further callbacks are delivered once cancelled. */
	void cancelConnection();

	/** The response headers (first value of each), empty until the response arrives. */
	Hashtable<String, String> getHeaders();

	/** The response code, 0 until the response arrives. */
	int getResponseCode();
}
