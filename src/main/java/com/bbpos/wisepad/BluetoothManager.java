/*
 * Runs the phone side of a Bluetooth LE link to a card reader: it scans for devices by name, opens
 * a GATT connection, turns on notifications for the RX characteristic and exchanges checksummed
 * frames through the TX characteristic. Scanning runs from startScan through ScanStarter to
 * ScanCallback, and ScanTimeoutThread or stopScan ends it. Connecting runs through GattCallback's
 * connection, service-discovery and descriptor-write callbacks. The last of these starts
 * WorkerThread and MonitorThread and sends the start command. Outgoing frames go from sendCommand
 * through enqueue into a queue that WorkerThread drains in 20-byte writes. Incoming notifications
 * are reassembled in onCharacteristicChanged, checked in handleFramedData or handleFrame and
 * dispatched by receive, while connectionState, replyDeadline and the sequence counters are shared
 * between the GATT callbacks and the helper threads.
 */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * WisePad 的蓝牙 LE 链路：扫描（ScanCallback、ScanStarter）、GATT 连接（GattCallback）、收发帧。
 *
 * 读卡器的 GATT 服务 SERVICE_UUID 下有 RX（读卡器通知手机）和 TX（手机写给读卡器）两个特征，
 * 每次写/通知最多 20 字节，一帧可分多次。帧的样子：
 * <ul>
 * <li>长帧 00 00 lenHi lenLo body[len] ck；</li>
 * <li>短帧 X len body[len] ck（手机的启动命令 55 07 ... B8）；</li>
 * <li>AA ... BB 帧：长帧的 AA、BB、CC 前各加一个 CC 转义后，前后加 AA、BB（GattCallback 把收到的长帧换成这种样子）。</li>
 * </ul>
 * ck = ChecksumUtil.calculate(ck 之前的字节)。手机发出的 body = 序号 命令 参数；读卡器回的
 * body = 序号（回显命令的序号） 命令 状态 数据。启动命令的序号为 0，之后的命令从 1 起；
 * 与上一个收到的回应序号相同的回应是重发命令引起的重复回应，丢弃。
 */
public class BluetoothManager {
	private static final String TAG = "WisePad";

	/**
	 * The reader's service and its two characteristics; CLIENT_CONFIG_UUID is the standard Client
	 * Characteristic Configuration descriptor, and writing it turns on RX notifications.
	 */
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
	/** 等启动命令回应的最长时间（其间 StartCommandResend 在 1 秒时重发一次） */
	private static final long START_TIMEOUT = 3000;

	/** 写入的完成由 onCharacteristicWrite 在这把锁上通知 */
	static final Object writeLock = new Object();

	/**
	 * Receives scan results, scan timeouts, replies, errors, link start and disconnect events.
	 */
	WisePadController controller;
	private Context context;
	BluetoothAdapter bluetoothAdapter;
	/**
	 * One callback instance is kept so that stopLeScan cancels the same registration that
	 * startLeScan made.
	 */
	BluetoothAdapter.LeScanCallback leScanCallback;
	/**
	 * Substrings matched case-insensitively against device names by ScanCallback; no device can
	 * match until ScanStarter replaces this empty array.
	 */
	String[] deviceNameFilters = new String[0];
	/** 本次扫描已处理过的设备（按地址去重） */
	List<BluetoothDevice> scannedDevices = new ArrayList<BluetoothDevice>();
	/** 本次扫描找到的设备（名字去掉 "-LE" 后去重） */
	List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
	/** 0 空闲或已断开，1 请求扫描，2 扫描中，4 连接中，5 已连接 */
	volatile int connectionState = 0;
	/**
	 * The current scan timer; stopScan clears it before interrupting, and a timer acts only while
	 * it is still the value held here.
	 */
	volatile ScanTimeoutThread scanTimeoutThread;

