/*
 * Each instance holds the SDK's working context and asks the system connectivity service again on
 * every status call, so the answer reflects the network at that moment.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's internet connection: 0 none, 1 wifi (or ethernet), 2 mobile.
 */
public class bfgReachability {

	public static final int NOT_REACHABLE = 0;
	public static final int REACHABLE_VIA_WIFI = 1;
	public static final int REACHABLE_VIA_WWAN = 2;

	private final Context mContext;

	private bfgReachability(Context context) {
		mContext = context;
	}

	public static bfgReachability reachabilityForInternetConnection() {
		// A new instance on each call, bound to whatever context bfgManager reports then.
		return new bfgReachability(bfgManager.getWorkingContext());
	}

	public int currentReachabilityStatus() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one not yet connected, counts as unreachable.
		if (info == null || !info.isConnected()) {
			return NOT_REACHABLE;
		}
		// Any other connected type, such as mobile, falls to REACHABLE_VIA_WWAN.
		int type = info.getType();
		return (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET)
				? REACHABLE_VIA_WIFI : REACHABLE_VIA_WWAN;
	}
}
