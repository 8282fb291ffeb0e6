/*
 * Runs HTTP requests described by a Task on a pool of daemon threads and reports each outcome on
 * the main thread. doHttpTask passes the Task to execute on a pool thread. execute opens a
 * HttpURLConnection with the current timeouts, writes a multipart or form body for POST or appends
 * the query for GET, and returns the UTF-8 body of a 2xx reply. Any Throwable on that path becomes
 * onException with the Task's tag; otherwise onComplete gets the body. The singleton is created
 * lazily with double-checked locking.
 */
package com.fenvitia.android.api;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 联网请求（单例）。
 * <p>
 * doHttpTask 可在任意线程调用：请求在后台线程用 HttpURLConnection 执行，结果（onComplete 或
 * onException，只回调一个）通过 new Handler(Looper.getMainLooper()) 发到主线程。
 * <ul>
 * <li>GET：地址 + k=v&amp;k=v 直接拼接，值不做 URL 编码，只把 URL 中不允许出现的字符（空格、非 ASCII、
 * '"'、'&lt;'、'&gt;'、'#' 等）按 UTF-8 百分号编码；'%'、'&amp;'、'='、'+'、'/' 原样保留。</li>
 * <li>POST 无附件：application/x-www-form-urlencoded，值用 URLEncoder.encode(v, "UTF-8")。</li>
 * <li>POST 有附件：multipart/form-data，每个参数一个文本段，每个附件一个文件段。</li>
 * <li>非 2xx 状态码或 IOException → onException(tag)；Task 为 null → onException(-1)。</li>
 * </ul>
 */
public class HttpTaskUtil {

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final String LINE_END = "\r\n";

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully constructed instance
	 * to other threads.
	 */
	private static volatile HttpTaskUtil instance;

	private final ExecutorService executor;
	/**
	 * Timeouts in milliseconds. open reads them on the pool thread when each connection is made,
	 * so a setter affects only requests opened afterwards.
	 */
	private int connectTimeout = 15000;
	private int readTimeout = 30000;

	private HttpTaskUtil() {
		// Cached pool: idle threads are reused and a new thread is created when all are busy, so
		// concurrent requests do not wait for each other.
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			private final AtomicInteger count = new AtomicInteger();

			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "HttpTask-" + count.incrementAndGet());
				// Daemon threads do not keep the JVM alive while a request is still running.
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public static HttpTaskUtil getInstance() {
		if (instance == null) {
			synchronized (HttpTaskUtil.class) {
				if (instance == null) {
					instance = new HttpTaskUtil();
				}
			}
		}
		return instance;
	}

	public void setConnectTimeout(int millis) {
		this.connectTimeout = millis;
	}

	public void setReadTimeout(int millis) {
		this.readTimeout = millis;
	}

