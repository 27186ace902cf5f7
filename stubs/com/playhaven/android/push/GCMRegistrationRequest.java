// Stand-in for the placement content service's push registration request: recorded and printed.
package com.playhaven.android.push;

import android.content.Context;

import com.playhaven.android.PlayHaven;

public class GCMRegistrationRequest {
    public void register(Context context) {
        PlayHaven.record("push registration");
    }
}
