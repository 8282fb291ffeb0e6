// Stand-in for the Newland ME-series reader SDK (ME15): the device controller, a simulated reader.
package com.newland.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.albeza.box.stub.reader.Bluetooth;
import com.albeza.box.stub.reader.Card;
import com.albeza.box.stub.reader.WorkKeys;
import com.newland.controller.DeviceController;
import com.newland.controller.SwipCallback;
import com.newland.eptok.EptokFunction;
import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.pin.MacResult;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.swiper.Account;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 设备控制器（单例）。这里是一台模拟的 ME15：经蓝牙地址连上名字含 ME15 的设备（见
 * com.albeza.box.stub.reader.Bluetooth），序列号由地址得出；签到装入的工作密钥按序列号存在读卡器里；
 * 读卡时读当前出示的卡（Card.read()），磁道用磁道密钥加密、MAC 用 MAC 密钥计算（WorkKeys）。
 * ME15 没有密码键盘和打印机，密码在手机上输入。
 */
public class DeviceControllerImpl implements DeviceController {
	/** SwipResultFunction 的结果：0 刷卡 1 插IC卡 2 超时 3 读卡器未签到 4 取消 */
	private static final int SWIP_TIMEOUT = 2;
	private static final int SWIP_NO_KEY = 3;
	private static final int SWIP_CANCEL = 4;

	private static DeviceControllerImpl instance;

	private Context context;
	private DeviceConnParams connParams;
	private DeviceEventListener<ConnectionCloseEvent> closeListener;
	private volatile DeviceManager.DeviceConnState state = DeviceManager.DeviceConnState.DISCONNECTED;
	private String address;
	private String serialNo;
	private String statusCode = "00";
	private String screen = "";
	private final Map<Integer, byte[]> params = new HashMap<Integer, byte[]>();

	/** 读卡器里的工作密钥，按序列号（每台读卡器一份） */
	private final Map<String, WorkKeys> keys = new HashMap<String, WorkKeys>();
	/** 签到时逐把装入的明文密钥，三把到齐后换上 */
	private final Map<WorkingKeyType, byte[]> keyParts = new HashMap<WorkingKeyType, byte[]>();

	private volatile Thread swiping;
	private volatile boolean cancelled;
	private SwipResult swipResult;
	private SwipCallback swipCallback;
	private Card inserted;
	private final SecureRandom random = new SecureRandom();

	private DeviceControllerImpl() {
	}

	public static synchronized DeviceController getInstance() {
		if (instance == null) {
			instance = new DeviceControllerImpl();
		}
		return instance;
	}

	@Override
	public void init(Context context, String type, DeviceConnParams param,
			DeviceEventListener<ConnectionCloseEvent> listener) {
		this.context = context;
		this.connParams = param;
		this.closeListener = listener;
	}

	@Override
	public void connect() throws Exception {
		if (!(connParams instanceof BlueToothV100ConnParams)) {
			statusCode = "F6";
			throw new Exception("ME15 只支持蓝牙连接");
		}
		String mac = ((BlueToothV100ConnParams) connParams).getAddress();
		String name = Bluetooth.nameAt(mac);
		if (name == null || !name.contains("ME15")) {
			statusCode = "05";
			throw new Exception("连接设备失败：" + mac);
		}
		address = mac;
		serialNo = "ME15" + mac.replace(":", "");
		state = DeviceManager.DeviceConnState.CONNECTED;
		statusCode = "00";
		Bluetooth.acl(context, address, true);
	}

	@Override
	public DeviceManager.DeviceConnState getDeviceConnState() {
		return state;
	}

	@Override
	public void disConnect() {
		if (state != DeviceManager.DeviceConnState.CONNECTED) {
			return;
		}
		reset();
		state = DeviceManager.DeviceConnState.DISCONNECTED;
		Bluetooth.acl(context, address, false);
		if (closeListener != null) {
			closeListener.onEvent(new ConnectionCloseEvent(true), closeListener.getUIHandler());
		}
	}

	/** 释放连接和当前交易；init 给的连接参数留着，connect 可以再连 */
	@Override
	public void destroy() {
		disConnect();
		swipResult = null;
		swipCallback = null;
		inserted = null;
		keyParts.clear();
	}

	@Override
	public DeviceConnParams getDeviceConnParams() {
		return connParams;
	}

	@Override
	public void showMessage(String message) {
		screen = message;
	}

	@Override
	public void showMessageWithinTime(String message, int time) {
		screen = message;
	}

	@Override
	public void printBitMap(int alignType, Bitmap bitmap) {
		throw new UnsupportedOperationException("ME15 没有打印机");
	}

	@Override
	public void printString(String content) {
		throw new UnsupportedOperationException("ME15 没有打印机");
	}

	@Override
	public PrinterStatus getPrintStatus() {
		throw new UnsupportedOperationException("ME15 没有打印机");
	}

