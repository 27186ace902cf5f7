// Stand-in for the expansion-file downloader library's client stub: the client's end of the
// connection to the downloader service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub
{
    Messenger getMessenger();

    void connect(Context context);

    void disconnect(Context context);
}
