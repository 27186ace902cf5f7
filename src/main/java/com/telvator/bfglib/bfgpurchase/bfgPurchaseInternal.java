package com.telvator.bfglib.bfgpurchase;

import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;

/**
 * Makes and ends the purchase service of the app store, and carries purchases to the
 * verification server: the service listens to its reporting connection and hands the answer to
 * the verification that sent it.
 */
public abstract class bfgPurchaseInternal extends bfgPurchase implements bfgURLConnectionListener {
    private static final String TAG = "bfgPurchase";

    /**
     * There is one listener: a new send replaces the listener of any connection still running.
     */
    private bfgURLConnectionListener mReportingListener = null;

    /**
     * Makes the shared purchase service: Amazon's when appStore is "amazon" (any case), Google's
     * otherwise. A service made before is destroyed first.
     */
    public static void initialize(String appStore) {
        // The old service's connection is cancelled first, so the verification waiting on it does
        // not stay marked in progress.
        if (_instance != null)
            ((bfgPurchaseInternal) _instance).destroy();
        // A null or unknown store name gives Google's service.
        _instance = "amazon".equalsIgnoreCase(appStore) ? new bfgPurchaseAmazon() : new bfgPurchaseGoogle();
        Log.d(TAG, "Purchase service: " + _instance.getAppstoreName());
    }

    public void destroy() {
        if (mReportingConnection != null) {
            // Kept in a local because the error callback below clears the field.
            bfgURLConnection connection = mReportingConnection;
            connection.cancelConnection();
            // The verification that waits on it keeps its purchase queued for a retry.
            connection(connection, "cancelled");
        }
        // The shared instance is cleared only if it is still this one; a newer service stays.
        if (_instance == this)
            _instance = null;
    }

    /**
     * @return the URL of the support pages for this store
     */
    public abstract String getSupportURL();

    /**
     * Posts a purchase to the verification server; the connection's results go to the listener.
     */
    void sendToVerificationServer(String url, byte[] body, bfgURLConnectionListener listener) {
        // The listener is set before the connection starts, so the first callback finds it.
        mReportingListener = listener;
        mReportingConnection = new bfgURLConnection(url, this);
        mReportingConnection.setPostData(body, "application/json");
        mReportingConnection.start();
    }

    public void connection(bfgURLConnectionInterface connection, int response) {
        mReportingListener.connection(connection, response);
    }

    public void connection(bfgURLConnectionInterface connection, byte[] data) {
        mReportingListener.connection(connection, data);
    }

    public void connection(bfgURLConnectionInterface connection, String error) {
        // Cleared before forwarding, so a send the listener starts from inside the callback keeps
        // its new connection.
        mReportingConnection = null;
        mReportingListener.connection(connection, error);
    }

    public void connectionDidFinishLoading(bfgURLConnectionInterface connection) {
        // Cleared before forwarding, because the listener's cleanup starts the next purchase's
        // connection from inside this callback.
        mReportingConnection = null;
        mReportingListener.connectionDidFinishLoading(connection);
    }
}
