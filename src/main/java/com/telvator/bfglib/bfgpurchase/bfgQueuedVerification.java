package com.telvator.bfglib.bfgpurchase;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * The verification of purchases one after another: each store purchase is checked on the device
 * (client_verification), then posted to the verification server, whose answer parseResponse
 * judges. An answer that gives no verdict (a refusal) fails the purchase. A purchase whose
 * request could not be sent stays queued and is sent again by retry(), which also runs by
 * itself a while after the failure.
 */
abstract class bfgQueuedVerification extends bfgVerification implements bfgURLConnectionListener {
    private static final String TAG = "bfgVerification";
    /**
     * 30000 ms is 30 seconds between a failed send and the automatic retry.
     */
    private static final long RETRY_DELAY_MS = 30000;

    private static class Request {
        final Purchase purchase;
        final Hashtable<String, Object> values;
        final String expectedPayload;

        Request(Purchase purchase, Hashtable<String, Object> values, String expectedPayload) {
            this.purchase = purchase;
            this.values = values;
            this.expectedPayload = expectedPayload;
        }
    }

    /**
     * The head is the purchase being verified. It stays queued until _finishAndCleanup removes it,
     * so a failed send leaves it first in line.
     */
    private final LinkedList<Request> _queue = new LinkedList<Request>();
    /**
     * Bound to the main looper, so delayed retries run on the main thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /** The developer payload the purchase being verified must carry, or null if none is expected. */
    protected String _expected_payload;

    /** The server path of this store's verification, under the "mobile_service" base. */
    protected abstract String verificationPath();

    /**
     * Starts the purchase of a product by asking the game to confirm it (_beginPurchase).
     */
    public void start(String productId) {
        _current_sku = productId;
        bfgPurchase.sharedInstance()._beginPurchase(productId);
    }

    /**
     * Queues a store purchase for verification, with the values the server gets besides the
     * standard device parameters.
     */
    protected void enqueue(Purchase purchase, Hashtable<String, Object> values, String expectedPayload) {
        _queue.add(new Request(purchase, values, expectedPayload));
        // While a verification runs, the new purchase waits until that one finishes.
        if (!_verification_in_progress)
            verifyNext();
    }

    /** Puts a value the server gets; a missing (null) value is left out. */
    protected static void putValue(Hashtable<String, Object> values, String key, Object value) {
        if (value != null)
            values.put(key, value);
    }

    public boolean isVerificationQueueEmpty() {
        return _queue.isEmpty();
    }

    /**
     * Sends the first queued purchase again, if none is being verified and a purchase service
     * is up.
     */
    @Override
    public void retry() {
        // Without a purchase service there is nothing to send through, so nothing is retried.
        if (!_verification_in_progress && !_queue.isEmpty() && bfgPurchase.sharedInstance() != null) {
            _retries_running = true;
            verifyNext();
        }
    }

    private void verifyNext() {
        // peek, not poll: the purchase leaves the queue only when its verification ends.
        Request request = _queue.peek();
        if (request == null)
            return;
        _verification_in_progress = true;
        _current_purchase = request.purchase;
        _pid_to_server = request.purchase.getSku();
        _expected_payload = request.expectedPayload;
        // Cleared so that no answer to an earlier request is read as this one's.
        _responseData = null;
        sendVerificationStartedNotification(_pid_to_server);

        // A purchase that fails on the device fails at once and is dropped without contacting the
        // server.
        if (!client_verification(_current_purchase, _pid_to_server)) {
            Log.e(TAG, "Purchase of " + _pid_to_server + " failed the check on the device.");
            sendFinalNotifications(false);
            _finishAndCleanup();
            return;
        }
        // setup must follow the assignment of _pid_to_server, because its keys are derived from
        // that product id.
        setup();
        String url = bfgUtils.standardizeGetURL("mobile_service", "https://sdkservices.telvator.com", verificationPath());
        try {
            byte[] body = bfgUtils.standardizePostPayload(true, request.values).getBytes("UTF-8");
            ((bfgPurchaseInternal) bfgPurchase.sharedInstance()).sendToVerificationServer(url, body, this);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Drops the verified purchase, which ends its store purchase, and goes on with the next one.
     */
    @Override
    protected void _finishAndCleanup() {
        // poll takes the head, the purchase just verified. This must only run while one is queued,
        // or poll returns null.
        bfgPurchase.sharedInstance().cancelPurchase(_queue.poll().purchase.getSku());
        _verification_in_progress = false;
        _retries_running = false;
        _responseData = null;
        _expected_payload = null;
        // The flags are cleared first, so verifyNext can start the next purchase.
        verifyNext();
    }

    public void connection(bfgURLConnectionInterface connection, int response) {
        // A status other than 200 is only logged. The verdict comes from the body.
        if (response != 200)
            Log.w(TAG, "Verification server answered " + response + " for " + _pid_to_server);
    }

    public void connection(bfgURLConnectionInterface connection, byte[] data) {
        _responseData = data;
    }

    public void connection(bfgURLConnectionInterface connection, String error) {
        Log.e(TAG, "Verification of " + _pid_to_server + " could not be sent (" + error + "); it stays queued for a retry.");
        // The purchase stays queued. With the flag cleared, retry can send it again, and the
        // delayed retry does nothing if another verification started meanwhile.
        _verification_in_progress = false;
        _retries_running = true;
        _handler.postDelayed(new Runnable() {
            public void run() {
                retry();
            }
        }, RETRY_DELAY_MS);
    }

    public void connectionDidFinishLoading(bfgURLConnectionInterface connection) {
        // Without a body, parseResponse gets an empty string.
        String content = "";
        try {
            if (_responseData != null)
                content = new String(_responseData, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // Only a refusal sends the failure here. The purchase is dropped whether or not
        // parseResponse accepts it.
        if (!parseResponse(content)) {
            Log.e(TAG, "Verification server refused the purchase of " + _pid_to_server + ": " + content);
            sendFinalNotifications(false);
        }
        _finishAndCleanup();
    }

    /**
     * Derives the keys the server's verdict for the current purchase decrypts with, from the app
     * id, the device id, the product id and the SDK's hidden key. Also applies the stored vmode.
     */
    @Override
    protected void setup() {
        setVMode();
        bfgCrypto cryptor = new bfgCrypto();
        // getBytes() uses the platform's default charset.
        byte[] app = bfgUtils.getAppIdentifier().getBytes();
        // The device id and the product id are joined with no separator into a single derivation
        // input.
        byte[] purchase = (bfgUtils.bfgUDID() + _pid_to_server).getBytes();
        keyOne = cryptor.genVmodeOne(app, purchase, com.telvator.bfglib.bfgConsts.CONST_BYTE_KEY);
        keyTwo = cryptor.genVmodeTwo(app, purchase, com.telvator.bfglib.bfgConsts.CONST_BYTE_KEY);
        keyThree = cryptor.genVmodeThree(app, purchase, com.telvator.bfglib.bfgConsts.CONST_BYTE_KEY);
        keyFour = cryptor.genPublicKey(app, purchase, com.telvator.bfglib.bfgConsts.CONST_BYTE_KEY);
    }
}
