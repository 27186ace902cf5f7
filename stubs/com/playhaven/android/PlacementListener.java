// Stand-in for the placement content service's listener: the callbacks the SDK implements.
package com.playhaven.android;

import android.os.Bundle;

import com.playhaven.android.view.PlayHavenView;

public interface PlacementListener {
    void contentLoaded(Placement placement);

    void contentDismissed(Placement placement, PlayHavenView.DismissType type, Bundle data);

    void contentFailed(Placement placement, PlayHavenException exception);
}
