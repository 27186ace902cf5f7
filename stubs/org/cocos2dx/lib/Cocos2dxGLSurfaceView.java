// Stand-in for the cocos2d-x engine's GL surface view: a plain view that draws nothing and gives
// the engine's edit text.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View
{
    private Cocos2dxEditText mCocos2dxEditText;

    public Cocos2dxGLSurfaceView(Context context)
    {
        super(context);
    }

    public void setCocos2dxEditText(Cocos2dxEditText editText)
    {
        mCocos2dxEditText = editText;
    }

    public Cocos2dxEditText getCocos2dxEditText()
    {
        return mCocos2dxEditText;
    }
}
