/*
 * Holds the process-wide card-reader state. It chooses the concrete PayManger from an integer app
 * tag, wraps BluetoothAdapter enable, discovery and bonding, and turns Bluetooth broadcasts into
 * UINotifyListener events carrying SwipeConfig codes. A caller registers a listener, calls
 * startListening and then startDiscovery, and found reader names come back as blue_device_found.
 * An ACL connect or disconnect of a reader updates deviceConnected here and on the current
 * PayManger, and is also rebroadcast as an intent. stopListening undoes the receiver registration.
 */
package com.albeza.box.alipay;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.fenvitia.android.log.LogUtils;
import com.albeza.box.app.CustomApplcation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 对不同设备处理，做一些设备的基本事件的监听
 * 
 * 
 */

public class PayMangerUtil {
	/**
	 * volatile lets the double-checked lock in getInstance hand a fully built object to other
	 * threads.
	 */
	private static volatile PayMangerUtil instance = null;
	private boolean deviceConnected = false;
	private Context mContext;
	private PayManger payManger;
	/**
	 * -1 means no manager has been chosen; createPayManger sets it and destroy resets it.
	 */
	private int apptag = -1;

	private List<UINotifyListener> listeners = new ArrayList<UINotifyListener>();
	private BluetoothAdapter mBluetoothAdapter;

	private PayMangerUtil() {
		mContext = CustomApplcation.getCustomApplcation();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public static PayMangerUtil getInstance() {
		if (instance == null) {
			synchronized (PayMangerUtil.class) {
				if (instance == null) {
					instance = new PayMangerUtil();
				}
			}
		}
		return instance;
	}

	public PayManger getPayManger() {
		// Rebuilds only when a tag is remembered and the field is null; after destroy the tag is
		// -1 and the field is not cleared, so the earlier object is returned.
		if (apptag != -1 && payManger == null) {
			createPayManger(apptag);
		}
		return payManger;
	}

	public void createPayManger(int apptag) {
		this.apptag = apptag;
		LogUtils.d("Pay", "createPayManger apptag = " + apptag);
		// 根据apptag,决定创建那个类对象
		switch (apptag) {

		// Tags 3 and 8 share CJS3_PayManger, told apart by the device name passed in; a tag
		// outside 3 to 8 matches no case and leaves payManger as it was, while apptag still stores
		// it.
		case 3:
			payManger = CJS3_PayManger.getInstance(SwipeConfig.Device_M188);
			break;
		case 6:
			payManger = CJS2_Itron_PayManger.getInstance();
			break;
		case 4:
			payManger = CJS3_TY_PayManger.getInstance();
			break;
		case 5:
			payManger = CJS3_Newland_PayManger.getInstance();
			break;
		case 7:
			payManger = CJS3_SaiFu_PayManger.getInstance();
			break;
		case 8:
			payManger = CJS3_PayManger.getInstance(SwipeConfig.Device_M198);
			break;
		}
	}

	public void destroy() {
		// Resetting the tag first stops getPayManger from building a new manager; payManger keeps
		// its reference.
		apptag = -1;
		if (payManger != null) {
			LogUtils.d("Pay", "destroy");
			payManger.destroy();
		}
	}

	// ////////////////////蓝牙操作////////////

	public boolean enable() {
		// BluetoothAdapter.enable only starts turning the radio on and true is returned either
		// way; completion arrives later as ACTION_STATE_CHANGED, forwarded as blue_state_changed.
		if (!mBluetoothAdapter.isEnabled()) {
			LogUtils.d("Pay", "打开蓝牙");
			LogUtils.write("open blue");
			mBluetoothAdapter.enable();
		}
		return true;
	}

	public boolean startDiscovery() {
		// Stop discovery if Bluetooth is already discovering
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
		LogUtils.d("Pay", "开始搜索蓝牙");
		LogUtils.write("start search blue");
		// Returns the adapter's own result, false if the scan could not start; start and finish
		// arrive later as broadcasts.
		return mBluetoothAdapter.startDiscovery();
	}

	public boolean cancelDiscovery() {
		if (mBluetoothAdapter.isDiscovering()) {
			LogUtils.d("Pay", "取消搜索蓝牙");
			LogUtils.write("cancel search blue");
			mBluetoothAdapter.cancelDiscovery();
		}
		return true;
	}

	// 连接配对
	public boolean connect(BluetoothDevice device) {
		// An ongoing scan slows connecting and bonding on Android, so discovery is stopped first.
		mBluetoothAdapter.cancelDiscovery();
		try {
			// createBond is called through reflection; it returns whether bonding started, and any
			// failure is printed and returns false.
			Method createBondMethod = BluetoothDevice.class
					.getMethod("createBond");
			return (Boolean) createBondMethod.invoke(device);

		} catch (NoSuchMethodException e) {
			e.printStackTrace();

		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return false;
	}

	private boolean isListening_ = false;

	private BlueBroadcastReceiver receiver_ = new BlueBroadcastReceiver();

	/**
	 * 开始监听
	 */
	public synchronized void startListening() {
		// The flag keeps the receiver from being registered twice; synchronized keeps the check
		// and the set together.
		if (isListening_)
			return;
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		mContext.registerReceiver(receiver_, filter);
		isListening_ = true;
	}

	/**
	 * 解除注册监听
	 */
	public synchronized void stopListening() {
		// unregisterReceiver throws for a receiver that is not registered, hence the guard.
		if (isListening_) {
			mContext.unregisterReceiver(receiver_);
			isListening_ = false;
		}
	}

	private class BlueBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				LogUtils.d("Pay", "搜索到蓝牙  name:" + device.getName() + " adds:"
						+ device.getAddress());
				LogUtils.write("search blue  name:" + device.getName()
						+ " adds:" + device.getAddress());

				String deviceName = device.getName();
				if (!TextUtils.isEmpty(deviceName)) {

					// M188 and M198 must be name prefixes and names containing -LE are skipped;
					// TY63250 must be a prefix, while ME15 and P27 may appear anywhere in the
					// name.
					if (deviceName.startsWith(SwipeConfig.Device_M188)) {
						// 扫描到我们的设备了
						if (!deviceName.contains("-LE")) {
							NotifyEvent(SwipeConfig.blue_device_found, device);
						}
					} else if (deviceName.startsWith(SwipeConfig.Device_M198)) {
						// 扫描到我们的设备了
						if (!deviceName.contains("-LE")) {
							NotifyEvent(SwipeConfig.blue_device_found, device);
						}
					} else if (deviceName
							.startsWith(SwipeConfig.Device_TY63250)) {
						// 扫描到我们的设备了
						NotifyEvent(SwipeConfig.blue_device_found, device);

					} else if (deviceName.contains(SwipeConfig.Device_ME15)) {
						// 扫描到我们的设备了
						NotifyEvent(SwipeConfig.blue_device_found, device);
					} else if (deviceName.contains(SwipeConfig.Device_SAIFU_P27)) {
						// 扫描到我们的设备了
						NotifyEvent(SwipeConfig.blue_device_found, device);
					}
				}

			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// 蓝牙状态发生了改变
				NotifyEvent(SwipeConfig.blue_state_changed, null);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {

				LogUtils.write("receiver:over covering blue");
				// 蓝牙搜索结束
				NotifyEvent(SwipeConfig.blue_discovery_finished, null);

			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

				LogUtils.write("receiver:start covering blue");
				// 蓝牙开始搜索
				NotifyEvent(SwipeConfig.blue_discovery_started, null);

			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && isReader(intent)) {

				LogUtils.write("receiver:blue disconnect");
				// Only an ACL disconnect from a card reader clears the connected flag; other
				// Bluetooth devices such as a headset are ignored.
				deviceConnected = false;
				// The manager's own flag is kept in step with this one, so either can be queried.
				if (payManger != null) {
					payManger.setDeviceConnected(deviceConnected);
				}

				// 与设备断开连接
				NotifyEvent(SwipeConfig.blue_device_disconnected, null);
				// Other components learn of the change through this intent with a boolean state
				// extra, false here and true on connect.
				mContext.sendBroadcast(new Intent("com.cn.albeza.device.blue")
						.putExtra("state", false));
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) && isReader(intent)) {

				LogUtils.write("receiver:blue connect");
				deviceConnected = true;
				if (payManger != null) {
					payManger.setDeviceConnected(deviceConnected);
				}

				// 与设备连接连
				NotifyEvent(SwipeConfig.blue_device_connected, null);
				mContext.sendBroadcast(new Intent("com.cn.albeza.device.blue")
						.putExtra("state", true));
			}
		}

