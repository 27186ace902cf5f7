package com.telvator.bfglib.bfgwebview;

import android.net.Uri;
import android.webkit.WebView;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;

/**
 * The dashboard's web client: the caching hooks of bfgCacheWebViewClient, with finished pages,
 * load errors and the page's close request passed to the hosting controller. The page asks to
 * close by navigating to bfg://close, and for the game's main menu by bfg://mainmenu, which posts
 * the main-menu message and closes too; links to other hosts leave the app through navigateToURL.
 */
public class bfgWebViewClient extends bfgCacheWebViewClient {

    public interface OnWebClientInteraction {
        void onPageLoadFinishedNotification(WebView finishedView);
        void onReceivedError(WebView failedWebView);
        void onWebViewRequestsClose();
    }

    private static final String CLOSE_SCHEME = "bfg";
    private static final String CLOSE_HOST = "close";
    private static final String MAIN_MENU_HOST = "mainmenu";

    private final OnWebClientInteraction mInteraction;

    public bfgWebViewClient(OnWebClientInteraction interaction) {
        mInteraction = interaction;
    }

    /**
     * Does not run the preloader's static-page step of bfgCacheWebViewClient; only counts the load.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        // super is not called, so the base's page-finished step does not run. Only the load
        // counter moves.
        timesLoaded++;
        mInteraction.onPageLoadFinishedNotification(view);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // super runs first, so the caching hook sees the error before the controller reacts.
        super.onReceivedError(view, errorCode, description, failingUrl);
        mInteraction.onReceivedError(view);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Any bfg: URL is consumed, whatever its case. An unknown host does nothing.
        if (CLOSE_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            // The main-menu message is posted before the close request.
            if (MAIN_MENU_HOST.equalsIgnoreCase(uri.getHost())) {
                ((bfgManagerInternal) bfgManager.sharedInstance()).sendMainMenuMessage();
            }
            if (CLOSE_HOST.equalsIgnoreCase(uri.getHost()) || MAIN_MENU_HOST.equalsIgnoreCase(uri.getHost())) {
                mInteraction.onWebViewRequestsClose();
            }
            return true;
        }

        // With no current page (null getUrl), every link leaves the app.
        Uri page = (view.getUrl() != null) ? Uri.parse(view.getUrl()) : null;
        // Only hosts are compared, ignoring case. Scheme and port are not compared.
        if (page != null && uri.getHost() != null && uri.getHost().equalsIgnoreCase(page.getHost())) {
            return false;
        }

        // Returning true keeps the web view from loading the URL itself.
        bfgManager.sharedInstance().navigateToURL(url);
        return true;
    }
}
