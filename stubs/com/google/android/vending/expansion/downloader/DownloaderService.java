// Stand-in for the expansion-file downloader library's service base class. It downloads nothing:
// its licence check always refuses, so a required download ends in STATE_FAILED_UNLICENSED, which
// is reported to the connected client.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public abstract class DownloaderService extends Service
{
    private static final String TAG = "DownloaderService";

    static final int MSG_CLIENT_UPDATED = 1;
    static final int MSG_CLIENT_GONE = 2;

    private static int sState = IDownloaderClient.STATE_IDLE;
    private static Messenger sClientMessenger;
    private static Messenger sServiceMessenger;

    static synchronized Messenger getServiceMessenger()
    {
        if (sServiceMessenger == null)
        {
            sServiceMessenger = new Messenger(new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message message)
                {
                    if (message.what == MSG_CLIENT_UPDATED)
                    {
                        sClientMessenger = message.replyTo;
                        reportState();
                    }
                    else if (message.what == MSG_CLIENT_GONE && message.replyTo != null
                            && message.replyTo.equals(sClientMessenger))
                    {
                        sClientMessenger = null;
                    }
                }
            });
        }
        return sServiceMessenger;
    }

    /**
     * Checks that the service is declared (NameNotFoundException otherwise) and runs the licence
     * check for the download.
     */
    static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException
    {
        context.getPackageManager().getServiceInfo(new ComponentName(context, serviceClass), 0);

        if (!isLicensed(context))
        {
            Log.w(TAG, "Licence check refused: the expansion file cannot be downloaded");
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
        // This stub always returns LVL_CHECK_REQUIRED. The library instead returns
        // NO_DOWNLOAD_REQUIRED when the expansion files are already in place.
        return DownloaderClientMarshaller.LVL_CHECK_REQUIRED;
    }

    /**
     * The licence server stand-in: it always refuses.
     */
    private static boolean isLicensed(Context context)
    {
        return false;
    }

    private static void setState(int state)
    {
        sState = state;
        reportState();
    }

    private static void reportState()
    {
        if (sClientMessenger == null)
            return;

        try
        {
            sClientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_DOWNLOAD_STATE_CHANGED, sState, 0));
        }
        catch (RemoteException e)
        {
            Log.w(TAG, "reportState: " + e);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return getServiceMessenger().getBinder();
    }
}
