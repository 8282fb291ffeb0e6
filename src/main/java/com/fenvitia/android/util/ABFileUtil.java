/*
 * Saves bitmaps under external storage with a size cap, and deletes or creates files and
 * directories. saveBitmap2SDWithCapacity resolves the target folder, gets bytes from
 * compressWithCapacity and writes them. compressWithCapacity first lowers JPEG quality in steps of
 * 10, then scales the image to 80% repeatedly until the bytes fit or a side reaches 16 pixels, so
 * the result can still exceed the cap. SD_CARD_PATH is read once at class load and is a public
 * mutable field.
 */
package com.fenvitia.android.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具。
 */
public class ABFileUtil {

	/** 外部存储根目录（末尾没有 '/'） */
	public static String SD_CARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

	private ABFileUtil() {
	}

	/**
	 * 把图片保存到 SD_CARD_PATH + dir + fileName，大小尽量不超过 maxKb：
	 * 文件名以 .png 结尾时存 PNG（超出时按比例缩小），否则存 JPEG（先降质量，仍超出再缩小）。
	 * 
	 * @param dir
	 *            SD_CARD_PATH 下的目录，如 "/SfastBox/"
	 * @param fileName
	 *            文件名
	 * @param bitmap
	 *            图片
	 * @param maxKb
	 *            最大 KB 数（&lt;= 0 表示不限）
	 * @return 保存的文件绝对路径，失败时为 null
	 */
	public static String saveBitmap2SDWithCapacity(String dir, String fileName, Bitmap bitmap, int maxKb) {
		if (bitmap == null || fileName == null) {
			return null;
		}
		// A null dir puts the file directly in SD_CARD_PATH.
		File folder = new File(SD_CARD_PATH, dir == null ? "" : dir);
		// exists is checked first so an existing folder is not rejected when mkdirs returns false.
		if (!folder.exists() && !folder.mkdirs()) {
			return null;
		}
		File file = new File(folder, fileName);
		// The format is chosen by a case-insensitive .png suffix; every other name, including .jpg
		// or no extension, gets JPEG.
		byte[] data = compressWithCapacity(bitmap, fileName.toLowerCase().endsWith(".png"), maxKb);
		if (data == null) {
			return null;
		}
		FileOutputStream fos = null;
		try {
			// Overwrites any existing file with the same name.
			fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * 压缩图片，尽量不超过 maxKb
	 */
	public static byte[] compressWithCapacity(Bitmap bitmap, boolean png, int maxKb) {
		// maxKb <= 0 means no cap. 1024L forces long arithmetic, so large values cannot overflow
		// int: 500 gives 512000 bytes.
		long max = maxKb <= 0 ? Long.MAX_VALUE : maxKb * 1024L;
		Bitmap.CompressFormat format = png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		int quality = 100;
		byte[] data = compress(bitmap, format, quality);
		// Quality steps through 100, 90, …, 10 and stops at 10. PNG skips this loop because PNG
		// compression ignores the quality value.
		if (!png) {
			while (data != null && data.length > max && quality > 10) {
				quality -= 10;
				data = compress(bitmap, format, quality);
			}
		}
		Bitmap current = bitmap;
		// Each pass scales the current image to 80% per side, for example 1000x800 → 800x640 →
		// 640x512, and recompresses at the last quality. It stops when the data fits or when
		// either side is 16 or less.
		while (data != null && data.length > max && current.getWidth() > 16 && current.getHeight() > 16) {
			int w = Math.max(1, (int) (current.getWidth() * 0.8f));
			int h = Math.max(1, (int) (current.getHeight() * 0.8f));
			Bitmap scaled = Bitmap.createScaledBitmap(current, w, h, true);
			// The caller's bitmap is never recycled; only intermediate scaled copies are, once
			// they have been replaced.
			if (current != bitmap) {
				current.recycle();
			}
			current = scaled;
			data = compress(current, format, quality);
		}
		// Recycles the last scaled copy after its bytes are taken; data is a separate array, so
		// returning it is unaffected.
		if (current != bitmap) {
			current.recycle();
		}
		return data;
	}

	private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A false result from compress yields null, which both loops treat as a stop and the saver
		// treats as failure.
		if (!bitmap.compress(format, quality, out)) {
			return null;
		}
		return out.toByteArray();
	}

	/**
	 * 删除文件或目录（目录连同内容）
	 * 
	 * @return 是否已不存在
	 */
	public static boolean deleteFile(File file) {
		// A null or missing file counts as already deleted.
		if (file == null || !file.exists()) {
			return true;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					// Children are deleted first because File.delete fails on a non-empty
					// directory; their results are ignored, and the final check decides the return
					// value.
					deleteFile(child);
				}
			}
		}
		// The !exists fallback makes an entry removed by someone else still count as success.
		return file.delete() || !file.exists();
	}

	/**
	 * 删除文件或目录
	 */
	public static boolean deleteFile(String path) {
		// A null path returns true without touching the file system.
		return path == null || deleteFile(new File(path));
	}

	/**
	 * 创建目录（包括上级）
	 * 
	 * @return 目录是否存在
	 */
	public static boolean mkdirs(String path) {
		File dir = new File(path);
		// True if the path is already a directory or creation succeeds; a regular file at the path
		// makes it false.
		return dir.isDirectory() || dir.mkdirs();
	}
}
