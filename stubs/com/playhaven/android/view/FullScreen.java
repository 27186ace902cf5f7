// Stand-in for the placement content service's full-screen content activity. It shows the
// placement's content and, as if the user took what it offers, closes at once with the result
// extras: placementTag, dismissType and a data bundle with data.reward and data.purchase lists.
package com.playhaven.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.playhaven.android.Placement;
import com.playhaven.android.PlayHaven;

public class FullScreen extends Activity {
    private static final String EXTRA_TAG = "placementTag";

    public static Intent createIntent(Context context, Placement placement) {
        Intent intent = new Intent(context, FullScreen.class);
        intent.putExtra(EXTRA_TAG, placement.getPlacementTag());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tag = getIntent().getStringExtra(EXTRA_TAG);
        PlayHaven.Content content = PlayHaven.getContent(tag);
        PlayHavenView.DismissType type = PlayHavenView.DismissType.SelfClose;
        Bundle data = new Bundle();
        if (content != null) {
            if (!content.rewards.isEmpty()) {
                data.putParcelableArrayList("data.reward", content.rewards);
                type = PlayHavenView.DismissType.Reward;
            }
            if (!content.purchases.isEmpty()) {
                data.putParcelableArrayList("data.purchase", content.purchases);
                type = PlayHavenView.DismissType.Purchase;
            }
        }
        PlayHaven.record("show " + tag + " -> " + type);
        Intent result = new Intent();
        result.putExtra(EXTRA_TAG, tag);
        result.putExtra("dismissType", type);
        result.putExtra("data", data);
        setResult(RESULT_OK, result);
        finish();
    }
}
