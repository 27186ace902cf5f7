// Stand-in for the placement content service's placement: preload() answers on the main thread,
// contentLoaded when the service holds content for the tag, contentFailed otherwise.
package com.playhaven.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Placement {
    private final String mPlacementTag;
    private PlacementListener mListener;

    public Placement(String placementTag) {
        mPlacementTag = placementTag;
    }

    public String getPlacementTag() {
        return mPlacementTag;
    }

    public void setListener(PlacementListener listener) {
        mListener = listener;
    }

    public void preload(Context context) {
        PlayHaven.record("preload " + mPlacementTag);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (!PlayHaven.isConfigured()) {
                    mListener.contentFailed(Placement.this, new PlayHavenException("not configured"));
                } else if (PlayHaven.getContent(mPlacementTag) == null) {
                    mListener.contentFailed(Placement.this, new PlayHavenException("no content for " + mPlacementTag));
                } else {
                    mListener.contentLoaded(Placement.this);
                }
            }
        });
    }
}
