/*
 * Describes one request for HttpTaskUtil: URL, an int tag returned in the callback, GET or POST,
 * ordered parameters and named file attachments. Both maps are LinkedHashMaps, so a replaced key
 * keeps its first position, and getParams and getAttachments hand out the live maps, not copies.
 * getHMACM signs the concatenated parameter values with HmacMD5.
 */
package com.fenvitia.android.api;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 一次联网请求：地址、标签、请求方式、参数和附件。
 * <p>
 * 参数按加入顺序保存，同名参数再次加入时替换原值、位置不变；值为 null 时按 "" 发送。
 * 有附件的 POST 以 multipart/form-data 发送。
 */
public class Task {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private String url;
	private int tag;
	private boolean isPost;
	/**
	 * Insertion order sets the query and form order, and also the order in which values are joined
	 * for the HMAC.
	 */
	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, FileItem> attachments = new LinkedHashMap<String, FileItem>();

	/**
	 * @param url
	 *            请求地址（GET 时以 '?' 结尾，参数直接拼在后面）
	 * @param tag
	 *            标签，回调时原样返回
	 * @param isPost
	 *            是否使用 POST
	 */
	public Task(String url, int tag, boolean isPost) {
		this.url = url;
		this.tag = tag;
		this.isPost = isPost;
	}

	/**
	 * GET 请求
	 */
	public Task(String url, int tag) {
		this(url, tag, false);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public boolean isPost() {
		return isPost;
	}

	public void setPost(boolean isPost) {
		this.isPost = isPost;
	}

	/**
	 * 添加参数；同名参数替换原值（位置不变）
	 */
	public void addParam(String key, String value) {
		// Null keys are ignored; a null value is kept and later sent as empty.
		if (key == null) {
			return;
		}
		params.put(key, value);
	}

	/**
	 * 删除参数
	 */
	public void removeParam(String key) {
		params.remove(key);
	}

	/**
	 * @return 参数（按加入顺序）
	 */
	public Map<String, String> getParams() {
		return params;
	}

	/**
	 * 添加附件；同名附件替换原值
	 * 
	 * @param name
	 *            表单字段名
	 * @param file
	 *            文件
	 */
	public void addAttachment(String name, FileItem file) {
		// A null name or null file is dropped, so setAttachments silently skips such entries.
		if (name == null || file == null) {
			return;
		}
		attachments.put(name, file);
	}

	/**
	 * 用 files 替换全部附件
	 */
	public void setAttachments(Map<String, FileItem> files) {
		// Cleared before copying, so passing null removes all attachments.
		attachments.clear();
		if (files != null) {
			for (Map.Entry<String, FileItem> entry : files.entrySet()) {
				addAttachment(entry.getKey(), entry.getValue());
			}
		}
	}

	public Map<String, FileItem> getAttachments() {
		return attachments;
	}

	public boolean hasAttachments() {
		return !attachments.isEmpty();
	}

	/**
	 * 计算 hmac：以 key 的 UTF-8 字节为密钥，对“所有参数值按顺序拼接（null 按 ""）+ suffix”的 UTF-8
	 * 字节做 HmacMD5，返回小写十六进制。
	 * 
	 * @param key
	 *            密钥
	 * @param suffix
	 *            接在参数值后面的后缀
	 * @param params
	 *            参数
	 * @return 32 位小写十六进制；无法计算时为 ""
	 */
	public String getHMACM(String key, String suffix, Map<String, String> params) {
		// Only values and the suffix are signed, not keys. Example: a=1, b=null, c=xy with suffix
		// "K" signs the string "1xyK".
		return hmacMd5(key, joinValues(params, suffix));
	}

	/**
	 * 参数值按顺序拼接（null 按 ""），再接上 suffix
	 */
	public static String joinValues(Map<String, String> params, String suffix) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (String value : params.values()) {
				if (value != null) {
					sb.append(value);
				}
			}
		}
		if (suffix != null) {
			sb.append(suffix);
		}
		return sb.toString();
	}

	/**
	 * HmacMD5(key, data)，小写十六进制；无法计算时为 ""
	 */
	public static String hmacMd5(String key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			// The key and the data are both encoded as UTF-8; a null key or null data is treated
			// as an empty string.
			mac.init(new SecretKeySpec((key == null ? "" : key).getBytes(UTF_8), "HmacMD5"));
			byte[] digest = mac.doFinal((data == null ? "" : data).getBytes(UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// High nibble first, then low, as lower-case digits, so the 16-byte digest becomes
				// 32 characters; byte 0x0A gives "0a".
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			// 空密钥等
			return "";
		}
	}

	@Override
	public String toString() {
		return "Task{" + (isPost ? "POST " : "GET ") + url + ", tag=" + tag + ", params=" + params + ", attachments=" + attachments + "}";
	}
}
