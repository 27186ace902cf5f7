// Stand-in for the expansion-file downloader library's client interface: what the activity that
// waits for a download is told.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient
{
    int STATE_IDLE = 1;
    /**
     * The library numbers downloading 4 and completed 5.
     */
    int STATE_DOWNLOADING = 2;
    int STATE_COMPLETED = 3;
    int STATE_FAILED_UNLICENSED = 4;

    void onServiceConnected(Messenger messenger);

    void onDownloadStateChanged(int newState);
}
