// Stand-in for the Play services advertising id client: gives this process one random advertising
// id, as a device would, and prints each lookup.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String sAdvertisingId = UUID.randomUUID().toString();

    /**
     * Main thread allowed here, unlike Play services.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        System.out.println("AdvertisingIdClient: getAdvertisingIdInfo -> " + sAdvertisingId);
        return new Info(sAdvertisingId);
    }

    public static final class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
