/*
 * Lifecycle hooks that an activity forwards to each controller it owns.
 */
package com.ralverex;

import android.content.Intent;
import android.os.Bundle;

public interface IActivityController
{
    public void onCreate(Bundle savedInstanceState);
    public void onActivityResult(int requestCode, int resultCode, Intent data);
    public void onStart();
    public void onPause();
    public void onResume();
    public void onDestroy();
}
