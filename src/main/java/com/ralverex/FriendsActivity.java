/*
 * The game's main activity, built on Cocos2dxActivity. onCreate builds an ExpansionFileController
 * and a BigFishController, and later callbacks forward lifecycle events and activity results to
 * them. Resume, pause, stop and destroy are also reported to bfgManager. The expansion
 * controller's OnResume and OnStop run only when its OnCreate returned true. As the downloader
 * client, the activity hands the service messenger to the expansion controller and logs state
 * changes by constant name.
 */
package com.ralverex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.ralverex.bigfish.BigFishController;
import com.ralverex.expansion.ExpansionFileController;
import com.ralverex.helpers.ReflectionHelper;
import com.telvator.bfglib.bfgManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The main game activity: the engine's activity, driving the publisher SDK controller and the
 * expansion file controller, and receiving the expansion downloader's reports.
 */
public class FriendsActivity extends Cocos2dxActivity implements IDownloaderClient
{
    private static final String TAG = FriendsActivity.class.getSimpleName();

    private final LongOperationUI _longOperationUI = new LongOperationUI();
    private ExpansionFileController _expansionFileController;
    private BigFishController _bigFishController;
    // True when a download was started and its client stub must follow the lifecycle.
    private boolean _isExpansionDownloadStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _expansionFileController = new ExpansionFileController(this, this);
        // The flag is fixed for the activity's life: when OnCreate returns false, the expansion
        // controller's OnResume and OnStop are never called.
        _isExpansionDownloadStarted = _expansionFileController.OnCreate();

        _bigFishController = new BigFishController(this);
        _bigFishController.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        _bigFishController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        _bigFishController.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (_isExpansionDownloadStarted)
            _expansionFileController.OnResume();
        _bigFishController.onResume();
        bfgManager.resume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        _bigFishController.onPause();
        bfgManager.pause(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (_isExpansionDownloadStarted)
            _expansionFileController.OnStop();
        bfgManager.stop(this);
    }

    @Override
    protected void onDestroy()
    {
        // The publisher controller is torn down first, then bfgManager, and the base class last.
        _bigFishController.onDestroy();
        // The game ends with its main activity: the next one sets the SDK up again.
        bfgManager.destroy();
        super.onDestroy();
    }

    @Override
    public LongOperationUI getLongOperationUI()
    {
        // Returns the same LongOperationUI for the activity's whole life, so every Show and Hide
        // acts on one spinner.
        return _longOperationUI;
    }

    @Override
    public void onServiceConnected(Messenger messenger)
    {
        // The downloader's service messenger goes straight to the expansion controller; the
        // activity keeps no copy.
        _expansionFileController.OnServiceConnected(messenger);
    }

    @Override
    public void onDownloadStateChanged(int newState)
    {
        // The state number is turned into the name of the IDownloaderClient static final int field
        // with that value, for a readable log. The state is only logged, never acted on.
        Log.i(TAG, "onDownloadStateChanged: " + ReflectionHelper.GetClassIntStaticFinalFieldNameByValue(IDownloaderClient.class, newState));
    }
}
