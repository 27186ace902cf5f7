// Stand-in for the HasOffers attribution service's client: records and prints each session report.
package com.hasoffers;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HasOffersTracker {
    private static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());
    private final String mAdvertiserId;

    public HasOffersTracker(Context context, String advertiserId, String conversionKey) {
        mAdvertiserId = advertiserId;
    }

    /** Every report so far, e.g. "session <advertiser id> <device id>". */
    public static List<String> calls() {
        synchronized (sCalls) {
            return new ArrayList<String>(sCalls);
        }
    }

    public void measureSession(String deviceId) {
        String call = "session " + mAdvertiserId + " " + deviceId;
        sCalls.add(call);
        System.out.println("HasOffersTracker: " + call);
    }
}
