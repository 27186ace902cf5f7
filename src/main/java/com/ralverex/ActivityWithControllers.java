/*
 * Forwards an activity's lifecycle to a list of IActivityController objects that a subclass fills
 * in createControllers. onCreate runs the base onCreate, builds the list once and then calls each
 * controller's onCreate in list order. The other callbacks run the base method first and then
 * every controller in the same order. onDestroy is the exception: it runs the controllers before
 * the base teardown.
 */
package com.ralverex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * An activity whose lifecycle is passed on to the controllers that createControllers adds. The
 * list is made once, in onCreate, before any controller's onCreate runs.
 */
public abstract class ActivityWithControllers extends Activity
{
    private final ActivityControllerList _activityControllers = new ActivityControllerList();

    /**
     * Called once per activity instance from onCreate, before any controller gets a callback. Only
     * the controllers added here ever receive lifecycle or result calls.
     */
    protected abstract void createControllers(ActivityControllerList activityControllers);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        createControllers(_activityControllers);
        for (IActivityController controller : _activityControllers)
            controller.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        for (IActivityController controller : _activityControllers)
            controller.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        for (IActivityController controller : _activityControllers)
            controller.onStart();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        for (IActivityController controller : _activityControllers)
            controller.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        for (IActivityController controller : _activityControllers)
            controller.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Controllers run before super.onDestroy, the reverse of the other callbacks, so each one
        // sees the activity before the base class tears it down.
        for (IActivityController controller : _activityControllers)
            controller.onDestroy();
        super.onDestroy();
    }
}
