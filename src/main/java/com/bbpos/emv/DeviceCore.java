package com.bbpos.emv;

import android.content.Context;
import android.os.Handler;

import com.bbpos.emv.EmvSwipeController.CardEntryMode;
import com.bbpos.emv.EmvSwipeController.CardReadResult;
import com.bbpos.emv.EmvSwipeController.DisplayMessage;
import com.bbpos.emv.EmvSwipeController.EmvSwipeControllerListener;
import com.bbpos.emv.EmvSwipeController.ErrorCode;
import com.bbpos.emv.EmvSwipeController.TlvResult;
import com.bbpos.emv.EmvSwipeController.TransactionResult;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * PACKAGE ACCESS ONLY
 *
 * The protocol engine behind EmvSwipeController. Every operation becomes one command frame played
 * into the audio jack through the AudioEncoder:
 *
 *   header(56 69 B5 87) type sub lenHi lenLo payload[len] crc      crc = Crc.compute(type..payload)
 *
 * AudioFrameReader hears the reader's answers: status frames (F1 kind detail crc) go to
 * handleStatus, data frames (type sub lenHi lenLo payload crc) to the static handlePacket. Payloads
 * are TLVs (tag, 2-byte length, value as text), the tags named in TAGS. Every callback is posted to
 * the main thread and goes to the static controllerListener, so a listener swapped by getInstance
 * takes effect at once.
 *
 * Each command is answered by at least one frame; with none in time (setTimeout) the call ends
 * with onError(TIMEOUT). Before a reader has answered startDetection, operations end with
 * onError(COMM_LINK_UNINITIALIZED).
 */
final class DeviceCore {
	// commands, phone to reader
	static final int CMD_INFO = 0x10;
	static final int CMD_RESET = 0x11;
	static final int CMD_SLEEP = 0x12;
	static final int CMD_SERIAL = 0x13;
	/** sub: mode bits to switch on (MODE_*) */
	static final int CMD_MODE = 0x14;
	/** sub: START_EMV, START_READ or START_POLL; payload: transaction data */
	static final int CMD_START = 0x20;
	static final int CMD_CANCEL = 0x21;
	static final int CMD_PARAMS = 0x22;
	static final int CMD_ONLINE = 0x23;
	/** sub: ApprovalResult ordinal */
	static final int CMD_RESULT = 0x24;
	static final int CMD_PROCESS = 0x25;
	static final int CMD_CLEAR = 0x26;
	static final int CMD_CONFIG = 0x30;
	static final int CMD_CAPK = 0x31;
	/** sub: DISPLAY_* */
	static final int CMD_DISPLAY = 0x40;
	/** payload: an APDU for the chip card */
	static final int CMD_APDU = 0x60;

	static final int START_EMV = 0;
	static final int START_READ = 1;
	static final int START_POLL = 2;
	/** chip cards go through EMV up to an online request */
	static final int MODE_EMV = 1;
	/** the reader prompts the cardholder itself and reports each prompt (onDisplayMessage) */
	static final int MODE_DEVICE = 2;
	static final int DISPLAY_TEXT = 0;
	static final int DISPLAY_PROMPT = 1;
	static final int DISPLAY_MESSAGE = 2;
	static final int DISPLAY_CLEAR = 3;

	// answers, reader to phone
	static final int RSP_INFO = 0x50;
	/** sub: CardReadResult ordinal, 0x80 set when the tracks are encrypted */
	static final int RSP_CARD = 0x51;
	/** sub: TlvResult ordinal; payload: the tag in question, if any */
	static final int RSP_TLV = 0x52;
	/** sub: ENTRY_SET (payload: the mode) or ENTRY_CARD (payload: TLV of the card found) */
	static final int RSP_ENTRY = 0x53;
	/** sub: the DISPLAY_* command; payload: what the screen now shows */
	static final int RSP_SCREEN = 0x54;
	static final int RSP_DATA = 0x55;
	static final int RSP_REQUEST = 0x56;
	static final int RSP_APPROVAL = 0x57;
	/** sub: TransactionResult ordinal */
	static final int RSP_RESULT = 0x58;
	static final int RSP_CURRENCY = 0x59;
	/** payload: TLV, key number to check value */
	static final int RSP_KEYS = 0x5A;
	/** sub: APDU_CARD (payload: the card's answer) or APDU_NO_CARD */
	static final int RSP_APDU = 0x61;
	static final int ENTRY_SET = 0;
	static final int ENTRY_CARD = 1;
	static final int APDU_CARD = 0;
	static final int APDU_NO_CARD = 1;

