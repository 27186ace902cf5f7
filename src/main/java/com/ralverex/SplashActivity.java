/*
 * Shows a splash screen that opens the main activity only after two things have happened: crash
 * uploading has ended or timed out, and onCreate has finished. HockeyAppControllerStatus keeps a
 * flag for each condition, and tryToCallInitCallback runs the callback once both are true. A timer
 * forces the "ended" flag after the timeout and marks the run as a timeout. After a timeout the
 * main activity opens at once; otherwise it opens after a short pause.
 */
package com.ralverex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class SplashActivity extends ActivityWithControllers
{
    /**
     * Posts the delayed main-activity launch. onDestroy clears it.
     */
    private final Handler _handler = new Handler();
    private final HockeyAppControllerStatus _hockeyApp = new HockeyAppControllerStatus();

    @Override
    protected void createControllers(ActivityControllerList activityControllers)
    {
        // Waits at most 6000 ms. After a timeout the main activity opens with no delay; after a
        // normal upload end it opens after 1000 ms.
        _hockeyApp.createHockeyAppController(this, activityControllers,
                6000, new IAction<Boolean>()
                {
                    @Override
                    public void run(Boolean isTimeout)
                    {
                        ShowMainActivity(SplashActivity.this, _handler, isTimeout ? 0 : 1000);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Marks the activity side as ready. If uploading has already ended, the callback fires
        // right here.
        _hockeyApp.readyToCallInit();
    }

    @Override
    protected void onDestroy()
    {
        // A splash screen that is left early opens no main activity later.
        _handler.removeCallbacksAndMessages(null);
        // Cancels the pending timeout and drops the callback, so an upload that ends later does
        // nothing.
        _hockeyApp.destroy();
        super.onDestroy();
    }

    /**
     * Posts the launch when the delay is positive and a handler exists. Otherwise it runs
     * synchronously, for example with the delay of 0 used after a timeout. finish removes the
     * parent from the back stack.
     */
    public static void ShowMainActivity(final Activity parentActivity, final Handler handler, long delayInMs)
    {
        Runnable runActivity = new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(parentActivity, FriendsApplication.GetGamePreferences().GetMainActivityClass());
                parentActivity.startActivity(intent);
                parentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                parentActivity.finish();
            }
        };

        if (delayInMs > 0 && handler != null)
            handler.postDelayed(runActivity, delayInMs);
        else
            runActivity.run();
    }

    /**
     * Waits for both the end of crash uploading and readiness to call init before running the
     * callback, and runs it at most once.
     */
    private static class HockeyAppControllerStatus
    {
        private static final String TAG = "HockeyAppControlStatus";
        private HockeyAppController _hockeyAppController;
        private final Handler _handler = new Handler();
        private boolean _isCrashUploadingEnded;
        private boolean _isReadyToCallInitCallback;
        private IAction<Boolean> _initCallback;
        private boolean _isTimeout;

        public void createHockeyAppController(Activity activity, ActivityControllerList activityControllers,
                long maxTimeoutInMs, IAction<Boolean> initCallback)
        {
            _initCallback = initCallback;

            // The timer starts before the native libraries load and the controller is built, so
            // the timeout covers that work too.
            _handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Set before the ended flag, so the callback receives true.
                    _isTimeout = true;
                    Log.i(TAG, "Crash uploading timeout");
                    _isCrashUploadingEnded = true;
                    tryToCallInitCallback();
                }
            }, maxTimeoutInMs);

            // Loads the native libraries before HockeyAppController is built, because its native
            // methods depend on them.
            org.cocos2dx.lib.Cocos2dxActivity.onLoadNativeLibraries(activity);

            _hockeyAppController = new HockeyAppController(activity, new Runnable()
            {
                @Override
                public void run()
                {
                    _isCrashUploadingEnded = true;
                    tryToCallInitCallback();
                }
            });
            activityControllers.add(_hockeyAppController);
        }

        public void readyToCallInit()
        {
            _isReadyToCallInitCallback = true;
            tryToCallInitCallback();
        }

        private void tryToCallInitCallback()
        {
            // Example: uploading ends at 2 s while onCreate is already done, so the callback fires
            // with false and destroy cancels the 6 s timer. If the timer fires first, a later
            // end-of-upload call finds _initCallback null and runs nothing again.
            if (_isCrashUploadingEnded && _isReadyToCallInitCallback)
            {
                if (_initCallback != null)
                    _initCallback.run(_isTimeout);
                _initCallback = null;
                destroy();
            }
        }

        private void destroy()
        {
            _handler.removeCallbacksAndMessages(null);
            _initCallback = null;
        }
    }

    private static interface IAction<TParam>
    {
        public void run(TParam param);
    }
}
