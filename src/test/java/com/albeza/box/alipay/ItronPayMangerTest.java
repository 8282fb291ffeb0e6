/*
 * Drives the audio-jack card reader (tag 6) end to end against the test backend. setUp gives each
 * test a new merchant and KSN, creates the tag-6 manager and attaches a listener that records
 * every notification and starts sign-in (doTask(100)) as soon as event 6 delivers the KSN. signIn
 * then simulates plugging in the reader and waits for event 102 and for issued keys. The tests pay
 * through the payment screens, read stripe and chip cards, cancel while waiting for a card, and
 * cover an unplugged reader and a sign-in with mismatching keys. tearDown undoes the system
 * properties, the presented card and the connection.
 */
package com.albeza.box.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
import com.albeza.box.stub.reader.WorkKeys;
import com.albeza.box.util.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** 音频刷卡器（tag 6）：插上、选用、读 KSN、签到绑定后经收款界面收款；读卡、取消、没插、签到失败 */
@RunWith(RobolectricTestRunner.class)
public class ItronPayMangerTest {

	/**
	 * Static so that it keeps counting across tests. For example, the first test gets KSN
	 * "FFFF98765432100" + "10001" and phone "13900006001", the second "…10002" and "…6002", so no
	 * binding or merchant is reused.
	 */
	private static int seq;
	private Backend backend;
	private Backend.Merchant merchant;
	private String ksn;
	private PayMangerUtil util;
	private PayManger manger;
	private Activity current;
	/**
	 * Every what code in arrival order. objects keeps only the latest obj per code, so a repeated
	 * code overwrites the earlier payload.
	 */
	private final List<Integer> events = new ArrayList<Integer>();
	private final Map<Integer, Object> objects = new HashMap<Integer, Object>();

	@Before
	public void setUp() throws Exception {
		backend = Env.backend();
		seq++;
		ksn = "FFFF98765432100" + (10000 + seq);
		// Published as a system property, which tearDown clears.
		System.setProperty("reader.itron.ksn", ksn);
		String phone = "1390000" + (6000 + seq);
		merchant = backend.addMerchant(phone, "abc123", "音频店");
		merchant.improve = true;
		Env.signedIn(merchant);
		// 没有界面传 tag 6：公开调用 createPayManger(6) 是音频刷卡器的起点
		util = CustomApplcation.getCustomApplcation().getPayMangerUtil();
		util.createPayManger(6);
		manger = util.getPayManger();
		manger.addUINotifyListener(new UINotifyListener() {
			@Override
			public void onUINotify(int what, Object obj) {
				events.add(what);
				objects.put(what, obj);
				// 和连接设备的界面一样：拿到 KSN 后签到
				if (what == 6) {
					manger.doTask(100);
				}
			}
		});
	}

	@After
	public void tearDown() {
		// Clears both properties, removes the presented card and stops the connection before the
		// manager utility is destroyed.
		System.clearProperty("reader.tmk");
		System.clearProperty("reader.itron.ksn");
		Card.present(null);
		manger.stopConnectionDevice();
		util.destroy();
	}

	private void plug(int state) {
		// Sends a sticky headset-plug broadcast; state 1 means plugged in and 0 means unplugged,
		// so receivers registered later still see the current state.
		CustomApplcation.getCustomApplcation().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
	}

