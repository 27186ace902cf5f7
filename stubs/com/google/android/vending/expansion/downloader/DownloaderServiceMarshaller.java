// Stand-in for the expansion-file downloader library's service marshaller: a proxy that sends a
// client's calls to the service as messages.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller
{
    public static IDownloaderService CreateProxy(final Messenger serviceMessenger)
    {
        return new IDownloaderService()
        {
            @Override
            public void onClientUpdated(Messenger clientMessenger)
            {
                Message message = Message.obtain(null, DownloaderService.MSG_CLIENT_UPDATED);
                message.replyTo = clientMessenger;
                try
                {
                    serviceMessenger.send(message);
                }
                catch (RemoteException e)
                {
                    Log.w("DownloaderService", "onClientUpdated: " + e);
                }
            }
        };
    }
}