	@Override
	public void updateWorkingKey(int keyIndex, WorkingKeyType keyType,
			byte[] key, byte[] checkValue) {
		updateWorkingKey4me15(keyIndex, keyType, key, checkValue);
	}

	/**
	 * 装入一把工作密钥（TMK 加密的密文 + 校验值）：用出厂 TMK 解密、核对校验值，不对则抛异常（签到失败）；
	 * PIN、磁道、MAC 三把都装好后换上新密钥
	 */
	@Override
	public void updateWorkingKey4me15(int keyIndex, WorkingKeyType keyType,
			byte[] key, byte[] checkValue) {
		requireConnected();
		byte[] clear = WorkKeys.loadKey(WorkKeys.factoryTmk(), ISOUtils.hexString(key) + ISOUtils.hexString(checkValue));
		if (clear == null) {
			keyParts.clear();
			statusCode = "A7";
			throw new IllegalStateException("工作密钥校验值不符");
		}
		keyParts.put(keyType, clear);
		if (keyParts.size() == WorkingKeyType.values().length) {
			keys.put(serialNo, new WorkKeys(keyParts.get(WorkingKeyType.PININPUT), keyParts.get(WorkingKeyType.MAC),
					keyParts.get(WorkingKeyType.DATAENCRYPT)));
			keyParts.clear();
		}
		statusCode = "00";
	}

	@Override
	public SwipResult getCurrentSwipResult() {
		return swipResult;
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return state == DeviceManager.DeviceConnState.CONNECTED ? new DeviceInfo(DeviceType.ME15) : null;
	}

	@Override
	public void clearScreen() {
		screen = "";
	}

