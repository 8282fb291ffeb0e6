package com.bbpos.wisepad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * WisePad 的蓝牙 LE 链路：扫描（BluetoothManager$4/$5）、GATT 连接（$7）、收发帧。
 *
 * 读卡器的 GATT 服务 SERVICE_UUID 下有 RX（读卡器通知手机）和 TX（手机写给读卡器）两个特征，
 * 每次写/通知最多 20 字节，一帧可分多次。帧的样子：
 * <ul>
 * <li>长帧 00 00 lenHi lenLo body[len] ck；</li>
 * <li>短帧 X len body[len] ck（手机的启动命令 55 07 ... B8）；</li>
 * <li>AA ... BB 帧：长帧的 AA、BB、CC 前各加一个 CC 转义后，前后加 AA、BB（$7 把收到的长帧换成这种样子）。</li>
 * </ul>
 * ck = ChecksumUtil.calculate(ck 之前的字节)。手机发出的 body = 序号 命令 参数；读卡器回的
 * body = 序号（回显命令的序号） 命令 状态 数据。启动命令的序号为 0，之后的命令从 1 起；
 * 与上一个收到的回应序号相同的回应是重发命令引起的重复回应，丢弃。
 */
public class BluetoothManager {
	private static final String TAG = "WisePad";

	static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	static final UUID RX_CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	static final UUID TX_CHARACTERISTIC_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** 启动命令的编号（短帧 55 07 00 3F ... 的第 4 字节） */
	static final int CMD_START = 0x3F;
	/** 每次 GATT 写入的最大字节数 */
	private static final int CHUNK = 20;
	/** 等一次写入完成（onCharacteristicWrite）的最长时间 */
	private static final long WRITE_TIMEOUT = 1000;
	/** 等启动命令回应的最长时间（其间 $8 在 1 秒时重发一次） */
	private static final long START_TIMEOUT = 3000;

	/** 写入的完成由 onCharacteristicWrite 在这把锁上通知 */
	static final Object writeLock = new Object();

	WisePadController controller;
	private Context context;
	BluetoothAdapter bluetoothAdapter;
	BluetoothAdapter.LeScanCallback leScanCallback;
	String[] deviceNameFilters = new String[0];
	/** 本次扫描已处理过的设备（按地址去重） */
	List scannedDevices = new ArrayList();
	/** 本次扫描找到的设备（名字去掉 "-LE" 后去重） */
	List foundDevices = new ArrayList();
	/** 0 空闲或已断开，1 请求扫描，2 扫描中，4 连接中，5 已连接 */
	volatile int connectionState = 0;
	volatile ScanTimeoutThread scanTimeoutThread;

	volatile BluetoothGatt bluetoothGatt;
	BluetoothDevice connectedDevice;
	volatile BluetoothGattCharacteristic txCharacteristic;
	volatile boolean isConnected = false;
	boolean separateTxCharacteristic = false;
	/** 读卡器以短帧回应时为 true；本读卡器只回长帧 */
	boolean shortFrameMode = false;
	volatile boolean awaitingStartResponse = false;
	/** 发送队列的锁；断开时 $7 通知它，让 WorkerThread 醒来退出 */
	final Object connectionLock = new Object();
	volatile WorkerThread workerThread;
	volatile MonitorThread monitorThread;
	/** 透传模式下收到的原始字节 */
	ByteArrayOutputStream rawDataStream = new ByteArrayOutputStream();

	private final LinkedList<byte[]> outgoing = new LinkedList<byte[]>();
	/** 最后发出的命令序号（启动命令为 0） */
	private int sentSequence;
	/** 最后收到的回应序号，-1 为还没有 */
	private int receivedSequence;
	/** 等待中的回应的截止时间，0 为没有在等 */
	private volatile long replyDeadline = 0;

	BluetoothManager(WisePadController controller, Context context) {
		this.controller = controller;
		this.context = context;
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		this.leScanCallback = new BluetoothManager$4(this);
	}

	/** 扫描名字含 names 之一的 LE 设备，timeout 秒后停止 */
	void startScan(String[] names, int timeout) {
		foundDevices = new ArrayList();
		access$8400(this, 1);
		new Thread(new BluetoothManager$5(this, names, timeout)).start();
	}

	void stopScan() {
		ScanTimeoutThread timer = scanTimeoutThread;
		scanTimeoutThread = null;
		if (timer != null) {
			timer.interrupt();
		}
		bluetoothAdapter.stopLeScan(leScanCallback);
		if (connectionState == 1 || connectionState == 2) {
			connectionState = 0;
		}
	}

