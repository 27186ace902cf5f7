// Stand-in for Google Play's in-app billing service (not available here), in process. It answers
// unpaid: nobody owns anything and a purchase screen ends cancelled. Only a test's own call to
// approveNextPurchase() makes the next purchase screen end bought; that purchase is then owned
// until consumed. Purchases are signed with a key pair made at run time; publicKey() gives its
// public half. The catalogue is a JSON file named by the system property "store.catalogue":
//   {"products": [{"sku", "type", "price", "price_micros", "currency", "title", "description"}]}
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class InAppBillingStandIn {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String TAG = "InAppBillingStandIn";
    private static final InAppBillingStandIn sService = new InAppBillingStandIn();
    private static KeyPair sKeys;
    private static boolean sApproveNext = false;

    /** Purchase JSON of the items bought (only through approveNextPurchase) and not consumed. */
    private final List<String> mOwned = new ArrayList<String>();

    private InAppBillingStandIn() {
    }

    /** The service as the app binds it. */
    public static InAppBillingStandIn bind(Context context) {
        return sService;
    }

    /** A test's own call: the next purchase screen ends with the item bought. */
    public static synchronized void approveNextPurchase() {
        sApproveNext = true;
    }

    /** The public half of the key purchases are signed with, X.509 in base64. */
    public static String publicKey() {
        return Base64.encodeToString(keys().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Billing is always supported in this stub, whatever the package; Play's service can report it
     * unavailable.
     */
    public int isBillingSupported(String packageName) {
        return RESULT_OK;
    }

    public Bundle getSkuDetails(String packageName, List<String> skus) {
        ArrayList<String> details = new ArrayList<String>();
        JSONArray products = catalogue().optJSONArray("products");
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject p = products.optJSONObject(i);
            if (skus.contains(p.optString("sku"))) {
                try {
                    // The type is always "inapp" here, whatever the catalogue entry says; Play's
                    // service reports the product's own type.
                    details.add(new JSONObject().put("productId", p.optString("sku")).put("type", "inapp")
                            .put("price", p.optString("price")).put("price_amount_micros", p.optLong("price_micros"))
                            .put("price_currency_code", p.optString("currency")).put("title", p.optString("title"))
                            .put("description", p.optString("description")).toString());
                } catch (Exception e) {
                    Log.w(TAG, "Bad catalogue entry " + p);
                }
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    public synchronized Bundle getPurchases(String packageName) {
        ArrayList<String> signatures = new ArrayList<String>();
        for (String json : mOwned) {
            signatures.add(sign(json));
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        // All owned purchases come in one page here, with no item list or continuation token,
        // unlike Play's service.
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwned));
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    public synchronized int consumePurchase(String packageName, String purchaseToken) {
        for (String json : mOwned) {
            if (json.contains("\"" + purchaseToken + "\"")) {
                mOwned.remove(json);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /**
     * The store's purchase screen: it returns its result to the activity's onActivityResult on
     * the main thread, cancelled unless a test approved this purchase.
     */
    public void showPurchaseScreen(final Activity activity, final int requestCode, String packageName, String sku,
                                   String developerPayload) {
        final Intent data = new Intent();
        final int resultCode;
        synchronized (InAppBillingStandIn.class) {
            resultCode = sApproveNext ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
            sApproveNext = false;
        }
        if (resultCode == Activity.RESULT_OK) {
            String json;
            try {
                json = new JSONObject().put("orderId", UUID.randomUUID().toString()).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString()).toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            synchronized (this) {
                mOwned.add(json);
            }
            data.putExtra("RESPONSE_CODE", RESULT_OK);
            data.putExtra("INAPP_PURCHASE_DATA", json);
            data.putExtra("INAPP_DATA_SIGNATURE", sign(json));
        } else {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        Log.d(TAG, "Purchase screen for " + sku + " ends " + (resultCode == Activity.RESULT_OK ? "bought" : "cancelled"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    // The result reaches onActivityResult by reflection; Play's purchase screen
                    // returns it through the activity's own result handling.
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, requestCode, resultCode, data);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot return the purchase result", e);
                }
            }
        });
    }

    private static synchronized KeyPair keys() {
        if (sKeys == null) {
            try {
                KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
                gen.initialize(2048);
                sKeys = gen.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return sKeys;
    }

    private static String sign(String json) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(keys().getPrivate());
            s.update(json.getBytes("UTF-8"));
            return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject catalogue() {
        String path = System.getProperty("store.catalogue");
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        } catch (Exception e) {
            Log.w(TAG, "No store catalogue (" + path + "): " + e);
            return new JSONObject();
        }
    }
}
