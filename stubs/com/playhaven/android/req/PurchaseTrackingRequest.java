// Stand-in for the placement content service's purchase tracking request: recorded and printed.
package com.playhaven.android.req;

import android.content.Context;

import com.playhaven.android.PlayHaven;
import com.playhaven.android.data.Purchase;

public class PurchaseTrackingRequest {
    private final Purchase mPurchase;

    public PurchaseTrackingRequest(Purchase purchase) {
        mPurchase = purchase;
    }

    public void send(Context context) {
        PlayHaven.record("track " + mPurchase);
    }
}
