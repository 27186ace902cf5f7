/*
 * Shows a web page under a back button, covering it with a logo image and a pulsing "loading"
 * label until the page reports full progress. The start page is stored statically by
 * initWithStartPage and read in onCreate. The activity is itself the Runnable that a Handler uses
 * to poll the web view's progress, and the AnimationListener that drives both the label's
 * alternating fades and the final fade-out of the overlay. Link clicks reach handleWebClientUrl
 * through the inner WebViewClient and load in the same web view. The back button or a back press
 * asks the manager to remove the browser.
 */
package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvator.bfglib.bfgutils.GradientRelativeLayout;
import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * JavaScript is switched on for the web view in onCreate, so the lint warning for that setting is
 * suppressed on the class.
 */
@SuppressLint("SetJavaScriptEnabled")
public class bfgWebBrowser extends bfgActivity implements View.OnClickListener, Runnable, Animation.AnimationListener
{
	/**
	 * Fixed view ids let the RelativeLayout rules below place other views relative to the back
	 * button.
	 */
	private static final int BACK_BTN = 5000;
	private static final int WEB_VIEW = 5001;
	private static final int kAnimTime = 1000;
	private static final int kTextDPISize = 26;
	
	/**
	 * Shared by every instance and read only in onCreate, so it must be set before the activity is
	 * created; when it is null, mUrl keeps its default of null.
	 */
	private static String z_startPage;
	
	private Handler mHandler;
	private RelativeLayout mRootLayout;
	private TextView mLoadingText;
	private AlphaAnimation mAnimText;
	private String mUrl;
	private WebView mWebView;

	/**
	 * True while the label is fading from opaque to transparent; onAnimationEnd flips it each time
	 * a pulse finishes, so the direction alternates.
	 */
	private boolean mbTextFadeOut;
	
	// Extra left padding of the back button per screen resolution type, so that the text is centered properly
	private final static int[] kBackButtonLeftPadding = { 12, 26, 26, 22 };
	private bfgWebViewClient mWebViewClient;
	
	private ImageView mLoadingImage;
	private GradientRelativeLayout mLoadingBG;
	/**
	 * Once set, the next end of the text animation hides the label instead of starting another
	 * pulse.
	 */
	private boolean mbFinalTextAnim;
	/**
	 * Set when the page reaches 100 percent progress; the next run then fades the overlay and
	 * stops polling.
	 */
	private boolean mDismissLoading;
	private AlphaAnimation mAnimImage;
	
	private Button mBackBtn;
	
