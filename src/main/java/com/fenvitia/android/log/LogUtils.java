/*
 * Logging facade in which every d/i/w/e overload funnels into print. print does nothing when DEBUG
 * is false; otherwise it writes to Logcat in chunks. write also appends a timestamped line to a
 * file in the app's files directory, and that file only exists once ABApplication has a Context.
 * write is synchronized, so concurrent lines do not interleave and the size-based rotation to a
 * single .old backup is not raced.
 */
package com.fenvitia.android.log;

import android.content.Context;
import android.util.Log;

import com.fenvitia.android.application.ABApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志：d/i/w/e 通过 android.util.Log 输出（默认 tag "LogUtils"）；write 把一行追加到应用 files
 * 目录下的 {@link #LOG_FILE_NAME}。所有方法都不抛异常。
 */
public class LogUtils {

	/** 默认 tag */
	public static final String TAG = "LogUtils";
	/** 日志文件名（应用 files 目录下） */
	public static final String LOG_FILE_NAME = "ab_log.txt";
	/** 日志文件超过这个大小时改名为 .old 重新开始 */
	private static final long MAX_FILE_SIZE = 1024 * 1024;
	/** Logcat 单条长度限制 */
	private static final int MAX_LOG_LENGTH = 3000;

	/** 是否输出到 Logcat */
	public static boolean DEBUG = true;

	private LogUtils() {
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		print(Log.DEBUG, tag, msg);
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		print(Log.INFO, tag, msg);
	}

	public static void w(String msg) {
		w(TAG, msg);
	}

	public static void w(String tag, String msg) {
		print(Log.WARN, tag, msg);
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		print(Log.ERROR, tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		// A null msg becomes the text "null" here through string concatenation; the stack trace
		// follows after a newline and is chunked together with the message.
		print(Log.ERROR, tag, msg + '\n' + Log.getStackTraceString(tr));
	}

	private static void print(int priority, String tag, String msg) {
		// DEBUG is a public mutable flag read on every call, so turning it off at runtime silences
		// all Logcat output, including write's echo.
		if (!DEBUG) {
			return;
		}
		try {
			// Null tag or message are replaced with the default tag and the text "null" before
			// they reach Log.println.
			String t = tag == null ? TAG : tag;
			String m = msg == null ? "null" : msg;
			// Logcat 会截断过长的内容，分段输出
			for (int start = 0; start < m.length() || start == 0; start += MAX_LOG_LENGTH) {
				// Chunk bounds for a 7000-char message: [0,3000), [3000,6000), [6000,7000), then
				// break. An empty message still prints one empty line, because the start == 0
				// condition lets the loop run once.
				int end = Math.min(m.length(), start + MAX_LOG_LENGTH);
				Log.println(priority, t, m.substring(start, end));
				if (end >= m.length()) {
					break;
				}
			}
		} catch (Throwable e) {
			// 不抛异常
		}
	}

	/**
	 * @return 日志文件；没有应用 Context 时为 null
	 */
	public static File getLogFile() {
		// Any failure while resolving the directory yields null, which write treats as having no
		// file.
		try {
			Context context = ABApplication.getAppContext();
			if (context == null) {
				return null;
			}
			return new File(context.getFilesDir(), LOG_FILE_NAME);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * 追加一行 "yyyy-MM-dd HH:mm:ss.SSS msg" 到日志文件，同时输出到 Logcat
	 */
	public static synchronized void write(String msg) {
		// The Logcat echo goes through d and so obeys DEBUG; the file append below runs whatever
		// DEBUG is.
		d(TAG, msg);
		Writer writer = null;
		try {
			File file = getLogFile();
			if (file == null) {
				return;
			}
			File dir = file.getParentFile();
			// If the directory cannot be created, opening the stream below throws and the catch
			// swallows it.
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			// Rotation runs before the append. Once the file passes 1,048,576 bytes, the previous
			// .old is deleted and the current file is renamed, so at most one backup exists and
			// the next append starts a new file.
			if (file.length() > MAX_FILE_SIZE) {
				File old = new File(file.getPath() + ".old");
				old.delete();
				file.renameTo(old);
			}
			// A new SimpleDateFormat on each call avoids sharing that non-thread-safe class;
			// Locale.US keeps the digits ASCII whatever the device locale.
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			// Append mode keeps earlier lines, and the explicit UTF-8 makes the encoding
			// independent of the platform default.
			writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			writer.write(time + " " + msg + "\n");
			writer.flush();
		} catch (Throwable e) {
			// 不抛异常
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Throwable e) {
					// ignore
				}
			}
		}
	}
}
