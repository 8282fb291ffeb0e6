/*
 * Tests the WisePad-family readers: M188 (tag 3) and M198 (tag 8). pickReader places a simulated
 * reader while BlueDeviceDialog is open, taps its list entry and waits until UserData's terminal
 * number equals the reader's KSN. That is the sign of binding, because event 102 comes before the
 * listener is attached. read checks the encrypted track and MAC fields of one card read. The tests
 * cover a stripe read, resending the start command to a slow reader, and a full M198 chip payment
 * through the screens that starts from the device dialog MainActivity opens. tearDown removes the
 * reader and destroys the manager.
 */
package com.albeza.box.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.albeza.box.Env;
import com.albeza.box.app.CustomApplcation;
import com.albeza.box.app.MainActivity;
import com.albeza.box.app.PaySetp1Activity;
import com.albeza.box.app.PaySetp3Activity;
import com.albeza.box.app.PaySetp4Activity;
import com.albeza.box.app.PaySetp7Activity;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.stub.Backend;
import com.albeza.box.stub.reader.Card;
import com.albeza.box.stub.reader.WisePadReader;
import com.albeza.box.stub.reader.WorkKeys;
import com.albeza.box.util.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** M188（tag 3）和 M198（tag 8）：在设备列表里选中，经蓝牙 LE 连上、读 KSN、签到装密钥、绑定，读卡 */
@RunWith(RobolectricTestRunner.class)
public class WisePadReaderTest {

	private Backend backend;
	private WisePadReader reader;
	private PayManger manager;
	private final Events events = new Events();

	@Before
	public void setUp() throws Exception {
		backend = Env.backend();
		// Offsetting by the merchant count gives each test its own phone number, such as
		// 13700001000 and then 13700001001.
		Backend.Merchant merchant = backend.addMerchant("1370000" + (1000 + backend.merchants.size()), "abc123", "M188店");
		UserData.getInstance().setPhone(merchant.phone);
		UserData.getInstance().setMerchantNo(merchant.merchantNo);
		UserData.getInstance().setTerminal_Status("false");
		Card.present(null);
	}

	@After
	public void tearDown() {
		// Either may still be null if a test failed before picking a reader.
		if (reader != null) {
			reader.remove();
		}
		if (manager != null) {
			manager.destroy();
		}
	}

