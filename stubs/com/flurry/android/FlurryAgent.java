// Stand-in for the Flurry analytics agent: records and prints the sessions and events it is given.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

    private FlurryAgent() {
    }

    /** Every call so far, e.g. "logEvent IAP_btn_tapped {type=3}". */
    public static List<String> calls() {
        synchronized (sCalls) {
            return new ArrayList<String>(sCalls);
        }
    }

    /**
     * Unlike the real agent, which sends sessions and events to Flurry's service, this stub only
     * keeps each call in memory and prints it.
     */
    private static void record(String call) {
        sCalls.add(call);
        System.out.println("FlurryAgent: " + call);
    }

    public static void init(Context context, String apiKey) {
        record("init " + apiKey);
    }

    public static void onStartSession(Context context, String apiKey) {
        record("onStartSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        record("onEndSession");
    }

    public static void logEvent(String eventId) {
        record("logEvent " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        record("logEvent " + eventId + " " + parameters);
    }
}