	/** 用 PIN 密钥 3DES 加密（手机上输入的密码的 PIN 块） */
	@Override
	public byte[] encrypt(WorkingKey rand, byte[] data) {
		try {
			byte[] key24 = new byte[24];
			System.arraycopy(loadedKeys().pinKey, 0, key24, 0, 16);
			System.arraycopy(loadedKeys().pinKey, 0, key24, 16, 8);
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"));
			return cipher.doFinal(data);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void setParam(int paramType, byte[] value) {
		params.put(paramType, value);
	}

	/** 明文读卡：等卡，返回明文磁道；超时返回 null */
	@Override
	public SwipResult swipCardForPlain(String title, long timeoutInSeconds,
			TimeUnit timeunit) {
		requireConnected();
		screen = title;
		cancelled = false;
		Card card = waitForCard(timeunit.toMillis(timeoutInSeconds));
		if (card == null) {
			return null;
		}
		return new SwipResult(SwipResultType.SUCCESS, new Account(card.pan, card.pan),
				card.track1().getBytes(), card.track2().getBytes(), card.track3().getBytes(),
				card.expiry, card.chip ? "201" : "101", null);
	}

	/** 取消等卡：正在等卡的刷卡回调 4（刷卡取消） */
	@Override
	public void reset() {
		cancelled = true;
		Thread waiting = swiping;
		if (waiting != null) {
			waiting.interrupt();
		}
		inserted = null;
		screen = "";
	}

	@Override
	public String inputPlainPwd(String title, String keyAreaTitle,
			int pinMinLenth, int pinMaxLenth, long timeoutInSeconds)
			throws InterruptedException {
		Card card = Card.presented();
		return card == null ? null : card.pin;
	}

	/** 持卡人输入密码：出示的卡的密码，ISO 9564 格式 0 的 PIN 块用 PIN 密钥加密 */
	@Override
	public PinInputEvent startPininput(String cardNo, int pinMaxLenth,
			String keyAreaTitle) {
		screen = keyAreaTitle;
		Card card = Card.presented();
		if (card == null || card.pin == null) {
			return new PinInputEvent(true, null);
		}
		return new PinInputEvent(false, ISOUtils.hex2byte(loadedKeys().pinBlock(card.pin, card.pan)));
	}

	@Override
	public void startPininput(String cardNo, int pinMaxLenth,
			String keyAreaTitle, DeviceEventListener<PinInputEvent> listener) {
		listener.onEvent(startPininput(cardNo, pinMaxLenth, keyAreaTitle), listener.getUIHandler());
	}

	/** MAC：MAC 密钥算出的 4 字节 MAC 的 16 进制文字（8 字节）；随机数原样带回 */
	@Override
	public MacResult caculateMac(WorkingKey rand, byte[] data) {
		requireConnected();
		byte[] mac = loadedKeys().mac(data).getBytes();
		byte[] ksn = rand.getRandom() != null ? rand.getRandom() : new byte[8];
		return new MacResult(mac, ksn);
	}

	/** 0x9F01 序列号，0x9F02 终端号（序列号后 8 位），其他为 setParam 存的值 */
	@Override
	public byte[] getParam(int paramType) {
		requireConnected();
		if (paramType == 0x9F01) {
			return serialNo.getBytes();
		}
		if (paramType == 0x9F02) {
			return serialNo.substring(serialNo.length() - 8).getBytes();
		}
		return params.get(paramType);
	}

	@Override
	public String getStatetCode() {
		return statusCode;
	}

	/**
	 * 等卡（在读卡器自己的线程上）：出示磁条卡则读出磁道，用磁道密钥按本次随机数加密，回调 0；
	 * 出示芯片卡则回调 1，卡数据等 emvTransStart 再给；超时回调 2，未签到回调 3，reset 回调 4
	 */
	@Override
	public void swipCard(String title, final byte[] random, final long timeoutInSeconds,
			final TimeUnit timeunit, final SwipCallback listener) {
		requireConnected();
		screen = title;
		cancelled = false;
		swipResult = null;
		swipCallback = listener;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Card card = waitForCard(timeunit.toMillis(timeoutInSeconds));
				swiping = null;
				if (card == null) {
					statusCode = cancelled ? "0E" : "27";
					listener.SwipResultFunction(cancelled ? SWIP_CANCEL : SWIP_TIMEOUT);
				} else if (keys.get(serialNo) == null) {
					statusCode = "A8";
					listener.SwipResultFunction(SWIP_NO_KEY);
				} else if (card.chip) {
					inserted = card;
					listener.SwipResultFunction(1);
				} else {
					byte[] ksn = sessionRandom(random);
					String rnd = ISOUtils.hexString(ksn);
					WorkKeys wk = keys.get(serialNo);
					swipResult = new SwipResult(SwipResultType.SUCCESS, new Account(card.pan, card.pan),
							wk.encryptTrack(card.track1(), rnd).getBytes(),
							wk.encryptTrack(card.track2(), rnd).getBytes(),
							wk.encryptTrack(card.track3(), rnd).getBytes(),
							card.expiry, "101", ksn);
					listener.SwipResultFunction(0);
				}
			}
		});
		swiping = thread;
		thread.start();
	}

	@Override
	public void addAid(byte[] aid) {
		// 模拟的芯片卡不做应用选择和脱机数据认证，AID 和公钥参数不用
	}

	@Override
	public void addCapk(byte[] rId, byte[] index, byte[] modulus,
			byte[] exponent, String expirationDate, int checkSum) {
		// 同上，不用
	}

	/**
	 * 插着的芯片卡走 EMV：二磁道等效数据用磁道密钥按新随机数加密，55 域取卡片的数据，回调 emvTransFunction；
	 * ME15 没有密码键盘，密文 PIN 为空
	 */
	@Override
	public void emvTransStart(String amount, String cashbackAmount, long date) {
		Card card = inserted;
		SwipCallback listener = swipCallback;
		if (listener == null) {
			return;
		}
		WorkKeys wk = keys.get(serialNo);
		if (card == null || wk == null || state != DeviceManager.DeviceConnState.CONNECTED) {
			statusCode = "01";
			listener.emvTransFunction(0, 1, "", "", "", "IC卡交易失败", "", new byte[0], "");
			return;
		}
		String rnd = ISOUtils.hexString(sessionRandom(null));
		listener.emvTransFunction(0, 0, wk.encryptTrack(card.track2(), rnd), "", rnd, card.pan,
				card.sequence(), ISOUtils.hex2byte(card.icData()), card.expiry);
	}

	/** 发卡行认证数据交给卡片：模拟卡片照单接受，交易结束 */
	@Override
	public void emvSecondAuth(String arpc) {
		Card card = inserted;
		SwipCallback listener = swipCallback;
		if (card != null && listener != null) {
			listener.emvTransFunction(1, 0, "", "", "", card.pan, card.sequence(), ISOUtils.hex2byte(arpc), card.expiry);
		}
	}

	@Override
	public void SetCurrentCaller(EptokFunction function) {
		swipCallback = function;
	}

	@Override
	public void emvStop() {
		inserted = null;
	}

	private void requireConnected() {
		if (state != DeviceManager.DeviceConnState.CONNECTED) {
			statusCode = "05";
			throw new IllegalStateException("设备未连接");
		}
	}

	private WorkKeys loadedKeys() {
		WorkKeys wk = keys.get(serialNo);
		if (wk == null) {
			statusCode = "A8";
			throw new IllegalStateException("读卡器未签到");
		}
		return wk;
	}

	/** 本次交易的 8 字节随机数（交易的 KSN）：App 给的随机数在前，其余读卡器随机生成 */
	private byte[] sessionRandom(byte[] fromApp) {
		byte[] ksn = new byte[8];
		random.nextBytes(ksn);
		if (fromApp != null) {
			System.arraycopy(fromApp, 0, ksn, 0, Math.min(fromApp.length, 4));
		}
		return ksn;
	}

	/** 等到有卡出示、超时或被取消（取消、超时返回 null） */
	private Card waitForCard(long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!cancelled && state == DeviceManager.DeviceConnState.CONNECTED) {
			Card card = Card.read();
			if (card != null) {
				return card;
			}
			if (System.currentTimeMillis() > end) {
				return null;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return null;
	}
}