	// status frames: kind, and the detail of each kind
	static final int STATUS_FRAME = 0xF1;
	/** detail: the command acknowledged */
	static final int STATUS_ACK = 0;
	/** detail: ErrorCode ordinal */
	static final int STATUS_ERROR = 1;
	/** detail: DisplayMessage ordinal */
	static final int STATUS_DISPLAY = 2;
	/** detail: EVENT_* */
	static final int STATUS_EVENT = 3;
	static final int EVENT_TIMEOUT = 0;
	static final int EVENT_CARD_REMOVED = 1;
	static final int EVENT_AMOUNT = 2;
	static final int EVENT_POWER_ON = 3;

	/** TLV tags and the names callers use for them (Hashtable keys in and out) */
	static final Object[][] TAGS = {
			{ 0x01, "serial" }, { 0x02, "firmware" }, { 0x04, "entryModes" },
			{ 0x10, "maskedPAN" }, { 0x11, "expiryDate" }, { 0x12, "serviceCode" }, { 0x13, "cardholderName" },
			{ 0x14, "ksn" }, { 0x15, "random" }, { 0x16, "encTrack1" }, { 0x17, "encTrack2" }, { 0x18, "encTrack3" },
			{ 0x19, "track2Length" }, { 0x1A, "icData" }, { 0x1B, "cardSeq" },
			{ 0x20, "amount" }, { 0x21, "transactionType" }, { 0x22, "startMode" }, { 0x23, "cardEntryMode" },
			{ 0x24, "timeout" }, { 0x25, "currencyCode" }, { 0x26, "keyContent" }, { 0x27, "cashbackAmount" },
			{ 0x30, "capkIndex" }, { 0x31, "rid" }, { 0x32, "modulus" }, { 0x33, "exponent" }, { 0x34, "checksum" } };

	/**
	 * TLV values and screen text are UTF-8 in both directions.
	 */
	static final Charset TEXT = Charset.forName("UTF-8");

	/** the listener every callback goes to; getInstance swaps it */
	static EmvSwipeControllerListener controllerListener;
	/** the core whose reader is live, for the static handlePacket */
	private static volatile DeviceCore current;

	private final Handler handler;
	private final AudioFrameReader reader;
	private final AudioEncoder encoder;
	/**
	 * Daemon thread, so a pending reply timeout does not keep the process alive. After release()
	 * cancels it, no further timeouts can be scheduled.
	 */
	private final Timer timer = new Timer("emv-reply", true);
	private TimerTask replyTimer;
	/**
	 * Flags are volatile because they are read on the caller's thread, the timer thread and the
	 * audio reader's thread.
	 */
	private volatile boolean connected = false;
	private volatile boolean detecting = false;
	private volatile boolean audioEnabled = true;
	private volatile boolean debug = false;
	/** how long a command waits for the reader's answer, ms */
	private volatile int timeout = 3000;

	DeviceCore(final Context context, final EmvSwipeControllerListener listener) {
		// Static: the newest core's listener receives every callback, including ones an older core
		// still posts.
		controllerListener = listener;
		handler = new Handler(context.getMainLooper());
		reader = new AudioFrameReader(this);
		encoder = new AudioEncoder(44100);
		// handlePacket reaches only this core from now on; an older core stops getting data
		// frames.
		current = this;
	}

	// ---- link ----

	void startDetection() {
		if (!audioEnabled) {
			notifyError(ErrorCode.FAIL_TO_START_AUDIO, "audio is disabled");
			return;
		}
		try {
			reader.startRecording();
		} catch (final RuntimeException e) {
			// a recorder that failed to start leaves the reader marked running: clear it
			reader.stopRecording();
			notifyError(ErrorCode.FAIL_TO_START_AUDIO, String.valueOf(e.getMessage()));
			return;
		}
		// Set before the probe so a reply timeout can tell no reader answered and stop recording.
		detecting = true;
		// Sent without linked(), since connected is still false here; the reader's RSP_INFO answer
		// sets it.
		play(frame(CMD_INFO, 0, null), timeout);
	}

