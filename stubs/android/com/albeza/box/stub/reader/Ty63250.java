/*
 * 模拟读卡器（stand-in for the TY63250 Bluetooth LE card reader，不是 App 的代码）。
 * 它在 GATT 链路上：switchOn(...) 让它以 "TY63250-xxxx" 的名字可被发现，App 对它 connectGatt 时
 * （Robolectric 的 ShadowBluetoothDevice/ShadowBluetoothGatt，经反射调用，主代码编译时不依赖 Robolectric）
 * 它接过这条连接：提供读写服务和特征，像系统一样在自己的“射频”线程上依次异步回调 App，
 * 收齐 App 分成 20 字节写来的报文（10 字节报文头，字节 1-4 为数据长度），按指令计算回复，再分包通知回去。
 * 指令（CLA F0，见 PosCommands）：
 *   空指令            空闲时回型号 TLV（03 长度 "TY63250"）；交易中表示取消，回 81 开头的 10 字节
 *   F0 F6             安全芯片号（8 字节，由地址算出）
 *   F0 F7             商户号(15) + 终端号(8)，ASCII
 *   F0 D4 类型        更新工作密钥：用出厂 TMK 解密并核对校验值，三把齐了才能读卡
 *   F0 F0             读卡：金额(6) 时间(6) 标志 超时秒数 随机数；等出示的卡（Card.read()），
 *                     期间每 100 毫秒发一个等待帧，超时回 80 27。磁条卡回 00 + TLV（卡号、加密二/三磁道、
 *                     有效期、服务代码、随机数），芯片卡回 01 + TLV（卡序列号、卡号、55 域、加密二磁道、随机数）
 *   读卡后 16 字节     MAC 数据，回 MAC 密钥算出的 4 字节 MAC
 *   F0 F2             结束交易
 * 状态字 90 00 成功；6A 80 密钥校验不符；69 85 未签到；6D 00 不支持的指令。
 */
