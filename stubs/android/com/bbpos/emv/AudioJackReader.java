// Stand-in for the audio-jack EMV card reader itself (a simulated device, not SDK code): it hears the
// command frames the phone plays (AudioEncoder), answers each one, and sends its answers back over the
// line (AudioDecoder). Everything it returns is computed from the card presented to it
// (com.albeza.box.stub.reader.Card) and from the working keys loaded into it (setConfig keyContent).
// A run or test can pull it out of the jack (unplug), put it back (plugIn) and add line noise (garble).
package com.bbpos.emv;

import com.albeza.box.stub.reader.Card;
import com.albeza.box.stub.reader.WorkKeys;
import com.bbpos.emv.EmvSwipeController.CardEntryMode;
import com.bbpos.emv.EmvSwipeController.CardReadResult;
import com.bbpos.emv.EmvSwipeController.DisplayMessage;
import com.bbpos.emv.EmvSwipeController.ErrorCode;
import com.bbpos.emv.EmvSwipeController.TlvResult;
import com.bbpos.emv.EmvSwipeController.TransactionResult;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

public final class AudioJackReader {

	private static final int SAMPLE_RATE = 44100;
	// 交易阶段
	private static final int IDLE = 0;
	private static final int WAIT_AMOUNT = 1;
	private static final int WAIT_CARD = 2;
	private static final int WAIT_HOST = 3;
	private static final int WAIT_PROCESS = 4;
	private static final int CARD_IN = 5;

	private static final Object LOCK = new Object();
	private static final LinkedList<byte[]> outbox = new LinkedList<byte[]>();
	private static boolean plugged = true;
	private static int garble;

	// 断电不丢的设置
	private static String serial = "4A5C000001";
	private static WorkKeys keys;
	private static String currency = "156";
	private static CardEntryMode entry = CardEntryMode.SWIPE_OR_INSERT;
	private static final Hashtable<String, String> capks = new Hashtable<String, String>();
	// 上电后的状态
	private static int modes;
	private static boolean asleep;
	private static String line1 = "";
	private static String line2 = "";
	private static int phase = IDLE;
	private static long clock;
	private static long deadline;
	private static boolean emv;
	private static CardEntryMode mode;
	private static int waitSeconds;
	private static Hashtable<String, String> data = new Hashtable<String, String>();
	private static Card card;
	private static String random;
	private static boolean approved;

	private AudioJackReader() {
	}

	/** 插上读卡器（重新上电：交易状态清空，序列号、密钥等设置还在） */
	public static void plugIn() {
		synchronized (LOCK) {
			plugged = true;
			powerOff();
		}
	}

	/** 拔出读卡器：手机那头再听不到它，它也听不到手机 */
	public static void unplug() {
		synchronized (LOCK) {
			plugged = false;
			powerOff();
		}
	}

	/** 线路噪声：读卡器接下来发出的 frames 帧各错一位 */
	public static void garble(int frames) {
		synchronized (LOCK) {
			garble = frames;
		}
	}

	private static void powerOff() {
		outbox.clear();
		garble = 0;
		modes = 0;
		asleep = false;
		line1 = "";
		line2 = "";
		phase = IDLE;
		data = new Hashtable<String, String>();
	}

	// ---- 线路 ----

	/** 手机播出的一段信号（AudioEncoder） */
	static void hear(byte[] signal) {
		synchronized (LOCK) {
			if (!plugged || signal.length < 9) {
				return;
			}
			for (int i = 0; i < AudioFrameReader.header.length; i++) {
				if (signal[i] != AudioFrameReader.header[i]) {
					return;
				}
			}
			byte[] body = new byte[signal.length - 5];
			System.arraycopy(signal, 4, body, 0, body.length);
			if (Crc.compute(body) != signal[signal.length - 1]) {
				error(ErrorCode.CRC_ERROR);
				return;
			}
			int length = (body[2] & 0xFF) << 8 | body[3] & 0xFF;
			if (body.length != 4 + length) {
				error(ErrorCode.INPUT_INVALID);
				return;
			}
			byte[] payload = new byte[length];
			System.arraycopy(body, 4, payload, 0, length);
			if (asleep) {
				asleep = false;
				status(DeviceCore.STATUS_EVENT, DeviceCore.EVENT_POWER_ON);
			}
			handle(body[0] & 0xFF, body[1] & 0xFF, payload);
		}
	}