	void stopDetection() {
		detecting = false;
		disarm();
		reader.stopRecording();
		// DISCONNECTED is reported only if a reader had connected; disconnect() below always
		// reports it.
		if (connected) {
			connected = false;
			post(Call.DISCONNECTED, null, null);
		}
	}

	void disconnect() {
		detecting = false;
		disarm();
		reader.stopRecording();
		connected = false;
		post(Call.DISCONNECTED, null, null);
	}

	void setAudioEnabled(final boolean enabled) {
		audioEnabled = enabled;
		if (!enabled) {
			detecting = false;
			disarm();
			reader.stopRecording();
			connected = false;
		}
		// Reported for both values. Disabling drops the link without an onDisconnected callback.
		post(Call.STATUS_CHANGED, enabled, null);
	}

	void release() {
		detecting = false;
		connected = false;
		disarm();
		// Timer.cancel is final; a later arm() catches the resulting IllegalStateException and
		// arms nothing.
		timer.cancel();
		reader.stopRecording();
		// The static reference is cleared only if no newer core has replaced it.
		if (current == this) {
			current = null;
		}
	}

	void setTimeout(final int timeoutMillis) {
		// Zero or negative values are refused, and the previous timeout stays.
		if (timeoutMillis <= 0) {
			notifyError(ErrorCode.INPUT_OUT_OF_RANGE, "timeout " + timeoutMillis);
			return;
		}
		timeout = timeoutMillis;
	}

	void setDebugMode(final boolean debug) {
		this.debug = debug;
		// Logger.enabled is shared, so this switches the frame log for every core.
		Logger.enabled = debug;
		post(Call.DEBUG_CHANGED, debug, null);
	}

	// ---- reader settings ----

	void resetDevice() {
		command(CMD_RESET, 0, null, timeout);
	}

	void sleep() {
		command(CMD_SLEEP, 0, null, timeout);
	}

	void setSerialNumber(final String serialNumber) {
		command(CMD_SERIAL, 0, text(serialNumber), timeout);
	}

	void enableDeviceMode(final boolean enable) {
		// Both mode methods use CMD_MODE. Disabling either one sends sub 0, the same frame for
		// both.
		command(CMD_MODE, enable ? MODE_DEVICE : 0, null, timeout);
	}

	void enableEmvMode(final boolean enable) {
		command(CMD_MODE, enable ? MODE_EMV : 0, null, timeout);
	}

	void setConfig(final Hashtable<String, Object> config) {
		final byte[] payload = tlv(config);
		// null means tlv() already reported an unknown key, and nothing is sent.
		if (payload != null) {
			command(CMD_CONFIG, 0, payload, timeout);
		}
	}

	/** each key: index to { RID, modulus, exponent, checksum }, all hex */
	void loadCapks(final Hashtable<Integer, String[]> capks) {
		// One CMD_CAPK frame per key, each arming a timeout that replaces the previous one.
		// Invalid entries are reported and skipped.
		for (final Map.Entry<Integer, String[]> entry : capks.entrySet()) {
			final String[] capk = entry.getValue();
			if (capk == null || capk.length < 4) {
				notifyError(ErrorCode.INPUT_INVALID, "capk " + entry.getKey());
				continue;
			}
			final Hashtable<String, Object> fields = new Hashtable<String, Object>();
			// Two uppercase hex digits, e.g. 9 → "09".
			fields.put("capkIndex", String.format("%02X", entry.getKey()));
			fields.put("rid", capk[0]);
			fields.put("modulus", capk[1]);
			fields.put("exponent", capk[2]);
			fields.put("checksum", capk[3]);
			command(CMD_CAPK, 0, tlv(fields), timeout);
		}
	}

	// ---- the reader's screen ----

	void setDisplayText(final String text) {
		command(CMD_DISPLAY, DISPLAY_TEXT, text(text), timeout);
	}

