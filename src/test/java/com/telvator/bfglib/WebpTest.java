package com.telvator.bfglib;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** bfgWebp decoding, through the libwebpJNI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebpTest
{
    // A lossless 2x2 WebP written by hand: RIFF/WEBP container with one VP8L chunk of 16 bytes.
    // Signature 0x2f; width-1 = 1 and height-1 = 1 (14 bits each), alpha used, version 0; no
    // transforms, no colour cache, no meta codes; then five simple prefix codes of one symbol each
    // (green 0x80, red 0xff, blue 0x00, alpha 0xff, distance 0), so every pixel takes no bits and
    // is opaque orange. Zero bytes pad the chunk, since the decoder reads ahead 8 bytes at a time.
    private static final byte[] ORANGE_2X2 = hex("524946461c000000574542505650384c10000000"
            + "2f014000102860ffa3ff010000000000");

    @Test
    public void smallWebpDecodesToABitmapOfItsSizeAndBadBytesGiveNull() throws Exception
    {
        File file = File.createTempFile("tiny", ".webp");
        Files.write(file.toPath(), ORANGE_2X2);

        Bitmap bitmap = bfgWebp.decodeWebPFromFile(file.getPath());
        // The file is deleted before the assertions, so a failing check leaves no temp file
        // behind.
        file.delete();

        assertEquals(2, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        // Read as ARGB: alpha ff, red ff, green 80, blue 00, which matches the codes described
        // above.
        assertEquals(0xffff8000, bitmap.getPixel(1, 1));
        // The container tags are valid but the chunk body is not. The decoder must return null
        // rather than throw.
        assertNull(bfgWebp.decodeWebPFromData("RIFF\0\0\0\0WEBPVP8L broken".getBytes("ISO-8859-1"), 1.0f));
    }

    private static byte[] hex(String text)
    {
        // Two hex digits per byte, and an odd trailing digit is dropped. For example, "2f01" gives
        // {0x2f, 0x01}, and the cast turns "ff" into -1.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }
}
