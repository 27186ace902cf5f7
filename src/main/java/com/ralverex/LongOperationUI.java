/*
 * Shows and hides one spinner ImageView over a given FrameLayout, with every timed step run
 * through a main-looper Handler. Show builds the view only when none exists. It cuts 64 by 64
 * frames from one sheet, centres a density-scaled square on the screen, adds it to the layout and
 * starts a runnable that advances the ImageAnimationUpdater every 30 ms. Hide either removes the
 * view at once or fades it and posts the removal for when the fade ends. Show cancels a pending
 * removal, so a Show during a fade-out keeps the spinner.
 */
package com.ralverex;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralverex.graphics.ImageAnimationUpdater;
import com.ralverex.graphics.ImageHelper;
import com.ralverex.graphics.PointInt;

import java.util.List;

/**
 * An animated spinner shown in the middle of the game's top layout during long operations. Its
 * frames are cut from one sheet; a handler loop steps them on the UI thread while it is shown.
 */
public class LongOperationUI
{
    private static final int FRAME_SIZE = 64;
    private static final int FRAMES_PER_SECOND = 12;
    /**
     * The 30 ms tick is shorter than one animation frame at 12 frames per second (about 83 ms), so
     * the updater is polled roughly 2.8 times per frame.
     */
    private static final long UPDATE_INTERVAL_IN_MS = 30;
    private static final long FADE_DURATION_IN_MS = 300;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private FrameLayout _topLayout;
    private ImageView _image;
    private ImageAnimationUpdater _animationUpdater;

    /**
     * Reposts itself until _remove cancels it; once it stops, the frames stop changing.
     */
    private final Runnable _updateAnimation = new Runnable()
    {
        @Override
        public void run()
        {
            _animationUpdater.Update();
            _handler.postDelayed(this, UPDATE_INTERVAL_IN_MS);
        }
    };

    private final Runnable _remove = new Runnable()
    {
        @Override
        public void run()
        {
            // The tick is cancelled first, so a queued update cannot run against the
            // _animationUpdater that is nulled below.
            _handler.removeCallbacks(_updateAnimation);
            _image.clearAnimation();
            _topLayout.removeView(_image);
            _image = null;
            _animationUpdater = null;
            _topLayout = null;
        }
    };

    public void Show(Activity activity, FrameLayout topLayout, boolean isToFade)
    {
        // A pending fade-out removal is cancelled: the spinner stays.
        _handler.removeCallbacks(_remove);

        if (_image == null)
        {
            List<Drawable> frames = ImageHelper.CreateFrames(activity, R.drawable.long_operation_frames,
                    new PointInt(FRAME_SIZE, FRAME_SIZE), null);

            _image = new ImageView(activity);
            _image.setImageDrawable(frames.get(0));

            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // Example: at density 2.0 the 64 frame size becomes 128 pixels, and on a screen 1080
            // pixels wide x = (1080 - 128) / 2 = 476. The centring uses the screen's size, not the
            // layout's.
            int size = Math.round(FRAME_SIZE * metrics.density);
            ImageHelper.UpdateImageViewLayout(_image,
                    new PointInt((metrics.widthPixels - size) / 2, (metrics.heightPixels - size) / 2),
                    new PointInt(size, size));

            _topLayout = topLayout;
            _topLayout.addView(_image);

            _animationUpdater = new ImageAnimationUpdater(_image, frames, frames.size(), FRAMES_PER_SECOND);
            _handler.post(_updateAnimation);
        }

        // The fade-in also applies to a spinner that is already shown, restarting it from alpha 0.
        if (isToFade)
            ImageHelper.StartViewAlphaAnimation(_image, FADE_DURATION_IN_MS, 0.0f, 1.0f);
    }

    public void Hide(boolean isToFade)
    {
        // Hide with nothing shown is a no-op, so repeated calls do nothing.
        if (_image == null)
            return;

        if (isToFade)
        {
            // The spinner keeps turning while it fades and is removed when the fade ends.
            ImageHelper.StartViewAlphaAnimation(_image, FADE_DURATION_IN_MS, 1.0f, 0.0f);
            // A removal that is already pending is replaced, so the view goes FADE_DURATION_IN_MS
            // after the latest Hide.
            _handler.removeCallbacks(_remove);
            _handler.postDelayed(_remove, FADE_DURATION_IN_MS);
        }
        else
        {
            _handler.removeCallbacks(_remove);
            // Removes at once on the calling thread. The pending delayed removal was cancelled
            // just before, so it cannot later run on the nulled fields.
            _remove.run();
        }
    }
}
