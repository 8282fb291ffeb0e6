package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.bbpos.terminal.TerminalEnums;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * WisePad 读卡器（蓝牙 LE）的控制器：扫描、连接、读设备信息、装工作密钥、读卡、算 MAC、取消、断开。
 * 结果经 WisePadControllerListener 回调，回调在链路的线程上执行。
 *
 * 命令（BluetoothManager 的长帧 body：序号 命令 参数）与读卡器的回应（序号 命令 状态 数据）：
 * <ul>
 * <li>10 读设备信息 → 数据 01 KSN；</li>
 * <li>20 装工作密钥，参数 30 keyContent（120 个十六进制字符）→ 状态 00 成功；</li>
 * <li>30 读卡，参数 读卡方式(01 刷卡 02 插卡 03 刷或插) 超时秒数 31 金额（分）→ 状态 00 磁条卡、01 芯片卡、
 * 02 超时无卡，数据 10 卡号 11 有效期 12/13/14 加密的一、二、三磁道 15 随机数 16 55 域 17 卡序列号 01 KSN；</li>
 * <li>31 取消读卡 → 状态 00 已取消、01 没有在读卡；</li>
 * <li>40 算 MAC，参数 20 数据 → 数据 21 MAC。</li>
 * </ul>
 * 数据和参数都是 标签 长度 值 的序列（各一字节）。状态 E0 命令不支持、E1 参数不对、E2 未装工作密钥、E3 读卡器忙。
 */
public class WisePadController {
	private static final String TAG = "WisePad";

	public enum ConnectionMode {
		NONE, BTV4
	}

	public enum Error {
		FAIL_TO_START_BTV4, COMM_LINK_UNINITIALIZED, TIMEOUT, CMD_NOT_AVAILABLE, INPUT_INVALID, ILLEGAL_STATE, DEVICE_BUSY
	}

	/** 透传模式下接收原始数据的一方 */
	public interface RawDataHandler {
		void onDisconnected();
	}

	public interface WisePadControllerListener {
		/** 扫描到的读卡器列表有更新 */
		void onBTv4DeviceListRefresh(List<BluetoothDevice> foundDevices);

		void onBTv4ScanTimeout();

		/** 连上读卡器，且读卡器回应了启动命令 */
		void onBTv4Connected();

		void onBTv4Disconnected();

		/** 设备信息，键 ksn */
		void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);

		void onReturnUpdateWorkingKeyResult(boolean success);

		/**
		 * 读卡结果：MCR 磁条卡、ICC 芯片卡、NO_CARD 超时无卡。卡数据的键 pan、expiryDate、encTrack1、
		 * encTrack2、encTrack3、randomNumber、icData、cardSequence、ksn
		 */
		void onReturnCheckCardResult(TerminalEnums.CardReadError result, Hashtable<String, String> cardData);

		void onReturnCancelCheckCardResult(boolean cancelled);

		void onReturnMacResult(String mac);

