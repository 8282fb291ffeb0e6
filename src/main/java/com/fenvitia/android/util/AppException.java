/*
 * Crash handler for Thread.setDefaultUncaughtExceptionHandler. On an uncaught exception it builds
 * a report with app, version, OS release, device model, thread name and stack trace. It logs the
 * report to Logcat and to LogUtils' file, then hands the exception to the handler that was
 * installed before it. The constructor captures that earlier handler and unwraps any earlier
 * AppException, so installing it twice does not chain two reporters.
 */
package com.fenvitia.android.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.fenvitia.android.log.LogUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常处理：把异常写入日志（Logcat 和 LogUtils 的日志文件），再交给原来的默认处理器
 * （Android 上由它结束进程）。
 */
public class AppException extends Exception implements Thread.UncaughtExceptionHandler {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "AppException";

	private final transient Context mContext;
	private final transient Thread.UncaughtExceptionHandler mDefaultHandler;

	private AppException(Context context) {
		this.mContext = context;
		// Reads the default handler at construction time, not at installation, so the instance
		// should be created just before it is set.
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// 重复安装时不要一层套一层
		while (current instanceof AppException) {
			current = ((AppException) current).mDefaultHandler;
		}
		// The unwrapped previous handler may be null; uncaughtException covers that case with its
		// own stderr output.
		this.mDefaultHandler = current;
	}

	/**
	 * @return 崩溃处理器，用于 Thread.setDefaultUncaughtExceptionHandler
	 */
	public static AppException getAppExceptionHandler(Context context) {
		// Keeps only the application Context, so the handler does not hold an Activity for the
		// life of the process; a null context leaves app and version out of the report.
		return new AppException(context == null ? null : context.getApplicationContext());
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			String report = getCrashReport(thread, ex);
			Log.e(TAG, report);
			// LogUtils.write also echoes the report to Logcat through d when DEBUG is on, so it
			// can appear there twice.
			LogUtils.write(report);
		} catch (Throwable ignore) {
			// 记录失败也要继续交给默认处理器
		}
		// Delegation comes last so recording runs first and the earlier handler still finishes the
		// crash; any failure while recording is swallowed above so this step always runs.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			// Without an earlier handler, prints a line in the style of the JVM default followed
			// by the stack trace to stderr.
			System.err.print("Exception in thread \"" + (thread == null ? "" : thread.getName()) + "\" ");
			ex.printStackTrace();
		}
	}

	/**
	 * 崩溃信息：设备、版本、线程、堆栈
	 */
	public String getCrashReport(Thread thread, Throwable ex) {
		StringBuilder sb = new StringBuilder();
		sb.append("crash");
		if (mContext != null) {
			sb.append(" app=").append(mContext.getPackageName());
			sb.append(" version=").append(ABAppUtil.getVersionName(mContext));
		}
		sb.append(" android=").append(Build.VERSION.RELEASE).append(" model=").append(Build.MODEL);
		sb.append(" thread=").append(thread == null ? "" : thread.getName()).append('\n');
		StringWriter writer = new StringWriter();
		// A null ex leaves the stack section empty.
		if (ex != null) {
			ex.printStackTrace(new PrintWriter(writer));
		}
		sb.append(writer.toString());
		return sb.toString();
	}
}
