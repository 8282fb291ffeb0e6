/*
 * 模拟读卡器（stand-in，不是 App 的代码）：M188/M198（WisePad），蓝牙双模。
 * 经典蓝牙以 name 出现在 address（手机搜索时 Bluetooth.discoverable 广播 ACTION_FOUND）；
 * 蓝牙 LE 以 name + "-LE" 在另一个地址上广播（手机 LE 扫描时，每 200 毫秒在主线程回调 onLeScan），
 * 手机 connectGatt 时接上 GATT 链路：服务 FFF0 下 RX（FFF1，通知）和 TX（FFF2，写），
 * 收 TX 上写来的帧，按 com.bbpos.wisepad 的帧格式回应（RX 通知，每次最多 20 字节）。
 * 回应由出示的卡（Card.read()）和签到时装入的工作密钥（WorkKeys）算出。
 * GATT 的钩子在 Robolectric 的 Bluetooth 影子上（主代码编译时不依赖 Robolectric，经反射调用）。
 */
package com.albeza.box.stub.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WisePadReader {

	static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	static final UUID RX = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	static final UUID TX = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static WisePadReader current;

	public final String name;
	public final String address;
	public final String leAddress;
	public final String ksn;
	/** 读卡器刚唤醒：第一条启动命令过这么多毫秒才回应 */
	public volatile long wakeDelay = 0;
	/** 本次连接收到的启动命令条数 */
	public volatile int startCommands = 0;

	private final Context context;
	private final BluetoothDevice leDevice;
	private final SecureRandom random = new SecureRandom();
	private volatile boolean placed = true;
	private volatile WorkKeys keys;
	private volatile Link link;

	private WisePadReader(Context context, String name, String address) {
		this.context = context.getApplicationContext();
		this.name = name;
		this.address = address;
		this.leAddress = "C0" + address.substring(2);
		this.ksn = "FFFF" + address.replace(":", "") + "0000";
		Bluetooth.discoverable(context, name, address);
		leDevice = Bluetooth.discoverable(context, name + "-LE", leAddress);
		Object interceptor = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { robolectric("org.robolectric.shadows.ShadowBluetoothDevice$BluetoothGattConnectionInterceptor") },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("onNewGattConnection")) {
							accept((BluetoothGatt) args[0]);
						}
						return null;
					}
				});
		call(shadow(leDevice), "setGattConnectionInterceptor", interceptor);
	}

	/**
	 * 把读卡器拿到手机旁开机（手机在搜索时它随即出现在经典蓝牙搜索结果里）；
	 * 先前放下的模拟读卡器随之拿走
	 */
	public static WisePadReader place(Context context, String name, String address) {
		if (current != null) {
			current.remove();
		}
		current = new WisePadReader(context, name, address);
		current.advertise();
		return current;
	}

	/** 拿走（关机）：停止广播，断开链路 */
	public void remove() {
		placed = false;
		Link l = link;
		if (l != null) {
			l.drop();
		}
	}

	/** LE 广播数据：Flags、完整名字 */
	byte[] scanRecord() {
		byte[] n = (name + "-LE").getBytes();
		byte[] record = new byte[3 + 2 + n.length];
		record[0] = 2;
		record[1] = 0x01;
		record[2] = 0x06;
		record[3] = (byte) (n.length + 1);
		record[4] = 0x09;
		System.arraycopy(n, 0, record, 5, n.length);
		return record;
	}

	private void advertise() {
		final Handler main = new Handler(Looper.getMainLooper());
		final byte[] record = scanRecord();
		Thread radio = new Thread("WisePad-advertise") {
			@Override
			public void run() {
				while (placed) {
					main.post(new Runnable() {
						@Override
						public void run() {
							if (!placed) {
								return;
							}
							Object adapter = shadow(BluetoothAdapter.getDefaultAdapter());
							@SuppressWarnings("unchecked")
							Set<BluetoothAdapter.LeScanCallback> scans = (Set<BluetoothAdapter.LeScanCallback>) call(adapter,
									"getLeScanCallbacks");
							for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(scans)) {
								// RSSI is always -60 here. In a real LE scan it varies with signal
								// strength.
								scan.onLeScan(leDevice, -60, record);
							}
						}
					});
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		radio.setDaemon(true);
		radio.start();
	}

	/** 手机 connectGatt：接上 GATT 服务，稍后连上 */
	private void accept(BluetoothGatt gatt) {
		Object shadowGatt = shadow(gatt);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		rx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(rx);
		service.addCharacteristic(tx);
		call(shadowGatt, "addDiscoverableService", service);
		call(shadowGatt, "allowCharacteristicNotification", rx);
		Link l = new Link(gatt, (BluetoothGattCallback) call(shadowGatt, "getGattCallback"), rx);
		call(shadowGatt, "setGattCallback", l);
		if (placed) {
			link = l;
			l.start();
		}
	}

	/**
	 * 一次 GATT 连接：把自己插在手机的 GATT 回调前面，看到手机写到 TX 的每一块，
	 * 写入完成和 RX 通知都从本线程回调手机（如同真机从别的线程回调）
	 */
	private class Link extends BluetoothGattCallback implements Runnable {
		private final BluetoothGatt gatt;
		private final BluetoothGattCallback phone;
		private final BluetoothGattCharacteristic rx;
		private final LinkedBlockingQueue<Object[]> inbox = new LinkedBlockingQueue<Object[]>();
		private final ByteArrayOutputStream received = new ByteArrayOutputStream();
		private volatile boolean up = false;
		private volatile boolean down = false;
		private boolean woken = false;
		/** 等卡中的读卡命令：序号和截止时间 */
		private int cardSequence = -1;
		private long cardDeadline;

		Link(BluetoothGatt gatt, BluetoothGattCallback phone, BluetoothGattCharacteristic rx) {
			this.gatt = gatt;
			this.phone = phone;
			this.rx = rx;
		}

		void start() {
			Thread thread = new Thread(this, "WisePad-" + name);
			thread.setDaemon(true);
			thread.start();
		}

		/** 读卡器一侧断开（关机） */
		void drop() {
			if (up && !down) {
				down = true;
				Bluetooth.acl(context, leAddress, false);
				// A drop from the reader side is reported with status GATT_SUCCESS. Android
				// usually reports a link lost from the remote side with a nonzero status.
				phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, 0);
			}
		}

		@Override
		public void run() {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			startCommands = 0;
			up = true;
			Bluetooth.acl(context, leAddress, true);
			gatt.connect();
			while (!down) {
				Object[] write;
				try {
					write = inbox.poll(50, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					return;
				}
				if (write != null) {
					byte[] chunk = (byte[]) write[1];
					received.write(chunk, 0, chunk.length);
					phone.onCharacteristicWrite(gatt, (BluetoothGattCharacteristic) write[0], BluetoothGatt.GATT_SUCCESS);
					byte[] frame;
					while (!down && (frame = nextFrame()) != null) {
						handle(frame);
					}
				}
				if (cardSequence >= 0 && !down) {
					Card card = Card.read();
					if (card != null) {
						readCard(card);
					} else if (System.currentTimeMillis() > cardDeadline) {
						reply(cardSequence, 0x30, 0x02, new byte[0]);
						cardSequence = -1;
					}
				}
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == 0) {
				// 手机断开：只报一次（手机在断开回调里还会再调 disconnect）
				if (down) {
					return;
				}
				down = true;
				Bluetooth.acl(context, leAddress, false);
			}
			phone.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			phone.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			phone.onDescriptorWrite(g, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			inbox.add(new Object[] { characteristic, characteristic.getValue().clone() });
		}

		/** 从收到的字节里取出一帧（短帧 55 len body ck 或长帧 00 00 lenHi lenLo body ck），返回 body；不齐则 null */
		private byte[] nextFrame() {
			byte[] data = received.toByteArray();
			int skip = 0;
			while (skip < data.length && data[skip] != 0x55 && data[skip] != 0) {
				skip++;
			}
			int head;
			int length;
			if (data.length - skip < 2) {
				return null;
			} else if (data[skip] == 0x55) {
				head = 2;
				length = data[skip + 1] & 0xFF;
			} else if (data[skip + 1] == 0 && data.length - skip >= 4) {
				head = 4;
				length = (data[skip + 2] & 0xFF) << 8 | data[skip + 3] & 0xFF;
			} else {
				return null;
			}
			int end = skip + head + length;
			if (data.length < end + 1) {
				return null;
			}
			received.reset();
			received.write(data, end + 1, data.length - end - 1);
			int sum = 0;
			for (int i = skip + 1; i <= end; i++) {
				sum += data[i] & 0xFF;
			}
			if ((byte) sum != 0) {
				return null;
			}
			byte[] body = new byte[length];
			System.arraycopy(data, skip + head, body, 0, length);
			return body;
		}

		private void handle(byte[] body) {
			int sequence = body[0] & 0xFF;
			int command = body[1] & 0xFF;
			byte[] tlv = new byte[body.length - 2];
			System.arraycopy(body, 2, tlv, 0, tlv.length);
			switch (command) {
			case 0x3F:
				startCommands++;
				if (!woken) {
					woken = true;
					sleep(wakeDelay);
				}
				reply(sequence, command, 0, new byte[0]);
				break;
			case 0x10:
				reply(sequence, command, 0, tlv(0x01, ksn));
				break;
			case 0x20:
				WorkKeys loaded = WorkKeys.load(WorkKeys.factoryTmk(), value(tlv, 0, 0x30));
				if (loaded != null) {
					keys = loaded;
				}
				reply(sequence, command, loaded != null ? 0 : 1, new byte[0]);
				break;
			case 0x30:
				if (keys == null) {
					reply(sequence, command, 0xE2, new byte[0]);
				} else if (cardSequence >= 0) {
					reply(sequence, command, 0xE3, new byte[0]);
				} else if (tlv.length < 2 || (tlv[0] & 3) == 0) {
					reply(sequence, command, 0xE1, new byte[0]);
				} else {
					cardSequence = sequence;
					cardDeadline = System.currentTimeMillis() + (tlv[1] & 0xFF) * 1000L;
				}
				break;
			case 0x31:
				reply(sequence, command, cardSequence >= 0 ? 0 : 1, new byte[0]);
				cardSequence = -1;
				break;
			case 0x40:
				String data = value(tlv, 0, 0x20);
				if (keys == null) {
					reply(sequence, command, 0xE2, new byte[0]);
				} else if (data == null) {
					reply(sequence, command, 0xE1, new byte[0]);
				} else {
					reply(sequence, command, 0, tlv(0x21, keys.mac(data.getBytes(ISO))));
				}
				break;
			default:
				reply(sequence, command, 0xE0, new byte[0]);
				break;
			}
		}

		/** 读出卡：磁条卡回一、二、三磁道，芯片卡回二磁道等效数据、55 域和卡序列号，磁道用 TDK 按随机数加密 */
		private void readCard(Card card) {
			byte[] r = new byte[8];
			random.nextBytes(r);
			String rnd = WorkKeys.hex(r);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			write(out, tlv(0x01, ksn));
			write(out, tlv(0x10, card.pan));
			write(out, tlv(0x11, card.expiry));
			write(out, tlv(0x13, keys.encryptTrack(card.track2(), rnd)));
			write(out, tlv(0x15, rnd));
			if (card.chip) {
				write(out, tlv(0x16, card.icData()));
				write(out, tlv(0x17, card.sequence()));
			} else {
				write(out, tlv(0x12, keys.encryptTrack(card.track1(), rnd)));
				write(out, tlv(0x14, keys.encryptTrack(card.track3(), rnd)));
			}
			reply(cardSequence, 0x30, card.chip ? 1 : 0, out.toByteArray());
			cardSequence = -1;
		}

		/** 回应：长帧 00 00 lenHi lenLo (序号 命令 状态 数据) ck，分 20 字节一块通知 */
		private void reply(int sequence, int command, int status, byte[] data) {
			int length = data.length + 3;
			byte[] frame = new byte[length + 5];
			frame[2] = (byte) (length >> 8);
			frame[3] = (byte) length;
			frame[4] = (byte) sequence;
			frame[5] = (byte) command;
			frame[6] = (byte) status;
			System.arraycopy(data, 0, frame, 7, data.length);
			int sum = 0;
			for (int i = 1; i < frame.length - 1; i++) {
				sum += frame[i] & 0xFF;
			}
			frame[frame.length - 1] = (byte) -sum;
			for (int offset = 0; offset < frame.length && !down; offset += 20) {
				byte[] chunk = new byte[Math.min(20, frame.length - offset)];
				System.arraycopy(frame, offset, chunk, 0, chunk.length);
				rx.setValue(chunk);
				phone.onCharacteristicChanged(gatt, rx);
			}
		}
	}

	private static final java.nio.charset.Charset ISO = java.nio.charset.Charset.forName("ISO-8859-1");

	private static byte[] tlv(int tag, String value) {
		byte[] v = value.getBytes(ISO);
		byte[] out = new byte[v.length + 2];
		out[0] = (byte) tag;
		out[1] = (byte) v.length;
		System.arraycopy(v, 0, out, 2, v.length);
		return out;
	}

	/** TLV 序列里 tag 的值（按 ISO-8859-1 作字符串），没有则 null */
	private static String value(byte[] tlv, int from, int tag) {
		for (int i = from; i + 1 < tlv.length; i += 2 + (tlv[i + 1] & 0xFF)) {
			if ((tlv[i] & 0xFF) == tag && i + 2 + (tlv[i + 1] & 0xFF) <= tlv.length) {
				return new String(tlv, i + 2, tlv[i + 1] & 0xFF, ISO);
			}
		}
		return null;
	}

	private static void write(ByteArrayOutputStream out, byte[] bytes) {
		out.write(bytes, 0, bytes.length);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static Class<?> robolectric(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("模拟蓝牙设备需要 Robolectric", e);
		}
	}

	private static Object shadow(Object real) {
		return call(null, robolectric("org.robolectric.shadow.api.Shadow"), "extract", real);
	}

	private static Object call(Object target, String method, Object... args) {
		return call(target, target.getClass(), method, args);
	}

	private static Object call(Object target, Class<?> type, String method, Object... args) {
		for (Method m : type.getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				try {
					return m.invoke(target, args);
				} catch (Exception e) {
					throw new IllegalStateException(method, e);
				}
			}
		}
		throw new IllegalStateException("没有 " + method);
	}
}
