/*
 * Fetches a web view's http and https requests through the process-wide ResponseCache with
 * HttpURLConnection, and counts finished page loads. shouldInterceptRequest opens a connection and
 * tags requests that match the stored static or dynamic URL for bfgReporting. It then hands the
 * still-open stream to the web view, unzipping gzip bodies on API 21 and up. onPageFinished
 * flushes the installed cache on every load. On the first finished load it also builds and loads
 * the static page URL, and it calls sdkReady only on the first two loads. Load errors are only
 * logged, and SSL errors cancel the load.
 */
package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.net.http.HttpResponseCache;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvator.bfglib.bfgreporting.bfgReporting;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.util.zip.GZIPInputStream;

@SuppressLint("NewApi")
public class bfgCacheWebViewClient extends WebViewClient {

    String TAG = "bfgCacheWebViewClient";
    /**
     * Static, so every instance of this client shares both URLs; shouldInterceptRequest compares
     * each request URL with them, ignoring case, to pick which reporting calls to make.
     */
    private static String _gdn_static_url = "";
    private static String _gdn_dynamic_url = "";
    /**
     * Counts onPageFinished calls on this instance; the switch there acts only on the values 1 and
     * 2.
     */
    public int timesLoaded = 0;
    public void setGDNStaticUrl(String url){
        _gdn_static_url = url;
    }
    public void setGDNDynamicUrl(String url){
        _gdn_dynamic_url = url;
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        Log.e(TAG, "Page Load Error.  Code: " + Integer.toString(errorCode) + "  Description: " + description + "  URL: " + failingUrl);
    }

    /**
     * The handler is cancelled, never told to proceed, so a page with a certificate error does not
     * load.
     */
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        Log.e(TAG, "Page Load Error.  Ssl Error");
        if (handler != null) {
            handler.cancel();
        }
    }

    public void onPageFinished(WebView view, String url)
    {
        // Incremented before the switch, so the first finished load takes case 1.
        timesLoaded++;

        if (Build.VERSION.SDK_INT >= 14) {
            // getInstalled returns null when no cache was installed, so flush only an installed one.
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null) cache.flush();
        }

        switch (timesLoaded)
        {
            // The first load sends sdkReady, builds the static page URL with the device query
            // parameters, stores it so its request gets reported, and loads it; falling into case
            // 2 sends sdkReady a second time.
            case 1:
            {
                view.loadUrl("javascript:sdkReady();");
                String gdn_base_url = "https://" + "portal.example/";

                String static_base_url = gdn_base_url + "static/";
                String full_gdn_url = bfgWebGDNViewController.buildFullUrl(static_base_url);
                setGDNStaticUrl(full_gdn_url);

                view.loadUrl(full_gdn_url);
            }
            // falls through
            case 2:
            {
                view.loadUrl("javascript:sdkReady();");
                break;
            }
            default:
            {
                break;
            }
        }
    }

    @SuppressLint("NewApi")
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        WebResourceResponse response = null;

        // A null return lets the web view load the URL itself, so other schemes and any request
        // made while no ResponseCache is installed are left to it.
        if (url.startsWith("http://") || url.startsWith("https://")){
            if (ResponseCache.getDefault() != null) {
                HttpURLConnection cachedConnection = null;
                String eTag = "null";
                try
                {
                    cachedConnection = (HttpURLConnection) new URL(url).openConnection();

                    // only-if-cached makes this first connection read just the cached copy. Its ETag
                    // is not sent on the real request: the installed cache revalidates with it
                    // itself and hands back the cached body on a 304.
                    cachedConnection.addRequestProperty("Cache-Control","only-if-cached");
                    if (Build.VERSION.SDK_INT >= 21) {
                        cachedConnection.addRequestProperty("Accept-Encoding", "gzip");
                    }
                    cachedConnection.setUseCaches(true);
                    eTag = cachedConnection.getHeaderField("Etag");
                }
                catch(Exception e)
                {

                }
                finally{
                    if (cachedConnection != null)
                    {
                        cachedConnection.disconnect();
                    }
                }

                HttpURLConnection connection = null;
                // Starts true so that any failure before the stream is handed over disconnects the
                // connection in the finally block.
                boolean shouldCloseSocket = true;

                try
                {
                    connection = (HttpURLConnection) new URL(url).openConnection();

                    if (Build.VERSION.SDK_INT >= 21) {
                        connection.addRequestProperty("Accept-Encoding", "gzip");
                    }
                    connection.setUseCaches(true);

                    if (url.equalsIgnoreCase(_gdn_static_url))
                    {
                        bfgReporting.sharedInstance().setStaticInProgress();
                    }
                    else if(url.equalsIgnoreCase(_gdn_dynamic_url))
                    {
                        bfgReporting.sharedInstance().setDynamicInProgress();
                    }

                    // getContentType makes the request implicitly, so the reporting calls below
                    // read a response that has already arrived.
                    String content_type = connection.getContentType();
                    try
                    {
                        if(url.equalsIgnoreCase(_gdn_static_url))
                        {
                            // A failed getResponseCode is swallowed so the body can still be
                            // handed to the web view.
                            bfgReporting.sharedInstance().setGDNStaticResponseCode(connection.getResponseCode());
                        }
                        else if(url.equalsIgnoreCase(_gdn_dynamic_url))
                        {
                            bfgReporting.sharedInstance().setGDNDynamicResponseCode(connection.getResponseCode());
                        }
                    }
                    catch(IOException e)
                    {

                    }

                    // The web view reads the stream later, so the connection must stay open
                    shouldCloseSocket = false;

                    if (Build.VERSION.SDK_INT >= 21) {
                        // Decompress gzipped content from web request
                        InputStream is = connection.getInputStream();
                        String responseEncoding = connection.getHeaderField("Content-Encoding");
                        // A header of "GZIP" matches because case is ignored and the stream gets
                        // wrapped; a missing or "identity" header leaves the raw stream.
                        if (responseEncoding != null && responseEncoding.equalsIgnoreCase("gzip")) {
                            is = new BufferedInputStream(new GZIPInputStream(is));
                        }

                        response = new WebResourceResponse(content_type, "UTF-8", is);
                    }
                    else {
                        // Below API 21 gzip is never requested, so the stream is passed on
                        // unchanged.
                        response = new WebResourceResponse(content_type, "UTF-8", connection.getInputStream());
                    }

                }
                catch(Exception e)
                {
                    shouldCloseSocket = true;
                    // An empty response with a null stream is returned instead of null, so the web
                    // view uses it rather than loading the URL on its own.
                    response = new WebResourceResponse("","",null);
                }
                finally
                {
                    if (shouldCloseSocket && connection != null)
                    {
                        connection.disconnect();
                    }
                }
            }
        }

        return response;
    }
}
