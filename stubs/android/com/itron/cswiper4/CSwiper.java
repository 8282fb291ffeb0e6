// Stand-in for the Itron audio-jack reader SDK (CSwiper): the reader controller, a simulated audio-jack reader.
package com.itron.cswiper4;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.albeza.box.stub.reader.Card;
import com.albeza.box.stub.reader.WorkKeys;
import com.itron.protol.android.TransactionInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;

/**
 * 音频刷卡器控制（单例）。
 * 模拟的刷卡器插在耳机口上：插着与否看耳机插拔的粘性广播（ACTION_HEADSET_PLUG，state=1 为插入）；
 * 它的 KSN 由系统属性 reader.itron.ksn 给出；签到写入的工作密钥存在刷卡器里（删除控制对象后仍在）；
 * 读卡时读 Card.read() 那张卡，磁道用磁道密钥加密，MAC 用 MAC 密钥计算。
 */
public class CSwiper {
	public static final String DEFAULT_KSN = "FFFF9876543210E00006";

	private static CSwiper instance;
	/** 刷卡器里的工作密钥，签到前为 null */
	private static WorkKeys keys;

	private Context context;
	private CSwiperStateChangedListener listener;
	private final Object lock = new Object();
	private boolean running;
	private boolean cancelled;
	private boolean stopped;

	private CSwiper(Context context, CSwiperStateChangedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * 取得刷卡器对象；已有对象时换用新的监听
	 */
	public static synchronized CSwiper GetInstance(Context context,
			CSwiperStateChangedListener listener) {
		if (instance == null) {
			instance = new CSwiper(context, listener);
		} else {
			instance.context = context;
			instance.listener = listener;
		}
		return instance;
	}

	/** 耳机口上是否插着刷卡器 */
	private boolean plugged() {
		Intent plug = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		return plug != null && plug.getIntExtra("state", 0) == 1;
	}

	/**
	 * 读取设备KSN；没插刷卡器时返回 null
	 */
	public String getKSN() {
		return plugged() ? System.getProperty("reader.itron.ksn", DEFAULT_KSN) : null;
	}

	/**
	 * 写入签到得到的工作密钥（keyContent，120 个十六进制字符，用出厂主密钥解出并核对校验值）
	 *
	 * @return 写入成功
	 */
	public boolean updateWorkKey(String keyContent) {
		WorkKeys loaded = WorkKeys.load(WorkKeys.factoryTmk(), keyContent);
		if (loaded == null || !plugged()) {
			return false;
		}
		keys = loaded;
		return true;
	}

	/**
	 * 开始刷卡/插卡交易：等卡（最多 timeout 秒），读完回调 onDecodeCompleted；调用方线程上执行到结束
	 *
	 * @param transType 交易类型
	 * @param flags 4字节标志位
	 * @param random 随机数
	 * @param amount 金额（元）
	 * @param extraData 附加数据
	 * @param timeout 超时（秒）
	 * @param info 交易信息
	 */
	public void statEmvSwiper(byte transType, byte[] flags, byte[] random,
			String amount, byte[] extraData, int timeout, TransactionInfo info) {
		CSwiperStateChangedListener l = listener;
		if (!plugged()) {
			l.onNoDeviceDetected();
			return;
		}
		if (keys == null) {
			l.onError(1, "设备未签到");
			return;
		}
		synchronized (lock) {
			if (running) {
				throw new IllegalStateException("busy");
			}
			running = true;
			cancelled = false;
			stopped = false;
		}
		try {
			l.onWaitingForCardSwipe();
			long end = System.currentTimeMillis() + timeout * 1000L;
			Card card;
			synchronized (lock) {
				while ((card = Card.read()) == null && !cancelled && !stopped
						&& System.currentTimeMillis() < end) {
					lock.wait(50);
				}
			}
			if (cancelled) {
				l.onInterrupted();
			} else if (card == null && !stopped) {
				l.onTimeout();
			} else if (card != null) {
				decode(l, card, amount, info);
			}
		} catch (InterruptedException e) {
			l.onInterrupted();
		} finally {
			synchronized (lock) {
				running = false;
			}
		}
	}

	/** 由出示的卡和密钥算出读卡结果 */
	private void decode(CSwiperStateChangedListener l, Card card, String amount, TransactionInfo info) {
		if (card.chip) {
			l.EmvOperationWaitiing();
		}
		byte[] r = new byte[8];
		new SecureRandom().nextBytes(r);
		String randomNumber = WorkKeys.hex(r);
		// 芯片卡给等效二磁道，磁条卡给二、三磁道；一并加密
		String track2 = card.track2();
		String track3 = card.chip ? "" : card.track3();
		String encTracks = keys.encryptTrack(track2 + track3, randomNumber);
		String ksn = getKSN();
		String mac = keys.mac((ksn + encTracks + randomNumber + amount).getBytes());
		String masked = card.pan.substring(0, 6) + "******" + card.pan.substring(card.pan.length() - 4);
		byte[] seq = null;
		byte[] ic55 = null;
		if (card.chip) {
			seq = WorkKeys.bytes(card.sequence().substring(1));
			String fen = new BigDecimal(amount).movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
			ic55 = WorkKeys.bytes(card.icData() + "9F0206" + String.format("%12s", fen).replace(' ', '0')
					+ "9A03" + info.getDateTime().getDateTime() + "5F2A02" + info.getCurrencyCode().getCode());
		}
		l.onDecodeCompleted("00", ksn, encTracks, 0, track2.length(), track3.length(), randomNumber,
				masked, card.pan, card.expiry, "", mac, card.chip ? 1 : 0, seq, ic55);
	}

	/**
	 * 取消上一条指令：等卡中的交易回调 onInterrupted
	 */
	public void Cancellastcmd() {
		synchronized (lock) {
			cancelled = running;
			lock.notifyAll();
		}
	}

	/**
	 * 停止刷卡器：等卡中的交易不再回调
	 */
	public void stopCSwiper() {
		synchronized (lock) {
			stopped = true;
			lock.notifyAll();
		}
	}

	/**
	 * 释放刷卡器
	 */
	public void deleteCSwiper() {
		stopCSwiper();
		synchronized (CSwiper.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}