	/** 读卡器发出的下一帧（AudioDecoder 取），没有则为 null */
	static byte[] next() {
		synchronized (LOCK) {
			if (!plugged || outbox.isEmpty()) {
				return null;
			}
			byte[] frame = outbox.removeFirst();
			if (garble > 0) {
				garble--;
				frame[frame.length / 2] ^= 0x10;
			}
			return frame;
		}
	}

	/** 原样放一帧到线路上（从类型字节起，含 CRC），测试用来发坏帧 */
	static void emit(byte[] frame) {
		synchronized (LOCK) {
			outbox.add(frame);
		}
	}

	/** 时间走过 samples 个采样：等卡、等金额超时，拔卡 */
	static void tick(int samples) {
		synchronized (LOCK) {
			if (!plugged) {
				return;
			}
			clock += samples;
			Card presented = phase == WAIT_CARD ? Card.read() : Card.presented();
			if (phase == WAIT_CARD && presented != null) {
				read(presented);
			} else if ((phase == WAIT_CARD || phase == WAIT_AMOUNT) && clock > deadline) {
				phase = IDLE;
				status(DeviceCore.STATUS_EVENT, DeviceCore.EVENT_TIMEOUT);
			} else if ((phase == WAIT_HOST || phase == WAIT_PROCESS) && presented != card) {
				phase = IDLE;
				send(DeviceCore.RSP_RESULT, TransactionResult.ICC_CARD_REMOVED.ordinal(), null);
				status(DeviceCore.STATUS_EVENT, DeviceCore.EVENT_CARD_REMOVED);
			} else if (phase == CARD_IN && presented != card) {
				phase = IDLE;
				status(DeviceCore.STATUS_EVENT, DeviceCore.EVENT_CARD_REMOVED);
			}
		}
	}

	// ---- 命令 ----

	private static void handle(int type, int sub, byte[] payload) {
		boolean busy = phase != IDLE && phase != CARD_IN;
		if (busy && (type == DeviceCore.CMD_START || type == DeviceCore.CMD_CONFIG || type == DeviceCore.CMD_CAPK
				|| type == DeviceCore.CMD_MODE || type == DeviceCore.CMD_SERIAL || type == DeviceCore.CMD_SLEEP)) {
			error(ErrorCode.DEVICE_BUSY);
			return;
		}
		Hashtable<String, String> in = DeviceCore.fields(payload);
		String text = new String(payload, DeviceCore.TEXT);
		switch (type) {
		case DeviceCore.CMD_INFO:
			info();
			break;
		case DeviceCore.CMD_RESET:
			powerOff();
			ack(type);
			break;
		case DeviceCore.CMD_SLEEP:
			phase = IDLE;
			asleep = true;
			ack(type);
			break;
		case DeviceCore.CMD_SERIAL:
			if (text.isEmpty()) {
				error(ErrorCode.INPUT_INVALID);
			} else {
				serial = text;
				info();
			}
			break;
		case DeviceCore.CMD_MODE:
			modes |= sub;
			ack(type);
			break;
		case DeviceCore.CMD_START:
			start(sub, in);
			break;
		case DeviceCore.CMD_CANCEL:
			phase = phase == WAIT_HOST || phase == WAIT_PROCESS ? CARD_IN : phase == CARD_IN ? CARD_IN : IDLE;
			ack(type);
			break;
		case DeviceCore.CMD_PARAMS:
			params(in);
			break;
		case DeviceCore.CMD_ONLINE:
			if (phase != WAIT_HOST) {
				error(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE);
				break;
			}
			ack(type);
			prompt(DisplayMessage.AUTHORISING);
			break;
		case DeviceCore.CMD_RESULT:
			result(sub == 0);
			break;
		case DeviceCore.CMD_PROCESS:
			process();
			break;
		case DeviceCore.CMD_CLEAR:
			random = null;
			data = new Hashtable<String, String>();
			ack(type);
			break;
		case DeviceCore.CMD_CONFIG:
			config(in);
			break;
		case DeviceCore.CMD_CAPK:
			capk(in);
			break;
		case DeviceCore.CMD_DISPLAY:
			display(sub, text);
			break;
		case DeviceCore.CMD_APDU:
			apdu(payload);
			break;
		default:
			error(ErrorCode.CMD_NOT_AVAILABLE);
			break;
		}
	}

	private static void info() {
		Hashtable<String, String> info = new Hashtable<String, String>();
		info.put("serial", serial);
		info.put("firmware", "2.1.0");
		info.put("entryModes", "SWIPE,INSERT,SWIPE_OR_INSERT");
		send(DeviceCore.RSP_INFO, 0, tlv(info));
	}

