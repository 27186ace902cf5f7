/*
 * Cycles an ImageView through a list of drawable frames at a fixed frame rate, driven by the
 * caller invoking Update repeatedly. Update measures wall-clock time since the previous call, caps
 * it, and UpdateFrameIndex accumulates it so whole frame periods advance the index while leftover
 * time carries into the next call. The view's drawable is replaced only when the index actually
 * changes.
 */
package com.ralverex.graphics;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.List;

public class ImageAnimationUpdater
{
	private final ImageView _displayedImage;
	private final List<Drawable> _frames;
	private final int _totalFrameCount;
	private final int _millisPerFrame;

	private int _currentFrameIndex;
	private int _prevUpdateTimeInMillis;
	private boolean _isFirstUpdated;
	private int _restTimeInMillis;

	public ImageAnimationUpdater(ImageView displayedImage,
		List<Drawable> frames,
		int totalFrameCount,
		int framesPerSecond)
	{
		_displayedImage = displayedImage;
		_frames = frames;
		_totalFrameCount = totalFrameCount;
		// framesPerSecond must be positive; for 30 fps this gives 1000 / 30 + 1 = 34 ms per frame.
		_millisPerFrame = 1000 / framesPerSecond + 1;
	}

	public void Update()
	{
		// Truncating to int is harmless for short intervals, since int subtraction wraps and the
		// difference between two nearby calls stays correct.
		int currentTimeInMillis = (int) System.currentTimeMillis();

		// The first call has no previous time, so it only records the timestamp and does not
		// advance.
		if (!_isFirstUpdated)
		{
			_isFirstUpdated = true;
		}
		else
		{
			int dtInMillis = currentTimeInMillis - _prevUpdateTimeInMillis;
			if (dtInMillis > 100) // use max value if have big lag to protect from many lags accumulation
			{
				dtInMillis = 100;
			}

			UpdateFrameIndex(dtInMillis);
		}

		_prevUpdateTimeInMillis = currentTimeInMillis;
	}

	private void UpdateFrameIndex(int dtInMillis)
	{
		int newCurrentFrameIndex = _currentFrameIndex;

		_restTimeInMillis += dtInMillis;
		// Example at 34 ms per frame: 20 ms left over plus a 50 ms step makes 70, which advances
		// two frames and keeps 2 ms.
		while (_restTimeInMillis >= _millisPerFrame)
		{
			_restTimeInMillis -= _millisPerFrame;
			newCurrentFrameIndex++;
		}

		// Wraps past the last frame back to 0; totalFrameCount must be positive and no larger than
		// the frames list.
		newCurrentFrameIndex %= (_totalFrameCount);
		if (_currentFrameIndex != newCurrentFrameIndex)
		{
			_currentFrameIndex = newCurrentFrameIndex;
			UpdateFrameBitmap();
		}
	}

	private void UpdateFrameBitmap()
	{
		Drawable frame = _frames.get(_currentFrameIndex);
		_displayedImage.setImageDrawable(frame);
	}
}
