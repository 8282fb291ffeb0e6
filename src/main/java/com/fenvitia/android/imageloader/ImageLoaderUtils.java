/*
 * Wraps Universal-Image-Loader. getImageLoader returns the library singleton and initializes it
 * with the default configuration from the application Context on first use. loadBitmap pairs that
 * loader with options from getOptions to display a URL in an ImageView asynchronously.
 */
package com.fenvitia.android.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.fenvitia.android.application.ABApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 图片加载（Universal-Image-Loader，由 ABApplication 初始化）。
 */
public class ImageLoaderUtils {

	private ImageLoaderUtils() {
	}

	/**
	 * @return 已初始化的 ImageLoader（没初始化时用应用 Context 初始化）
	 */
	public static ImageLoader getImageLoader() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// If no application Context exists yet, init is skipped and the loader is returned
		// uninitialized; a later call tries again.
		if (!imageLoader.isInited()) {
			Context context = ABApplication.getAppContext();
			if (context != null) {
				imageLoader.init(ImageLoaderConfiguration.createDefault(context));
			}
		}
		return imageLoader;
	}

	/**
	 * 显示选项：加载中、地址为空、加载失败都显示 placeholderRes；内存、磁盘缓存
	 */
	public static DisplayImageOptions getOptions(int placeholderRes) {
		// RGB_565 uses two bytes per pixel and drops alpha, which halves memory compared with
		// ARGB_8888 but loses transparency; EXIF handling lets the library respect the orientation
		// stored in the file.
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(placeholderRes)
				.showImageForEmptyUri(placeholderRes)
				.showImageOnFail(placeholderRes)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	/**
	 * 异步加载图片到 view
	 * 
	 * @param url
	 *            图片地址
	 * @param view
	 *            显示的控件
	 * @param placeholderRes
	 *            加载中 / 失败时显示的图片
	 */
	public static void loadBitmap(String url, ImageView view, int placeholderRes) {
		// A null view returns before getImageLoader is called, so it neither loads anything nor
		// triggers initialization.
		if (view == null) {
			return;
		}
		getImageLoader().displayImage(url, view, getOptions(placeholderRes));
	}
}