	private void await(final int what) throws Exception {
		// events is only cleared by swipe and one test, so this also passes for an event that
		// arrived earlier.
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return events.contains(what);
			}
		});
	}

	/** 插上刷卡器、读 KSN、绑定，签到发下的密钥写进刷卡器 */
	private void signIn() throws Exception {
		plug(1);
		manger.getSKN();
		await(102);
		// The deadline field is set once, when this Callable is created, so the wait ends only
		// when keys exist for the KSN and at least 500 ms have passed since the wait began.
		Env.until(new Callable<Boolean>() {
			long end = System.currentTimeMillis() + 500;

			public Boolean call() {
				return backend.terminals.keys.containsKey(ksn) && System.currentTimeMillis() > end;
			}
		});
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> swipe(Card card) throws Exception {
		// Clearing first makes await(8) wait for this swipe's card data, not for the data of a
		// previous one.
		events.clear();
		Card.present(card);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("money", "12.34");
		// The md5 entry is given the same text as the money entry.
		data.put("md5", "12.34");
		manger.swiperCard(data);
		await(8);
		// This is the obj of the latest event 8; the unchecked cast assumes it is a String map.
		return (Map<String, String>) objects.get(8);
	}

	/** 打开上一屏启动的下一个界面 */
	private void next(final Class<? extends Activity> type) throws Exception {
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(current).peekNextStartedActivity();
				// Any started screen of another type is popped and skipped, so the loop keeps
				// waiting until the expected one is at the head of the queue.
				if (next != null && !next.getComponent().getClassName().equals(type.getName())) {
					shadowOf(current).getNextStartedActivity();
					return false;
				}
				return next != null;
			}
		});
		// The popped intent is used to build and start the next screen, which then becomes the
		// current one.
		current = Robolectric.buildActivity(type, shadowOf(current).getNextStartedActivity()).setup().get();
	}

	@Test
	public void takesPaymentThroughPayScreens() throws Exception {
		signIn();
		assertEquals(ksn, objects.get(6));
		assertEquals(merchant.merchantNo, backend.terminals.bound.get(ksn));
		assertEquals(ksn, UserData.getInstance().getTerminal_no());
		// The card is presented before the main screen starts, so the reader finds it once the
		// payment flow asks for a card.
		Card.present(new Card("6225880012345675", "3006", false, null));
		current = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clicks the view with id 8 twice and then the one with id 15; the payment recorded at the
		// end is checked as "88.00".
		for (int key : new int[] { 8, 8 }) {
			current.findViewById(key).performClick();
		}
		current.findViewById(15).performClick();
		next(PaySetp1Activity.class);
		next(PaySetp3Activity.class);
		View pad = ((RelativeLayout) current.findViewById(R.id.write_user_name_space)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// 签名至少三笔
		for (int y = 100; y <= 220; y += 60) {
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, y, 0));
			for (int x = 60; x <= 400; x += 20) {
				pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + x % 40, 0));
			}
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 400, y, 0));
		}
		current.findViewById(R.id.btn_next).performClick();
		next(PaySetp4Activity.class);
		// Clicks the views whose ids are 1, 3, 5, 7, 9 and 2, in that order.
		for (int digit : new int[] { 1, 3, 5, 7, 9, 2 }) {
			current.findViewById(digit).performClick();
		}
		current.findViewById(R.id.btn_next).performClick();
		next(PaySetp7Activity.class);
		// The backend appends payments, so the last entry is the one this flow just made.
		Backend.Payment payment = backend.payments.get(backend.payments.size() - 1);
		assertTrue(payment.success);
		assertEquals("88.00", payment.amount);
		assertEquals("6225880012345675", payment.cardNo);
		assertEquals(ksn, payment.terminalNo);
	}

	@Test
	public void readsCardsWithTheSignedInKeys() throws Exception {
		signIn();
		WorkKeys issued = backend.terminals.keys.get(ksn);

		Card stripe = new Card("6222600011223344552", "2712", false, null);
		Map<String, String> info = swipe(stripe);
		// Only the first six and last four digits appear in cardNo: "6222600011223344552" becomes
		// "622260******4552".
		assertEquals("622260******4552", info.get("cardNo"));
		assertEquals(ksn, info.get("divNo"));
		assertEquals("No", info.get("isICcard"));
		assertEquals("2712", info.get("expiryDate"));
		// The track data comes out encrypted; decrypting it with the work keys issued at sign-in
		// and the Div_random value must give track 2 followed by track 3.
		assertEquals(stripe.track2() + stripe.track3(), issued.decryptTrack(info.get("trackMsg"), info.get("Div_random")));
		assertEquals(String.valueOf(stripe.track2().length()), info.get("track2Length"));
		// No log line may contain the encrypted track text.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg.contains(info.get("trackMsg")));
		}

		Card chip = new Card("6217000010001234569", "2805", true, null);
		info = swipe(chip);
		assertEquals("Yes", info.get("isICcard"));
		assertEquals("001", info.get("seq"));
		// After the chip data comes EMV tag 9F02 (length 06) holding the amount in cents: 12.34
		// becomes 000000001234.
		assertTrue(info.get("icMsg").startsWith(chip.icData() + "9F0206000000001234"));
		assertEquals(chip.track2(), issued.decryptTrack(info.get("trackMsg"), info.get("Div_random")));
		// Event 9 carries the latest prompt text, here the one for an inserted chip card.
		assertEquals("ic卡插入，请勿拔出", objects.get(9));

		// 等卡时取消
		events.clear();
		// With no card presented, the reader waits, and event 9 marks that wait before the swipe
		// is cancelled.
		Card.present(null);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("money", "5.00");
		manger.swiperCard(data);
		await(9);
		manger.cancelswiperCard();
		await(10);
		// Event 10 carries the cancellation message.
		assertEquals("用户中断操作", objects.get(10));
	}

	@Test
	public void readerNotPluggedInIsNotDetected() throws Exception {
		// Unplugged (state 0), so reading the KSN fails with event 10 and a swipe attempt then
		// reports event 15.
		plug(0);
		manger.getSKN();
		await(10);
		assertEquals("返回设备信息错误", objects.get(10));
		manger.swiperCard(new HashMap<String, String>());
		await(15);
	}

	@Test
	public void keysNotMatchingReaderMasterKeyFailSignIn() throws Exception {
		// Installs a master key for the reader that the issued keys do not match, so sign-in after
		// reading the KSN ends with event 16.
		System.setProperty("reader.tmk", "00112233445566778899AABBCCDDEEFF");
		plug(1);
		manger.getSKN();
		await(16);
	}
}
