/*
 * Keeps a static reference to the running application, set in onCreate, so code without a Context
 * can still reach one, and initialises the image loader with its default configuration.
 * getAppContext falls back to reflection on ActivityThread.currentApplication while instance is
 * still null.
 */
package com.fenvitia.android.application;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用基类：保存实例（供不带 Context 的工具类使用），并初始化 Universal-Image-Loader。
 */
public class ABApplication extends Application {

	private static ABApplication instance;

	/**
	 * @return onCreate 之后的应用实例，之前为 null
	 */
	public static ABApplication getInstance() {
		return instance;
	}

	/**
	 * 应用 Context：优先 ABApplication 实例，否则取当前进程的 Application（没有时为 null）
	 */
	public static Context getAppContext() {
		if (instance != null) {
			return instance;
		}
		try {
			// Reflection on a hidden framework class; any failure, including a missing class or
			// method, is caught and leads to null.
			Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			if (app instanceof Context) {
				return (Context) app;
			}
		} catch (Throwable e) {
			// 取不到时返回 null
		}
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		initImageLoader(this);
	}

	/**
	 * 初始化图片加载器；已初始化过（旧的应用实例）时先销毁再用本实例初始化
	 */
	public static void initImageLoader(Context context) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// A loader that is already initialised is destroyed first, so init always runs with a
		// configuration built from the given context.
		if (imageLoader.isInited()) {
			imageLoader.destroy();
		}
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}
}