package com.albeza.box.stub.reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Ty63250 {

	public static final String DEFAULT_ADDRESS = "00:1B:63:25:00:01";
	static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
	static final UUID NOTIFY = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	static final UUID WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	static final String MODEL = "TY63250";

	private static final int IDLE = 0, WAITING_CARD = 1, CARD_READ = 2;
	private static final byte[] OK = { (byte) 0x90, 0x00 };

	public final String address;
	public final String name;
	/** 安全芯片号（KSN），16 个十六进制字符 */
	public final String serial;
	/**
	 * Every simulated reader reports fifteen zeros as its merchant number. A real reader returns
	 * the merchant number it was set up with.
	 */
	public final String merchantId = "000000000000000";
	public final String terminalId;

	private final Context context;
	/** 射频线程：所有 GATT 回调和读卡器内部处理都在这一个线程上依次进行 */
	private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "TY63250 radio");
			thread.setDaemon(true);
			return thread;
		}
	});
	private final SecureRandom random = new SecureRandom();
	private final byte[][] keys = new byte[3][];
	private WorkKeys workKeys;
	private Link link;
	private ByteArrayOutputStream frame;
	private int frameLength;
	private int state = IDLE;
	private byte[] swipe;
	private long swipeStart;

	private Ty63250(Context context, String address) {
		this.context = context;
		this.address = address;
		String hex = address.replace(":", "");
		this.serial = "6325" + hex;
		this.terminalId = hex.substring(hex.length() - 8);
		this.name = MODEL + "-" + hex.substring(hex.length() - 4);
	}

	/** 打开一台模拟 TY63250：在 address 上可被发现（手机正在搜索时随即被找到），等 App 连接 */
	public static Ty63250 switchOn(Context context, String address) {
		final Ty63250 reader = new Ty63250(context, address);
		BluetoothDevice device = Bluetooth.discoverable(context, reader.name, address);
		try {
			Class<?> type = Class.forName("org.robolectric.shadows.ShadowBluetoothDevice$BluetoothGattConnectionInterceptor");
			Object interceptor = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
					new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) {
							if (method.getName().equals("onNewGattConnection")) {
								reader.accept((BluetoothGatt) args[0]);
								return null;
							} else if (method.getName().equals("equals")) {
								return proxy == args[0];
							} else if (method.getName().equals("hashCode")) {
								return System.identityHashCode(proxy);
							}
							return reader.name;
						}
					});
			Object shadow = shadowOf(device);
			shadow.getClass().getMethod("setGattConnectionInterceptor", type).invoke(shadow, interceptor);
		} catch (Exception e) {
			throw new IllegalStateException("模拟蓝牙设备需要 Robolectric", e);
		}
		return reader;
	}

	/** App 对读卡器 connectGatt：接过这条连接，稍后（真机上连接也要时间）报告已连接 */
	private void accept(final BluetoothGatt gatt) {
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(notify);
		service.addCharacteristic(write);
		try {
			Object shadow = shadowOf(gatt);
			BluetoothGattCallback app = (BluetoothGattCallback) shadow.getClass().getMethod("getGattCallback").invoke(shadow);
			shadow.getClass().getMethod("setGattCallback", BluetoothGattCallback.class)
					.invoke(shadow, new Link(gatt, app, notify));
			shadow.getClass().getMethod("addDiscoverableService", BluetoothGattService.class).invoke(shadow, service);
			shadow.getClass().getMethod("allowCharacteristicNotification", BluetoothGattCharacteristic.class)
					.invoke(shadow, notify);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		post(new Runnable() {
			public void run() {
				gatt.connect();
			}
		}, 100);
	}

	/** 一条 GATT 连接：Robolectric 同步调用的回调都转到射频线程上，再交给 App 的回调 */
	private class Link extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		final BluetoothGattCharacteristic notify;

		Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
			this.gatt = gatt;
			this.app = app;
			this.notify = notify;
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
			post(new Runnable() {
				public void run() {
					boolean up = newState == BluetoothProfile.STATE_CONNECTED;
					link = up ? Link.this : null;
					frame = null;
					state = IDLE;
					Bluetooth.acl(context, address, up);
					app.onConnectionStateChange(g, status, newState);
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt g, final int status) {
			post(new Runnable() {
				public void run() {
					app.onServicesDiscovered(g, status);
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
			post(new Runnable() {
				public void run() {
					app.onDescriptorWrite(g, d, status);
				}
			});
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
			final byte[] piece = c.getValue().clone();
			post(new Runnable() {
				public void run() {
					app.onCharacteristicWrite(g, c, status);
					receive(piece);
				}
			});
		}

		/** 通知一段数据 */
		void notifyApp(byte[] piece) {
			notify.setValue(piece);
			app.onCharacteristicChanged(gatt, notify);
		}
	}

	/** 收 App 写来的一段，收齐一帧就处理 */
	private void receive(byte[] piece) {
		if (frame == null) {
			if (piece.length < 10) {
				return;
			}
			frame = new ByteArrayOutputStream();
			frameLength = 10 + ((piece[1] & 0xff) | (piece[2] & 0xff) << 8 | (piece[3] & 0xff) << 16 | (piece[4] & 0xff) << 24);
		}
		frame.write(piece, 0, piece.length);
		if (frame.size() >= frameLength) {
			byte[] payload = Arrays.copyOfRange(frame.toByteArray(), 10, frameLength);
			frame = null;
			handle(payload);
		}
	}

	private void handle(byte[] command) {
		if (command.length == 0) {
			if (state == IDLE) {
				byte[] pn = MODEL.getBytes();
				reply(join(new byte[] { 0x03, (byte) pn.length }, pn, OK));
			} else {
				// 交易中的空指令是取消
				state = IDLE;
				byte[] stop = new byte[10];
				stop[0] = (byte) 0x81;
				reply(stop);
			}
			return;
		}
		if (state == CARD_READ && command.length == 16) {
			reply(join(WorkKeys.bytes(workKeys.mac(command)), OK));
			return;
		}
		if (command.length < 5 || command[0] != (byte) 0xF0) {
			reply(sw(0x6E, 0x00));
			return;
		}
		byte[] data = Arrays.copyOfRange(command, 5, command.length);
		switch (command[1] & 0xff) {
		case 0xF6:
			reply(join(WorkKeys.bytes(serial), OK));
			break;
		case 0xF7:
			reply(join(merchantId.getBytes(), terminalId.getBytes(), OK));
			break;
		case 0xD4:
			reply(loadKey(command[2], data));
			break;
		case 0xF0:
			startSwipe(data);
			break;
		case 0xF2:
			state = IDLE;
			reply(OK);
			break;
		default:
			reply(sw(0x6D, 0x00));
		}
	}

	/** 更新一把工作密钥：出厂 TMK 解密，校验值（明文密钥加密 8 个 0 的前 4 字节）不符则拒绝 */
	private byte[] loadKey(int type, byte[] data) {
		if (data.length != 20 || type < 0 || type > 2) {
			return sw(0x6A, 0x80);
		}
		byte[] key = WorkKeys.des3(false, WorkKeys.bytes(WorkKeys.factoryTmk()), Arrays.copyOf(data, 16));
		if (!WorkKeys.checkValue(key).equals(WorkKeys.hex(Arrays.copyOfRange(data, 16, 20)))) {
			return sw(0x6A, 0x80);
		}
		// 类型 1 PIN 密钥，2 MAC 密钥，0 磁道密钥
		keys[type == 0 ? 2 : type - 1] = key;
		if (keys[0] != null && keys[1] != null && keys[2] != null) {
			workKeys = new WorkKeys(keys[0], keys[1], keys[2]);
		}
		return OK;
	}

	/** 读卡指令：金额(6) 时间(6) 标志 超时秒数 [随机数] */
	private void startSwipe(byte[] data) {
		if (data.length < 14) {
			reply(sw(0x6A, 0x80));
			return;
		}
		if (workKeys == null) {
			reply(sw(0x69, 0x85));
			return;
		}
		swipe = data;
		swipeStart = SystemClock.elapsedRealtime();
		state = WAITING_CARD;
		waitCard(link);
	}

	private void waitCard(final Link waiting) {
		if (state != WAITING_CARD || link != waiting) {
			return;
		}
		Card card = Card.read();
		if (card != null) {
			state = CARD_READ;
			reply(card.chip ? chipReply(card) : stripeReply(card));
		} else if (SystemClock.elapsedRealtime() - swipeStart >= (swipe[13] & 0xff) * 1000L) {
			state = IDLE;
			reply(sw(0x80, 0x27));
		} else {
			// 等待帧：App 据此延长超时
			byte[] wait = new byte[10];
			wait[0] = (byte) 0x80;
			wait[7] = (byte) 0x80;
			waiting.notifyApp(wait);
			post(new Runnable() {
				public void run() {
					waitCard(waiting);
				}
			}, 100);
		}
	}

	/** 磁条卡：00 | 01 卡号 | 02 加密二磁道 | 03 加密三磁道 | 04 有效期 | 05 服务代码 | 06 随机数 */
	private byte[] stripeReply(Card card) {
		String rnd = newRandom();
		String track2 = card.track2();
		String serviceCode = track2.substring(track2.indexOf('=') + 5, track2.indexOf('=') + 8);
		return join(new byte[] { 0x00 },
				tlv(0x01, WorkKeys.bytes(bcdPan(card.pan))),
				tlv(0x02, WorkKeys.bytes(workKeys.encryptTrack(track2, rnd))),
				tlv(0x03, WorkKeys.bytes(workKeys.encryptTrack(card.track3(), rnd))),
				tlv(0x04, WorkKeys.bytes(card.expiry)),
				tlv(0x05, WorkKeys.bytes("0" + serviceCode)),
				tlv(0x06, WorkKeys.bytes(rnd)), OK);
	}

	/** 芯片卡：01 | 01 卡序列号 | 02 卡号 | 03 55域 | 04 加密二磁道 | 05 随机数；55 域加上本次交易的金额、日期和随机数 */
	private byte[] chipReply(Card card) {
		String rnd = newRandom();
		String amount = WorkKeys.hex(Arrays.copyOfRange(swipe, 0, 6));
		String date = WorkKeys.hex(Arrays.copyOfRange(swipe, 6, 9));
		String field55 = card.icData() + "9F0206" + amount + "9A03" + date + "9F3704" + rnd.substring(0, 8);
		String sequence = card.sequence();
		return join(new byte[] { 0x01 },
				tlv(0x01, WorkKeys.bytes(sequence.substring(sequence.length() - 2))),
				tlv(0x02, WorkKeys.bytes(bcdPan(card.pan))),
				tlv(0x03, WorkKeys.bytes(field55)),
				tlv(0x04, WorkKeys.bytes(workKeys.encryptTrack(card.track2(), rnd))),
				tlv(0x05, WorkKeys.bytes(rnd)), OK);
	}

	private String newRandom() {
		byte[] r = new byte[8];
		random.nextBytes(r);
		return WorkKeys.hex(r);
	}

	/** 回复一帧：报文头 80 | 长度(小端) | 0 ... 单包；按 20 字节分包通知 */
	private void reply(byte[] payload) {
		if (link == null) {
			return;
		}
		byte[] out = new byte[10 + payload.length];
		out[0] = (byte) 0x80;
		out[1] = (byte) payload.length;
		out[2] = (byte) (payload.length >> 8);
		System.arraycopy(payload, 0, out, 10, payload.length);
		int offset = 0;
		while (offset < out.length) {
			int n = Math.min(20, out.length - offset);
			// 续包不能看起来像等待帧或停止帧，否则 App 会把它当链路帧丢掉
			while (offset > 0 && n > 1 && looksLikeLinkFrame(out, offset, n)) {
				n--;
			}
			link.notifyApp(Arrays.copyOfRange(out, offset, offset + n));
			offset += n;
		}
	}

	private static boolean looksLikeLinkFrame(byte[] out, int offset, int n) {
		return (n >= 10 && out[offset] == (byte) 0x80 && out[offset + 7] == (byte) 0x80)
				|| (n == 10 && out[offset] == (byte) 0x81);
	}

	private static String bcdPan(String pan) {
		return pan.length() % 2 == 0 ? pan : pan + "F";
	}

	private static byte[] tlv(int tag, byte[] value) {
		return join(new byte[] { (byte) tag, (byte) value.length }, value);
	}

	private static byte[] sw(int sw1, int sw2) {
		return new byte[] { (byte) sw1, (byte) sw2 };
	}

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	private void post(Runnable task) {
		post(task, 0);
	}

	/** 在射频线程上执行；出错时打印出来（线程池会吞掉异常） */
	private void post(final Runnable task, long delayMillis) {
		radio.schedule(new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}, delayMillis, TimeUnit.MILLISECONDS);
	}

	private static Object shadowOf(Object real) throws Exception {
		return Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, real);
	}
}
