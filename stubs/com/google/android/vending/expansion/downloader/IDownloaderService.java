// Stand-in for the expansion-file downloader library's service interface, as a client's proxy
// sees it.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
    /**
     * Tells the service where to send its reports; it answers with its current state.
     */
    void onClientUpdated(Messenger clientMessenger);
}
