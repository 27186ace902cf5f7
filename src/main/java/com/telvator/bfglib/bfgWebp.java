/*
 * Decodes WebP images into Android Bitmaps through the libwebp JNI binding. decodeWebPFromFile
 * reads the file's bytes and passes them to decodeWebPFromData at scale 1. Both methods return
 * null when reading or decoding fails.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;
import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.webp.libwebpJNI;

import java.nio.ByteBuffer;

public class bfgWebp {
    private static final String TAG = "bfgWebp";

    public static Bitmap decodeWebPFromFile(String webPImagePath) {
        byte[] data = bfgUtils.dataWithContentsOfExternalFile(webPImagePath);
        Bitmap bm = null;
        if (data != null) {
            bm = decodeWebPFromData(data, 1.0f);
        }
        return bm;
    }

    public static Bitmap decodeWebPFromData(byte[] data, float scale) {
        Bitmap bm = null;
        // The one-element arrays are out parameters that the native calls fill with the image
        // size.
        int[] width = new int[1];
        int[] height = new int[1];
        libwebpJNI webpDecoder = new libwebpJNI();

        try {
            int ok = webpDecoder.WebPGetInfo(data, data.length, width, height);
            if (ok != 0) {
                byte[] argb_bytes = webpDecoder.WebPDecodeARGB(data, data.length, width, height);
                if (argb_bytes != null) {
                    // Four bytes per pixel. ByteBuffer is big-endian by default, so the bytes FF
                    // 10 20 30 become the int 0xFF102030, the ARGB form that createBitmap expects.
                    int[] argb_pixels = new int[argb_bytes.length / 4];
                    ByteBuffer.wrap(argb_bytes).asIntBuffer().get(argb_pixels);

                    if (width[0] > 0 && height[0] > 0) {
                        bm = Bitmap.createBitmap(argb_pixels, width[0], height[0], Bitmap.Config.ARGB_8888);
                        if (scale != 1.0f) {
                            // Dimensions are rounded: 200x100 at scale 0.5 gives 100x50, with
                            // filtering on.
                            bm = Bitmap.createScaledBitmap(bm, Math.round(width[0] * scale), Math.round(height[0] * scale), true);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "WebP decoding failed: " + e);
        }
        return bm;
    }
}
