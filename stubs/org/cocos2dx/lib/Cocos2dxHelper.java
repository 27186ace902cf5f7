// Stand-in for the cocos2d-x engine's helper: runOnGLThread runs the tasks in order on one engine
// thread.
package org.cocos2dx.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Cocos2dxHelper
{
    private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor(new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable runnable)
        {
            Thread thread = new Thread(runnable, "GLThread");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void runOnGLThread(Runnable runnable)
    {
        // No GL context on this thread, unlike the engine's GL thread.
        sGLThread.execute(runnable);
    }
}