	void connect(BluetoothDevice device) {
		access$8300(this, 4);
		bluetoothGatt = device.connectGatt(context, false, new BluetoothManager$7(this, device));
	}

	/** 断开：断开的回调（$7）收尾并通知控制器 */
	void disconnect() {
		BluetoothGatt gatt = bluetoothGatt;
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	/** 发一条命令（长帧），replyTimeout 毫秒内没有回应则由 MonitorThread 报超时 */
	void sendCommand(int command, byte[] params, long replyTimeout) {
		byte[] body = new byte[2 + params.length];
		synchronized (outgoing) {
			sentSequence = (sentSequence + 1) & 0xFF;
			body[0] = (byte) sentSequence;
		}
		body[1] = (byte) command;
		System.arraycopy(params, 0, body, 2, params.length);
		byte[] frame = new byte[body.length + 5];
		frame[2] = (byte) (body.length >> 8);
		frame[3] = (byte) body.length;
		System.arraycopy(body, 0, frame, 4, body.length);
		byte[] head = new byte[frame.length - 1];
		System.arraycopy(frame, 0, head, 0, head.length);
		frame[frame.length - 1] = ChecksumUtil.calculate(head);
		replyDeadline = System.currentTimeMillis() + replyTimeout;
		access$8700(this, frame);
	}

	/** 收到一个 AA ... BB 帧：去掉转义，核对长度和校验，交给 receive */
	void handleFramedData(byte[] framed) {
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		for (int i = 1; i < framed.length - 1; i++) {
			if (framed[i] == (byte) 0xCC && i + 1 < framed.length - 1) {
				i++;
			}
			plain.write(framed[i]);
		}
		byte[] frame = plain.toByteArray();
		if (frame.length < 5 || frame[0] != 0 || frame[1] != 0) {
			Log.w(TAG, "丢弃帧 " + HexUtil.toHex(framed));
			return;
		}
		int length = (frame[2] & 0xFF) << 8 | frame[3] & 0xFF;
		byte[] head = new byte[length + 4];
		if (frame.length != length + 5) {
			Log.w(TAG, "帧长度不符 " + HexUtil.toHex(framed));
			return;
		}
		System.arraycopy(frame, 0, head, 0, head.length);
		if (ChecksumUtil.calculate(head) != frame[frame.length - 1]) {
			Log.w(TAG, "帧校验错 " + HexUtil.toHex(framed));
			return;
		}
		byte[] body = new byte[length];
		System.arraycopy(frame, 4, body, 0, length);
		receive(body);
	}

	/** 一条回应：序号 命令 状态 数据 */
	private void receive(byte[] body) {
		if (body.length < 3) {
			return;
		}
		int sequence = body[0] & 0xFF;
		if (sequence == receivedSequence) {
			Log.d(TAG, "重复的回应 " + sequence);
			return;
		}
		receivedSequence = sequence;
		int command = body[1] & 0xFF;
		byte[] data = new byte[body.length - 3];
		System.arraycopy(body, 3, data, 0, data.length);
		replyDeadline = 0;
		if (command == CMD_START) {
			awaitingStartResponse = false;
			controller.onLinkStarted();
		} else {
			controller.onReply(command, body[2] & 0xFF, data);
		}
	}

	/** 设置链路状态 */
	static void access$8300(BluetoothManager manager, int state) {
		manager.connectionState = state;
	}

	/** 设置扫描状态；正在连接或已连接时扫描不改变链路状态 */
	static void access$8400(BluetoothManager manager, int state) {
		if (manager.connectionState < 4) {
			manager.connectionState = state;
		}
	}

	/** 重置发出的序号 */
	static void access$6100(BluetoothManager manager, int sequence) {
		synchronized (manager.outgoing) {
			manager.sentSequence = sequence;
		}
	}

	/** 重置收到的序号 */
	static void access$6200(BluetoothManager manager, int sequence) {
		manager.receivedSequence = sequence;
	}

	/** 开始（或停止）等启动命令的回应；开始时 1 秒后由 $8 检查并重发 */
	static void access$8000(BluetoothManager manager, boolean awaiting) {
		manager.awaitingStartResponse = awaiting;
		if (awaiting) {
			manager.replyDeadline = System.currentTimeMillis() + START_TIMEOUT;
			new Thread(new BluetoothManager$8(manager)).start();
		}
	}

	/** 把要写给读卡器的字节排进发送队列 */
	static void access$8700(BluetoothManager manager, byte[] data) {
		synchronized (manager.connectionLock) {
			manager.outgoing.add(data);
			manager.connectionLock.notify();
		}
	}

	/** 收到的一帧：AA ... BB 帧，或短帧模式下的 X len body ck */
	static void access$8800(BluetoothManager manager, byte[] frame) {
		if (frame[0] == (byte) 0xAA) {
			manager.handleFramedData(frame);
			return;
		}
		byte[] head = new byte[frame.length - 1];
		System.arraycopy(frame, 0, head, 0, head.length);
		if (ChecksumUtil.calculate(head) != frame[frame.length - 1]) {
			Log.w(TAG, "短帧校验错 " + HexUtil.toHex(frame));
			return;
		}
		byte[] body = new byte[frame.length - 3];
		System.arraycopy(frame, 2, body, 0, body.length);
		manager.receive(body);
	}

	/** 蓝牙 LE 广播数据里的一段 AD 结构：长度（类型加数据的字节数）、类型（有符号，0xFF 为 -1）、数据 */
	static class AdRecord {
		int length;
		int type;
		byte[] data;

		AdRecord(int length, int type, byte[] data) {
			this.length = length;
			this.type = type;
			this.data = data;
		}

		/** 逐段解析 [长度][类型][数据]，遇到长度 0 或越界的一段即停止 */
		static List<AdRecord> parseScanRecord(byte[] scanRecord) {
			List<AdRecord> records = new ArrayList<AdRecord>();
			int i = 0;
			while (scanRecord != null && i < scanRecord.length) {
				int length = scanRecord[i] & 0xFF;
				if (length == 0 || i + 1 + length > scanRecord.length) {
					break;
				}
				byte[] data = new byte[length - 1];
				System.arraycopy(scanRecord, i + 2, data, 0, data.length);
				records.add(new AdRecord(length, scanRecord[i + 1], data));
				i += length + 1;
			}
			return records;
		}
	}

	/** 扫描定时：到时停止扫描并告诉控制器；停止扫描时被中断，不再报告 */
	class ScanTimeoutThread extends Thread {
		private final int timeout;

		ScanTimeoutThread(int timeout, byte unused) {
			this.timeout = timeout;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(timeout * 1000L);
			} catch (InterruptedException e) {
				return;
			}
			if (scanTimeoutThread == this && (connectionState == 1 || connectionState == 2)) {
				bluetoothAdapter.stopLeScan(leScanCallback);
				connectionState = 0;
				controller.onScanTimeout();
			}
		}
	}

