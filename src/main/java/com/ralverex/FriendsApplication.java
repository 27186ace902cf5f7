package com.ralverex;

import android.app.Application;

/**
 * The application: keeps its instance so the game preferences and the writable directory can be
 * reached statically.
 */
public class FriendsApplication extends Application
{
    /**
     * Set in onCreate, which Android runs before any activity starts. The static getters throw
     * NullPointerException if used before then.
     */
    private static FriendsApplication _instance;
    private GamePreferences _gamePreferences;

    @Override
    public void onCreate()
    {
        super.onCreate();
        _instance = this;
        _gamePreferences = new GamePreferences(getResources());
    }

    public static GamePreferences GetGamePreferences()
    {
        return _instance._gamePreferences;
    }

    /**
     * The app's own files folder: Log.txt and native crash dumps are kept there.
     */
    public static String GetWritableDirectory()
    {
        return _instance.getFilesDir().getAbsolutePath();
    }
}