	/**
	 * Must be called before the activity starts, because onCreate copies the value into mUrl.
	 */
	public static void initWithStartPage(String startPage)
	{
		z_startPage = startPage;
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(z_startPage != null)
			mUrl = z_startPage;

		// Used as an index into kBackButtonLeftPadding, so it must be between 0 and 3, or the
		// array access throws.
		int resType = bfgUtils.sharedInstance().getScreenResolutionType();
		
		mWebViewClient = new bfgWebViewClient();
		mWebViewClient.setHostActivity(this);

		mWebView = new WebView(this);
		mWebView.setId(WEB_VIEW);
		mWebView.setWebViewClient(mWebViewClient);

		WebSettings webSettings = mWebView.getSettings();		
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		
        // Set the width and height
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        
		mRootLayout = new RelativeLayout(this);
		mRootLayout.setLayoutParams(params);
		
		// Back button bg drawables
		Drawable bmpPressed = this.getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back_down"));
		Drawable bmpFocused = this.getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back"));
		Drawable bmpDefault = this.getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back"));
		// A StateListDrawable uses the first state that matches, in the order added, so pressed
		// wins over focused, and enabled is the default.
		StateListDrawable drawableStates = new StateListDrawable();
		drawableStates.addState(new int[] {android.R.attr.state_pressed}, bmpPressed);
		drawableStates.addState(new int[] {android.R.attr.state_focused}, bmpFocused);
		drawableStates.addState(new int[] {android.R.attr.state_enabled}, bmpDefault);
		
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		// Back button
		mBackBtn = new Button(this);
		mBackBtn.setId(BACK_BTN);
		mBackBtn.setText(bfgUtils.getStringFromRes("back"));
		mBackBtn.setTextColor(Color.WHITE);
		mBackBtn.setBackgroundDrawable(drawableStates);
		mBackBtn.setPadding(mBackBtn.getPaddingLeft() + kBackButtonLeftPadding[resType], mBackBtn.getPaddingTop(), mBackBtn.getPaddingRight(), mBackBtn.getPaddingBottom());
        mBackBtn.setOnClickListener(this);
		mBackBtn.setLayoutParams(rparams);
		mRootLayout.addView(mBackBtn);

        RelativeLayout.LayoutParams rparams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // With BELOW and ALIGN_PARENT_BOTTOM together, the web view stretches from under the back
        // button to the bottom of the screen.
        rparams1.addRule(RelativeLayout.BELOW, BACK_BTN);
		rparams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mWebView.setLayoutParams(rparams1);
		mRootLayout.addView(mWebView);
		
		setContentView(mRootLayout);
		mWebView.loadUrl(mUrl);

	    ///////////////////////
	    // LOADING
	    
	    mHandler = new Handler();
	    // First progress check after 500 ms; run reschedules itself until the page has loaded.
	    mHandler.postDelayed(this, 500);
	    
	    RelativeLayout.LayoutParams rparams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // The loading image fills the web view's area; RelativeLayout draws children in the order
        // added, so adding it after the web view puts it on top.
        rparams2.addRule(RelativeLayout.BELOW, BACK_BTN);
        mLoadingImage = new ImageView(this);
        mLoadingImage.setImageResource(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "bfg_logo"));
        mLoadingImage.setPadding(50, 90, 50, 10);
        mLoadingImage.setBackgroundColor(bfgUtils.getColorFromRes("bfgblue"));
        mLoadingImage.setScaleType(ScaleType.CENTER_INSIDE);
        mLoadingImage.setLayoutParams(rparams2);
        mRootLayout.addView(mLoadingImage);

