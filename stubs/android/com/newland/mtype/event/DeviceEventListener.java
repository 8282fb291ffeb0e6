// Stand-in for the Newland ME-series reader SDK (ME15): device event listener.
package com.newland.mtype.event;

import android.os.Handler;

/**
 * 设备事件监听
 */
public interface DeviceEventListener<T> {
	void onEvent(T event, Handler handler);

	Handler getUIHandler();
}
