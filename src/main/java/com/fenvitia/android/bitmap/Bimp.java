/*
 * Decodes image files at reduced size. Each method first reads only the dimensions, then picks a
 * power-of-two inSampleSize and decodes again. decodeFile keeps both sides at or below maxSize;
 * compressBitmap uses calculateInSampleSize to keep both sides at or above the requested size.
 */
package com.fenvitia.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片解码（按需缩小采样，避免内存溢出）。
 */
public class Bimp {

	private Bimp() {
	}

	/**
	 * 解码图片，宽和高都不超过 maxSize（按 2 的幂缩小采样）
	 * 
	 * @param path
	 *            图片路径
	 * @param maxSize
	 *            最大边长（像素，&lt;= 0 表示不缩小）
	 * @return 图片；文件不存在或无法解码时为 null
	 */
	public static Bitmap decodeFile(String path, int maxSize) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// inJustDecodeBounds loads no pixels. A missing or undecodable file leaves no positive
		// size, so null is returned without a second decode.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		if (maxSize > 0) {
			// Example: 4000x3000 with maxSize 1000 tries 2 (2000x1500), then 4 (1000x750), and
			// stops at 4.
			while (options.outWidth / sample > maxSize || options.outHeight / sample > maxSize) {
				sample *= 2;
			}
		}
		// New options clear inJustDecodeBounds, so the second call returns pixels.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 解码图片，采样到大约 reqWidth × reqHeight（不小于它）
	 * 
	 * @return 图片；无法解码时为 null
	 */
	public static Bitmap compressBitmap(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 最大的 2 的幂采样率，使采样后的宽高仍不小于要求的宽高
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		// A non-positive requested size means no downsampling.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			// Example: 4000x3000 with request 500x500 has halves 2000x1500; sizes 1 and 2 pass,
			// and at 4 the check 375 >= 500 fails, so 4 is returned and the result is 1000x750.
			while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