	private static void start(int sub, Hashtable<String, String> in) {
		if (sub == DeviceCore.START_POLL) {
			Card presented = Card.presented();
			if (presented == null) {
				send(DeviceCore.RSP_CARD, CardReadResult.NONE.ordinal(), null);
			} else {
				Hashtable<String, String> found = new Hashtable<String, String>();
				found.put("cardEntryMode", presented.chip ? "INSERT" : "SWIPE");
				found.put("maskedPAN", mask(presented.pan));
				send(DeviceCore.RSP_ENTRY, DeviceCore.ENTRY_CARD, tlv(found));
			}
			return;
		}
		CardEntryMode wanted = entry;
		int seconds = 30;
		try {
			if (in.get("cardEntryMode") != null) {
				wanted = CardEntryMode.valueOf(in.get("cardEntryMode"));
			}
			if (in.get("timeout") != null) {
				seconds = Integer.parseInt(in.get("timeout"));
			}
		} catch (IllegalArgumentException e) {
			wanted = null;
		}
		// 没有非接读卡模块
		if (wanted == null || wanted == CardEntryMode.TAP || seconds <= 0
				|| (in.get("amount") != null && cents(in.get("amount")) == null)) {
			error(ErrorCode.INPUT_INVALID);
			return;
		}
		data = in;
		mode = wanted;
		waitSeconds = seconds;
		emv = sub == DeviceCore.START_EMV && (modes & DeviceCore.MODE_EMV) != 0;
		ack(DeviceCore.CMD_START);
		deadline = clock + (long) seconds * SAMPLE_RATE;
		if (sub == DeviceCore.START_EMV && in.get("amount") == null) {
			phase = WAIT_AMOUNT;
			status(DeviceCore.STATUS_EVENT, DeviceCore.EVENT_AMOUNT);
			prompt(DisplayMessage.ENTER_AMOUNT);
		} else {
			waitCard();
		}
	}

	private static void waitCard() {
		phase = WAIT_CARD;
		deadline = clock + (long) waitSeconds * SAMPLE_RATE;
		prompt(mode == CardEntryMode.INSERT ? DisplayMessage.INSERT_CARD
				: mode == CardEntryMode.SWIPE ? DisplayMessage.USE_MAG_STRIPE : DisplayMessage.INSERT_OR_SWIPE_CARD);
	}

	private static void params(Hashtable<String, String> in) {
		if (in.get("amount") != null && cents(in.get("amount")) == null) {
			error(ErrorCode.INPUT_INVALID);
			return;
		}
		data.putAll(in);
		send(DeviceCore.RSP_DATA, 0, tlv(data));
		if (phase == WAIT_AMOUNT && data.get("amount") != null) {
			waitCard();
		}
	}

	/** 读卡：卡号、有效期、磁道（用 TDK 按随机数加密）、芯片卡的 55 域 */
	private static void read(Card presented) {
		card = presented;
		byte[] r = new byte[8];
		new SecureRandom().nextBytes(r);
		random = WorkKeys.hex(r);
		String track2 = presented.track2();
		Hashtable<String, String> info = new Hashtable<String, String>();
		info.put("maskedPAN", mask(presented.pan));
		info.put("expiryDate", presented.expiry);
		info.put("serviceCode", track2.substring(track2.indexOf('=') + 5, track2.indexOf('=') + 8));
		info.put("cardholderName", presented.track1().split("\\^")[1]);
		info.put("ksn", serial);
		info.put("random", random);
		info.put("track2Length", String.valueOf(track2.length()));
		if (keys != null) {
			info.put("encTrack1", keys.encryptTrack(presented.track1(), random));
			info.put("encTrack2", keys.encryptTrack(track2, random));
			info.put("encTrack3", keys.encryptTrack(presented.track3(), random));
		}
		if (presented.chip) {
			String amount = data.get("amount") == null ? "" : "9F0206" + cents(data.get("amount"));
			info.put("icData", presented.icData() + amount + "9F3704" + random.substring(0, 8));
			info.put("cardSeq", presented.sequence());
		}
		CardReadResult result = presented.chip ? CardReadResult.ICC : CardReadResult.MCR;
		send(DeviceCore.RSP_CARD, result.ordinal() | (keys != null ? 0x80 : 0), tlv(info));
		if (presented.chip && emv) {
			// 联机请求：ARQC 在 55 域里
			Hashtable<String, String> request = new Hashtable<String, String>();
			for (String name : new String[] { "icData", "maskedPAN", "ksn", "random", "encTrack2" }) {
				if (info.get(name) != null) {
					request.put(name, info.get(name));
				}
			}
			request.put("amount", data.get("amount"));
			phase = WAIT_HOST;
			prompt(DisplayMessage.ONLINE_REQUIRED);
			send(DeviceCore.RSP_REQUEST, 0, tlv(request));
		} else if (presented.chip) {
			phase = CARD_IN;
			prompt(DisplayMessage.REMOVE_CARD);
		} else {
			phase = IDLE;
		}
	}

