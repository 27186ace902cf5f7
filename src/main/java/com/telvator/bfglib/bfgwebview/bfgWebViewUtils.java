package com.telvator.bfglib.bfgwebview;

import java.io.InputStream;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

/**
 * Looks pages up in the installed response cache (the http cache the dashboard and its preloader
 * install), without touching the network.
 */
public class bfgWebViewUtils {

    private static bfgWebViewUtils z_sharedInstance = null;

    /**
     * Synchronized so that two first calls at the same time cannot create two instances.
     */
    public static synchronized bfgWebViewUtils sharedInstance() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgWebViewUtils();
        }
        return z_sharedInstance;
    }

    /**
     * False when no cache is installed, the URL is not cached, or the lookup fails.
     */
    public boolean isURLinCache(String url) {
        ResponseCache cache = ResponseCache.getDefault();
        if (cache == null) {
            return false;
        }
        try {
            CacheResponse response = cache.get(new URI(url), "GET", new HashMap<String, List<String>>());
            if (response == null) {
                return false;
            }
            // Only the entry's presence matters; its body is closed unread so the cache's stream
            // is not left open.
            InputStream body = response.getBody();
            if (body != null) {
                body.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
