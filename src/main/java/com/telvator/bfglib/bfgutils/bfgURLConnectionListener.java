package com.telvator.bfglib.bfgutils;

/**
 * Receives a bfgURLConnection's results on the main thread: the response code, then the body,
 * then the end - or, instead, the error.
 */
public interface bfgURLConnectionListener {

	/**
	 * The first callback on success. The body, if any, and then connectionDidFinishLoading follow.
	 */
	void connection(bfgURLConnectionInterface connection, int response);

	void connection(bfgURLConnectionInterface connection, byte[] data);

	/** The request failed; error tells why. */
	void connection(bfgURLConnectionInterface connection, String error);

	/**
	 * The last callback of a request that got a response. It is not called after an error.
	 */
	void connectionDidFinishLoading(bfgURLConnectionInterface connection);
}