        // Loading text is added after the loading image so that it sits on top of it
        RelativeLayout.LayoutParams rparams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rparams3.addRule(RelativeLayout.BELOW, BACK_BTN);
		rparams3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mLoadingText = new TextView(this);
        mLoadingText.setText( bfgUtils.getStringFromRes("loading") );
        mLoadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, kTextDPISize);
        mLoadingText.setTextColor(Color.WHITE);
        mLoadingText.setPadding( 0, 0, 0, 0);
        mLoadingText.setLayoutParams(rparams3);
        mRootLayout.addView(mLoadingText);
         
        // The first pulse fades from 1 to 0 over 1000 ms, which matches mbTextFadeOut starting as
        // true.
        mAnimText = new AlphaAnimation( 1, 0);
        mAnimText.setDuration( kAnimTime );
        mAnimText.setRepeatCount( 0 );
        mAnimText.setAnimationListener(this);
        mLoadingText.startAnimation(mAnimText);
        mbTextFadeOut = true;
    		
        mDismissLoading = false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Removes pending progress polls, so run never fires after the activity is gone.
		mHandler.removeCallbacks(this);
	}
	
	@Override
	public void run()
	{
		// Polls every 500 ms until progress is 100, sets mDismissLoading, then runs once more 1000
		// ms later to start the fades without rescheduling. Example: if the page completes at 1.6
		// s, the 2.0 s poll sees 100, the fades start at 3.0 s and end at 4.0 s.
		if(mWebView != null)
		{
			if( mDismissLoading )
			{
				if(mLoadingImage != null || mLoadingBG != null)
				{
					mAnimImage = new AlphaAnimation( 1, 0 );
					mAnimImage.setDuration( kAnimTime );
					mAnimImage.setRepeatCount( 0 );
					mAnimImage.setAnimationListener(this);
					
					if(mLoadingImage != null)
					{
						mLoadingImage.startAnimation(mAnimImage);
					}
					else
					{
						mLoadingBG.startAnimation(mAnimImage);
					}
				}
				
				// Stop text fade animation and replace with final animation
				if( mLoadingText != null )
				{
					if( mAnimText != null )
						mAnimText.cancel();
					
					// Set before the replacement fade starts, so that when it ends onAnimationEnd
					// hides the label instead of starting another pulse.
					mbFinalTextAnim = true;
					mAnimText = new AlphaAnimation( 1, 0 );
					mAnimText.setDuration( kAnimTime );
					mAnimText.setRepeatCount( 0 );
					mAnimText.setAnimationListener(this);
					mLoadingText.startAnimation(mAnimText);
				}
			}
			else if(mWebView.getProgress() == 100)
			{
				mDismissLoading = true;
				mHandler.postDelayed(this, 1000);
			}
			else
			{
				mHandler.postDelayed(this, 500);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// super.onBackPressed finishes the activity; the manager is then told that the browser is
		// gone.
		super.onBackPressed();
		
		// Close the web browser
        ((bfgManagerInternal)bfgManager.sharedInstance()).removeWebBrowser();
	}
	
	public void onClick(View v)
	{
		if(v == mBackBtn)
		{
			finish();

	        // Close the web browser
	        ((bfgManagerInternal)bfgManager.sharedInstance()).removeWebBrowser();

			bfgManager.activityFinished(this);
		}
	}
	
	public void onAnimationEnd(Animation animation)
	{
		// Animations are told apart by identity, so the fields must still hold the running
		// animations when they end.
		if( animation == mAnimImage )
		{
			mAnimImage.reset();
			
			if(mLoadingImage != null)
			{
				// An AlphaAnimation without fillAfter puts the view back to full opacity when it
				// ends, so the view is hidden to keep it from reappearing.
				mLoadingImage.setAnimation(null);
				mLoadingImage.setVisibility(View.INVISIBLE);
			}
			else
			{
				mLoadingBG.setAnimation(null);
				mLoadingBG.setVisibility(View.INVISIBLE);
			}
			
			mAnimImage = null;
		}
		else if( animation == mAnimText )
		{
			if( mbFinalTextAnim )
			{
				mAnimText.reset();
				mLoadingText.setAnimation(null);
				mLoadingText.setVisibility(View.INVISIBLE);
				mAnimText = null;
			}
			else
			{
				mAnimText.reset();
				mLoadingText.setAnimation(null);
				// Alternates the pulse direction: a fade-out from 1 to 0 is followed by a fade-in
				// from 0 to 1, so a full blink takes 2000 ms.
				mbTextFadeOut = !mbTextFadeOut;
				final float fAlphaFrom = (mbTextFadeOut) ? 1.0f : 0.0f;
				final float fAlphaTo = (mbTextFadeOut) ? 0.0f : 1.0f;	
				final bfgWebBrowser browser = this;
				// The next pulse is created and started in a Runnable posted to the handler, not
				// within this callback.
				mHandler.post(new Runnable()
				{
					public void run()
					{
						mAnimText = new AlphaAnimation(fAlphaFrom, fAlphaTo);
						mAnimText.setDuration( kAnimTime );
						mAnimText.setRepeatCount( 0 );
						mAnimText.setAnimationListener(browser);
						mLoadingText.startAnimation(mAnimText);
					}
				});
			}
		}
	}
	
	public void onAnimationRepeat(Animation animation)
	{
	}

	public void onAnimationStart(Animation animation)
	{
	}
	
	/**
	 * Returning true tells the WebView that the host has handled the URL, and loading it here
	 * keeps every navigation inside this web view.
	 */
	public boolean handleWebClientUrl(String url)
	{
		mWebView.loadUrl(url);
		return true;
	}
	
	public static void clearStartPage()
	{
		z_startPage = null;
	}
	
	/**
	 * Forwards each link navigation to the host activity, which must be set before the first load;
	 * onCreate sets it before loadUrl.
	 */
	private class bfgWebViewClient extends WebViewClient
	{
		private bfgWebBrowser hostActivity;
		public void setHostActivity(bfgWebBrowser activity)
		{
			hostActivity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			return hostActivity.handleWebClientUrl(url);
		}
	}
}
