// Stand-in for the P27 reader SDK: the reader controller, a simulated P27 reader.
package com.zaldalia.p27.lib.inter;

import android.content.Context;

/**
 * P27 刷卡器控制，结果通过 DCSwiperControllerListener 回调
 */
public class CDCSwiperController {
	private Context context;
	private DCSwiperControllerListener listener;

	public CDCSwiperController(Context context,
			DCSwiperControllerListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * 连接设备
	 *
	 * @param mac 蓝牙地址
	 * @param timeout 超时（秒）
	 */
	public void connectDevice(String mac, long timeout) {
		// pending: Take a card payment, with the P27 reader
	}

	/**
	 * 断开设备
	 */
	public void disconnectDevice() {
		// pending: Take a card payment, with the P27 reader
	}

	/**
	 * 获取设备信息（KSN、TERMINALSN）
	 */
	public void getDeviceInfo() {
		// pending: Take a card payment, with the P27 reader
	}

	/**
	 * 设置刷卡参数
	 */
	public void setSwiperParameters(int type, Object value) {
		// pending: Take a card payment, with the P27 reader
	}

	/**
	 * 开始刷卡
	 *
	 * @param amount 金额
	 * @param timeout 超时（秒）
	 */
	public void startSwiper(String amount, long timeout) {
		// pending: Take a card payment, with the P27 reader
	}

	/**
	 * 导入工作密钥（十六进制，密钥 + 校验值；空串表示不更新）
	 */
	public boolean importWorkingKey(String pinKey, String macKey,
			String trackKey) {
		// pending: Take a card payment, with the P27 reader
		return false;
	}
}