	/** 商户在设备列表里点中搜到的读卡器，等到读卡器签到并绑定（绑定成功后对话框关闭，102 事件到不了后加的监听） */
	private void pickReader(String name, String address, long wakeDelay) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BlueDeviceDialog dialog = new BlueDeviceDialog(activity);
		dialog.show();
		reader = WisePadReader.place(activity, name, address);
		// How long the simulated reader waits before answering; 0 answers at once.
		reader.wakeDelay = wakeDelay;
		// Drops any binding left on this KSN, so binding has to happen again.
		backend.terminals.bound.remove(reader.ksn);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) dialog.findViewById(R.id.discoveredDeviceList);
		assertEquals(1, list.getAdapter().getCount()); // 经典蓝牙名，"-LE" 的那个不列出
		list.performItemClick(list.getChildAt(0), 0, 0);
		manager = CustomApplcation.getCustomApplcation().getPayMangerUtil().getPayManger();
		assertTrue(manager instanceof CJS3_PayManger);
		manager.addUINotifyListener(events);
		// Binding is detected through UserData rather than events, because the listener is
		// attached after the binding events.
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return reader.ksn.equals(UserData.getInstance().getTerminal_no());
			}
		});
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> read(Card card) throws Exception {
		Card.present(card);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("money", "100.00");
		map.put("md5", "100.00");
		manager.swiperCard(map);
		Map<String, String> info = (Map<String, String>) events.await(8);
		WorkKeys issued = backend.terminals.keys.get(reader.ksn);
		assertEquals(card.pan, info.get("cardNo"));
		assertEquals(reader.ksn, info.get("divNo"));
		assertEquals(card.expiry, info.get("expiryDate"));
		assertEquals(card.track2(), issued.decryptTrack(info.get("trackMsgTwo"), info.get("Div_random")));
		// Besides the MAC, mbsSeqNo must be 18 digits; unlike the other reader tests, transTime is
		// not checked here.
		assertTrue(info.get("transMac").matches("[0-9A-F]{8}"));
		assertTrue(info.get("mbsSeqNo").matches("\\d{18}"));
		return info;
	}

	@Test
	public void m188ReadsAMagneticCard() throws Exception {
		pickReader("M18800000001", "00:0B:88:00:00:01", 0);
		assertEquals(reader.ksn, events.find(6)[1]);
		// A reader that answers at once gets the start command only once.
		assertEquals(1, reader.startCommands);
		assertEquals(UserData.getInstance().getMerchantNo(), backend.terminals.bound.get(reader.ksn));
		assertTrue(manager.isDeviceConnected());
		Card card = new Card("6222021234567890128", "2612", false, "123456");
		Map<String, String> info = read(card);
		assertEquals("No", info.get("isICcard"));
		assertEquals("M188", info.get("diviDevice"));
		WorkKeys issued = backend.terminals.keys.get(reader.ksn);
		// M188 stripe reads also carry track 1, encrypted in trackMsgOne.
		assertEquals(card.track1(), issued.decryptTrack(info.get("trackMsgOne"), info.get("Div_random")));
	}

	/** 刚唤醒的读卡器 1 秒内没回应启动命令：重发一次，两次回应只算一次连上 */
	@Test
	public void startCommandIsResentToASlowReader() throws Exception {
		// With a wakeDelay of 1500 ms, longer than the 1 second wait for an answer, the command
		// goes out twice, yet connection event 13 is counted once.
		pickReader("M18800000003", "00:0B:88:00:00:03", 1500);
		assertEquals(2, reader.startCommands);
		assertEquals(1, events.count(13));
	}

	/** 收款页：选中 M198 读卡器（连上、签到、绑定），输金额，插芯片卡，签名，输密码，消费成功 */
	@Test
	@SuppressWarnings("unchecked")
	public void m198TakesAPaymentThroughTheScreens() throws Exception {
		// Prepares the merchant profile and saves it to UserData before MainActivity starts, so
		// the payment screens accept the flow.
		Backend.Merchant merchant = backend.byMerchantNo(UserData.getInstance().getMerchantNo());
		merchant.improve = true;
		UserData.getInstance().setImprove(true);
		UserData.getInstance().setCjkExtractionSwitch("1");
		UserData.getInstance().setFeeRate(merchant.feeRate);
		UserData.getInstance().setBankId("1");
		UserData.getInstance().saveUserInfo();
		Card card = new Card("6217001234567893", "3005", true, null);
		Card.present(card);
		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity opens the device dialog at start-up, so the latest dialog is the one whose
		// list this test taps.
		final ListView devices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.discoveredDeviceList);
		reader = WisePadReader.place(screen, "M19800000002", "00:0B:98:00:00:02");
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return devices.getCount() == 1;
			}
		});
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		// The dialog closing marks a successful binding; the next two asserts confirm it.
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertEquals(reader.ksn, UserData.getInstance().getTerminal_no());
		assertEquals(UserData.getInstance().getMerchantNo(), backend.terminals.bound.get(reader.ksn));
		// Clicks the view with id 8 twice and then the one with id 15; the recorded payment is
		// later checked as "88.00".
		screen.findViewById(8).performClick();
		screen.findViewById(8).performClick();
		screen.findViewById(15).performClick();
		screen = next(screen, PaySetp1Activity.class);
		screen = next(screen, PaySetp3Activity.class);
		// The card data read by the reader reaches PaySetp3Activity through the intent extra
		// "cardinfo".
		Map<String, String> info = (Map<String, String>) screen.getIntent().getExtras().getSerializable("cardinfo");
		assertEquals(card.pan, info.get("cardNo"));
		assertEquals(reader.ksn, info.get("divNo"));
		assertEquals("M198", info.get("diviDevice"));
		assertEquals("Yes", info.get("isICcard"));
		assertEquals("001", info.get("seq"));
		assertEquals(card.icData(), info.get("icMsg"));
		WorkKeys issued = backend.terminals.keys.get(reader.ksn);
		assertEquals(card.track2(), issued.decryptTrack(info.get("trackMsgTwo"), info.get("Div_random")));
		assertTrue(info.get("transMac").matches("[0-9A-F]{8}"));
		View pad = ((RelativeLayout) screen.findViewById(R.id.write_user_name_space)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Draws three zig-zag strokes at y = 100, 160 and 220, each with 18 moves from x=60 to
		// x=400.
		for (int y = 100; y <= 220; y += 60) {
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, y, 0));
			for (int x = 60; x <= 400; x += 20) {
				pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + (x % 40), 0));
			}
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 400, y, 0));
		}
		screen.findViewById(R.id.btn_next).performClick();
		screen = next(screen, PaySetp4Activity.class);
		// Unlike the audio-reader test, no digit views are clicked on PaySetp4Activity before
		// going on.
		screen.findViewById(R.id.btn_next).performClick();
		next(screen, PaySetp7Activity.class);
		Backend.Payment payment = backend.payments.get(backend.payments.size() - 1);
		assertTrue(payment.success);
		assertEquals("88.00", payment.amount);
		assertEquals(card.pan, payment.cardNo);
		assertEquals(reader.ksn, payment.terminalNo);
	}

	/** 等上一屏启动的下一个界面并打开它 */
	private static Activity next(final Activity current, final Class<? extends Activity> type) throws Exception {
		// Pops and skips any started screen that is not of the wanted type, then builds the
		// matching one from its intent and returns it.
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(current).peekNextStartedActivity();
				if (next != null && !next.getComponent().getClassName().equals(type.getName())) {
					shadowOf(current).getNextStartedActivity();
					return false;
				}
				return next != null;
			}
		});
		return Robolectric.buildActivity(type, shadowOf(current).getNextStartedActivity()).setup().get();
	}
}