	/** 后台的结果：卡片第二次生成应用密文，批准为 TC，拒绝为 AAC */
	private static void result(boolean ok) {
		if (phase != WAIT_HOST) {
			error(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE);
			return;
		}
		approved = ok;
		String cryptogram = WorkKeys.hex(md5(card.pan + data.get("amount") + (ok ? "TC" : "AAC") + random)).substring(0, 16);
		phase = WAIT_PROCESS;
		send(DeviceCore.RSP_APPROVAL, 0, (("8A02" + (ok ? "3030" : "3035")) + "9F2608" + cryptogram).getBytes(DeviceCore.TEXT));
	}

	/** 完成交易；没等到后台结果就完成的，卡片脱机拒绝 */
	private static void process() {
		if (phase == WAIT_HOST) {
			approved = false;
		} else if (phase != WAIT_PROCESS) {
			error(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE);
			return;
		}
		phase = CARD_IN;
		send(DeviceCore.RSP_RESULT, (approved ? TransactionResult.APPROVED : TransactionResult.DECLINED).ordinal(), null);
		prompt(approved ? DisplayMessage.APPROVED : DisplayMessage.DECLINED);
		prompt(DisplayMessage.REMOVE_CARD);
	}

	private static void config(Hashtable<String, String> in) {
		for (Map.Entry<String, String> item : in.entrySet()) {
			String name = item.getKey();
			String value = item.getValue();
			if (name.equals("cardEntryMode")) {
				CardEntryMode set = null;
				try {
					set = CardEntryMode.valueOf(value);
				} catch (IllegalArgumentException e) {
					// 下面按不对处理
				}
				if (set == null || set == CardEntryMode.TAP) {
					send(DeviceCore.RSP_TLV, TlvResult.TLV_INCORRECT.ordinal(), name.getBytes(DeviceCore.TEXT));
					return;
				}
				entry = set;
				send(DeviceCore.RSP_ENTRY, DeviceCore.ENTRY_SET, value.getBytes(DeviceCore.TEXT));
			} else if (name.equals("currencyCode")) {
				if (!value.matches("[0-9]{3}")) {
					send(DeviceCore.RSP_TLV, TlvResult.LENGTH_INCORRECT.ordinal(), name.getBytes(DeviceCore.TEXT));
					return;
				}
				currency = value;
				send(DeviceCore.RSP_CURRENCY, 0, currency.getBytes(DeviceCore.TEXT));
			} else if (name.equals("keyContent")) {
				WorkKeys loaded = WorkKeys.load(WorkKeys.factoryTmk(), value);
				if (loaded == null) {
					send(DeviceCore.RSP_TLV, TlvResult.TLV_INCORRECT.ordinal(), name.getBytes(DeviceCore.TEXT));
					return;
				}
				keys = loaded;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[][] all = { keys.pinKey, keys.macKey, keys.trackKey };
				for (int i = 0; i < all.length; i++) {
					put(out, i + 1, WorkKeys.checkValue(all[i]));
				}
				send(DeviceCore.RSP_KEYS, 0, out.toByteArray());
			} else if (!name.equals("timeout")) {
				send(DeviceCore.RSP_TLV, TlvResult.TAG_INCORRECT.ordinal(), name.getBytes(DeviceCore.TEXT));
				return;
			}
		}
		send(DeviceCore.RSP_TLV, TlvResult.SUCCESS.ordinal(), null);
	}

	/** CA 公钥：校验和 = SHA-1(RID + 索引 + 模 + 指数) */
	private static void capk(Hashtable<String, String> in) {
		String index = in.get("capkIndex");
		try {
			String sum = in.get("rid") + index + in.get("modulus") + in.get("exponent");
			String checksum = WorkKeys.hex(MessageDigest.getInstance("SHA-1").digest(WorkKeys.bytes(sum)));
			if (!checksum.equalsIgnoreCase(in.get("checksum"))) {
				send(DeviceCore.RSP_TLV, TlvResult.TLV_INCORRECT.ordinal(), String.valueOf(index).getBytes(DeviceCore.TEXT));
				return;
			}
		} catch (Exception e) {
			send(DeviceCore.RSP_TLV, TlvResult.TLV_INCORRECT.ordinal(), String.valueOf(index).getBytes(DeviceCore.TEXT));
			return;
		}
		capks.put(in.get("rid") + index, in.get("modulus"));
		send(DeviceCore.RSP_TLV, TlvResult.SUCCESS.ordinal(), null);
	}