	void setPrompt(final String prompt) {
		command(CMD_DISPLAY, DISPLAY_PROMPT, text(prompt), timeout);
	}

	void setMessage(final String message) {
		command(CMD_DISPLAY, DISPLAY_MESSAGE, text(message), timeout);
	}

	void clearScreen() {
		command(CMD_DISPLAY, DISPLAY_CLEAR, null, timeout);
	}

	// ---- transactions ----

	void startTransaction(final Hashtable<String, Object> transactionData) {
		final byte[] payload = tlv(transactionData);
		if (payload != null) {
			command(CMD_START, START_EMV, payload, timeout);
		}
	}

	void startCardReading() {
		command(CMD_START, START_READ, null, timeout);
	}

	void pollCard() {
		command(CMD_START, START_POLL, null, timeout);
	}

	void cancelTransaction() {
		command(CMD_CANCEL, 0, null, timeout);
	}

	void setParams(final Hashtable<String, Object> params) {
		final byte[] payload = tlv(params);
		if (payload != null) {
			command(CMD_PARAMS, 0, payload, timeout);
		}
	}

	void startOnlineProcessing() {
		command(CMD_ONLINE, 0, null, timeout);
	}

	void setResult(final EmvSwipeController.ApprovalResult result) {
		if (result == null) {
			notifyError(ErrorCode.INPUT_INVALID, "result");
			return;
		}
		command(CMD_RESULT, result.ordinal(), null, timeout);
	}

	void processTransaction() {
		command(CMD_PROCESS, 0, null, timeout);
	}

	void clearCard() {
		command(CMD_CLEAR, 0, null, timeout);
	}

	// ---- raw access ----

	void sendCommand(final String apdu) {
		sendCommandWithTimeout(apdu, timeout);
	}

	void sendCommandWithTimeout(final String apdu, final int timeoutMillis) {
		final byte[] bytes = HexUtil.toBytes(apdu);
		if (bytes == null || bytes.length == 0) {
			notifyError(ErrorCode.INPUT_INVALID_FORMAT, String.valueOf(apdu));
			return;
		}
		// A non-positive timeout falls back to the current default.
		command(CMD_APDU, 0, bytes, timeoutMillis > 0 ? timeoutMillis : timeout);
	}

	/** rawData: a frame body in hex (type sub length payload); header and CRC are added, nothing is checked */
	void sendPacket(final String rawData) {
		final byte[] body = HexUtil.toBytes(rawData);
		if (body == null) {
			notifyError(ErrorCode.INPUT_INVALID_FORMAT, String.valueOf(rawData));
			return;
		}
		// Unlike command(), no length field is added; the caller's hex must already contain it.
		if (linked()) {
			play(signal(body), timeout);
		}
	}

	/** plays the bytes as they are, header and CRC included */
	void sendBytes(final byte[] rawData) {
		if (linked()) {
			play(rawData, timeout);
		}
	}

	// ---- from AudioFrameReader ----

	static void handlePacket(final Packet packet) {
		// The volatile is read once, so a concurrent release() cannot null it between check and
		// use.
		final DeviceCore core = current;
		if (core != null) {
			// Any data frame cancels the pending timeout, even one that answers an earlier
			// command.
			core.disarm();
			core.dispatch(packet);
		}
	}

