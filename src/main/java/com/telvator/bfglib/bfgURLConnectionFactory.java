package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;

/**
 * A factory class that creates URL connections that can be used to download data.
 */
public class bfgURLConnectionFactory {

    /**
     * The singleton instance of this factory.
     */
    private static bfgURLConnectionFactory z_sharedInstance = null;

    /**
     * Lazily created once; synchronized so concurrent first calls share one factory.
     */
    synchronized public static bfgURLConnectionFactory sharedInstance() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgURLConnectionFactory();
        }

        return z_sharedInstance;
    }

    /**
     * Protected so a subclass can supply different connections through the factory.
     */
    protected bfgURLConnectionFactory() {
    }

    public bfgURLConnection makeURLConnection(String strUrl, bfgURLConnectionListener owner) {
        return new bfgURLConnection(strUrl, owner);
    }
}
