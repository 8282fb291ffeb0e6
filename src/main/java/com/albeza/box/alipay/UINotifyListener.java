package com.albeza.box.alipay;

/**
 * 读卡器事件回调。PayManger.callback 在主线程分发，PayMangerUtil 在广播线程分发。
 * what 见 SwipeConfig（6 取到 KSN、8 刷卡成功、10 设备错误、102 绑定成功……，200-207 蓝牙事件）。
 */
public interface UINotifyListener {

	/**
	 * obj depends on what, e.g. the KSN string or the card info map.
	 */
	void onUINotify(int what, Object obj);
}
