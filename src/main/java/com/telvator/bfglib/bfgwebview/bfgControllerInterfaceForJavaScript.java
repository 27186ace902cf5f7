package com.telvator.bfglib.bfgwebview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telvator.bfglib.bfgreporting.bfgReporting;

/**
 * Called by the dashboard page's script: the page's own validity check, and taps on its tabs,
 * game icons and featured game, which feed the GDN counters of the session report.
 */
public class bfgControllerInterfaceForJavaScript {

    private final bfgWebGDNViewController mController;
    private final WebView mWebView;

    public bfgControllerInterfaceForJavaScript(bfgWebGDNViewController controller, WebView webView) {
        mController = controller;
        mWebView = webView;
    }

    @JavascriptInterface
    public void ReportPageValid() {
        mController.ReportPageVerification(true, mWebView);
    }

    @JavascriptInterface
    public void ReportPageInvalid() {
        mController.ReportPageVerification(false, mWebView);
    }

    @JavascriptInterface
    public void ReportTabTapped() {
        // The counters are sent and reset by endLogSession.
        bfgReporting.sharedInstance().incrementGDNTabTapCount();
    }

    @JavascriptInterface
    public void ReportIconTapped() {
        bfgReporting.sharedInstance().incrementGDNIconTapCount();
    }

    @JavascriptInterface
    public void ReportFeatureTapped() {
        bfgReporting.sharedInstance().incrementGDNFeatureTapCount();
    }
}
