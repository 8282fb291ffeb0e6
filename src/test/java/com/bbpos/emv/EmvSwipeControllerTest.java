/*
 * Drives EmvSwipeController against the stub audio-jack reader and card, waiting for the listener
 * callbacks each step should cause. setUp plugs the reader in with no card and wraps the listener
 * in a proxy that appends [method name, arguments...] to calls. await then polls that list through
 * Env.until until a matching entry appears. Entries are never removed during a test, so each await
 * must use a filter that earlier entries do not also satisfy.
 */
package com.bbpos.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.albeza.box.Env;
import com.albeza.box.stub.reader.Card;
import com.albeza.box.stub.reader.WorkKeys;
import com.bbpos.emv.EmvSwipeController.EmvSwipeControllerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

/** 音频 EMV 读卡器控制器：从检测读卡器到卡数据、报错、AudioFrameReader 的帧校验规则 */
@RunWith(RobolectricTestRunner.class)
public class EmvSwipeControllerTest {

	/**
	 * Synchronized so the proxy can append entries while await iterates under the same lock.
	 */
	private final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());
	private EmvSwipeController controller;

	@Before
	public void setUp() {
		// The reader and card stubs are static and the tests change both, so each test restarts
		// from plugged in with no card.
		AudioJackReader.plugIn();
		Card.present(null);
		EmvSwipeControllerListener listener = (EmvSwipeControllerListener) Proxy.newProxyInstance(
				EmvSwipeControllerListener.class.getClassLoader(), new Class<?>[] { EmvSwipeControllerListener.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						List<Object> call = new ArrayList<Object>();
						call.add(method.getName());
						if (args != null) {
							call.addAll(Arrays.asList(args));
						}
						calls.add(call.toArray());
						return null;
					}
				});
		controller = EmvSwipeController.getInstance(RuntimeEnvironment.getApplication(), listener);
	}

	@After
	public void tearDown() {
		// Runs after every test, passed or failed, so the controller obtained in setUp is
		// released.
		controller.release();
	}

	@Test
	public void chipTransactionFromDetectionToCardData() throws Exception {
		Card card = new Card("6222021234567890123", "2812", true, null);
		Card.present(card);
		// Fresh work keys. The controller receives them below, wrapped under the factory TMK, and
		// the test keeps them to decrypt track 2.
		WorkKeys issued = WorkKeys.generate();
		controller.startDetection();
		// The serial number reported here must reappear as the ksn in the card data.
		String ksn = (String) await("onSerialNumber", "")[1];
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		config.put("keyContent", issued.keyContent(WorkKeys.factoryTmk()));
		controller.setConfig(config);
		// Each step waits for its callback before the next command is sent.
		await("onTlvResult", "SUCCESS");
		controller.enableEmvMode(true);
		await("onSuccess", null);
		Hashtable<String, Object> sale = new Hashtable<String, Object>();
		sale.put("amount", "12.34");
		sale.put("transactionType", EmvSwipeController.TransactionType.GOODS);
		controller.startTransaction(sale);

		@SuppressWarnings("unchecked")
		Hashtable<String, String> info = (Hashtable<String, String>) await("onCardRead", "ICC")[2];
		// The masked PAN keeps the first six and last four of the 19 digits: 622202 and 0123.
		assertEquals("622202*********0123", info.get("maskedPAN"));
		assertEquals(ksn, info.get("ksn"));
		// encTrack2, decrypted with the random value sent alongside it, must equal the card's own
		// track 2.
		assertEquals(card.track2(), issued.decryptTrack(info.get("encTrack2"), info.get("random")));
		// The amount 12.34 follows the card's IC data as 9F0206 plus 000000001234, twelve digits
		// in cents.
		assertTrue(info.get("icData").startsWith(card.icData() + "9F0206000000001234"));
		await("onRequestData", "icData");
		controller.setResult(EmvSwipeController.ApprovalResult.APPROVED);
		// Approval data is checked only by its leading bytes.
		assertTrue(((String) await("onApproval", "")[1]).startsWith("8A023030"));
		controller.processTransaction();
		await("onTransactionResult", "APPROVED");
		Card.present(null);
		await("onCardRemoved", null);
	}

	@Test
	public void reportsNoReaderAndBadFrames() throws Exception {
		// Before startDetection there is no link, so a transaction is refused.
		controller.startTransaction(new Hashtable<String, Object>());
		await("onError", "COMM_LINK_UNINITIALIZED");

		AudioJackReader.unplug();
		// A short timeout lets detection with the reader unplugged fail quickly. The error message
		// arrives as the second argument.
		controller.setTimeout(500);
		controller.startDetection();
		assertEquals("no reader detected", await("onError", "TIMEOUT")[2]);

		AudioJackReader.plugIn();
		controller.startDetection();
		await("onConnected", null);
		// 三帧连着坏
		AudioJackReader.garble(3);
		// Three commands in a row, each met by a garbled frame, must together end in COMM_ERROR.
		controller.setSerialNumber("4A5C000002");
		controller.clearScreen();
		controller.pollCard();
		await("onError", "COMM_ERROR");
	}

	@Test
	public void framesAreCheckedByCrcAndLength() throws Exception {
		controller.startDetection();
		await("onConnected", null);
		// Debug mode makes the controller report each incoming frame, and each rejection, through
		// onStatus.
		controller.setDebugMode(true);
		byte[] good = body(DeviceCore.frame(DeviceCore.RSP_APPROVAL, 0, "ok".getBytes()));
		byte[] badCrc = good.clone();
		// Flipping one bit of the last byte, the CRC, spoils only the checksum.
		badCrc[badCrc.length - 1] ^= 1;
		AudioJackReader.emit(good);
		AudioJackReader.emit(badCrc);
		// Dropping the last two bytes leaves the frame shorter than its declared length.
		AudioJackReader.emit(Arrays.copyOf(good, good.length - 2));
		await("onApproval", "ok");
		// The status line shows the received frame in lowercase hex, ending in 6f6b, the bytes of
		// "ok".
		await("onStatus", "in: 570000026f6b");
		await("onStatus", "(CRC Error)");
		await("onStatus", "(Length Incorrect)");

		// 0x51 带 0x80 的帧少一字节时，按短一字节再校验一次
		byte[] tlv = { 0x10, 0, 4, '1', '2', '3', '4' };
		byte[] card = body(DeviceCore.frame(DeviceCore.RSP_CARD, 0x81, tlv));
		// Byte 3 is the low length byte (the 02 before 6f6b above), so the frame now claims one
		// byte more than it carries. The CRC is recomputed so that only the length is wrong.
		card[3]++;
		card[card.length - 1] = Crc.compute(Arrays.copyOf(card, card.length - 1));
		AudioJackReader.emit(card);
		// The 4-byte value under tag 0x10 comes out as maskedPAN.
		assertEquals("1234", ((Hashtable<?, ?>) await("onCardRead", "ICC")[2]).get("maskedPAN"));
		// 两次错帧中间有好帧，不算连续，没有 COMM_ERROR
		for (Object[] call : calls) {
			assertTrue(!call[0].equals("onError"));
		}
	}

	/** 去掉同步字，剩下读卡器线路上的帧 */
	private static byte[] body(byte[] signal) {
		return Arrays.copyOfRange(signal, AudioFrameReader.header.length, signal.length);
	}

	/** 等到监听收到 name 调用（第一个参数含 first 时才算），返回它：[名字, 参数...] */
	private Object[] await(final String name, final String first) throws Exception {
		// A one-slot array lets the anonymous Callable hand the match back out.
		final Object[][] found = new Object[1][];
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				// Iterating a synchronized list needs its lock; otherwise a concurrent add could
				// throw ConcurrentModificationException.
				synchronized (calls) {
					for (Object[] call : calls) {
						// first is matched as a substring of the first argument's string form, and
						// null accepts any call with that name.
						if (call[0].equals(name) && (first == null || String.valueOf(call[1]).contains(first))) {
							found[0] = call;
							return true;
						}
					}
				}
				return false;
			}
		});
		// Returns the earliest matching entry in arrival order.
		return found[0];
	}
}