	void handleStatus(final StatusPacket status) {
		disarm();
		// & 0xFF, so a detail byte of 0x80 or more compares as positive.
		final int detail = status.detail & 0xFF;
		switch (status.kind) {
		case STATUS_ACK:
			// The detail is the acknowledged command type. CMD_START, CMD_CANCEL and CMD_SLEEP get
			// their own callbacks; every other command gets onSuccess.
			if (detail == CMD_START) {
				post(Call.STARTED, null, null);
			} else if (detail == CMD_CANCEL) {
				post(Call.CANCELLED, null, null);
			} else if (detail == CMD_SLEEP) {
				post(Call.POWER_CHANGED, false, null);
			} else {
				post(Call.SUCCESS, null, null);
			}
			break;
		case STATUS_ERROR:
			// Codes outside ErrorCode become UNKNOWN rather than being dropped.
			final ErrorCode code = pick(ErrorCode.values(), detail);
			notifyError(code == null ? ErrorCode.UNKNOWN : code, "reported by the reader");
			break;
		case STATUS_DISPLAY:
			final DisplayMessage message = pick(DisplayMessage.values(), detail);
			// Unknown display codes are dropped without a callback.
			if (message != null) {
				post(Call.DISPLAY_MESSAGE, message, null);
			}
			break;
		case STATUS_EVENT:
			if (detail == EVENT_TIMEOUT) {
				post(Call.TIMEOUT, null, null);
			} else if (detail == EVENT_CARD_REMOVED) {
				post(Call.CARD_REMOVED, null, null);
			} else if (detail == EVENT_AMOUNT) {
				post(Call.AMOUNT_REQUESTED, null, null);
			} else if (detail == EVENT_POWER_ON) {
				post(Call.POWER_CHANGED, true, null);
			}
			break;
		default:
			break;
		}
	}

	void notifyError(final ErrorCode code, final String message) {
		post(Call.ERROR, code, message);
	}

	/** frame trace; reaches the listener as onStatus while debug mode is on */
	void log(final String message) {
		if (debug) {
			post(Call.STATUS, message, null);
		}
	}

	private void dispatch(final Packet packet) {
		final int sub = packet.sub & 0xFF;
		final String text = new String(packet.payload, TEXT);
		switch (packet.type & 0xFF) {
		case RSP_INFO:
			final Hashtable<String, String> info = fields(packet.payload);
			// Only the first INFO answer connects and reports entry modes; later ones report
			// serial and firmware again.
			if (!connected) {
				connected = true;
				detecting = false;
				post(Call.CONNECTED, null, null);
				if (info.get("entryModes") != null) {
					final List<CardEntryInfo> modes = new ArrayList<CardEntryInfo>();
					for (final String name : info.get("entryModes").split(",")) {
						// Each name must match a CardEntryMode constant exactly; valueOf throws
						// otherwise.
						final CardEntryMode mode = CardEntryMode.valueOf(name);
						modes.add(new CardEntryInfo(mode, entryName(mode)));
					}
					post(Call.CARD_ENTRY_MODES, modes, null);
				}
			}
			post(Call.SERIAL_NUMBER, info.get("serial"), null);
			post(Call.FIRMWARE_VERSION, info.get("firmware"), null);
			return;
		case RSP_CARD:
			// 0x80 only flags encrypted tracks and is masked off to get the ordinal.
			final CardReadResult read = pick(CardReadResult.values(), sub & 0x7F);
			if (read != null) {
				post(Call.CARD_READ, read, fields(packet.payload));
				return;
			}
			// Unknown codes break out and are handed over raw below.
			break;
		case RSP_TLV:
			final TlvResult tlv = pick(TlvResult.values(), sub);
			if (tlv != null) {
				// An empty payload gives onTlvResult, a non-empty one gives onTlvResultWithData.
				if (packet.payload.length == 0) {
					post(Call.TLV_RESULT, tlv, null);
				} else {
					post(Call.TLV_RESULT_WITH_DATA, tlv, text);
				}
				return;
			}
			break;
		case RSP_ENTRY:
			if (sub == ENTRY_SET) {
				post(Call.CARD_ENTRY_MODE, CardEntryMode.valueOf(text), null);
			} else {
				final Hashtable<String, String> card = fields(packet.payload);
				post(Call.CARD_ENTRY_INFO, new CardEntryInfo(CardEntryMode.valueOf(card.get("cardEntryMode")),
						card.get("maskedPAN")), null);
			}
			return;
		case RSP_SCREEN:
			post(sub == DISPLAY_MESSAGE ? Call.MESSAGE : Call.DISPLAY_CHANGED, text, null);
			return;
		case RSP_DATA:
			post(Call.DATA_UPDATED, fields(packet.payload), null);
			return;
		case RSP_REQUEST:
			post(Call.REQUEST_DATA, fields(packet.payload), null);
			return;
		case RSP_APPROVAL:
			post(Call.APPROVAL, text, null);
			return;
		case RSP_RESULT:
			final TransactionResult result = pick(TransactionResult.values(), sub);
			if (result != null) {
				post(Call.TRANSACTION_RESULT, result, null);
				// Both callbacks, in this order. onTransactionComplete also gets the raw sub byte.
				post(Call.TRANSACTION_COMPLETE, result, sub);
				return;
			}
			break;
		case RSP_CURRENCY:
			post(Call.CURRENCY_SET, text, null);
			return;
		case RSP_KEYS:
			post(Call.KEY_DATA, tags(packet.payload), null);
			return;
		case RSP_APDU:
			final String answer = HexUtil.toHex(packet.payload);
			// Success needs a card answer ending in status word 9000. sub goes along so
			// APDU_NO_CARD can be told apart.
			post(Call.COMMAND_RESULT, sub == APDU_CARD && answer.endsWith("9000"), new Object[] { answer, sub });
			return;
		default:
			break;
		}
		// an answer this SDK has no callback for (e.g. to sendPacket): hand it over raw
		final Hashtable<String, String> raw = new Hashtable<String, String>();
		raw.put("type", String.format("%02x", packet.type & 0xFF));
		raw.put("sub", String.format("%02x", sub));
		raw.put("data", HexUtil.toHex(packet.payload));
		post(Call.RESPONSE_DATA, raw, null);
	}

