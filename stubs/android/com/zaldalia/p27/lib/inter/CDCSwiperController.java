// Stand-in for the P27 reader SDK: the reader controller, acting as a simulated P27 reader.
// 它连着的“读卡器”是一台模拟的 P27：蓝牙名里带 P27 的设备才连得上；读的是运行或测试出示的卡
// （com.albeza.box.stub.reader.Card），磁道用签到时导入的磁道密钥加密（WorkKeys）。
// 回调和真的 SDK 一样在它自己的线程上发出。
package com.zaldalia.p27.lib.inter;

import android.content.Context;

import com.albeza.box.stub.reader.Bluetooth;
import com.albeza.box.stub.reader.Card;
import com.albeza.box.stub.reader.WorkKeys;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * P27 刷卡器控制，结果通过 DCSwiperControllerListener 回调
 */
public class CDCSwiperController {
	private Context context;
	private DCSwiperControllerListener listener;
	private volatile String address;
	private byte[] trackKey;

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
	public void connectDevice(final String mac, long timeout) {
		new Thread() {
			public void run() {
				String name = Bluetooth.nameAt(mac);
				if (name == null || !name.contains("P27")) {
					listener.onDeviceConnectedFailed();
					return;
				}
				address = mac;
				Bluetooth.acl(context, mac, true);
				listener.onDeviceConnected();
			}
		}.start();
	}

	/**
	 * 断开设备
	 */
	public void disconnectDevice() {
		final String mac = address;
		if (mac == null) {
			return;
		}
		address = null;
		trackKey = null;
		Bluetooth.acl(context, mac, false);
		listener.onDeviceDisconnected();
	}

	/**
	 * 获取设备信息（KSN、TERMINALSN）
	 */
	public void getDeviceInfo() {
		if (address == null) {
			listener.onWaitingForDevice();
			return;
		}
		Map<String, String> info = new HashMap<String, String>();
		info.put("KSN", ksn());
		info.put("TERMINALSN", "P27" + ksn().substring(4));
		listener.onReturnDeviceInfo(info);
	}

	/** 设备的 KSN：出厂时写定，由设备地址得出 */
	private String ksn() {
		return "2700" + address.replace(":", "");
	}

	/**
	 * 设置刷卡参数
	 */
	public void setSwiperParameters(int type, Object value) {
	}

	/**
	 * 开始刷卡：等待出示的卡，读出后用磁道密钥加密磁道
	 *
	 * @param amount 金额
	 * @param timeout 超时（秒）
	 */
	public void startSwiper(String amount, final long timeout) {
		new Thread() {
			public void run() {
				if (address == null) {
					listener.onWaitingForDevice();
					return;
				}
				listener.onWaitingForCardSwipe();
				long end = System.currentTimeMillis() + timeout * 1000;
				Card card;
				while ((card = Card.read()) == null) {
					if (System.currentTimeMillis() > end || address == null) {
						listener.onTimeout();
						return;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
				listener.onDetectedCard();
				if (trackKey == null) {
					// 没有签到（没有磁道密钥）不能加密磁道
					listener.onError(2002);
					return;
				}
				WorkKeys keys = new WorkKeys(null, null, trackKey);
				byte[] r = new byte[8];
				new SecureRandom().nextBytes(r);
				String random = WorkKeys.hex(r);
				Map<String, String> info = new HashMap<String, String>();
				info.put("CARDNUMBER", card.pan);
				info.put("KSN", ksn());
				info.put("EXPIRED", card.expiry);
				info.put("RANDOM", random);
				info.put("TRACK2", keys.encryptTrack(card.track2(), random));
				info.put("TRACK2LENGTH", String.valueOf(card.track2().length()));
				info.put("ICCARDFLAG", card.chip ? "01" : "00");
				if (card.chip) {
					info.put("CRDSQN", card.sequence().substring(1));
					info.put("ICDATA", card.icData());
				} else {
					info.put("TRACK3", keys.encryptTrack(card.track3(), random));
					info.put("TRACK3LENGTH", String.valueOf(card.track3().length()));
				}
				listener.onReturnCardInfo(info);
			}
		}.start();
	}

	/**
	 * 导入工作密钥（十六进制，密钥 + 校验值；空串表示不更新）：用出厂主密钥解开并核对校验值
	 */
	public boolean importWorkingKey(String pinKey, String macKey,
			String trackKey) {
		if (address == null) {
			return false;
		}
		byte[] key = WorkKeys.loadKey(WorkKeys.factoryTmk(), trackKey);
		if (key == null) {
			return false;
		}
		this.trackKey = key;
		return true;
	}
}
