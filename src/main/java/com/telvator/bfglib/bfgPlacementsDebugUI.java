package com.telvator.bfglib;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

//---------------------------------------------------------------------------
// bfgPlacementsDebugUI class to display dialogue and to
// allow the host application to request user intervention when logPlacement
// is called if desired.
//---------------------------------------------------------------------------
public class bfgPlacementsDebugUI
{

    //------------------------------------------------------------------------
    // Public method API's
    public static void requestPlacementHandlingUserInput(String placementName)
    {
        // Get current view controller and present debug dialog

        Activity parentActivity = bfgManager.sharedInstance().getTopMostViewController();
        if (parentActivity != null) {
            // The cast requires the top activity to be a FragmentActivity; any other Activity
            // throws ClassCastException. With no top activity nothing is shown.
            bfgPlacementsDebugDialogFragment.newInstance(placementName).show(((FragmentActivity) parentActivity).getSupportFragmentManager(), "tag");
        }
    }
}