	// ---- sending ----

	private boolean linked() {
		if (!connected) {
			notifyError(ErrorCode.COMM_LINK_UNINITIALIZED, "no reader connected");
			return false;
		}
		return true;
	}

	private void command(final int type, final int sub, final byte[] payload, final int wait) {
		if (linked()) {
			play(frame(type, sub, payload), wait);
		}
	}

	private void play(final byte[] signal, final int wait) {
		final String out = "out: " + HexUtil.toHex(signal);
		Logger.log(out);
		log(out);
		// Armed before playing: an answer heard during playback then disarms the timer instead of
		// being followed by a fresh timeout.
		arm(wait);
		encoder.play(signal);
	}

	static byte[] frame(final int type, final int sub, final byte[] payload) {
		final int length = payload == null ? 0 : payload.length;
		final byte[] body = new byte[4 + length];
		body[0] = (byte) type;
		body[1] = (byte) sub;
		// 16-bit big-endian length, so a payload must stay under 65536 bytes.
		body[2] = (byte) (length >> 8);
		body[3] = (byte) length;
		if (length > 0) {
			System.arraycopy(payload, 0, body, 4, length);
		}
		return signal(body);
	}

	/** header + body + CRC of the body */
	private static byte[] signal(final byte[] body) {
		final byte[] signal = new byte[AudioFrameReader.header.length + body.length + 1];
		System.arraycopy(AudioFrameReader.header, 0, signal, 0, AudioFrameReader.header.length);
		System.arraycopy(body, 0, signal, AudioFrameReader.header.length, body.length);
		// CRC covers the body only, not the header.
		signal[signal.length - 1] = Crc.compute(body);
		return signal;
	}

	private synchronized void arm(final int wait) {
		// Only one reply timeout exists at a time; a new command replaces the pending one.
		if (replyTimer != null) {
			replyTimer.cancel();
		}
		replyTimer = new TimerTask() {
			@Override
			public void run() {
				replyTimedOut(this);
			}
		};
		try {
			timer.schedule(replyTimer, wait);
		} catch (final IllegalStateException released) {
			replyTimer = null;
		}
	}

	private synchronized void disarm() {
		if (replyTimer != null) {
			replyTimer.cancel();
			replyTimer = null;
		}
	}

	private void replyTimedOut(final TimerTask task) {
		synchronized (this) {
			// A task that was replaced or disarmed after it started running must not report.
			if (replyTimer != task) {
				return;
			}
			replyTimer = null;
		}
		// Detecting without a connection means this was the startDetection probe.
		if (detecting && !connected) {
			// nothing in the jack answered: stop listening
			detecting = false;
			reader.stopRecording();
			notifyError(ErrorCode.TIMEOUT, "no reader detected");
		} else {
			notifyError(ErrorCode.TIMEOUT, "no answer from the reader");
		}
	}

	// ---- TLV ----

