package com.telvator.bfglib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

//---------------------------------------------------------------------------
// bfgPlacementsDebugDialogFragment class to display dialogue and to
// allow the host application to request user intervention when logPlacement
// is called if desired.
//---------------------------------------------------------------------------
public class bfgPlacementsDebugDialogFragment extends DialogFragment
{
    protected static final String       FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME = "FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME";

    protected String                    _placementName;

    //------------------------------------------------------------------------
    // Public methods API's
    //------------------------------------------------------------------------
    public static bfgPlacementsDebugDialogFragment newInstance(String placementName) 
    {
        // Arguments go through a Bundle rather than a constructor so the framework can rebuild the
        // fragment with the same placement name.
        Bundle createArgs = new Bundle();
        createArgs.putString(FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME, placementName);
        
        bfgPlacementsDebugDialogFragment new_instance = new bfgPlacementsDebugDialogFragment();
        new_instance.setArguments(createArgs);
        return new_instance;
    }
    
    // Called when the positive button is pressed
    protected void handlePositiveButton()
    {
        // Sends a fixed test purchase, not a real one; the placement name is passed but not used
        // by trackPurchaseDebug.
        bfgPlacements.sharedInstance().trackPurchaseDebug(_placementName);
    }
    
    // Called when the negative button is pressed
    protected void handleNegativeButton()
    {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Read in onCreate so the name is available again when the fragment is recreated from its
        // arguments after a configuration change.
        _placementName = getArguments().getString(FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        // We'll use an alert dialog builder to put together the components to
        // display to the user.
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(getActivity());
        
        // Set the alert messages
        alert_builder.setMessage("Choose action for placement " + _placementName);
        // The listeners call back through the outer instance so subclasses can override the button
        // handling.
        alert_builder.setPositiveButton("In App Purchase", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                    int which) {
                bfgPlacementsDebugDialogFragment.this.handlePositiveButton();
            }
        });
        alert_builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                    int which) {
                bfgPlacementsDebugDialogFragment.this.handleNegativeButton();
            }
        });
        
        return alert_builder.create();
    }
}
