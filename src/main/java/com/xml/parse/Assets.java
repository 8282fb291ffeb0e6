/*
 * Opens a named file from the app's assets, returning null instead of throwing when the context or
 * name is missing or the file cannot be opened. The caller closes the returned stream.
 */
package com.xml.parse;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * 读取 assets 目录下的文件。
 */
public class Assets {

	/**
	 * 打开 assets 中的文件；context 为空或文件不存在时返回 null（不抛异常）。
	 */
	public static InputStream getFileStream(Context context, String fileName) {
		if (context == null || Tools.isStrEmpty(fileName))
			return null;
		try {
			return context.getAssets().open(fileName);
		} catch (IOException e) {
			return null;
		}
	}
}