	/** 两行、每行 16 个字的屏 */
	private static void display(int sub, String text) {
		if (sub == DeviceCore.DISPLAY_TEXT) {
			line1 = cut(text, 0);
		} else if (sub == DeviceCore.DISPLAY_PROMPT) {
			line2 = cut(text, 0);
		} else if (sub == DeviceCore.DISPLAY_MESSAGE) {
			line1 = cut(text, 0);
			line2 = cut(text, 16);
		} else {
			line1 = "";
			line2 = "";
		}
		String screen = line2.isEmpty() ? line1 : line1 + "\n" + line2;
		send(DeviceCore.RSP_SCREEN, sub, screen.getBytes(DeviceCore.TEXT));
	}

	/** 插着的芯片卡回答 APDU：选银联应用、读记录（二磁道等效数据），别的指令不支持 */
	private static void apdu(byte[] command) {
		Card presented = Card.presented();
		if (presented == null || !presented.chip) {
			send(DeviceCore.RSP_APDU, DeviceCore.APDU_NO_CARD, null);
			return;
		}
		String hex = WorkKeys.hex(command);
		String answer;
		if (hex.startsWith("00A404")) {
			answer = hex.length() > 10 && hex.substring(10).startsWith("A000000333") ? "9000" : "6A82";
		} else if (hex.startsWith("00B2")) {
			String track2 = presented.track2().replace('=', 'D');
			if (track2.length() % 2 != 0) {
				track2 = track2 + "F";
			}
			String tag57 = "57" + String.format("%02X", track2.length() / 2) + track2;
			answer = "70" + String.format("%02X", tag57.length() / 2) + tag57 + "9000";
		} else {
			answer = "6D00";
		}
		send(DeviceCore.RSP_APDU, DeviceCore.APDU_CARD, WorkKeys.bytes(answer));
	}

	private static void prompt(DisplayMessage message) {
		if ((modes & DeviceCore.MODE_DEVICE) != 0) {
			status(DeviceCore.STATUS_DISPLAY, message.ordinal());
		}
	}

	// ---- 发出的帧 ----

	private static void ack(int command) {
		status(DeviceCore.STATUS_ACK, command);
	}

	private static void error(ErrorCode code) {
		status(DeviceCore.STATUS_ERROR, code.ordinal());
	}

	private static void status(int kind, int detail) {
		byte[] frame = { (byte) DeviceCore.STATUS_FRAME, (byte) kind, (byte) detail, 0 };
		frame[3] = Crc.compute(new byte[] { frame[0], frame[1], frame[2] });
		outbox.add(frame);
	}

	private static void send(int type, int sub, byte[] payload) {
		byte[] signal = DeviceCore.frame(type, sub, payload);
		byte[] frame = new byte[signal.length - AudioFrameReader.header.length];
		System.arraycopy(signal, AudioFrameReader.header.length, frame, 0, frame.length);
		outbox.add(frame);
	}

	private static byte[] tlv(Hashtable<String, String> fields) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			put(out, DeviceCore.tagOf(field.getKey()), field.getValue());
		}
		return out.toByteArray();
	}

	private static void put(ByteArrayOutputStream out, int tag, String value) {
		byte[] bytes = value.getBytes(DeviceCore.TEXT);
		out.write(tag);
		out.write(bytes.length >> 8);
		out.write(bytes.length);
		out.write(bytes, 0, bytes.length);
	}

	/** 金额（元）转 12 位分，不是金额则为 null */
	private static String cents(String amount) {
		try {
			BigDecimal value = new BigDecimal(amount).movePointRight(2);
			if (value.signum() < 0) {
				return null;
			}
			return String.format("%012d", value.longValueExact());
		} catch (ArithmeticException e) {
			return null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String mask(String pan) {
		StringBuilder out = new StringBuilder(pan.substring(0, 6));
		for (int i = 10; i < pan.length(); i++) {
			out.append('*');
		}
		return out.append(pan.substring(pan.length() - 4)).toString();
	}

	private static String cut(String text, int from) {
		if (text.length() <= from) {
			return "";
		}
		return text.substring(from, Math.min(text.length(), from + 16));
	}

	private static byte[] md5(String text) {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes(DeviceCore.TEXT));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