		void onError(Error error, String message);
	}

	static final int CMD_DEVICE_INFO = 0x10;
	static final int CMD_WORKING_KEY = 0x20;
	static final int CMD_CHECK_CARD = 0x30;
	static final int CMD_CANCEL_CHECK_CARD = 0x31;
	static final int CMD_MAC = 0x40;
	/** 等一般命令回应的时间 */
	private static final long REPLY_TIMEOUT = 5000;

	/**
	 * Static, so shared by every controller in the process.
	 */
	static boolean passThroughMode = false;
	static RawDataHandler rawDataHandler;
	/**
	 * Static: a disconnect reported to any controller sets NONE and blocks send on all of them.
	 */
	private static ConnectionMode connectionMode = ConnectionMode.NONE;

	private final WisePadControllerListener listener;
	private final BluetoothManager manager;
	/** 读卡器回应了启动命令，可以发命令 */
	private volatile boolean linkReady = false;

	public WisePadController(Context context, WisePadControllerListener listener) {
		this.listener = listener;
		this.manager = new BluetoothManager(this, context);
	}

	static void setConnectionMode(ConnectionMode mode) {
		connectionMode = mode;
	}

	/** 扫描名字含 deviceNames 之一的读卡器（名字大小写不计，"-LE" 结尾的按去掉后的名字去重） */
	public void startBTv4Scan(String[] deviceNames, int timeoutSeconds) {
		manager.startScan(deviceNames, timeoutSeconds);
	}

	public void stopBTv4Scan() {
		manager.stopScan();
	}

	public void startBTv4(BluetoothDevice device) {
		// Cleared first so commands fail with COMM_LINK_UNINITIALIZED until onLinkStarted.
		linkReady = false;
		setConnectionMode(ConnectionMode.BTV4);
		manager.connect(device);
	}

	public void stopBTv4() {
		manager.disconnect();
	}

	public void getDeviceInfo() {
		send(CMD_DEVICE_INFO, new byte[0], REPLY_TIMEOUT);
	}

	/** 装入签到时后台发下的工作密钥（PIN、MAC、磁道密钥各 40 个十六进制字符，由读卡器用主密钥解出并核对） */
	public void updateWorkingKey(String keyContent) {
		send(CMD_WORKING_KEY, tlv(0x30, keyContent.getBytes()), REPLY_TIMEOUT);
	}

	/** 等持卡人刷卡或插卡，amount 为分 */
	public void checkCard(TerminalEnums.CardEntryMode mode, String amount, int timeoutSeconds) {
		int entry;
		if (mode == TerminalEnums.CardEntryMode.SWIPE) {
			entry = 1;
		} else if (mode == TerminalEnums.CardEntryMode.INSERT) {
			entry = 2;
		} else if (mode == TerminalEnums.CardEntryMode.SWIPE_OR_INSERT) {
			entry = 3;
		} else {
			listener.onError(Error.INPUT_INVALID, "不支持的读卡方式 " + mode);
			return;
		}
		// The timeout travels in one byte, so only 1 to 255 seconds fit.
		if (timeoutSeconds < 1 || timeoutSeconds > 255) {
			listener.onError(Error.INPUT_INVALID, "超时 " + timeoutSeconds);
			return;
		}
		byte[] amountTlv = tlv(0x31, amount.getBytes());
		byte[] params = new byte[2 + amountTlv.length];
		params[0] = (byte) entry;
		params[1] = (byte) timeoutSeconds;
		System.arraycopy(amountTlv, 0, params, 2, amountTlv.length);
		// The wait covers the card timeout plus the normal reply time, e.g. 30 s gives 35000 ms.
		send(CMD_CHECK_CARD, params, timeoutSeconds * 1000L + REPLY_TIMEOUT);
	}

	public void cancelCheckCard() {
		send(CMD_CANCEL_CHECK_CARD, new byte[0], REPLY_TIMEOUT);
	}

	/** 读卡器用 MAC 密钥对 data 算 MAC */
	public void calculateMac(byte[] data) {
		send(CMD_MAC, tlv(0x20, data), REPLY_TIMEOUT);
	}

	private void send(int command, byte[] params, long timeout) {
		// Both are needed: linkReady marks the start reply, and connectionMode is NONE after any
		// disconnect.
		if (!linkReady || connectionMode != ConnectionMode.BTV4) {
			listener.onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		manager.sendCommand(command, params, timeout);
	}

	/**
	 * The length is one byte, so values over 255 bytes keep only the low 8 bits of their length.
	 */
	private static byte[] tlv(int tag, byte[] value) {
		byte[] out = new byte[value.length + 2];
		out[0] = (byte) tag;
		out[1] = (byte) value.length;
		System.arraycopy(value, 0, out, 2, value.length);
		return out;
	}

	// ---- BluetoothManager 的回报 ----

	void onDeviceListUpdated(List devices) {
		// Copies the raw list into a new typed list on every update.
		listener.onBTv4DeviceListRefresh(new ArrayList<BluetoothDevice>(devices));
	}

	void onScanTimeout() {
		listener.onBTv4ScanTimeout();
	}

	void onError(Error error, String message) {
		listener.onError(error, message);
	}

	void onBtv4Disconnected() {
		linkReady = false;
		setConnectionMode(ConnectionMode.NONE);
		listener.onBTv4Disconnected();
	}

	void onLinkStarted() {
		linkReady = true;
		listener.onBTv4Connected();
	}

	void onReply(int command, int status, byte[] data) {
		// Statuses E0 to E3 map in order; anything from E4 up is also reported as DEVICE_BUSY. No
		// result callback follows an error.
		if (status >= 0xE0) {
			listener.onError(status == 0xE0 ? Error.CMD_NOT_AVAILABLE : status == 0xE1 ? Error.INPUT_INVALID
					: status == 0xE2 ? Error.ILLEGAL_STATE : Error.DEVICE_BUSY, "");
			return;
		}
		Hashtable<String, String> fields = new Hashtable<String, String>();
		// Each step skips tag, length and value, e.g. 01 02 41 42 21 01 43 gives ksn "AB" and mac
		// "C". The loop stops when fewer than two bytes remain.
		for (int i = 0; i + 1 < data.length; i += 2 + (data[i + 1] & 0xFF)) {
			String name = fieldName(data[i] & 0xFF);
			// A value running past the end is cut to the bytes actually received.
			int length = Math.min(data[i + 1] & 0xFF, data.length - i - 2);
			// Unknown tags are skipped; a repeated tag keeps its last value.
			if (name != null) {
				fields.put(name, new String(data, i + 2, length));
			}
		}
		switch (command) {
		case CMD_DEVICE_INFO:
			listener.onReturnDeviceInfo(fields);
			break;
		case CMD_WORKING_KEY:
			listener.onReturnUpdateWorkingKeyResult(status == 0);
			break;
		case CMD_CHECK_CARD:
			// Any status other than 00 or 01 is reported as NO_CARD.
			listener.onReturnCheckCardResult(status == 0 ? TerminalEnums.CardReadError.MCR
					: status == 1 ? TerminalEnums.CardReadError.ICC : TerminalEnums.CardReadError.NO_CARD, fields);
			break;
		case CMD_CANCEL_CHECK_CARD:
			listener.onReturnCancelCheckCardResult(status == 0);
			break;
		case CMD_MAC:
			// Null when the reply carries no tag 21.
			listener.onReturnMacResult(fields.get("mac"));
			break;
		default:
			Log.w(TAG, "未知回应 " + command);
			break;
		}
	}

	private static String fieldName(int tag) {
		switch (tag) {
		case 0x01:
			return "ksn";
		case 0x10:
			return "pan";
		case 0x11:
			return "expiryDate";
		case 0x12:
			return "encTrack1";
		case 0x13:
			return "encTrack2";
		case 0x14:
			return "encTrack3";
		case 0x15:
			return "randomNumber";
		case 0x16:
			return "icData";
		case 0x17:
			return "cardSequence";
		case 0x21:
			return "mac";
		default:
			return null;
		}
	}
}
