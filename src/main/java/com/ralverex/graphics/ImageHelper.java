/*
 * Static Android image utilities: decoding a drawable resource at its native pixel size, slicing a
 * sprite sheet into frame drawables, placing and sizing an ImageView inside a FrameLayout, running
 * a linear fade, and saving JPEG bytes to the media store. CreateFrames builds on
 * GetBitmapFromResources and yields a list of drawables in the form ImageAnimationUpdater takes.
 */
package com.ralverex.graphics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.DrawableRes;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

public class ImageHelper
{
	public static final String TAG = ImageHelper.class.getSimpleName();

	public static Bitmap GetBitmapFromResources(Context context, @DrawableRes int resourceId)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Turning off density scaling keeps the bitmap at its file's pixel size, so frame offsets
		// given in pixels line up with the sheet.
		options.inScaled = false;
		return BitmapFactory.decodeResource(context.getResources(), resourceId, options);
	}

	// frames in order: left to right, top to bottom
	public static ArrayList<Drawable> CreateFrames(Context context,
		@DrawableRes int resourceId,
		PointInt frameOriginalSize,
		PointInt framesCount)
	{
		Bitmap bitmap = GetBitmapFromResources(context, resourceId);

		// With no counts given, they are derived by integer division: a 512x256 sheet of 128x128
		// frames gives 4 columns and 2 rows, 8 frames; any partial strip at the edge is dropped.
		if (framesCount == null)
		{
			framesCount = new PointInt(bitmap.getWidth() / frameOriginalSize.X,
				bitmap.getHeight() / frameOriginalSize.Y);
		}

		ArrayList<Drawable> animationFrames = new ArrayList<Drawable>();
		for (int y = 0; y < framesCount.Y; y++)
		{
			for (int x = 0; x < framesCount.X; x++)
			{
				// Offset is frame size times column or row, so column 2 of 128-pixel frames starts
				// at 256; each frame must lie inside the bitmap or createBitmap throws.
				int bitmapX = Math.round(frameOriginalSize.X * x);
				int bitmapY = Math.round(frameOriginalSize.Y * y);
				Bitmap frame = Bitmap.createBitmap(bitmap, bitmapX, bitmapY, frameOriginalSize.X, frameOriginalSize.Y);

				animationFrames.add(new BitmapDrawable(context.getResources(), frame));
			}
		}

		return animationFrames;
	}

	public static void UpdateImageViewLayout(ImageView image,
		PointInt newImageTopLeftLocation,
		PointInt newImageSize)
	{
		// Replaces the view's layout params with FrameLayout ones, so the view is expected to sit
		// in a FrameLayout; the margins place its top-left corner.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT);

		params.leftMargin= newImageTopLeftLocation.X;
		params.topMargin = newImageTopLeftLocation.Y;

		image.setLayoutParams(params);

		// change image size
		image.getLayoutParams().width = newImageSize.X;
		image.getLayoutParams().height = newImageSize.Y;
		// Setting width and height on the params object does not itself trigger a new layout,
		// hence the explicit request.
		image.requestLayout();
	}

	public static void StartViewAlphaAnimation(View view, long durationInMs, float fromAlpha, float toAlpha)
	{
		// Without fillAfter the view returns to its own alpha once the animation ends.
		Animation animation = new AlphaAnimation(fromAlpha, toAlpha);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(durationInMs);
		view.startAnimation(animation);
	}

	/**
	 * Returns true only when the media store accepted the image and gave back its location;
	 * undecodable bytes or a failed insert give false.
	 */
	public static boolean SaveWallpaperJpg(byte[] jpgImage, Activity mainActivity)
	{
		Bitmap bmp = BitmapFactory.decodeByteArray(jpgImage, 0, jpgImage.length);

		// make sure the picture folders exist on external storage
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

			//create folder './storage/pictures'
			String directoryPicturesString = sdCardPath + "/" + Environment.DIRECTORY_PICTURES;
			File dirPictures = new File(directoryPicturesString);
			// A failed mkdirs is ignored; saving goes on through the media store either way.
			if (!dirPictures.isDirectory() && !dirPictures.mkdirs()) // make all needed parent dirs
			{
				;
			}

			//create folder './storage/DCIM/Camera'
			String directoryDCIMString = sdCardPath + "/" + Environment.DIRECTORY_DCIM + "/Camera";
			File dirDCIM = new File(directoryDCIMString);
			if (!dirDCIM.isDirectory() && !dirDCIM.mkdirs()) // make all needed parent dirs
			{
				;
			}
		}

		String savedJpgPath = null;
		// decodeByteArray returns null when the bytes are not a decodable image.
		if (bmp == null)
		{
			Log.e(TAG, "SaveWallpaperJpg: bmp == null");
		}
		else
		{
			savedJpgPath = MediaStore.Images.Media.insertImage(mainActivity.getContentResolver(),
				bmp,
				"wallpaper",
				"");
			// The bitmap is recycled right after insertion to free its pixels; it must not be used
			// after this.
			bmp.recycle();
		}

		return savedJpgPath != null;
	}
}
