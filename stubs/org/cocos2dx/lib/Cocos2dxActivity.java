// Stand-in for the cocos2d-x engine's activity (the engine is not available here): it loads the
// native game library, builds the top layout holding the GL view stand-in and the engine's edit
// text, and shows the engine's simple dialogs.
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralverex.LongOperationUI;

/**
 * Extends FragmentActivity, where the cocos2d-x Cocos2dxActivity extends Activity.
 */
public abstract class Cocos2dxActivity extends FragmentActivity
{
    private static Cocos2dxActivity sActivity;

    private FrameLayout mFrameLayout;
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    public static Cocos2dxActivity getActivity()
    {
        return sActivity;
    }

    public static void onLoadNativeLibraries(Activity activity)
    {
        System.loadLibrary("game");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sActivity = this;
        onLoadNativeLibraries(this);

        mFrameLayout = new FrameLayout(this);
        Cocos2dxEditText editText = new Cocos2dxEditText(this);
        mFrameLayout.addView(editText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        mGLSurfaceView.setCocos2dxEditText(editText);
        mFrameLayout.addView(mGLSurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mFrameLayout);
    }

    public Cocos2dxGLSurfaceView getGLSurfaceView()
    {
        return mGLSurfaceView;
    }

    public FrameLayout getTopLayout()
    {
        return mFrameLayout;
    }

    public abstract LongOperationUI getLongOperationUI();

    public void showDialog(String title, String message)
    {
        // Shows the dialog directly, so it needs the UI thread; cocos2d-x's showDialog posts a
        // message to its handler instead.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
