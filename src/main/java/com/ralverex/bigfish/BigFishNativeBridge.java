/*
 * Connects the native game code with Android and the bfglib SDK through static methods only. Calls
 * that touch the interface, the SDK screens, ratings, purchases or analytics are logged and then
 * posted through runOnUiThread to the SDK's parent activity, so they return at once and run later.
 * Query methods such as the version, memory, preference flags, newsletter, rating and reachability
 * checks run on the calling thread and return straight away. In the other direction, the Native*
 * wrappers post the private native callbacks onto the Cocos2d-x GL thread, so the engine receives
 * purchase, focus and startup events on its own render thread.
 */
package com.ralverex.bigfish;

import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.os.Debug;
import android.util.Log;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSplash;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.ralverex.FriendsApplication;
import com.ralverex.FriendsKeyboardHandler;
import com.ralverex.graphics.ImageHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.R;

public class BigFishNativeBridge
{
	/**
	 * Log tag shared by every Log call in this class.
	 */
	public static final String TAG = BigFishNativeBridge.class.getSimpleName();
	
	/**
	 * ImageHelper saves the bytes on the UI thread, and its boolean result picks a success or an
	 * error dialog built from string resources. The runnable keeps a reference to the same array,
	 * so changes the caller makes before the posted task runs are what gets saved.
	 */
	public static void SaveWallpaperJpg(final byte [] jpgImage)
	{
		Log.d(TAG, "SaveWallpaperJpg");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Cocos2dxActivity mainActivity = Cocos2dxActivity.getActivity();
				boolean isSuccess = ImageHelper.SaveWallpaperJpg(jpgImage, mainActivity);
				if (isSuccess)
				{
					mainActivity.showDialog(mainActivity.getResources().getString(R.string.BFG_SUCCESS),
							mainActivity.getResources().getString(R.string.CE_SET_WALLPAPER_SAVE_SUCCESS));
				}
				else
				{
					mainActivity.showDialog(mainActivity.getResources().getString(R.string.BFG_ERROR),
							mainActivity.getResources().getString(R.string.CE_SET_WALLPAPER_SAVE_SUCCESS_NOT));
				}
			}
		});
	}
	
	/**
	 * Reads versionName from the PackageManager entry for this package. Any exception during the
	 * lookup is swallowed, and the preset "1.0.0" is returned instead.
	 */
	public static String GetGameVersion()
	{
		Log.d(TAG, "GetGameVersion");
	    String res = "1.0.0";

	    try
	    {
	        Cocos2dxActivity mainActivity = Cocos2dxActivity.getActivity();
	        PackageInfo pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
	        res = pInfo.versionName;
	    }
	    catch(Exception ex) {}
	    
	    return res;
	}
	
	/**
	 * Asks ActivityManager for this process's memory info by passing a one-element pid array and
	 * reading element 0. getTotalPss reports kilobytes, so 2048 means about 2 MB. Any exception
	 * leaves 0, so a result of 0 can also mean the value was unavailable.
	 */
	public static int GetMemoryUsageInKb()
	{
	    int res = 0;
	    
		try
		{
			int pid = android.os.Process.myPid();

			ActivityManager activityManager = (ActivityManager)Cocos2dxActivity.getActivity().getSystemService(Cocos2dxActivity.ACTIVITY_SERVICE);
			android.os.Debug.MemoryInfo memInfo = activityManager.getProcessMemoryInfo(new int [] { pid } )[0];
			
			res = memInfo.getTotalPss();
		}
		catch (Exception ex) {}	
			
		return res;
	}
	
	/**
	 * Synchronous; reads the flag from the application's game preferences on the caller's thread.
	 */
	public static boolean IsFullGame()
	{
		Log.d(TAG, "IsFullGame");
		return FriendsApplication.GetGamePreferences().IsFullGame();
	}
	
	public static boolean IsDebugDefined()
	{
		Log.d(TAG, "IsDebugDefined");
		return FriendsApplication.GetGamePreferences().IsDebugDefined();
	}
	
	/**
	 * The no-argument overloads always fade, so ShowLongOperationUI() behaves like
	 * ShowLongOperationUI(true).
	 */
	public static void ShowLongOperationUI()
	{
		ShowLongOperationUI(true);
	}
	
	public static void HideLongOperationUI()
	{
		HideLongOperationUI(true);
	}
	
	/**
	 * Attaches the activity's long-operation overlay to its top layout. isToFade is passed through
	 * unchanged, and the Hide call should use the same flag for a matching transition.
	 */
	public static void ShowLongOperationUI(final boolean isToFade)
	{
		Log.d(TAG, "ShowLongOperationUI");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Cocos2dxActivity mainActivity = Cocos2dxActivity.getActivity();
				mainActivity.getLongOperationUI().Show(mainActivity, mainActivity.getTopLayout(), isToFade);
			}
		});
	}
	
	public static void HideLongOperationUI(final boolean isToFade)
	{
		Log.d(TAG, "HideLongOperationUI");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Cocos2dxActivity mainActivity = Cocos2dxActivity.getActivity();
				mainActivity.getLongOperationUI().Hide(isToFade);
			}
		});
	}
	
	/**
	 * setFilters replaces the whole filter array on the engine's edit text. Filters set by an
	 * earlier call are dropped, and only the maxLength and letters/digits rules built here stay in
	 * force.
	 */
	public static void SetKeyboardProperties(final int maxLength, final boolean isUseOnlyLettersAndDigits)
	{
		Log.d(TAG, "SetKeyboardProperties");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Cocos2dxEditText editText = Cocos2dxActivity.getActivity().getGLSurfaceView().getCocos2dxEditText();
				editText.setFilters(FriendsKeyboardHandler.GetTextFieldInputFilters(maxLength, isUseOnlyLettersAndDigits));
			}
		});
	}

	/**
	 * Ads start when the main menu appears and stop in OnMainMenuDisappeared, so the two calls are
	 * expected in pairs.
	 */
	public static void OnMainMenuAppeared()
	{
		Log.d(TAG, "OnMainMenuAppeared");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				BigFishController.GetInstance().StartAds();
			}
		});
	}
	
	public static void OnMainMenuDisappeared()
	{
		Log.d(TAG, "OnMainMenuDisappeared");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				BigFishController.GetInstance().StopAds();
			}
		});
	}
	
	/**
	 * This method and the press handlers below it each open one SDK screen on the UI thread and
	 * return nothing to the caller.
	 */
	public static void OnMoreGamesPressed()
	{
		Log.d(TAG, "OnMoreGamesPressed");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{		
				bfgManager.sharedInstance().showMoreGames();
			}			
		});
	}

	public static void OnNewsletterPressed()
	{
		Log.d(TAG, "OnNewsletterPressed");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				bfgSplash.displayNewsletter(bfgManager.getParentViewController());
			}			
		});
	}

	public static void OnSupportPressed()
	{
		Log.d(TAG, "OnSupportPressed");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				bfgManager.sharedInstance().showSupport();
			}			
		});
	}

	public static void OnPrivacyPolicyPressed()
	{
		Log.d(TAG, "OnPrivacyPolicyPressed");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				bfgManager.sharedInstance().showPrivacy();
			}			
		});
	}

	public static void OnTermsOfUsePressed()
	{
		Log.d(TAG, "OnTermsOfUsePressed");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				bfgManager.sharedInstance().showTerms();
			}			
		});
	}
	
	/**
	 * Starts a purchase through the controller held by the BigFishController singleton. The result
	 * comes back later through NativeOnPurchaseCompleted or NativeOnPurchaseFailed.
	 */
	public static void OnUnlockNowPressed()
	{
		Log.d(TAG, "OnUnlockNowPressed");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				BigFishController.GetInstance().GetPurchaseController().StartPurchase(true, null);
			}			
		});
	}
	
	public static void OnAlreadyPurchasedPressed()
	{
		Log.d(TAG, "OnAlreadyPurchasedPressed");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				BigFishController.GetInstance().GetPurchaseController().RestorePurchase(true);
			}			
		});
	}
	
	public static void OnGuidePressed()
	{
	}
		
	/**
	 * The rating calls below go to the bfgRating singleton. Those that need a host pass the SDK's
	 * parent activity.
	 */
	public static void OnRateNowPressed()
	{
		Log.d(TAG, "OnRateNowPressed");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				bfgRating.sharedInstance().mainMenuRateApp();
			}			
		});
	}
		
	public static void OnRateTriggered()
	{
		Log.d(TAG, "OnRateTriggered");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				bfgRating.sharedInstance().userDidSignificantEvent(bfgManager.getParentViewController());
			}			
		});
	}

	public static void OnMainMenuGiveFeedback()
	{
		Log.d(TAG, "OnMainMenuGiveFeedback");
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				bfgRating.sharedInstance().mainMenuGiveFeedback(bfgManager.getParentViewController());
			}			
		});
	}

	/**
	 * Returns true until the SDK records that the newsletter was sent, and the button is hidden
	 * after that.
	 */
	public static boolean IsCanShowNewsletterButton()
	{
		Log.d(TAG, "IsCanShowNewsletterButton");
		return !bfgSplash.getNewsletterSent();
	}
	
	public static boolean IsCanShowMainMenuRateButton()
	{
		Log.d(TAG, "IsCanShowMainMenuRateButton");
		return bfgRating.sharedInstance().canShowMainMenuRateButton();
	}
	
	/**
	 * Any status other than NOT_REACHABLE counts as connected, so every kind of reachable network
	 * returns true.
	 */
	public static boolean IsInternetConnectionPresent()
	{
		Log.d(TAG, "IsInternetConnectionPresent");
		int connectionStatus = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
		// status 0 means no connection
		return connectionStatus != bfgReachability.NOT_REACHABLE;
	}
	
	/**
	 * Turns the int into a BigFishEvent. An unknown id only logs a warning. This switch handles
	 * only events that carry no payload, so an id such as LEVEL_START passed here falls to default
	 * and nothing is reported; events with an id must go through ReportEventWithID.
	 */
	public static void ReportEvent(final int event)
	{
		Log.d(TAG, "ReportEvent: " + event);
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				BigFishEvent e = BigFishEvent.Get(event);
				if (null == e)
				{
					Log.w(TAG, "ReportEvent doesn't exists with id = " + event);
				}
				else
				{
					switch (e)
					{
					case MAIN_MENU_SHOWN:
						bfgGameReporting.sharedInstance().logMainMenuShown();
						break;
					case RATE_MAIN_MENU_CANCELED:
						bfgGameReporting.sharedInstance().logRateMainMenuCanceled();
						break;
					case OPTIONS_SHOWN:
						bfgGameReporting.sharedInstance().logOptionsShown();
						break;
					case PURCHASE_MAIN_MENU_SHOWN:
						bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();
						break;
					case PURCHASE_MAIN_MENU_CLOSED:
						bfgGameReporting.sharedInstance().logPurchaseMainMenuClosed();
						break;
					case GAME_COMPLETED:
						bfgGameReporting.sharedInstance().logGameCompleted();
						break;
					case GAME_HINT_REQUEST:
						bfgGameReporting.sharedInstance().logGameHintRequested();
						break;
					default:	
						break;
					}					
				}				
			}						
		});
	}
	
	/**
	 * Same lookup as ReportEvent, but for events that carry a string id. For
	 * PURCHASE_PAYWALL_CLOSED the id is not used: a button tap with code 3 is logged first and
	 * then the paywall close. Events without a payload fall to default here and are dropped.
	 */
	public static void ReportEventWithID(final int event, final String id)
	{
		Log.d(TAG, "ReportEventWithID: " + event + " " + id);
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				BigFishEvent e = BigFishEvent.Get(event);
				if (null == e)
				{
					Log.w(TAG, "ReportEvent doesn't exists with id = " + event);
				}
				else
				{
					switch (e)
					{
					case PURCHASE_PAYWALL_SHOWN:
						bfgGameReporting.sharedInstance().logPurchasePayWallShown(id);
						break;
					case PURCHASE_PAYWALL_CLOSED:
						bfgGameReporting.sharedInstance().logIAPButtonTapped(3);
						bfgGameReporting.sharedInstance().logPurchasePayWallClosed();
						break;	
					case LEVEL_START:
						bfgGameReporting.sharedInstance().logLevelStart(id);
						break;
					case LEVEL_FINISHED:
						bfgGameReporting.sharedInstance().logLevelFinished(id);
						break;
					case MINIGAME_START:
						bfgGameReporting.sharedInstance().logMiniGameStart(id);
						break;
					case MINIGAME_SKIPPED:
						bfgGameReporting.sharedInstance().logMiniGameSkipped(id);
						break;
					case MINIGAME_FINISHED:
						bfgGameReporting.sharedInstance().logMiniGameFinished(id);
						break;
					case ACHIEVEMENT_EARNED:
						bfgGameReporting.sharedInstance().logAchievementEarned(id);
						break;
					default:
						break;
					}					
				}				
			}						
		});
	}
		
	/**
	 * Every UI-thread task is posted through the SDK manager's parent activity, so that activity
	 * has to be set before any of the posting methods above are called.
	 */
	private static void runOnUiThread(Runnable runnable)
	{
		bfgManager.getParentViewController().runOnUiThread(runnable);
	}
		
	/**
	 * This wrapper and the other Native* wrappers do not call native code on the caller's thread.
	 * They queue it on the GL thread, so the callback runs later, in order with other GL-thread
	 * work.
	 */
	public static void NativeGameAppStart()
	{
		Cocos2dxHelper.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativeGameAppStart();
			}
		});
	}
	
	public static void NativeOnISPlashSubscriptionCompleted()
	{
		Cocos2dxHelper.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativeOnISPlashSubscriptionCompleted();
			}
		});
	}
	
	public static void NativeOnPurchaseFailed()
	{
		Cocos2dxHelper.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativeOnPurchaseFailed();
			}
		});		
	}
	
	public static void NativeOnPurchaseCompleted()
	{
		Cocos2dxHelper.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativeOnPurchaseCompleted();
			}
		});	
	}

	/**
	 * Package-private rather than private, and not wrapped like the others, so code in this
	 * package can call it directly on its own thread.
	 */
	static native boolean nativeIsPurchased();

	
	/**
	 * Focus gain and the main-menu press run inside one runnable, in that order, so the engine
	 * always has focus again before it handles the press.
	 */
	public static void NativeOnGDNMainMenuPressed()
	{
		Cocos2dxHelper.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativeFocusGain();
				nativeOnMainMenuPressed();
				
			}
		});
	}
	
	/**
	 * Sends focus loss to the engine on the GL thread.
	 */
	public static void NativeFocusLostForReal()
	{
		Cocos2dxHelper.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativeFocusLost();
			}
		});		
	}
	
	public static void NativeFocusLost()
	{
		Cocos2dxHelper.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
			}
		});
	}
	
	/**
	 * Queues nativeFocusGain on the GL thread. isColdStart does not reach the native call.
	 */
	public static void NativeFocusGain(final boolean isColdStart)
	{
		Cocos2dxHelper.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativeFocusGain();
			}
		});
	}
	
	/**
	 * Implemented in the loaded native library. Being private, they are reached only through the
	 * public wrappers above, which run them on the GL thread.
	 */
	private static native void nativeGameAppStart();
	private static native void nativeOnISPlashSubscriptionCompleted();
	private static native void nativeOnPurchaseFailed();
	private static native void nativeOnPurchaseCompleted();
	private static native void nativeFocusLost();
	private static native void nativeFocusGain();
	private static native void nativeOnMainMenuPressed();
}