	/**
	 * Set by connect and nulled by whichever disconnect path closes it; other threads copy it to a
	 * local before use because it can turn null at any time.
	 */
	volatile BluetoothGatt bluetoothGatt;
	BluetoothDevice connectedDevice;
	volatile BluetoothGattCharacteristic txCharacteristic;
	/**
	 * True from a successful connect until a disconnect or a parse failure; WorkerThread stops
	 * writing as soon as it reads false.
	 */
	volatile boolean isConnected = false;
	boolean separateTxCharacteristic = false;
	/** 读卡器以短帧回应时为 true；本读卡器只回长帧 */
	boolean shortFrameMode = false;
	/**
	 * Decides whether a missed reply deadline is reported as a start failure that drops the link
	 * or as a plain TIMEOUT.
	 */
	volatile boolean awaitingStartResponse = false;
	/** 发送队列的锁；断开时 GattCallback 通知它，让 WorkerThread 醒来退出 */
	final Object connectionLock = new Object();
	/**
	 * WorkerThread and MonitorThread loop only while they are still the value of their field, so
	 * assigning null or a new thread retires the old one at its next check.
	 */
	volatile WorkerThread workerThread;
	volatile MonitorThread monitorThread;
	/** 透传模式下收到的原始字节 */
	ByteArrayOutputStream rawDataStream = new ByteArrayOutputStream();

