// Stand-in for Amazon's in-app purchasing client library (not available here). It answers unpaid:
// every purchase FAILS and the purchase updates hold no receipts. The user and the products come
// from the store catalogue, a JSON file named by the system property "store.catalogue":
//   {"user": "...", "products": [{"sku", "type", "price", "price_micros",
//    "currency", "title", "description"}]}
// Each answer reaches the registered listener on the main thread.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    /** Purchases made here are never real ones. */
    public static final boolean IS_SANDBOX_MODE = true;

    private static PurchasingListener sListener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        final UserData user = user();
        answer(new Runnable() {
            public void run() {
                sListener.onUserDataResponse(new UserDataResponse(user == null
                        ? UserDataResponse.RequestStatus.FAILED : UserDataResponse.RequestStatus.SUCCESSFUL, user));
            }
        });
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> found = new HashMap<String, Product>();
        final Set<String> unavailable = new HashSet<String>(skus);
        JSONArray products = catalogue().optJSONArray("products");
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject p = products.optJSONObject(i);
            if (unavailable.remove(p.optString("sku"))) {
                found.put(p.optString("sku"), new Product(p.optString("sku"),
                        "consumable".equals(p.optString("type")) ? Product.ProductType.CONSUMABLE : Product.ProductType.ENTITLED,
                        price(p.optLong("price_micros"), p.optString("currency", "USD")),
                        p.optString("title"), p.optString("description")));
            }
        }
        answer(new Runnable() {
            public void run() {
                // Any missing SKU gives NOT_SUPPORTED in this stub; Amazon's library reports
                // SUCCESSFUL and lists such SKUs as unavailable.
                sListener.onProductDataResponse(new ProductDataResponse(unavailable.isEmpty()
                        ? ProductDataResponse.RequestStatus.SUCCESSFUL : ProductDataResponse.RequestStatus.NOT_SUPPORTED,
                        found, unavailable));
            }
        });
        return id;
    }

    /** Unpaid: the purchase always fails. */
    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        final UserData user = user();
        answer(new Runnable() {
            public void run() {
                sListener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, user, null));
            }
        });
        return id;
    }

    /** Unpaid: nothing was ever bought, so there are no receipts. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        // The reset flag is ignored here and there is always one page, with hasMore false;
        // Amazon's library restarts from the first receipt on reset.
        final RequestId id = new RequestId();
        final UserData user = user();
        answer(new Runnable() {
            public void run() {
                sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                        user, new ArrayList<Receipt>(), false));
            }
        });
        return id;
    }

    /** No receipt is ever issued here, so there is nothing to mark fulfilled. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        android.util.Log.d("PurchasingService", "fulfillment of " + receiptId + ": " + result);
    }

    /** The price in the currency's usual decimals, e.g. 4990000 micros USD is 4.99. */
    private static Product.Price price(long micros, String currency) {
        int digits = Currency.getInstance(currency).getDefaultFractionDigits();
        return new Product.Price(BigDecimal.valueOf(micros, 6).setScale(Math.max(digits, 0), RoundingMode.HALF_UP), currency);
    }

    private static UserData user() {
        JSONObject c = catalogue();
        return c.has("user") ? new UserData(c.optString("user")) : null;
    }

    private static JSONObject catalogue() {
        String path = System.getProperty("store.catalogue");
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        } catch (Exception e) {
            android.util.Log.w("PurchasingService", "No store catalogue (" + path + "): " + e);
            return new JSONObject();
        }
    }

    private static void answer(Runnable r) {
        if (sListener != null) {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
