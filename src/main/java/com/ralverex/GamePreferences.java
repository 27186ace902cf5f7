/*
 * Reads build-time settings from resources once in the constructor and keeps them in final fields
 * served by getters. The main activity class is loaded by name and must be an Activity subclass. A
 * missing class becomes an IllegalStateException, and asSubclass throws ClassCastException for a
 * class that is not an Activity.
 */
package com.ralverex;

import android.app.Activity;
import android.content.res.Resources;

/**
 * Build-time game settings, read from the app's resources (res/values/shell.xml).
 */
public class GamePreferences
{
    private final Class<? extends Activity> _mainActivityClass;
    private final String _hockeyAppId;
    private final boolean _isFullGame;
    private final boolean _isDebugDefined;
    private final int _obbMainVersionCode;
    private final long _obbMainSize;

    public GamePreferences(Resources resources)
    {
        try
        {
            // The resource must hold a fully qualified class name, because Class.forName resolves
            // it with no package prefix added.
            _mainActivityClass = Class.forName(resources.getString(R.string.main_activity_class)).asSubclass(Activity.class);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException("No main activity class", e);
        }
        _hockeyAppId = resources.getString(R.string.hockeyapp_id);
        _isFullGame = resources.getBoolean(R.bool.is_full_game);
        _isDebugDefined = resources.getBoolean(R.bool.is_debug_defined);
        _obbMainVersionCode = resources.getInteger(R.integer.obb_main_version_code);
        // getInteger returns an int that is widened to long, so this value cannot exceed
        // Integer.MAX_VALUE (2147483647) even though the getter returns long.
        _obbMainSize = resources.getInteger(R.integer.obb_main_size);
    }

    public Class<? extends Activity> GetMainActivityClass()
    {
        return _mainActivityClass;
    }

    public String GetHockeyAppId()
    {
        return _hockeyAppId;
    }

    public boolean IsFullGame()
    {
        return _isFullGame;
    }

    public boolean IsDebugDefined()
    {
        return _isDebugDefined;
    }

    public int GetObbMainVersionCode()
    {
        return _obbMainVersionCode;
    }

    public long GetObbMainSize()
    {
        return _obbMainSize;
    }
}
