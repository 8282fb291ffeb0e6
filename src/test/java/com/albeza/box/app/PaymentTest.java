/*
 * Runs the card-payment flow with Robolectric against Env.backend(), a simulated Bluetooth P27
 * reader (Bluetooth.discoverable) and presented cards (Card.present). current is the screen the
 * helpers act on. next waits for current to launch a given screen, drops launches of other
 * screens, and builds the new one through build, which records every controller in built so
 * destroyAll can close them. A payment runs through amount entry on MainActivity, reader pairing
 * via pickReader, the PaySetp1 swipe, the PaySetp3 signature, the PaySetp4 PIN and the PaySetp7
 * receipt. Tests then read the last entry of backend.payments.
 */
package com.albeza.box.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albeza.box.Env;
import com.albeza.box.alipay.PayManger;
import com.albeza.box.alipay.PayMangerUtil;
import com.albeza.box.alipay.T0Dialog;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.stub.Backend;
import com.albeza.box.stub.reader.Bluetooth;
import com.albeza.box.stub.reader.Card;
import com.albeza.box.util.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** 收款：输金额、连 P27 读卡器签到绑定、取订单号、刷卡、签名、输密码、消费、签购单 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	private Backend backend;
	private Backend.Merchant merchant;
	/**
	 * The screen the helper methods click on; next and the tests replace it with each newly opened
	 * screen.
	 */
	private Activity current;
	/**
	 * Controllers of every screen opened through build, oldest first, so destroyAll can close them
	 * newest first.
	 */
	private final List<ActivityController<? extends Activity>> built = new ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void setUp() throws Exception {
		backend = Env.backend();
		// Gives the app the backend's public key before any screen talks to the backend.
		CustomApplcation.publicKey = backend.publicKey();
		String phone = "1370000" + String.format("%04d", backend.merchants.size());
		merchant = backend.addMerchant(phone, "abc123", "收款小店");
		merchant.improve = true;
		// Env.signedIn stores this merchant as the signed-in user; t1NoticeBeforePayment calls it
		// again after changing the merchant.
		Env.signedIn(merchant);
		// Robolectric 不重置支持库的单例：前面测试留下的界面不再收本地广播
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/** 断开读卡器：还在等卡的读卡不会读走后面测试出示的卡 */
	@After
	public void tearDown() {
		PayManger reader = CustomApplcation.getCustomApplcation().getPayMangerUtil().getPayManger();
		// getPayManger can return null when no reader manager was made.
		if (reader != null) {
			reader.stopConnectionDevice();
		}
	}

	/** 打开上一屏启动的下一个界面 */
	private Activity next(final Class<?> type) throws Exception {
		// Polls until current has launched the wanted screen; intents for other screens found
		// first are dropped so they don't block the wait.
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
		Intent intent = shadowOf(current).getNextStartedActivity();
		// A CLEAR_TOP launch, such as returning to MainActivity, closes all open screens before
		// the new one is built.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			destroyAll();
		}
		return current = build(type, intent);
	}

	private Activity build(Class<?> type, Intent intent) {
		// Registers the controller so destroyAll can close it later; setup takes it through
		// create, start and resume.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type.asSubclass(Activity.class), intent);
		built.add(controller);
		return controller.setup().get();
	}

	/** 界面都关掉（像 CLEAR_TOP 回到重建的主界面时那样），不再收广播和读卡器的回调 */
	private void destroyAll() {
		// Walks backwards so the newest screen is closed first.
		for (int i = built.size() - 1; i >= 0; i--) {
			built.get(i).pause().stop().destroy();
		}
		built.clear();
	}

	private void sign(final View pad) throws Exception {
		// Waits for layout, so the pad has a width and the touch coordinates fall inside it.
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return pad.getWidth() > 0;
			}
		});
		long t = SystemClock.uptimeMillis();
		// Three strokes at y = 100, 160 and 220, each from x = 40 to 400. Moves step x by 20 from
		// 60 and add x % 40 to y, so y is 20 higher at x = 60, 100, 140 and so on, giving a zigzag
		// line for each stroke.
		for (int stroke = 0; stroke < 3; stroke++) {
			float y = 100 + stroke * 60;
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, y, 0));
			for (int x = 60; x <= 400; x += 20) {
				pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + (x % 40), 0));
			}
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 400, y, 0));
		}
	}

	/** 从收款页连上读卡器、输金额，走到刷卡页 */
	private void amountToSwipe(String... keys) throws Exception {
		current = build(MainActivity.class, null);
		pickReader();
		keysToSwipe(keys);
	}

	/** 在读卡器列表里选上搜到的 P27，等它绑定 */
	private void pickReader() throws Exception {
		// The reader list dialog must already be showing; its list is fetched before the reader
		// becomes discoverable.
		final ListView devices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.discoveredDeviceList);
		showReader();
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for exactly one discovered device, this merchant's reader.
				return devices.getCount() == 1;
			}
		});
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				// Pairing counts as done when the backend has a terminal number for the merchant
				// and the picker dialog has closed.
				return !merchant.terminalNo.isEmpty() && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertEquals("true", UserData.getInstance().getTerminal_Status());
	}

	/** 本商户的 P27 读卡器开着（手机正在搜索时被找到） */
	private void showReader() {
		// The name and address are built from the merchant number from index 11: chars 11 to 12
		// form one address part and the rest from 13 the last, so each merchant advertises its own
		// reader.
		Bluetooth.discoverable(RuntimeEnvironment.getApplication(), "P27-" + merchant.merchantNo.substring(11), "00:27:00:00:"
				+ merchant.merchantNo.substring(11, 13) + ":" + merchant.merchantNo.substring(13));
	}

	/** 收款页输金额、按收款，走到刷卡页 */
	private void keysToSwipe(String... keys) throws Exception {
		for (String key : keys) {
			// Each key string is parsed as a view id on the amount screen and clicked in order.
			current.findViewById(Integer.parseInt(key)).performClick();
		}
		current.findViewById(15).performClick();
		next(PaySetp1Activity.class);
	}

	/** 签名页签名、密码页输 123456，到签购单 */
	private void signAndPin() throws Exception {
		// The signature view is the first child of write_user_name_space.
		sign(((RelativeLayout) current.findViewById(R.id.write_user_name_space)).getChildAt(0));
		current.findViewById(R.id.btn_next).performClick();
		next(PaySetp4Activity.class);
		// Digits are clicked as view ids 1 to 6, entering 123456.
		for (String digit : new String[] { "1", "2", "3", "4", "5", "6" }) {
			current.findViewById(Integer.parseInt(digit)).performClick();
		}
		current.findViewById(R.id.btn_next).performClick();
		next(PaySetp7Activity.class);
	}

	@Test
	public void payWithP27FromAmountToReceipt() throws Exception {
		// Stores 123456 as this card's PIN in the backend settings, matching what signAndPin
		// enters.
		backend.settings.setProperty("pin_6222020200112233446", "123456");
		// The card is presented before the swipe screen opens; next(PaySetp3Activity) then waits
		// for the swipe to complete.
		Card.present(new Card("6222020200112233446", "3012", false, null));
		amountToSwipe("1", "2", "8", "10", "5");
		next(PaySetp3Activity.class);
		assertEquals("金额：128.5元", ((TextView) current.findViewById(R.id.tv_amount)).getText().toString());
		signAndPin();
		// The last payment in the backend is the one just made.
		Backend.Payment payment = backend.payments.get(backend.payments.size() - 1);
		assertTrue(payment.success);
		assertEquals("128.50", payment.amount);
		assertEquals("0.77", payment.fee);
		assertEquals("6222020200112233446", payment.cardNo);
		assertNotNull(payment.signature);
		assertEquals("收款小店", ((TextView) current.findViewById(R.id.swip_trade_success_txt_merchantname)).getText().toString());
		assertEquals("128.50元", ((TextView) current.findViewById(R.id.swip_trade_success_txt_trade_money)).getText().toString());
		((EditText) current.findViewById(R.id.et_phone)).setText("13911112222");
		current.findViewById(R.id.btn_next).performClick();
		next(MainActivity.class);
		// The phone typed on the receipt is recorded as the cardholder mobile once the receipt
		// returns to MainActivity.
		assertEquals("13911112222", payment.cardholderMobile);
	}

	/** 磁条卡只刷一次：接着的一笔收款等新刷的卡，扣的是新卡 */
	@Test
	public void nextPaymentChargesTheNewlySwipedCard() throws Exception {
		Card.present(new Card("6222020200112233446", "3012", false, null));
		amountToSwipe("6", "0");
		next(PaySetp3Activity.class);
		signAndPin();
		((EditText) current.findViewById(R.id.et_phone)).setText("13911112222");
		current.findViewById(R.id.btn_next).performClick();
		next(MainActivity.class);
		// tv_right reopens the reader picker dialog that pickReader expects.
		current.findViewById(R.id.tv_right).performClick();
		pickReader();
		keysToSwipe("7", "11");
		// Gives the swipe screen time to start waiting before the second card is presented, so the
		// card charged must come from this new swipe.
		Thread.sleep(300);
		Card.present(new Card("6225880012345675", "3006", false, null));
		next(PaySetp3Activity.class);
		signAndPin();
		Backend.Payment payment = backend.payments.get(backend.payments.size() - 1);
		assertEquals("70.00", payment.amount);
		assertEquals("6225880012345675", payment.cardNo);
	}

	/** T1 开关为 "0"：打开收款页和按收款都先弹 T1 提示，取消留在收款页，确定才去刷卡 */
	@Test
	public void t1NoticeBeforePayment() throws Exception {
		// Env.signedIn is called again so the changed switch applies to the screens opened next.
		merchant.cjkExtractionSwitch = "0";
		Env.signedIn(merchant);
		current = build(MainActivity.class, null);
		// The notice appears as soon as MainActivity opens.
		assertTrue(ShadowDialog.getLatestDialog() instanceof T0Dialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
		current.findViewById(R.id.tv_right).performClick();
		pickReader();
		current.findViewById(5).performClick();
		current.findViewById(11).performClick();
		current.findViewById(15).performClick();
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice instanceof T0Dialog && notice.isShowing());
		notice.findViewById(R.id.tv_cancel).performClick();
		// Runs pending main-thread work so the dismissal has happened before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(notice.isShowing());
		// Cancelling leaves the app on the amount screen with nothing started.
		assertNull(shadowOf(current).peekNextStartedActivity());
		current.findViewById(15).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		next(PaySetp1Activity.class);
		// After confirming, the switch stored in UserData is the empty string.
		assertEquals("", UserData.getInstance().getCjkExtractionSwitch());
	}

	/** 自动连接：已连的读卡器先断开，再搜到、连上；搜索中离开收款页，搜到的读卡器不再被它连 */
	@Test
	public void autoConnectReconnectsAndStopsWhenLeft() throws Exception {
		// The first pairing binds this merchant's terminal; after every screen is destroyed, a
		// fresh MainActivity must find and connect to the reader by itself.
		final PayMangerUtil util = CustomApplcation.getCustomApplcation().getPayMangerUtil();
		current = build(MainActivity.class, null);
		pickReader();
		destroyAll();
		// The wait below ends when this screen's dialog closes after it connects.
		current = build(MainActivity.class, null);
		shadowOf(Looper.getMainLooper()).idle();
		showReader();
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertTrue(util.isDeviceConnected());
		// Disconnects, then opens MainActivity and destroys it at once, so it leaves while still
		// searching.
		util.getPayManger().stopConnectionDevice();
		shadowOf(Looper.getMainLooper()).idle();
		destroyAll();
		build(MainActivity.class, null);
		destroyAll();
		showReader();
		// Gives any leftover search time to find the reader; the reader must stay disconnected.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(util.isDeviceConnected());
	}

	@Test
	public void expiredCardIsDeclined() throws Exception {
		// This card is expected to be declined as expired; the PIN screen is passed without
		// entering digits.
		Card.present(new Card("6228480011223344554", "1901", true, null));
		amountToSwipe("5", "0");
		next(PaySetp3Activity.class);
		sign(((RelativeLayout) current.findViewById(R.id.write_user_name_space)).getChildAt(0));
		current.findViewById(R.id.btn_next).performClick();
		next(PaySetp4Activity.class);
		current.findViewById(R.id.btn_next).performClick();
		// A declined card ends on PaySetp6Activity with the failure reason, and the backend still
		// records an unsuccessful payment.
		next(PaySetp6Activity.class);
		assertEquals("刷卡失败", ((TextView) current.findViewById(R.id.tv_tradestatus)).getText().toString());
		assertEquals("失败详情：卡片已过期", ((TextView) current.findViewById(R.id.tv_errmsg)).getText().toString());
		assertTrue(!backend.payments.get(backend.payments.size() - 1).success);
	}

	/** 金额和签名的规则：低于最低刷卡金额不往下走；没签、笔画太少、签得太小都不能提交 */
	@Test
	public void amountAndSignatureRules() throws Exception {
		// With a minimum fee of 2, entering only key 1 and submitting is refused with a toast that
		// states the minimum amount.
		UserData.getInstance().setExtractionMinFee("2");
		current = build(MainActivity.class, null);
		current.findViewById(1).performClick();
		current.findViewById(15).performClick();
		// Toasts from the click are posted to the main looper, so it is idled before the toast is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("最低刷卡金额为2.02", ShadowToast.getTextOfLatestToast());

		// PaySetp3Activity is opened directly with an amount, so no reader is involved.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaySetp3Activity.class).putExtra("money", "50");
		current = build(PaySetp3Activity.class, intent);
		View pad = ((RelativeLayout) current.findViewById(R.id.write_user_name_space)).getChildAt(0);
		current.findViewById(R.id.btn_next).performClick();
		assertEquals("请签名", ShadowToast.getTextOfLatestToast());
		long t = SystemClock.uptimeMillis();
		// One short stroke a few pixels long.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 44, 44, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 46, 46, 0));
		current.findViewById(R.id.btn_next).performClick();
		assertEquals("签名不合法", ShadowToast.getTextOfLatestToast());
		// Two more dot-like strokes are added; the signature stays a few pixels wide and is still
		// refused, with a different message.
		for (int stroke = 0; stroke < 2; stroke++) {
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 42, 42, 0));
		}
		current.findViewById(R.id.btn_next).performClick();
		assertEquals("签名不符合规则，请重新签名", ShadowToast.getTextOfLatestToast());
	}

	/** 没连读卡器就刷卡：刷卡页在回调里注销自己，回调循环不能因此抛异常 */
	@Test
	public void swipeWithoutReader() throws Exception {
		// Creates a reader manager without connecting any reader.
		CustomApplcation.getCustomApplcation().getPayMangerUtil().createPayManger(7);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaySetp1Activity.class).putExtra("money", "50");
		build(PaySetp1Activity.class, intent);
		// Idling runs the callback; the test needs it to finish without an exception and leave the
		// toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("设备未连接", ShadowToast.getTextOfLatestToast());
	}
}
