// Stand-in for the placement content service's content view: only its dismiss types are used.
package com.playhaven.android.view;

public final class PlayHavenView {
    public enum DismissType {
        SelfClose, NoThanks, Reward, Purchase, BackButton
    }

    private PlayHavenView() {
    }
}