	/**
	 * Frames waiting for WorkerThread; items are added and removed under connectionLock, while
	 * locking the list itself only guards sentSequence.
	 */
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
		// A single ScanCallback serves every scan for the lifetime of this manager.
		this.leScanCallback = new ScanCallback(this);
	}

	/** 扫描名字含 names 之一的 LE 设备，timeout 秒后停止 */
	void startScan(String[] names, int timeout) {
		// Each scan gets a fresh list, so a list handed to the controller earlier is not changed
		// by this scan.
		foundDevices = new ArrayList<BluetoothDevice>();
		// Becomes 1 (scan requested) unless a connection is in progress or up; ScanStarter moves
		// it to 2.
		setScanState(1);
		// Runs on its own thread because ScanStarter may block while it waits for the adapter to
		// turn on.
		new Thread(new ScanStarter(this, names, timeout)).start();
	}

	void stopScan() {
		// The field is cleared before the interrupt, so a timer that wakes anyway sees it is no
		// longer current and reports nothing.
		ScanTimeoutThread timer = scanTimeoutThread;
		scanTimeoutThread = null;
		if (timer != null) {
			timer.interrupt();
		}
		bluetoothAdapter.stopLeScan(leScanCallback);
		// Only the scan states fall back to idle; a connection in progress or already up is left
		// as it is.
		if (connectionState == 1 || connectionState == 2) {
			connectionState = 0;
		}
	}

	void connect(BluetoothDevice device) {
		// State 4 lets onConnectionStateChange tell this connection attempt apart from an
		// unexpected connected event; autoConnect false asks for a direct connection attempt.
		setConnectionState(4);
		bluetoothGatt = device.connectGatt(context, false, new GattCallback(this, device));
	}

	/** 断开：断开的回调（GattCallback）收尾并通知控制器 */
	void disconnect() {
		// Only requests the disconnect; GattCallback's disconnected branch then closes the GATT,
		// wakes the threads and tells the controller. Without a GATT this does nothing.
		BluetoothGatt gatt = bluetoothGatt;
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	/** 发一条命令（长帧），replyTimeout 毫秒内没有回应则由 MonitorThread 报超时 */
	void sendCommand(int command, byte[] params, long replyTimeout) {
		// The body is sequence, command, params; for example, command 0x10 with params 01 02 after
		// a last sequence of 4 gives body 05 10 01 02.
		byte[] body = new byte[2 + params.length];
		synchronized (outgoing) {
			// The sequence wraps from 255 back to 0, so the 256th command after a reset reuses the
			// start command's sequence number.
			sentSequence = (sentSequence + 1) & 0xFF;
			body[0] = (byte) sentSequence;
		}
		body[1] = (byte) command;
		System.arraycopy(params, 0, body, 2, params.length);
		// A long frame is 00 00, a two-byte length, the body and a checksum, hence body length
		// plus 5. Bytes 0 and 1 are zero from allocation, so a 4-byte body gives 00 00 00 04 body
		// ck, 9 bytes in all.
		byte[] frame = new byte[body.length + 5];
		frame[2] = (byte) (body.length >> 8);
		frame[3] = (byte) body.length;
		System.arraycopy(body, 0, frame, 4, body.length);
		byte[] head = new byte[frame.length - 1];
		System.arraycopy(frame, 0, head, 0, head.length);
		frame[frame.length - 1] = ChecksumUtil.calculate(head);
		// The deadline is set before queueing, so MonitorThread counts from the send request, and
		// a later command replaces any deadline still pending.
		replyDeadline = System.currentTimeMillis() + replyTimeout;
		enqueue(frame);
	}

	/** 收到一个 AA ... BB 帧：去掉转义，核对长度和校验，交给 receive */
	void handleFramedData(byte[] framed) {
		// Drops the leading AA and the trailing BB and removes each CC escape, keeping the byte
		// after it. A CC just before the final BB is kept as data. Example: AA 00 00 00 02 CC BB
		// 05 ck BB gives 00 00 00 02 BB 05 ck.
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		for (int i = 1; i < framed.length - 1; i++) {
			if (framed[i] == (byte) 0xCC && i + 1 < framed.length - 1) {
				i++;
			}
			plain.write(framed[i]);
		}
		byte[] frame = plain.toByteArray();
		// Fewer than five bytes cannot hold the header and a checksum, and a frame that does not
		// start with 00 00 is not a long frame.
		if (frame.length < 5 || frame[0] != 0 || frame[1] != 0) {
			Log.w(TAG, "丢弃帧 " + HexUtil.toHex(framed));
			return;
		}
		// Big-endian body length from bytes 2 and 3; for example, 01 02 gives 258.
		int length = (frame[2] & 0xFF) << 8 | frame[3] & 0xFF;
		byte[] head = new byte[length + 4];
		// The frame must be exactly header, body and checksum, so a frame with extra or missing
		// bytes is rejected before any copy.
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
		// A reply needs at least a sequence, a command and a status byte; shorter bodies are
		// dropped without a log.
		if (body.length < 3) {
			return;
		}
		int sequence = body[0] & 0xFF;
		// A reply that repeats the last sequence is taken as the duplicate of a resent command.
		// receivedSequence is -1 after setup, and a sequence is never below 0, so the first reply
		// always passes.
		if (sequence == receivedSequence) {
			Log.d(TAG, "重复的回应 " + sequence);
			return;
		}
		receivedSequence = sequence;
		int command = body[1] & 0xFF;
		byte[] data = new byte[body.length - 3];
		System.arraycopy(body, 3, data, 0, data.length);
		// Any accepted reply clears the pending deadline, whichever command it answers.
		replyDeadline = 0;
		// The start reply ends the start wait and goes to onLinkStarted without its status or
		// data; every other reply goes to onReply with the status byte read as unsigned.
		if (command == CMD_START) {
			awaitingStartResponse = false;
			controller.onLinkStarted();
		} else {
			controller.onReply(command, body[2] & 0xFF, data);
		}
	}

	/** 设置链路状态 */
	void setConnectionState(int state) {
		connectionState = state;
	}

	/** 设置扫描状态；正在连接或已连接时扫描不改变链路状态 */
	void setScanState(int state) {
		// States below 4 are idle or scanning; for example, with the state at 5 a scan request
		// leaves it at 5.
		if (connectionState < 4) {
			connectionState = state;
		}
	}

	/** 重置发出的序号 */
	void setSentSequence(int sequence) {
		// Uses the same lock that sendCommand uses to increment, so a reset cannot land in the
		// middle of an increment.
		synchronized (outgoing) {
			sentSequence = sequence;
		}
	}

	/** 重置收到的序号 */
	void setReceivedSequence(int sequence) {
		receivedSequence = sequence;
	}

	/** 开始（或停止）等启动命令的回应；开始时 1 秒后由 StartCommandResend 检查并重发 */
	void setAwaitingStartResponse(boolean awaiting) {
		awaitingStartResponse = awaiting;
		// Starting the wait gives MonitorThread a 3-second deadline and launches
		// StartCommandResend; passing false only clears the flag and leaves any deadline in place.
		if (awaiting) {
			replyDeadline = System.currentTimeMillis() + START_TIMEOUT;
			new Thread(new StartCommandResend(this)).start();
		}
	}

	/** 把要写给读卡器的字节排进发送队列 */
	void enqueue(byte[] data) {
		// notify wakes the WorkerThread that waits on this lock for work.
		synchronized (connectionLock) {
			outgoing.add(data);
			connectionLock.notify();
		}
	}

	/** 收到的一帧：AA ... BB 帧，或短帧模式下的 X len body ck */
	void handleFrame(byte[] frame) {
		// A leading AA marks a wrapped long frame; any other first byte is parsed as a short frame
		// X len body ck.
		if (frame[0] == (byte) 0xAA) {
			handleFramedData(frame);
			return;
		}
		// The short-frame body runs from after the X and length bytes up to the checksum, so it is
		// the frame length minus 3; the length byte itself is not checked here.
		byte[] head = new byte[frame.length - 1];
		System.arraycopy(frame, 0, head, 0, head.length);
		if (ChecksumUtil.calculate(head) != frame[frame.length - 1]) {
			Log.w(TAG, "短帧校验错 " + HexUtil.toHex(frame));
			return;
		}
		byte[] body = new byte[frame.length - 3];
		System.arraycopy(frame, 2, body, 0, body.length);
		receive(body);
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
				// The type keeps its sign as a byte, so 0xFF is stored as -1, the value
				// ScanCallback tests for.
				records.add(new AdRecord(length, scanRecord[i + 1], data));
				i += length + 1;
			}
			return records;
		}
	}

	/** 扫描定时：到时停止扫描并告诉控制器；停止扫描时被中断，不再报告 */
	class ScanTimeoutThread extends Thread {
		private final int timeout;

		ScanTimeoutThread(int timeout) {
			this.timeout = timeout;
		}

		@Override
		public void run() {
			try {
				// The timeout is in seconds; 10 gives a 10,000 ms sleep, and an interrupt from
				// stopScan ends the thread without a report.
				Thread.sleep(timeout * 1000L);
			} catch (InterruptedException e) {
				return;
			}
			// Acts only if this is still the current timer and the state is still a scan state, so
			// a timer replaced by a newer scan or overtaken by a connection stays quiet.
			if (scanTimeoutThread == this && (connectionState == 1 || connectionState == 2)) {
				bluetoothAdapter.stopLeScan(leScanCallback);
				connectionState = 0;
				controller.onScanTimeout();
			}
		}
	}

	/** 发送：从队列取帧，分成 20 字节一块写到 TX，每块等写入完成 */
	class WorkerThread extends Thread {
		@Override
		public void run() {
			while (workerThread == this) {
				byte[] frame;
				synchronized (connectionLock) {
					// Waits while the queue is empty and the link is up; the disconnect paths
					// notify connectionLock so that this wait ends.
					while (outgoing.isEmpty() && isConnected && workerThread == this) {
						try {
							connectionLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
					// When the link drops or this thread is replaced, the queued frames are thrown
					// away and never sent.
					if (!isConnected || workerThread != this) {
						outgoing.clear();
						return;
					}
					frame = outgoing.removeFirst();
				}
				// For example, a 45-byte frame goes out as writes of 20, 20 and 5 bytes.
				for (int offset = 0; offset < frame.length; offset += CHUNK) {
					byte[] chunk = new byte[Math.min(CHUNK, frame.length - offset)];
					System.arraycopy(frame, offset, chunk, 0, chunk.length);
					// writeLock is held from the write call until the wait, and
					// onCharacteristicWrite needs this lock to notify, so a fast completion cannot
					// arrive before the wait begins.
					synchronized (writeLock) {
						BluetoothGatt gatt = bluetoothGatt;
						if (gatt == null || !isConnected) {
							return;
						}
						txCharacteristic.setValue(chunk);
						if (!gatt.writeCharacteristic(txCharacteristic)) {
							Log.w(TAG, "写入失败 " + HexUtil.toHex(chunk));
							// A rejected write abandons the rest of this frame, and the loop moves
							// on to the next queued one.
							break;
						}
						try {
							// Waits at most a second; after that, the next chunk is written even
							// if the last write was never confirmed.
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
		@Override
		public void run() {
			while (monitorThread == this) {
				try {
					// Polling every 100 ms means a timeout is reported up to about 100 ms after
					// its deadline.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				long deadline = replyDeadline;
				if (monitorThread != this || deadline == 0 || System.currentTimeMillis() < deadline) {
					continue;
				}
				// The deadline is cleared before reporting, so each deadline is reported only
				// once.
				replyDeadline = 0;
				// A missed start deadline is a start failure and drops the link; any other missed
				// deadline is reported as TIMEOUT and the link stays up.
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

	static final class ScanCallback implements BluetoothAdapter.LeScanCallback
	{
		private BluetoothManager manager;
		ScanCallback(BluetoothManager bluetoothManager)
		{
			this.manager = bluetoothManager;
		}

		public final void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord)
		{
			// A device whose advertising holds a type -1 record of length 14 with 2 as its second
			// data byte is ignored before any name check.
			List<BluetoothManager.AdRecord> records = BluetoothManager.AdRecord.parseScanRecord(scanRecord);
			for(int i = 0; i < records.size(); i++) 
			{
				if(records.get(i).type == -1 && records.get(i).length == 14 && records.get(i).data[1] == 2)
				{
					return;
				}
			}

			// An address already handled in this scan is skipped, so each device is judged once
			// per scan; ScanStarter resets this list.
			for(int i = 0; i < manager.scannedDevices.size(); i++)
			{
				if(manager.scannedDevices.get(i).getAddress().equals(bluetoothDevice.getAddress()))
				{
					return;
				}
			}

			// A device is added to scannedDevices only when a filter matches, so an unnamed or
			// non-matching device is judged again on its next advertisement.
			for(int i = 0; i < manager.deviceNameFilters.length; i++)
			{
				if(bluetoothDevice != null && bluetoothDevice.getName() != null && bluetoothDevice.getName().toLowerCase(Locale.ENGLISH).contains(manager.deviceNameFilters[i].toLowerCase(Locale.ENGLISH)))
				{
					boolean alreadyFound = false;
					manager.scannedDevices.add(bluetoothDevice);
					String baseName = bluetoothDevice.getName();
					// The stripped name is compared with each stored device's full name, so a
					// stored 'ABC' makes a later 'ABC-LE' a duplicate.
					if(baseName.endsWith("-LE"))
					{
						baseName = baseName.substring(0, baseName.length() - 3);
					}

					for(int j = 0; j < manager.foundDevices.size(); j++)
					{
						if(manager.foundDevices.get(j).getName().equalsIgnoreCase(baseName))
						{
							alreadyFound = true;
							break;
						} 
					}

					if(!alreadyFound)
					{
						manager.foundDevices.add(bluetoothDevice);
						// The controller hears of a new device only while the state is still a
						// scan state; a device found after that is added to the list without a
						// report.
						if(manager.connectionState == 2 || manager.connectionState == 1)
						{
							manager.controller.onDeviceListUpdated(manager.foundDevices);
						}
					}

					// The first matching filter settles the device, and the remaining filters are
					// not tried.
					return;
				}
			}

		}
	}

	static final class ScanStarter implements Runnable
	{
		private BluetoothManager manager;
		private final String[] names;
		private final int timeout;
		public final void run()
		{
			// The state and the filters are set before scanning starts, so the first callback
			// already sees them.
			manager.setScanState(2);
			manager.deviceNameFilters = names;
			// If Bluetooth is off, it is turned on and polled every 100 ms with no limit, and
			// interrupts are ignored, so the scan starts only once the adapter reports it is
			// enabled.
			if(!manager.bluetoothAdapter.isEnabled())
			{
				manager.bluetoothAdapter.enable();
				while(true)
				{
					if(manager.bluetoothAdapter.isEnabled())
					{
						break;
					}

					try
					{
						Thread.sleep(100);
					}
					catch(InterruptedException e)
					{
						;
					}
				}
			}

			// A fresh scannedDevices list lets devices seen in an earlier scan be reported again.
			manager.scannedDevices = new ArrayList<BluetoothDevice>();
			manager.bluetoothAdapter.startLeScan(manager.leScanCallback);
			// The timer starts after startLeScan, so the timeout counts from the actual start of
			// the scan.
			manager.scanTimeoutThread = manager.new ScanTimeoutThread(timeout);
			manager.scanTimeoutThread.start();
		}

		ScanStarter(BluetoothManager bluetoothManager, String[] names, int timeout)
		{
			this.manager = bluetoothManager;
			this.names = names;
			this.timeout = timeout;
		}
	}

	static final class GattCallback extends BluetoothGattCallback
	{
		BluetoothManager manager;
		private final BluetoothDevice device;
		/**
		 * Collects notification bytes across calls until a whole frame is present; each connect
		 * creates its own callback, and so its own buffer.
		 */
		private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		GattCallback(BluetoothManager bluetoothManager, BluetoothDevice device)
		{
			this.manager = bluetoothManager;
			this.device = device;
		}

		public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			if(newState == BluetoothProfile.STATE_CONNECTED)
			{
				// A connected event counts only while the state is 4; a failed status closes the
				// GATT, sets the mode to NONE and the state to 0, and reports FAIL_TO_START_BTV4.
				if(this.manager.connectionState == 4)
				{
					if(status != BluetoothGatt.GATT_SUCCESS)
					{
						if(this.manager.bluetoothGatt != null)
						{
							this.manager.bluetoothGatt.disconnect();
							this.manager.bluetoothGatt.close();
							this.manager.bluetoothGatt = null;
						}

						WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
						this.manager.setConnectionState(0);
						this.manager.controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");
					}
					else
					{
						this.manager.isConnected = true;
						this.manager.setConnectionState(5);
						this.manager.connectedDevice = device;
						// Setup continues in onServicesDiscovered.
						gatt.discoverServices();
					}
				}
				else
				{
					// A connected event while the state is not 4 is closed at once, and the state
					// is set to 0.
					if(this.manager.bluetoothGatt != null)
					{
						this.manager.bluetoothGatt.disconnect();
						this.manager.bluetoothGatt.close();
						this.manager.bluetoothGatt = null;
					}

					this.manager.setConnectionState(0);
				}
			}
			else if(newState == BluetoothProfile.STATE_DISCONNECTED) 
			{
				// In pass-through mode the raw data handler is told of the drop, unless the state
				// already shows idle.
				if(WisePadController.passThroughMode && this.manager.connectionState != 0)
				{
					WisePadController.rawDataHandler.onDisconnected();
				}

				if(this.manager.bluetoothGatt != null)
				{
					this.manager.bluetoothGatt.disconnect();
					this.manager.bluetoothGatt.close();
					this.manager.bluetoothGatt = null;
				}

				this.manager.isConnected = false;
				// Wakes WorkerThread from either of its waits, so it reads isConnected as false
				// and exits.
				synchronized(BluetoothManager.writeLock)
				{
					BluetoothManager.writeLock.notify();
				}

				synchronized(this.manager.connectionLock)
				{
					this.manager.connectionLock.notify();
				}

				// Nulling monitorThread stops MonitorThread at its next check, so a deadline still
				// pending is not reported after the disconnect.
				this.manager.monitorThread = null;
				this.manager.setConnectionState(0);
				this.manager.controller.onBtv4Disconnected();
			}

		}

		public final void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			// A missing service, RX characteristic or descriptor, or a rejected descriptor write,
			// each ends in the same cleanup: mode NONE, FAIL_TO_START_BTV4, the GATT closed and
			// the state set to 0.
			BluetoothGattService service = gatt.getService(BluetoothManager.SERVICE_UUID);
			if(service == null)
			{
				WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
				this.manager.controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");
				if(this.manager.bluetoothGatt != null)
				{
					this.manager.bluetoothGatt.disconnect();
					this.manager.bluetoothGatt.close();
					this.manager.bluetoothGatt = null;
				}

				this.manager.setConnectionState(0);
			}
			else
			{
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(BluetoothManager.RX_CHARACTERISTIC_UUID);
				if(characteristic == null)
				{
					WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
					this.manager.controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");				
					if(this.manager.bluetoothGatt != null)
					{
						this.manager.bluetoothGatt.disconnect();
						this.manager.bluetoothGatt.close();
						this.manager.bluetoothGatt = null;
					}

					this.manager.setConnectionState(0);
				}
				else
				{
					this.manager.txCharacteristic = null;
					if(this.manager.txCharacteristic != null)
					{
						this.manager.separateTxCharacteristic = false;
					} 
					else
					{
						this.manager.separateTxCharacteristic = true;
						this.manager.txCharacteristic = service.getCharacteristic(BluetoothManager.TX_CHARACTERISTIC_UUID);
					}

					BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothManager.CLIENT_CONFIG_UUID);
					if(descriptor == null)
					{
						WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
						this.manager.controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");				
						if(this.manager.bluetoothGatt != null) 
						{
							this.manager.bluetoothGatt.disconnect();
							this.manager.bluetoothGatt.close();
							this.manager.bluetoothGatt = null;
						}

						this.manager.setConnectionState(0);
					}
					else
					{
						// Notifications need both the local enable and the descriptor write; setup
						// continues in onDescriptorWrite after the write completes.
						gatt.setCharacteristicNotification(characteristic, true);
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						if(!gatt.writeDescriptor(descriptor)) 
						{
							WisePadController.setConnectionMode(WisePadController.ConnectionMode.NONE);
							this.manager.controller.onError(WisePadController.Error.FAIL_TO_START_BTV4, "");						
							if(this.manager.bluetoothGatt != null)
							{
								this.manager.bluetoothGatt.disconnect();
								this.manager.bluetoothGatt.close();
								this.manager.bluetoothGatt = null;
							}

							this.manager.setConnectionState(0);
						}
					}
				}
			}
		}

		public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{		

			try
			{
				byte[] data = characteristic.getValue();
				int offset;
				ByteArrayOutputStream baos;
				byte[] buffered;
				// Pass-through mode skips all framing and only appends the raw bytes to
				// rawDataStream.
				if (WisePadController.passThroughMode) {
					this.manager.rawDataStream.write(data, 0, data.length);
				} else {

					// New bytes are appended and the whole buffer is read again, because one frame
					// can span several 20-byte notifications.
					this.buffer.write(data, 0, data.length);
					buffered = this.buffer.toByteArray();
					if (!this.manager.shortFrameMode) {
						// With fewer than 7 bytes buffered, nothing is parsed and the bytes wait
						// for more.
						while(buffered != null && buffered.length >= 7) {
							// Length-prefixed frame starting with two zero bytes, followed by a checksum byte
							if (buffered[0] == 0 && buffered[1] == 0) {
								// offset holds the body length here; for example, 00 00 00 03
								// needs 3 + 5 = 8 bytes in the buffer.
								offset = (buffered[2] & 255) << 8 | buffered[3] & 255;
								if(buffered.length >= offset + 5) {
									byte[] temp = new byte[offset + 4];
									System.arraycopy(buffered, 0, temp, 0, temp.length);
									// The frame leaves the buffer either way; one with a bad checksum is
									// not handed on.
									this.buffer.reset();
									// Bytes after the checksum are kept for the next frame.
									if(temp.length + 1 < buffered.length) {
										this.buffer.write(buffered, temp.length + 1, buffered.length - temp.length - 1);
									}
									// A frame with a good checksum is wrapped as AA ... BB with CC
									// escapes, so it shares handleFramedData with frames that
									// arrive already wrapped; that method checks the length and
									// checksum again.
									if(ChecksumUtil.calculate(temp) == buffered[temp.length]) {
										byte[] sbuf = new byte[offset + 5];
										System.arraycopy(buffered, 0, sbuf, 0, sbuf.length);
										baos = new ByteArrayOutputStream();
										baos.write(170);

										// Wrap in 0xAA ... 0xBB, escaping 0xAA, 0xBB and 0xCC with 0xCC
										for(offset = 0; offset < sbuf.length; ++offset) {
											if(sbuf[offset] == -86 || sbuf[offset] == -69 || sbuf[offset] == -52) {
												baos.write(204);
											}

											baos.write(sbuf[offset]);
										}

										baos.write(187);
										this.manager.handleFramedData(baos.toByteArray());
									}
								}
								// Returns after one long frame, or when the frame is still
								// incomplete; any bytes left behind wait for the next
								// notification.
								return;
							}

							// Bytes before the first AA are discarded; with no AA at all, the
							// buffer ends up empty and the search below finds nothing.
							int skipped = 0;

							while(skipped < buffered.length && buffered[skipped] != -86) {
								++skipped;
							}

							if(skipped > 0) {
								this.buffer.reset();
								this.buffer.write(buffered, skipped, buffered.length - skipped);
								buffered = this.buffer.toByteArray();
							}

							boolean found = false;
							// Find an end marker 0xBB that is not escaped by an odd number of 0xCC bytes
							for(offset = 1; offset < buffered.length; ++offset) {
								if(buffered[offset] == -69) {
									int escapeCount = 0;

									for(int i = offset - 1; i >= 0 && buffered[i] == -52; --i) {
										++escapeCount;
									}

									if(escapeCount % 2 == 0) {
										byte[] packet = new byte[offset + 1];
										System.arraycopy(buffered, 0, packet, 0, packet.length);
										// handleFrame sees the leading AA and hands the frame to
										// handleFramedData.
										this.manager.handleFrame(packet);
										this.buffer = new ByteArrayOutputStream();
										if(buffered.length == packet.length) {
											buffered = null;
										} else {
											// The remainder is kept, and the loop goes on to try
											// the next frame.
											this.buffer.write(buffered, packet.length, buffered.length - packet.length);
											buffered = this.buffer.toByteArray();
										}
										found = true;
										break;
									}
								}
							}

							// Without an unescaped BB yet, the bytes stay buffered until more
							// arrive.
							if(!found) {
								return;
							}
						}
					} else if(buffered.length > 1) {
						while(buffered.length > 1) {
							// A short frame is its length byte plus 3 bytes (X, len, ck); for
							// example, a 07 length gives 10 bytes. A frame that is still
							// incomplete stays in the buffer.
							int shortFrameLength = (buffered[1] & 255) + 3;
							if(shortFrameLength > buffered.length) {
								break;
							}

							byte[] packet = new byte[(buffered[1] & 255) + 3];
							System.arraycopy(buffered, 0, packet, 0, packet.length);
							this.manager.handleFrame(packet);
							this.buffer = new ByteArrayOutputStream();
							if(buffered.length == packet.length) {
								break;
							}

							this.buffer.write(buffered, packet.length, buffered.length - packet.length);
							buffered = this.buffer.toByteArray();
						}
					}
				}

			}
			catch(Exception e)
			{
				// A parsing exception drops the link only once: isConnected is cleared here so
				// later failures start no second teardown, and the teardown runs on its own
				// thread.
				if(this.manager.isConnected)
				{
					this.manager.isConnected = false;
					new Thread(new LinkTeardown(this)).start();
				}
			}

		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{

		}

		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			synchronized(BluetoothManager.writeLock)
			{
				// Ends WorkerThread's timed wait, so the next chunk goes out as soon as the write
				// completes; the status is not checked.
				BluetoothManager.writeLock.notifyAll();
			}
		}

		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

		}

		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,int status) {
			// Sequences restart for a new session: the start command uses 0, and -1 lets any first
			// reply through.
			this.manager.setSentSequence(0);
			this.manager.setReceivedSequence(-1);
			// Both threads start before the start command is written, so MonitorThread can time it
			// and WorkerThread can send the resend.
			this.manager.workerThread = this.manager.new WorkerThread();
			this.manager.workerThread.start();
			this.manager.monitorThread = this.manager.new MonitorThread();
			this.manager.monitorThread.start();
			this.manager.setAwaitingStartResponse(true);
			// The 10-byte start command fits in one write and goes straight to TX instead of
			// through the queue.
			this.manager.txCharacteristic.setValue(HexUtil.hexToBytes("5507003F0000000101B8"));
			gatt.writeCharacteristic(this.manager.txCharacteristic);
		}

		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

		}

		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

		}

		/**
		 * 收到的数据处理出错后拆掉链路：断开并关闭 GATT，状态回 0，告诉控制器已断开。
		 */
		static final class LinkTeardown implements Runnable
		{
			private final GattCallback callback;

			LinkTeardown(GattCallback callback)
			{
				this.callback = callback;
			}

			public final void run()
			{
				BluetoothManager manager = callback.manager;
				// The GATT reference is taken and cleared first, so other paths see null and do
				// not close it again.
				BluetoothGatt gatt = manager.bluetoothGatt;
				manager.bluetoothGatt = null;
				if (gatt != null)
				{
					gatt.disconnect();
					gatt.close();
				}
				// Stops MonitorThread and wakes WorkerThread, which exits because isConnected was
				// cleared before this teardown started.
				manager.monitorThread = null;
				synchronized (manager.connectionLock)
				{
					manager.connectionLock.notify();
				}
				// 断开的回调（GattCallback）若已收尾，状态已是 0，不再重复通知
				if (manager.connectionState != 0)
				{
					manager.setConnectionState(0);
					manager.controller.onBtv4Disconnected();
				}
			}
		}
	}

	static final class StartCommandResend implements Runnable
	{
		private BluetoothManager manager;
		public final void run()
		{
			try
			{
				// An interrupt only cuts the one-second wait short.
				Thread.sleep(1000L);
			}
			catch(InterruptedException e)
			{
				;
			}

			// Resends once through the queue if no start reply has arrived; MonitorThread still
			// ends the wait at 3 seconds. Both copies carry sequence 0, so if both are answered
			// the second reply is dropped as a duplicate.
			if(manager.awaitingStartResponse)
			{
				manager.enqueue(HexUtil.hexToBytes("5507003F0000000101B8"));
			}
		}

		StartCommandResend(BluetoothManager bluetoothManager)
		{
			manager = bluetoothManager;
		}
	}
}
