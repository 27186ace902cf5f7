// Stand-in for the Kochava attribution service's client: records and prints each session report.
package com.kochava;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KochavaTracker {
    private static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());
    private final String mAppId;

    public KochavaTracker(Context context, String appId) {
        mAppId = appId;
    }

    /** Every report so far, e.g. "session <app id> <device id>". */
    public static List<String> calls() {
        synchronized (sCalls) {
            return new ArrayList<String>(sCalls);
        }
    }

    public void startSession(String deviceId) {
        String call = "session " + mAppId + " " + deviceId;
        sCalls.add(call);
        System.out.println("KochavaTracker: " + call);
    }
}
