// Stand-in for the placement content service's open (session start) request: recorded and printed.
package com.playhaven.android.req;

import android.content.Context;

import com.playhaven.android.PlayHaven;

public class OpenRequest {
    public void send(Context context) {
        PlayHaven.record("open");
    }
}
