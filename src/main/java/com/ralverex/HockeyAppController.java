/*
 * Sets up crash reporting for an activity with the HockeyApp library. In onCreate it loads the
 * library's constants, hands the writable directory to the native setUpBreakpad, processes native
 * dump files through a NativeCrashManager, and then registers CrashManager for Java crashes. The
 * native and Java managers share one AppCrashManagerListener, which uses the native Log.txt as the
 * crash description and reads the upload flag. The other lifecycle hooks do nothing. Because
 * setUpBreakpad is a JNI method, the library that provides it must be loaded before onCreate runs.
 */
package com.ralverex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralverex.helpers.StringHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.NativeCrashManager;

public class HockeyAppController implements IActivityController
{
    /**
     * Returned by shouldAutoUploadCrashes in the listener below.
     */
    @SuppressWarnings("UnusedDeclaration")
    private static final boolean _isSendCrashesToServer = true;

    private static final String TAG = HockeyAppController.class.getName();
    /**
     * This one instance is passed to both NativeCrashManager and CrashManager.register.
     */
    private final AppCrashManagerListener _crashListener;
    /**
     * Passed unchanged to NativeCrashManager. In SplashActivity it marks crash uploading as ended.
     */
    private final Runnable _onUploadingProcessEnded;
    /**
     * Stays null until onCreate runs.
     */
    private NativeCrashManager _nativeCrashManager;
    private final Activity _activity;

    public HockeyAppController(Activity activity, Runnable onUploadingProcessEnded)
    {
        super();
        _activity = activity;
        _onUploadingProcessEnded = onUploadingProcessEnded;
        _crashListener = new AppCrashManagerListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Constants.loadFromContext(_activity);
        // This is a native call, so it throws UnsatisfiedLinkError if the library that provides it
        // is not loaded yet.
        setUpBreakpad(FriendsApplication.GetWritableDirectory());

        String hockeyAppId = FriendsApplication.GetGamePreferences().GetHockeyAppId();

        // Uses the same writable directory that was given to setUpBreakpad just above.
        _nativeCrashManager = new NativeCrashManager(_activity, hockeyAppId, _crashListener, FriendsApplication.GetWritableDirectory(), _onUploadingProcessEnded);
        _nativeCrashManager.handleDumpFiles();
        // Java crash registration runs after native dumps are handled. It reads the app id from
        // preferences again.
        handleJavaCrashes();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onResume()
    {
    }

    @Override
    public void onDestroy()
    {
    }

    private native void nativeCrash();
    private native void setUpBreakpad(String path);
    private void handleJavaCrashes()
    {
        String hockeyAppId = FriendsApplication.GetGamePreferences().GetHockeyAppId();
        CrashManager.register(_activity, hockeyAppId, _crashListener);
    }

    /**
     * Dumps logcat once, keeping only the HockeyApp tag at debug level and above and silencing
     * every other tag. Lines are rejoined with the platform line separator. Any exception returns
     * an empty string, because the result is assigned only after the whole stream has been read.
     */
    private static String getLogcatInfo()
    {
        String logcat = "";

        try
        {
            Process process = Runtime.getRuntime().exec("logcat -d HockeyApp:D *:S");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null)
            {
                log.append(line);
                log.append(System.getProperty("line.separator"));
            }

            bufferedReader.close();
            logcat = log.toString();
        }
        catch (Exception e)
        {
        }

        return logcat;
    }

    /**
     * Returns the text of Log.txt from the writable directory. A missing file gives the marker
     * text "No file: Log.txt", and a null result from the helper gives an empty string, so the
     * method never returns null.
     */
    private static String getNativeLog()
    {
        String writableFilesDir = FriendsApplication.GetWritableDirectory();
        File logFile = new File(writableFilesDir, "Log.txt");

        String nativeLog;
        if (!logFile.exists())
        {
            nativeLog = "No file: Log.txt";
        }
        else
        {
            nativeLog = StringHelper.readFileToString(logFile);
            if (nativeLog == null)
                nativeLog = "";
        }

        return nativeLog;
    }

    /**
     * Each callback defers to the library's default behaviour first and then logs its own name
     * under TAG.
     */
    private static class AppCrashManagerListener extends CrashManagerListener
    {
        @Override
        public boolean ignoreDefaultHandler()
        {
            return super.ignoreDefaultHandler();
        }

        @Override
        public String getDescription()
        {
            // The file is read again on every call, so the description reflects the log as it
            // stands when the library asks for it.
            return getNativeLog();
        }

        @Override
        public boolean shouldAutoUploadCrashes()
        {
            return _isSendCrashesToServer;
        }

        @Override
        public void onCrashesSent()
        {
            super.onCrashesSent();
            Log.i(TAG, "onCrashesSent");
        }

        @Override
        public void onCrashesNotSent()
        {
            super.onCrashesNotSent();
            Log.i(TAG, "onCrashesNotSent");
        }

        @Override
        public void onConfirmedCrashesFound()
        {
            super.onConfirmedCrashesFound();
            Log.i(TAG, "onConfirmedCrashesFound");
        }

        @Override
        public void onNewCrashesFound()
        {
            super.onNewCrashesFound();
            Log.i(TAG, "onNewCrashesFound");
        }
    }
}
