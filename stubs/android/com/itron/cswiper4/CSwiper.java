// Stand-in for the Itron audio-jack reader SDK (CSwiper): the reader controller, a simulated audio-jack reader.
package com.itron.cswiper4;

import android.content.Context;

import com.itron.protol.android.TransactionInfo;

/**
 * 音频刷卡器控制（单例）
 */
public class CSwiper {
	private static CSwiper instance;
	private Context context;
	private CSwiperStateChangedListener listener;

	private CSwiper(Context context, CSwiperStateChangedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * 取得刷卡器对象；已有对象时换用新的监听
	 */
	public static synchronized CSwiper GetInstance(Context context,
			CSwiperStateChangedListener listener) {
		if (instance == null) {
			instance = new CSwiper(context, listener);
		} else {
			instance.context = context;
			instance.listener = listener;
		}
		return instance;
	}

	/**
	 * 读取设备KSN
	 */
	public String getKSN() {
		// pending: The audio-jack Itron reader (tag 6)
		return null;
	}

	/**
	 * 开始刷卡/插卡交易
	 *
	 * @param transType 交易类型
	 * @param flags 4字节标志位
	 * @param random 随机数
	 * @param amount 金额
	 * @param extraData 附加数据
	 * @param timeout 超时（秒）
	 * @param info 交易信息
	 */
	public void statEmvSwiper(byte transType, byte[] flags, byte[] random,
			String amount, byte[] extraData, int timeout, TransactionInfo info) {
		// pending: The audio-jack Itron reader (tag 6)
	}

	/**
	 * 取消上一条指令
	 */
	public void Cancellastcmd() {
		// pending: The audio-jack Itron reader (tag 6)
	}

	/**
	 * 停止刷卡器
	 */
	public void stopCSwiper() {
		// pending: The audio-jack Itron reader (tag 6)
	}

	/**
	 * 释放刷卡器
	 */
	public void deleteCSwiper() {
		// pending: The audio-jack Itron reader (tag 6)
	}
}
