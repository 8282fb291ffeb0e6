/*
 * Stand-in for the Baidu location SDK (com.baidu.location): a location client with no network or
 * GPS behind it. Once started it answers its listeners on the main thread with a BDLocation built
 * from the system properties baidu.location.lat, baidu.location.lon and baidu.location.addr (read
 * at each fix; a missing latitude/longitude is Double.MIN_VALUE, a missing address is null, and the
 * address is only given when the option asks for it). The first fix is posted at start(); with a
 * scan span of 1000 ms or more a new fix follows every scan span until stop().
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started = false;

	private final Runnable fix = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = new BDLocation(readDouble("baidu.location.lat"),
					readDouble("baidu.location.lon"),
					option.isNeedAddress() ? System.getProperty("baidu.location.addr") : null);
			// 回调中可能 stop 或注销监听，先复制一份
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
			if (started && option.getScanSpan() >= 1000) {
				handler.postDelayed(this, option.getScanSpan());
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		if (option != null) {
			this.option = option;
		}
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		handler.post(fix);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(fix);
	}

	private static double readDouble(String key) {
		String value = System.getProperty(key);
		if (value == null) {
			return Double.MIN_VALUE;
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return Double.MIN_VALUE;
		}
	}
}
