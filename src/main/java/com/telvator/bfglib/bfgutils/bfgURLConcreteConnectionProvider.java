package com.telvator.bfglib.bfgutils;

import com.telvator.bfglib.bfgURLConnectionFactory;

/**
 * The connection factory that makes real bfgURLConnections, for the classes that are handed
 * their connection maker (bfgReportingQueue).
 */
public class bfgURLConcreteConnectionProvider extends bfgURLConnectionFactory {

	/**
	 * Adds nothing to bfgURLConnectionFactory's behaviour.
	 */
	public bfgURLConcreteConnectionProvider() {
		super();
	}
}
