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
            // A file is decoded at its natural size; null is returned if the file could not be
            // read.
            bm = decodeWebPFromData(data, 1.0f);
        }
        return bm;
    }

    public static Bitmap decodeWebPFromData(byte[] xdata, float scale) {
        Bitmap bm = null;
        int[] width = new int[1];
        int[] height = new int[1];
        libwebpJNI webpDecoder = new libwebpJNI();

        try {
            // The header is checked first; a zero result means invalid WebP and null is returned.
            int ok = webpDecoder.WebPGetInfo(xdata, xdata.length, width, height);
            if (ok != 0) {
                byte[] len_array = webpDecoder.WebPDecodeARGB(xdata, xdata.length, width, height);
                if (len_array != null) {
                    // The decoded buffer holds four bytes per pixel, packed into ints in
                    // big-endian order for createBitmap.
                    int[] m_int_array = new int[len_array.length / 4];
                    ByteBuffer.wrap(len_array).asIntBuffer().get(m_int_array);

                    if (width[0] > 0 && height[0] > 0) {
                        bm = Bitmap.createBitmap(m_int_array, width[0], height[0], Bitmap.Config.ARGB_8888);
                        if (scale != 1.0f) {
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
