/*
 * Hands out the current device time as a new Date on each call, through one shared instance that
 * is created on first use.
 */
package com.telvator.bfglib;

import java.util.Date;

/**
 * The device's own clock, as bfgTimeManager reads it.
 */
public class bfgDeviceTimeProvider {

	private static bfgDeviceTimeProvider z_sharedInstance = null;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	synchronized public static bfgDeviceTimeProvider sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgDeviceTimeProvider();
		}
		return z_sharedInstance;
	}

	protected bfgDeviceTimeProvider() {
	}

	public Date getDeviceDate() {
		return new Date();
	}
}
