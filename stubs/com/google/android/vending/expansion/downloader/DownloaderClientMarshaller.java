// Stand-in for the expansion-file downloader library's client marshaller: starts the download
// when one is needed and makes the client stub that passes the service's reports to the client.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderClientMarshaller
{
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    static final int MSG_DOWNLOAD_STATE_CHANGED = 10;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException
    {
        return DownloaderService.startDownloadServiceIfRequired(context, notificationClient, serviceClass);
    }

    /**
     * The service class is ignored; the library binds to that service, while this stub uses the
     * single in-process service messenger.
     */
    public static IStub CreateStub(IDownloaderClient client, Class<?> serviceClass)
    {
        return new Stub(client);
    }

    /**
     * Connects in the app's own process: the service's messenger is handed to the client at once
     * (posted on the main thread), and the service's reports come back through this stub.
     */
    private static class Stub implements IStub
    {
        private final IDownloaderClient mClient;
        private final Handler mHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message message)
            {
                if (message.what == MSG_DOWNLOAD_STATE_CHANGED)
                    mClient.onDownloadStateChanged(message.arg1);
            }
        };
        private final Messenger mMessenger = new Messenger(mHandler);
        private boolean mConnected;

        Stub(IDownloaderClient client)
        {
            mClient = client;
        }

        @Override
        public Messenger getMessenger()
        {
            return mMessenger;
        }

        @Override
        public void connect(Context context)
        {
            mConnected = true;
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mConnected)
                        mClient.onServiceConnected(DownloaderService.getServiceMessenger());
                }
            });
        }

        @Override
        public void disconnect(Context context)
        {
            mConnected = false;
            Message message = Message.obtain(null, DownloaderService.MSG_CLIENT_GONE);
            message.replyTo = mMessenger;
            try
            {
                DownloaderService.getServiceMessenger().send(message);
            }
            catch (RemoteException e)
            {
                Log.w("DownloaderService", "disconnect: " + e);
            }
        }
    }
}
