// Stand-in for the native WebP decoder binding that bfgWebp calls. It hands the decoding to the
// served pure-Java WebP reader for javax.imageio (twelvemonkeys imageio-webp).
package com.google.webp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class libwebpJNI {

	/** Reads the size from the header into width[0] and height[0]; 1 when valid, 0 otherwise. */
	public int WebPGetInfo(byte[] data, long data_size, int[] width, int[] height) {
		try {
			// Without a WebP plugin for javax.imageio every input gives 0 here, though libwebp
			// reads any valid WebP.
			ImageReader reader = webpReader(data, data_size);
			if (reader != null) {
				width[0] = reader.getWidth(0);
				height[0] = reader.getHeight(0);
				reader.dispose();
				return 1;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/** Decodes to four bytes per pixel in A, R, G, B order; null when the data does not decode. */
	public byte[] WebPDecodeARGB(byte[] data, long data_size, int[] width, int[] height) {
		try {
			ImageReader reader = webpReader(data, data_size);
			if (reader == null) {
				return null;
			}
			BufferedImage image = reader.read(0);
			reader.dispose();
			int w = image.getWidth();
			int h = image.getHeight();
			int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
			byte[] argb = new byte[pixels.length * 4];
			for (int i = 0; i < pixels.length; i++) {
				argb[i * 4] = (byte)(pixels[i] >>> 24);
				argb[i * 4 + 1] = (byte)(pixels[i] >>> 16);
				argb[i * 4 + 2] = (byte)(pixels[i] >>> 8);
				argb[i * 4 + 3] = (byte)pixels[i];
			}
			width[0] = w;
			height[0] = h;
			return argb;
		} catch (Exception e) {
			return null;
		}
	}

	/** A WebP reader set on the data, or null when no WebP reader accepts it. */
	private static ImageReader webpReader(byte[] data, long data_size) throws Exception {
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data, 0, (int)data_size));
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("webp");
		while (readers.hasNext()) {
			ImageReader reader = readers.next();
			if (reader.getOriginatingProvider().canDecodeInput(in)) {
				reader.setInput(in);
				return reader;
			}
		}
		return null;
	}
}