		/** 连接变化的设备是不是读卡器：名称按搜索时认的型号判断 */
		private boolean isReader(Intent intent) {
			// Unlike the discovery filter, names containing -LE are accepted here; a null device
			// or an empty name gives false.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			String name = device == null ? null : device.getName();
			return !TextUtils.isEmpty(name) && (name.startsWith(SwipeConfig.Device_M188)
					|| name.startsWith(SwipeConfig.Device_M198) || name.startsWith(SwipeConfig.Device_TY63250)
					|| name.contains(SwipeConfig.Device_ME15) || name.contains(SwipeConfig.Device_SAIFU_P27));
		}
	}

	public boolean isDeviceConnected() {
		return deviceConnected;
	}

	public void setDeviceConnected(boolean deviceConnected) {
		this.deviceConnected = deviceConnected;
	}

	// ///////////////////////////// 事件调度处理
	// ////////////////////////////////////////

	public void registerListener(UINotifyListener listener) {
		// Emptying the list first means at most one listener is registered, and the newest
		// replaces the old one.
		listeners.removeAll(listeners);
		listeners.add(listener);
	}

	public void unregisterListener(UINotifyListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	/**
	 * Runs on the caller's thread, here the receiver's onReceive, which for registerReceiver
	 * without a handler is the main thread.
	 */
	private void NotifyEvent(int what, Object object) {
		for (UINotifyListener listener : listeners) {
			listener.onUINotify(what, object);
		}
	}

}
