/*
 * Shows a GDN page in a web view, picking the dynamic or the static page by which one the HTTP
 * response cache already holds. onCreate sets the orientation and installs a 10 MiB HTTP cache.
 * onInit then logs windowed or full-screen mode, and attemptToShow loads a page and starts a
 * progress dialog and a timeout timer, or finishes at once when neither page is cached. When a
 * page finishes, a script asks it whether it holds a gdn-webview element. ReportPageVerification
 * takes the answer on the UI thread, stops the timer and dialog, and then reveals the view or
 * records the GDN as not shown. Timeouts, failures and invalid pages in the foreground view finish
 * the activity, and onDestroy releases both web views and the timer, then asks the manager to
 * continue.
 */
package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class bfgWebGDNViewController extends bfgActivity implements bfgWebViewClient.OnWebClientInteraction{

    /**
     * Records which page attemptToLoadWeb chose; createViews reads it to report a static or a
     * dynamic show, and NONE means neither page was cached.
     */
    public static enum PageType
    {
        NONE,
        STATIC,
        DYNAMIC
    }

    private static final String BFG_QUERY_PARAM_COUNTRY_CODE    = "countryCode";
    private static final String BFG_QUERY_PARAM_BFGLIB          = "bfglib";
    private static final String BFG_QUERY_PARAM_BFGUDID         = "bfgudid";
    private static final String BFG_QUERY_PARAM_BUNDLE_ID       = "bundleID";
    private static final String BFG_QUERY_PARAM_APP_VERSION     = "appVersion";
    private static final String BFG_QUERY_PARAM_APP_STORE       = "appStore";
    private static final String BFG_QUERY_PARAM_DEVICE_CARRIER  = "deviceCarrier";
    private static final String BFG_QUERY_PARAM_LANGUAGE        = "language";
    private static final String BFG_QUERY_PARAM_OS_VERSION      = "osVersion";
    private static final String BFG_QUERY_PARAM_API_LEVEL       = "apiLevel";
    private static final String BFG_QUERY_PARAM_PLATFORM        = "platform";
    private static final String BFG_QUERY_PARAM_RESOLUTION      = "resolution";
    private static final String BFG_QUERY_PARAM_USER_ID         = "userID";
    private static final String BFG_QUERY_PARAM_DEVICE_MODEL    = "deviceModel";
    private static final String BFG_QUERY_PARAM_DEVICE_BRAND    = "deviceBrand";

    /**
     * Each web view exposes its bfgControllerInterfaceForJavaScript under this name, and the
     * validation script in onPageLoadFinishedNotification calls methods on the same name, so the
     * two must stay equal.
     */
    private static final String NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT = "bfgWebGDNViewControllerInterface";

    private static final String TAG = "bfgWebGDN";
    protected WebView               mWebView;
    protected WebView               mBackgroundWebView;
    protected boolean               onlyDismissDashboard;
    protected Timer                 mTimer;
    private ProgressDialog mProgressDialog;

    /**
     * Static, so it outlives any one instance of the activity; onCreate resets it before each
     * attempt.
     */
    private static PageType _attempted_page_type = PageType.NONE;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bfgUtils.initialize();
        _attempted_page_type = PageType.NONE;

        Resources res = this.getResources();
        // The is_tablet bool resource decides the orientation, so its value can differ by device
        // configuration.
        int boolID = bfgUtils.getResourceId(this, "bool", "is_tablet");
        boolean isTablet = res.getBoolean(boolID);

        // Tablets show the view in landscape, phones in portrait
        if (isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        try
        {
            File httpCacheDir = new File(getCacheDir(), "http");
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
            // Calling install through reflection means a device without HttpResponseCache throws
            // here, and the activity goes on without a cache. Installing it sets the default
            // ResponseCache that isCached and bfgCacheWebViewClient rely on.
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, httpCacheSize);
        }
        catch(Exception e)
        {
            // The http cache is optional; ignore failures to install it.
        }

        // onInit runs before attemptToShow, so windowed mode is set and the GDN type is logged
        // before any page loads.
        onInit();
        attemptToShow();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    public void onInit()
    {

        // Only the first-time showing is full screen ("fs"); every later one is windowed ("pm").
        bfgManager.sharedInstance().setWindowed(!bfgManager.sharedInstance().isFirstTime());

        if (bfgManager.sharedInstance().isWindowed()) {
            bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_GDN_TYPE, "pm");
        }
        else {
            bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_GDN_TYPE, "fs");
        }
    }

    public void attemptToShow() {
        if (attemptToLoadWeb()) {
            try {
                // Any failure setting up the dialog is swallowed, and the page still loads with no
                // progress indicator.
                int progressDialogLayoutId = bfgUtils.getResourceId(this, "layout", "centered_progress_layout");
                mProgressDialog = ProgressDialog.show(this, null, null, true, false);
                mProgressDialog.setContentView(progressDialogLayoutId);
            } catch (Exception exception) {

            }

            // The timeout in milliseconds comes from the "gdnt" setting and defaults to 6000; a
            // value that is not an integer, such as "6s", falls back to 6000.
            String timerDelayString = ("bfg_gdn" != null) ? (String) bfgSettings.get("gdnt", "6000") : "6000";
            int MAX_GDN_LOAD_DELAY;
            try {
                MAX_GDN_LOAD_DELAY = Integer.parseInt(timerDelayString);
            } catch (NumberFormatException exception) {
                MAX_GDN_LOAD_DELAY = Integer.parseInt("6000");
            }

            // Unless a page report cancels it first through cancelLoadingState, the timer calls
            // onTimerFinishedNotification once the delay ends, recording the GDN as not shown and
            // finishing.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                public void run() {
                    onTimerFinishedNotification();
                }
            }, MAX_GDN_LOAD_DELAY);
        } else {
            // attemptToLoadWeb has already called finish on this path, so this is a second call.
            finish();
        }
    }

    @SuppressLint("NewApi")
    public boolean attemptToLoadWeb()
    {
        boolean _load_pass_fail = true;

        bfgWebViewClient BfgWVC = new bfgWebViewClient(this);
        mWebView = new WebView(this);
        mWebView.setWebViewClient(BfgWVC);
        mWebView.setVisibility(View.INVISIBLE);
        mWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));
        // On API 11 and up the foreground view reads only from the web view cache and renders in
        // software; older levels use the default cache mode and an overlay scrollbar style.
        if (Build.VERSION.SDK_INT >= 11) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }
        else {
            int SCROLLBARS_OUTSIDE_OVERLAY = 0x02000000;
            mWebView.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);

            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript( this, mWebView ), NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT );

        String gdn_base_url = "https://" + "portal.example/";

        // Both URLs carry the device query parameters, so a cached copy is found only when every
        // parameter matches the earlier request; a changed appVersion or language, for example,
        // gives a URL not in the cache.
        String full_gdn_url = buildFullUrl(gdn_base_url);

        String static_base_url = gdn_base_url + "static/";
        String full_static_gdn_url = buildFullUrl(static_base_url);

        // The dynamic page wins when cached, the static page is the fallback, and with neither
        // cached the GDN is recorded as not shown and the activity finishes with a false result.
        if (isCached(full_gdn_url)){
            // Load the full GDN Page
            _attempted_page_type = PageType.DYNAMIC;
            mWebView.loadUrl(full_gdn_url);
            setContentView(mWebView);
        }
        else if (isCached(full_static_gdn_url)){
            // Load the Static GDN Page on top of the same full url as a background web view.
            _attempted_page_type = PageType.STATIC;
            mWebView.loadUrl(full_static_gdn_url);

            // The static page shows in front, while the dynamic URL loads in a second, invisible
            // web view stacked in the same layout; createViews swaps them if the background page
            // reports valid.
            RelativeLayout rl = new RelativeLayout(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            rl.addView(mWebView, params);

            // The background view shares the client and gets its own JavaScript interface bound to
            // itself, so reports name the right view; its cache mode is never set, so it keeps the
            // default.
            mBackgroundWebView = new WebView(this);
            mBackgroundWebView.setWebViewClient(BfgWVC);
            mBackgroundWebView.setVisibility(View.INVISIBLE);
            mBackgroundWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));
            if (Build.VERSION.SDK_INT >= 11)
                mBackgroundWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            else {
                int SCROLLBARS_OUTSIDE_OVERLAY = 0x02000000;
                mBackgroundWebView.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
            }

            mBackgroundWebView.getSettings().setJavaScriptEnabled(true);
            mBackgroundWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript( this, mBackgroundWebView ), NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT );
            mBackgroundWebView.loadUrl(full_gdn_url);

            // Added after mWebView, so it draws on top once it becomes visible.
            rl.addView(mBackgroundWebView, params);
            setContentView(rl);
        }
        else {
            _attempted_page_type = PageType.NONE;
            bfgReporting.sharedInstance().recordGDNNotShown();
            finish();
            _load_pass_fail = false;
        }

        return _load_pass_fail;
    }

    private boolean isCached(String url)
    {
        // Below API 11 the check goes through bfgWebViewUtils. Otherwise the URL is requested with
        // only-if-cached, so a missing copy makes the connection throw, and any exception returns
        // false, but only exceptions other than FileNotFoundException print a stack trace.
        if (Build.VERSION.SDK_INT < 11)
        {
            return bfgWebViewUtils.sharedInstance().isURLinCache(url);
        }
        else {
            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection) new URL(url).openConnection();

                connection.addRequestProperty("Cache-Control","only-if-cached");
                connection.setUseCaches(true);
                connection.connect();
                InputStream cached = connection.getInputStream();
                cached.close();
                return true;
            } catch(FileNotFoundException e) {
                // Not Cached
            } catch(Exception e) {
                // Other error deal differently
                e.printStackTrace();
            }
            finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return false;
        }
    }

    /**
     * Called for a page that reported valid. It switches the resume and continue buttons by
     * first-time state through jQuery in the page and, on a first showing, sets a background that
     * depends on the API level. It then reveals the view and records exactly one show.
     */
    protected void createViews(WebView loadedWebView) {
        if (bfgManager.sharedInstance().isFirstTime()){
            loadedWebView.loadUrl("javascript:$('#btn-resume').removeClass('active');");
            loadedWebView.loadUrl("javascript:$('#btn-continue').addClass('active');");

            // API 19 gets a colour resource, API 11 and below a script colour, and the rest a
            // translucent body over a drawable; both scripts change the body colour only when one
            // is already set.
            if (Build.VERSION.SDK_INT == 19 ) {
                loadedWebView.setBackgroundColor(bfgUtils.getColorFromRes("bfgbluegdn") );
            }
            else if (Build.VERSION.SDK_INT <= 11) {
                loadedWebView.loadUrl("javascript:if (document.body.style.backgroundColor != \"\") {document.body.style.backgroundColor = \"rgba(3, 79, 155, 1)\";}");
            }
            else {
                loadedWebView.loadUrl("javascript:if (document.body.style.backgroundColor != \"\") {document.body.style.backgroundColor = \"rgba(0, 0, 0, 0.5)\";}");
                loadedWebView.setBackgroundResource(bfgUtils.getResourceId(this, "drawable", "gdn_bg"));
            }
        }
        else {
            loadedWebView.loadUrl("javascript:$('#btn-continue').removeClass('active');");
            loadedWebView.loadUrl("javascript:$('#btn-resume').addClass('active');");
        }

        // When the background page validates, the static view is set GONE and stopped, and a
        // dynamic show is recorded; the GONE state then makes the check below skip, so the show is
        // not recorded twice.
        if (loadedWebView == mBackgroundWebView) {
            mWebView.setVisibility(View.GONE);
            mWebView.stopLoading();
            mWebView.removeAllViews();

            bfgReporting.sharedInstance().recordGDNDynamicShown();
        }

        loadedWebView.setVisibility(View.VISIBLE);

        // When the foreground view is the valid one, it stays VISIBLE, and the show is recorded by
        // the page type that attemptToLoadWeb chose.
        if (mWebView.getVisibility() == View.VISIBLE) {
            if (_attempted_page_type == PageType.STATIC) {
                bfgReporting.sharedInstance().recordGDNStaticShown();
            }
            else if (_attempted_page_type == PageType.DYNAMIC) {
                bfgReporting.sharedInstance().recordGDNDynamicShown();
            }
        }
    }


    public static String buildFullUrl(String rawurl)
    {
        Uri.Builder url = Uri.parse(rawurl).buildUpon();
        url.appendQueryParameter(BFG_QUERY_PARAM_APP_STORE, bfgPurchase.sharedInstance().getAppstoreName().toLowerCase(Locale.getDefault()));
        url.appendQueryParameter(BFG_QUERY_PARAM_APP_VERSION, bfgUtils.getAppVersion());
        url.appendQueryParameter(BFG_QUERY_PARAM_COUNTRY_CODE, Locale.getDefault().getCountry());
        // The library version is written as eight lowercase hex digits with zero padding; a value
        // of 0x50000 gives "00050000".
        url.appendQueryParameter(BFG_QUERY_PARAM_BFGLIB, String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));
        url.appendQueryParameter(BFG_QUERY_PARAM_BFGUDID, bfgUtils.bfgUDID());
        url.appendQueryParameter(BFG_QUERY_PARAM_BUNDLE_ID, bfgUtils.getAppIdentifier());
        url.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_CARRIER, bfgUtils.getDeviceCarrier());
        url.appendQueryParameter(BFG_QUERY_PARAM_LANGUAGE, bfgUtils.userPreferredLanguage());
        url.appendQueryParameter(BFG_QUERY_PARAM_OS_VERSION, String.valueOf(Build.VERSION.RELEASE));
        url.appendQueryParameter(BFG_QUERY_PARAM_API_LEVEL, String.valueOf(Build.VERSION.SDK_INT));
        url.appendQueryParameter(BFG_QUERY_PARAM_PLATFORM, "android");
        url.appendQueryParameter(BFG_QUERY_PARAM_RESOLUTION, bfgUtils.getResolution());
        url.appendQueryParameter(BFG_QUERY_PARAM_USER_ID, String.valueOf(bfgManager.sharedInstance().userID()));
        url.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_BRAND, Build.MANUFACTURER);
        url.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_MODEL, Build.MODEL);

        return url.build().toString();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Each resource is checked for null and nulled after release, so this teardown matches
        // cancelLoadingState, which may already have released the timer and dialog.
        if(null != mProgressDialog){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (null != this.mWebView) {
            this.mWebView.stopLoading();
            this.mWebView.removeAllViews();
            this.mWebView.destroy();
            this.mWebView = null;
        }

        if (null != this.mBackgroundWebView) {
            this.mBackgroundWebView.stopLoading();
            this.mBackgroundWebView.removeAllViews();
            this.mBackgroundWebView.destroy();
            this.mBackgroundWebView = null;
        }

        if ( mTimer != null ) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }

        // Let the initiating view controller continue once this view is gone
        bfgManager bfgInst = bfgManager.sharedInstance();
        // The continue message is sent only while the manager has a top-most view controller to
        // receive it.
        if (bfgInst != null && bfgInst.getTopMostViewController() != null) {
            ((bfgManagerInternal) bfgInst).sendContinueMessage();
        }
    }

    /**
     * Runs on the Timer's own thread, not the UI thread.
     */
    public void onTimerFinishedNotification() {
        bfgReporting.sharedInstance().recordGDNNotShown();
        finish();
    }

    /**
     * Stops the timeout and closes the dialog once a page has reported, so the timer no longer
     * ends the activity after a result has arrived.
     */
    void cancelLoadingState() {
        if ( mTimer != null ) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }

        if(null != mProgressDialog)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void onPageLoadFinishedNotification(WebView finishedView)
    {
        // loading finished and we want to make sure we have a valid result
        finishedView.loadUrl("javascript:(document.getElementsByClassName('gdn-webview').length != 0) ? bfgWebGDNViewControllerInterface.ReportPageValid(): bfgWebGDNViewControllerInterface.ReportPageInvalid()");
    }

    public void onReceivedError(WebView failedWebView){
        onPageLoadFailure(failedWebView);
    }

    public void onWebViewRequestsClose()
    {
        finish();
    }

    void onPageLoadFailure(WebView failedWebView) {
        // Failures of the background web view are ignored.
        if (mBackgroundWebView != failedWebView) {
            bfgReporting.sharedInstance().recordGDNNotShown();
            finish();
        }
    }

    void onInvalidPageLoaded(WebView reportedWebView) {
        // Only an invalid page in the foreground web view closes the activity.
        if (mBackgroundWebView != reportedWebView) {
            // The not-shown record below is made for either view, even though only the foreground
            // one finishes the activity.
            finish();
        }

        bfgReporting.sharedInstance().recordGDNNotShown();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Close all bfglib activities, not only this one.
        bfgManager.closeAllActivities();
    }

    final void ReportPageVerification(final boolean result, final WebView reportedWebView) {
        // Posted to the UI thread because the web views and the dialog must be touched there,
        // whatever thread the report arrives on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once the background page has replaced it, the hidden foreground page's late
                // report is ignored.
                if (reportedWebView == mWebView && mWebView.getVisibility() == View.GONE) {
                    return;
                }
                cancelLoadingState();
                // A valid page is revealed first and then told sdkReady; an invalid one goes to
                // onInvalidPageLoaded.
                if (result) {
                    createViews(reportedWebView);
                    reportedWebView.loadUrl("javascript:sdkReady();");
                } else {
                    onInvalidPageLoaded(reportedWebView);
                }
            }
        });
    }
}
