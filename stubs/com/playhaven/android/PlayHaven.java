// Stand-in for the placement content service's client: configure() keeps the token and secret,
// setContent() says which content the service holds for a placement tag, and every call is
// recorded and printed.
package com.playhaven.android;

import android.content.Context;

import com.playhaven.android.data.Purchase;
import com.playhaven.android.data.Reward;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PlayHaven {
    private static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());
    private static final Map<String, Content> sContent = new HashMap<String, Content>();
    private static String sToken;

    private PlayHaven() {
    }

    /** The rewards and purchases one placement's content hands out. */
    public static final class Content {
        public final ArrayList<Reward> rewards;
        public final ArrayList<Purchase> purchases;

        Content(ArrayList<Reward> rewards, ArrayList<Purchase> purchases) {
            this.rewards = rewards;
            this.purchases = purchases;
        }
    }

    public static void configure(Context context, String token, String secret) throws PlayHavenException {
        configure(context, token, secret, null);
    }

    public static void configure(Context context, String token, String secret, String projectNumber) throws PlayHavenException {
        if (token == null || secret == null) {
            throw new PlayHavenException("token and secret are required");
        }
        sToken = token;
        record("configure " + token + (projectNumber != null ? " project " + projectNumber : ""));
    }

    public static boolean isConfigured() {
        return sToken != null;
    }

    /** Makes the service hold content for the tag; the purchases are marked with the tag. */
    public static synchronized void setContent(String placementTag, ArrayList<Reward> rewards, ArrayList<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            purchase.setPlacementTag(placementTag);
        }
        sContent.put(placementTag, new Content(rewards, purchases));
    }

    public static synchronized Content getContent(String placementTag) {
        return sContent.get(placementTag);
    }

    /** Every call so far, e.g. "preload level_started", in order. */
    public static List<String> calls() {
        synchronized (sCalls) {
            return new ArrayList<String>(sCalls);
        }
    }

    public static void record(String call) {
        if (!isConfigured()) {
            call = "refused (not configured) " + call;
        }
        sCalls.add(call);
        System.out.println("PlayHaven: " + call);
    }
}
