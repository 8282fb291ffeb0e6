package com.albeza.box.alipay;

import com.albeza.box.app.CustomApplcation;

import java.util.HashMap;

/**
 * M188/M198 刷卡机操作类
 */
public class CJS3_PayManger extends PayManger {
	private static volatile CJS3_PayManger instance = null;// 单例模式
	/**
	 * 设备型号标志：SwipeConfig.Device_M188 或 SwipeConfig.Device_M198
	 */
	private String deviceFlag;

	private CJS3_PayManger() {
		this.mContext = CustomApplcation.getInstance_2();
		init();
	}

	public static CJS3_PayManger getInstance(String deviceFlag) {
		if (instance == null) {
			synchronized (CJS3_PayManger.class) {
				if (instance == null) {
					instance = new CJS3_PayManger();
				}
			}
		}
		instance.deviceFlag = deviceFlag;
		return instance;
	}

	@Override
	public void init() {
		// pending: Readers M188 and M198: CJS3_PayManger on the WisePad SDK
	}

	@Override
	public void destroy() {
		// pending: Readers M188 and M198: CJS3_PayManger on the WisePad SDK
	}

	@Override
	public void stopConnectionDevice() {
		// pending: Readers M188 and M198: CJS3_PayManger on the WisePad SDK
	}

	@Override
	public void connectionDevice(Object obj) {
		// pending: Readers M188 and M198: CJS3_PayManger on the WisePad SDK
	}

	@Override
	public void swiperCard(HashMap<String, String> params) {
		// pending: Readers M188 and M198: CJS3_PayManger on the WisePad SDK
	}

	@Override
	public void cancelswiperCard() {
		// pending: Readers M188 and M198: CJS3_PayManger on the WisePad SDK
	}

	@Override
	public void getSKN() {
		// pending: Readers M188 and M198: CJS3_PayManger on the WisePad SDK
	}

	@Override
	public void sign() {
		// pending: Readers M188 and M198: CJS3_PayManger on the WisePad SDK
	}

	@Override
	public void doTask(int taskCode) {
		// pending: Readers M188 and M198: CJS3_PayManger on the WisePad SDK
	}
}