	/** 发送：从队列取帧，分成 20 字节一块写到 TX，每块等写入完成 */
	class WorkerThread extends Thread {
		WorkerThread(byte unused) {
		}

		@Override
		public void run() {
			while (workerThread == this) {
				byte[] frame;
				synchronized (connectionLock) {
					while (outgoing.isEmpty() && isConnected && workerThread == this) {
						try {
							connectionLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
					if (!isConnected || workerThread != this) {
						outgoing.clear();
						return;
					}
					frame = outgoing.removeFirst();
				}
				for (int offset = 0; offset < frame.length; offset += CHUNK) {
					byte[] chunk = new byte[Math.min(CHUNK, frame.length - offset)];
					System.arraycopy(frame, offset, chunk, 0, chunk.length);
					synchronized (writeLock) {
						BluetoothGatt gatt = bluetoothGatt;
						if (gatt == null || !isConnected) {
							return;
						}
						txCharacteristic.setValue(chunk);
						if (!gatt.writeCharacteristic(txCharacteristic)) {
							Log.w(TAG, "写入失败 " + HexUtil.toHex(chunk));
							break;
						}
						try {
							writeLock.wait(WRITE_TIMEOUT);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		}
	}

	/** 监视回应：等待中的回应过了截止时间即报超时；启动命令没有回应则断开 */
	class MonitorThread extends Thread {
		MonitorThread(byte unused) {
		}

		@Override
		public void run() {
			while (monitorThread == this) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				long deadline = replyDeadline;
				if (monitorThread != this || deadline == 0 || System.currentTimeMillis() < deadline) {
					continue;
				}
				replyDeadline = 0;
				if (awaitingStartResponse) {
					awaitingStartResponse = false;
					controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");
					disconnect();
				} else {
					controller.onError(WisePadController.Error.TIMEOUT, "");
				}
			}
		}
	}
}
