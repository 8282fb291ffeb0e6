package com.fenvitia.android.api;

/**
 * 联网请求回调，两个方法都在主线程执行，每个请求只回调其中一个。
 */
public interface RequestCallBack {

	/**
	 * 请求成功（HTTP 2xx）
	 * 
	 * @param response
	 *            响应内容（UTF-8）
	 * @param tag
	 *            Task 的标签
	 */
	void onComplete(String response, int tag);

	/**
	 * 请求失败：网络异常、非 2xx 状态码，或 Task 为 null（此时 tag 为 -1）
	 * 
	 * @param tag
	 *            Task 的标签
	 */
	void onException(int tag);
}