	/**
	 * 执行请求，结果在主线程回调
	 * 
	 * @param task
	 *            请求；为 null 时回调 onException(-1)
	 * @param callBack
	 *            回调，可为 null
	 */
	public void doHttpTask(final Task task, final RequestCallBack callBack) {
		if (task == null) {
			postException(callBack, -1);
			return;
		}
		// The tag is read on the calling thread, so calling setTag after this point does not
		// change the tag the callback receives.
		final int tag = task.getTag();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String body;
				try {
					body = execute(task);
				} catch (Throwable e) {
					postException(callBack, tag);
					return;
				}
				// The callback runs later on the main thread, so exceptions thrown inside
				// onComplete are not caught here.
				postComplete(callBack, body, tag);
			}
		});
	}

	/**
	 * 在当前线程执行请求并返回响应内容
	 * 
	 * @throws IOException
	 *             网络异常或非 2xx 状态码
	 */
	public String execute(Task task) throws IOException {
		HttpURLConnection conn = null;
		try {
			if (task.isPost()) {
				conn = open(task.getUrl());
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				byte[] body;
				if (task.hasAttachments()) {
					// The boundary is built from a random UUID with its dashes removed, which
					// makes a clash with the body contents unlikely.
					String boundary = "----ABFormBoundary" + UUID.randomUUID().toString().replace("-", "");
					body = buildMultipartBody(task, boundary);
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				} else {
					body = buildFormBody(task).getBytes(UTF_8);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				}
				// The whole body is built in memory first so its exact length is known;
				// fixed-length mode then sends it with a Content-Length header instead of
				// chunking.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
					out.flush();
				} finally {
					out.close();
				}
			} else {
				conn = open(buildGetUrl(task));
				conn.setRequestMethod("GET");
			}
			// For GET this call sends the request; for POST the body has already been written.
			// Either way it reads the status line.
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				closeQuietly(conn.getErrorStream());
				// Example: a 404 reply throws IOException "HTTP 404 <url>", which doHttpTask turns
				// into onException(tag).
				throw new IOException("HTTP " + code + " " + task.getUrl());
			}
			InputStream in = conn.getInputStream();
			try {
				return new String(readAll(in), UTF_8);
			} finally {
				closeQuietly(in);
			}
		} finally {
			if (conn != null) {
				// Runs on both success and failure, after the response stream has been closed.
				conn.disconnect();
			}
		}
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setUseCaches(false);
		conn.setRequestProperty("Accept-Charset", "UTF-8");
		return conn;
	}

	/**
	 * GET 地址：task 地址 + k=v&amp;k=v（值不做 URL 编码，只编码 URL 中非法的字符）
	 */
	public static String buildGetUrl(Task task) {
		// A null URL is treated as empty, so with parameters the result starts with "?".
		String url = task.getUrl() == null ? "" : task.getUrl();
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : task.getParams().entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(entry.getKey()).append('=');
			// A null value still writes "key=", so the parameter is sent with an empty value.
			if (entry.getValue() != null) {
				query.append(entry.getValue());
			}
		}
		// With no parameters the URL is returned unchanged, without a trailing '?'.
		if (query.length() == 0) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		// Join rule: a URL with no '?' gets one; a URL ending in '?' or '&' gets nothing;
		// otherwise '&' is added. Example: "h?x=1" plus a=2 gives "h?x=1&a=2".
		if (url.indexOf('?') < 0) {
			sb.append('?');
		} else if (!url.endsWith("?") && !url.endsWith("&")) {
			sb.append('&');
		}
		// Only the query part is encoded; the base URL is left exactly as given.
		sb.append(encodeIllegal(query.toString()));
		return sb.toString();
	}

	/**
	 * 把 URL 中不允许出现的字符按 UTF-8 百分号编码，其余字符（包括 '%'、'&amp;'、'='、'+'、'/'）原样保留
	 */
	public static String encodeIllegal(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		byte[] bytes = s.getBytes(UTF_8);
		for (byte b : bytes) {
			// Each UTF-8 byte is handled as 0 to 255, so a non-ASCII character becomes one %XX per
			// byte; 'é' (C3 A9) becomes %C3%A9.
			int c = b & 0xff;
			if (isLegalQueryChar(c)) {
				sb.append((char) c);
			} else {
				sb.append('%');
				// High nibble first, then low nibble, both as upper-case hex digits: byte 0x3C
				// gives %3C.
				sb.append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xf, 16)));
				sb.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			}
		}
		return sb.toString();
	}

	private static boolean isLegalQueryChar(int c) {
		if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
			return true;
		}
		// 非保留字符、子分隔符、':' '@' '/' '?'，以及调用方已编码的 '%'
		return "-._~!$&'()*+,;=:@/?%".indexOf(c) >= 0;
	}

	/**
	 * POST 表单：k=URLEncoder.encode(v)&amp;...
	 */
	public static String buildFormBody(Task task) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : task.getParams().entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Keys and values both go through URLEncoder, which writes a space as '+': the value
			// "a b&c" becomes "a+b%26c".
			sb.append(urlEncode(entry.getKey())).append('=').append(urlEncode(entry.getValue()));
		}
		return sb.toString();
	}

	private static String urlEncode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so in practice this raw-value fallback is
			// not taken.
			return value;
		}
	}

	/**
	 * multipart/form-data 内容：每个参数一个文本段，每个附件一个文件段
	 */
	public static byte[] buildMultipartBody(Task task, String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Text parts come first in parameter order, then file parts in attachment order. Each part
		// opens with "--boundary" CRLF, and the body closes with "--boundary--".
		for (Map.Entry<String, String> entry : task.getParams().entrySet()) {
			write(out, "--" + boundary + LINE_END);
			write(out, "Content-Disposition: form-data; name=\"" + quote(entry.getKey()) + "\"" + LINE_END);
			write(out, LINE_END);
			write(out, entry.getValue() == null ? "" : entry.getValue());
			write(out, LINE_END);
		}
		for (Map.Entry<String, FileItem> entry : task.getAttachments().entrySet()) {
			FileItem item = entry.getValue();
			// Each file is read fully into memory before its part is written; a missing or
			// unreadable file throws IOException and aborts the whole request.
			byte[] content = readFile(item.getFile());
			write(out, "--" + boundary + LINE_END);
			write(out, "Content-Disposition: form-data; name=\"" + quote(entry.getKey()) + "\"; filename=\""
					+ quote(item.getFileName()) + "\"" + LINE_END);
			write(out, "Content-Type: " + item.getMimeType() + LINE_END);
			write(out, LINE_END);
			// File bytes are written unchanged, unlike the text parts, which are encoded as UTF-8.
			out.write(content);
			write(out, LINE_END);
		}
		write(out, "--" + boundary + "--" + LINE_END);
		return out.toByteArray();
	}

	private static String quote(String s) {
		if (s == null) {
			return "";
		}
		// Double quotes, CR and LF are percent-escaped, so a name cannot close the quoted header
		// value or start a new header line.
		return s.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] bytes = s.getBytes(UTF_8);
		out.write(bytes, 0, bytes.length);
	}

	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return readAll(in);
		} finally {
			closeQuietly(in);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A null stream yields an empty array rather than an exception.
		if (in == null) {
			return out.toByteArray();
		}
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private static void postComplete(final RequestCallBack callBack, final String body, final int tag) {
		if (callBack == null) {
			return;
		}
		// A Handler on the main looper posts the callback, so onComplete runs on the UI thread
		// whatever thread called doHttpTask.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callBack.onComplete(body, tag);
			}
		});
	}

	private static void postException(final RequestCallBack callBack, final int tag) {
		if (callBack == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callBack.onException(tag);
			}
		});
	}
}
