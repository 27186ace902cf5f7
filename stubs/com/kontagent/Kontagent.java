// Stand-in for the Kontagent analytics client: its sessions record and print what they are given.
// Events sent while a session is stopped are refused, as the service accepts none then.
package com.kontagent;

import android.content.Context;

import com.kontagent.session.ISession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Kontagent {
    private static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

    private Kontagent() {
    }

    /** Every session call so far, e.g. "customEvent <apiKey> name {...}". */
    public static List<String> calls() {
        synchronized (sCalls) {
            return new ArrayList<String>(sCalls);
        }
    }

    static void record(String call) {
        sCalls.add(call);
        System.out.println("Kontagent: " + call);
    }

    public static ISession createSession(Context context, String apiKey, String senderId, String mode, String flag) {
        record("createSession " + apiKey + " " + mode);
        return new Session(apiKey);
    }

    private static final class Session implements ISession {
        private final String mApiKey;
        private String mCustomId;
        private boolean mStarted;

        Session(String apiKey) {
            mApiKey = apiKey;
        }

        private void send(String what) {
            record((mStarted ? "" : "refused (stopped) ") + what + " " + mApiKey + " customId=" + mCustomId);
        }

        @Override
        public boolean isStarted() {
            return mStarted;
        }

        @Override
        public void setCustomId(String customId) {
            mCustomId = customId;
        }

        @Override
        public void start() {
            mStarted = true;
            record("start " + mApiKey);
        }

        @Override
        public void stop() {
            mStarted = false;
            record("stop " + mApiKey);
        }

        @Override
        public void sendDeviceInformation(Map<String, String> params) {
            send("sendDeviceInformation " + params);
        }

        @Override
        public void revenueTracking(int valueInCents, Map<String, String> params) {
            send("revenueTracking " + valueInCents + " " + params);
        }

        @Override
        public void customEvent(String name, Map<String, String> params) {
            send("customEvent " + name + " " + params);
        }
    }
}