	/** the caller's table as TLVs; an unknown key is reported (INPUT_INVALID) and gives null */
	private byte[] tlv(final Hashtable<String, Object> table) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (table == null) {
			return out.toByteArray();
		}
		// Hashtable key order is unspecified, so the TLVs go out in no fixed order.
		for (final Enumeration<String> keys = table.keys(); keys.hasMoreElements();) {
			final String key = keys.nextElement();
			final int tag = tagOf(key);
			if (tag < 0) {
				notifyError(ErrorCode.INPUT_INVALID, "unknown key " + key);
				return null;
			}
			// Each value is sent as its string form, e.g. Integer 100 → "100".
			final byte[] value = text(String.valueOf(table.get(key)));
			out.write(tag);
			out.write(value.length >> 8);
			out.write(value.length);
			out.write(value, 0, value.length);
		}
		return out.toByteArray();
	}

	/** TLVs by tag number */
	static Hashtable<Integer, String> tags(final byte[] data) {
		final Hashtable<Integer, String> out = new Hashtable<Integer, String>();
		int i = 0;
		// Parsing stops at a truncated TLV and drops the rest. A repeated tag keeps its last
		// value.
		while (i + 3 <= data.length) {
			final int tag = data[i] & 0xFF;
			final int length = (data[i + 1] & 0xFF) << 8 | data[i + 2] & 0xFF;
			if (i + 3 + length > data.length) {
				break;
			}
			out.put(tag, new String(data, i + 3, length, TEXT));
			i = i + 3 + length;
		}
		return out;
	}

	/** TLVs by name; a tag without a name keeps its number in hex */
	static Hashtable<String, String> fields(final byte[] data) {
		final Hashtable<String, String> out = new Hashtable<String, String>();
		for (final Map.Entry<Integer, String> entry : tags(data).entrySet()) {
			out.put(nameOf(entry.getKey()), entry.getValue());
		}
		return out;
	}

	static int tagOf(final String name) {
		for (final Object[] tag : TAGS) {
			if (tag[1].equals(name)) {
				return (Integer) tag[0];
			}
		}
		return -1;
	}

	private static String nameOf(final int tag) {
		for (final Object[] entry : TAGS) {
			if ((Integer) entry[0] == tag) {
				return (String) entry[1];
			}
		}
		// An unnamed tag is keyed as two lowercase hex digits, e.g. 0x40 → "40".
		return String.format("%02x", tag);
	}

	private static byte[] text(final String text) {
		return text == null ? new byte[0] : text.getBytes(TEXT);
	}

	private static String entryName(final CardEntryMode mode) {
		switch (mode) {
		case SWIPE:
			return "MSR";
		case INSERT:
			return "ICC";
		case TAP:
			return "NFC";
		default:
			return "MSR/ICC";
		}
	}

	private static <T> T pick(final T[] values, final int index) {
		// Reader codes are enum ordinals, so reordering ErrorCode, DisplayMessage, CardReadResult,
		// TlvResult or TransactionResult changes their meaning. Out of range gives null.
		return index >= 0 && index < values.length ? values[index] : null;
	}

	// ---- callbacks, on the main thread ----

	private void post(final int what, final Object a, final Object b) {
		// Runs on the main looper, in the order posted.
		handler.post(new Call(what, a, b));
	}

	/** one listener call; the listener is read when it runs */
	private static final class Call implements Runnable {
		static final int CONNECTED = 1, DISCONNECTED = 2, CARD_ENTRY_MODE = 3, CARD_ENTRY_MODES = 4, CARD_ENTRY_INFO = 5,
				STATUS_CHANGED = 6, STATUS = 7, ERROR = 8, POWER_CHANGED = 9, COMMAND_RESULT = 10, CARD_READ = 11,
				SUCCESS = 12, CANCELLED = 13, TRANSACTION_COMPLETE = 14, STARTED = 15, DATA_UPDATED = 16, MESSAGE = 17,
				DISPLAY_MESSAGE = 18, TRANSACTION_RESULT = 19, TLV_RESULT = 20, TLV_RESULT_WITH_DATA = 21,
				DEBUG_CHANGED = 22, FIRMWARE_VERSION = 23, REQUEST_DATA = 24, APPROVAL = 25, AMOUNT_REQUESTED = 26,
				RESPONSE_DATA = 27, TIMEOUT = 28, KEY_DATA = 29, CURRENCY_SET = 30, CARD_REMOVED = 31,
				DISPLAY_CHANGED = 32, SERIAL_NUMBER = 33;
		private final int what;
		private final Object a;
		private final Object b;

		Call(final int what, final Object a, final Object b) {
			this.what = what;
			this.a = a;
			this.b = b;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// Read when the call runs, so a listener set by getInstance after posting still gets
			// it. With no listener the call is dropped.
			final EmvSwipeControllerListener listener = controllerListener;
			if (listener == null) {
				return;
			}
			switch (what) {
			case CONNECTED:
				listener.onConnected();
				break;
			case DISCONNECTED:
				listener.onDisconnected();
				break;
			case CARD_ENTRY_MODE:
				listener.onCardEntryMode((CardEntryMode) a);
				break;
			case CARD_ENTRY_MODES:
				listener.onCardEntryModes((List<CardEntryInfo>) a);
				break;
			case CARD_ENTRY_INFO:
				listener.onCardEntryMode((CardEntryInfo) a);
				break;
			case STATUS_CHANGED:
				listener.onStatusChanged((Boolean) a);
				break;
			case STATUS:
				listener.onStatus((String) a);
				break;
			case ERROR:
				listener.onError((ErrorCode) a, (String) b);
				break;
			case POWER_CHANGED:
				listener.onPowerChanged((Boolean) a);
				break;
			case COMMAND_RESULT:
				final Object[] answer = (Object[]) b;
				listener.onCommandResult((Boolean) a, (String) answer[0], (Integer) answer[1]);
				break;
			case CARD_READ:
				listener.onCardRead((CardReadResult) a, (Hashtable<String, String>) b);
				break;
			case SUCCESS:
				listener.onSuccess();
				break;
			case CANCELLED:
				listener.onCancelled();
				break;
			case TRANSACTION_COMPLETE:
				final TransactionResult result = (TransactionResult) a;
				final boolean approved = result == TransactionResult.APPROVED;
				// An approved result gets an empty message; any other result gets "transaction "
				// plus its name.
				listener.onTransactionComplete(approved, result.name(), approved ? "" : "transaction " + result.name(),
						(Integer) b);
				break;
			case STARTED:
				listener.onStarted();
				break;
			case DATA_UPDATED:
				listener.onDataUpdated((Hashtable<String, String>) a);
				break;
			case MESSAGE:
				listener.onMessage((String) a);
				break;
			case DISPLAY_MESSAGE:
				listener.onDisplayMessage((DisplayMessage) a);
				break;
			case TRANSACTION_RESULT:
				listener.onTransactionResult((TransactionResult) a);
				break;
			case TLV_RESULT:
				listener.onTlvResult((TlvResult) a);
				break;
			case TLV_RESULT_WITH_DATA:
				listener.onTlvResultWithData((TlvResult) a, (String) b);
				break;
			case DEBUG_CHANGED:
				listener.onDebugChanged((Boolean) a);
				break;
			case FIRMWARE_VERSION:
				listener.onFirmwareVersion((String) a);
				break;
			case REQUEST_DATA:
				listener.onRequestData((Hashtable<String, String>) a);
				break;
			case APPROVAL:
				listener.onApproval((String) a);
				break;
			case AMOUNT_REQUESTED:
				listener.onAmountRequested();
				break;
			case RESPONSE_DATA:
				listener.onResponseData((Hashtable<String, String>) a);
				break;
			case TIMEOUT:
				listener.onTimeout();
				break;
			case KEY_DATA:
				listener.onKeyData((Hashtable<Integer, String>) a);
				break;
			case CURRENCY_SET:
				listener.onCurrencySet((String) a);
				break;
			case CARD_REMOVED:
				listener.onCardRemoved();
				break;
			case DISPLAY_CHANGED:
				listener.onDisplayChanged((String) a);
				break;
			case SERIAL_NUMBER:
				listener.onSerialNumber((String) a);
				break;
			default:
				break;
			}
		}
	}
}
