/*
 * Encodes a string as a QR code with ZXing, using the UTF-8 character set, and paints the module
 * matrix into an ARGB_8888 bitmap.
 */
package com.valrara.chunyu.widget;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;
import java.util.Map;

/**
 * Class QrCodeGenerator
 * 生成二维码
 */
public class QrCodeGenerator {

	/**
	 * create QrCode bit map
	 *
	 * @param content
	 *            the content of QrCode
	 * @param size
	 *            the Width and Height of the bitmap
	 * @throws com.google.zxing.WriterException
	 */
	public static Bitmap createQrCode(String content, int size) throws WriterException {

		Map<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

		MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE,
				size, size, hints);

		// The bitmap uses the matrix's own width and height rather than the requested size.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// A new int array starts at 0, which is fully transparent, so only set modules get drawn.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y)) {
					// Opaque black, stored row by row: with a width of 200, the point (3, 2) lands
					// at index 403.
					pixels[y * width + x] = 0xff000000;
				}
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		// A stride equal to the width matches the row-major layout of pixels.
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

}
