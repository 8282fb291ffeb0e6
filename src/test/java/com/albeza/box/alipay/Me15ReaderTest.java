/*
 * Tests the ME15 Bluetooth reader (tag 5). Before each test, freshProcess resets the singletons
 * that hold reader state, and setUp gives UserData a new merchant and unbinds the fixed KSN.
 * pickReader makes the reader discoverable in BlueDeviceDialog, attaches an Events listener to the
 * CJS3_Newland_PayManger singleton and taps the list entry, which connects, reads the KSN, signs
 * in and binds. swipe builds on that, checking the encrypted card data and MAC fields that every
 * card read must carry.
 */
package com.albeza.box.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.albeza.box.Env;
import com.albeza.box.app.CustomApplcation;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.stub.Backend;
import com.albeza.box.stub.reader.Bluetooth;
import com.albeza.box.stub.reader.Card;
import com.albeza.box.stub.reader.WorkKeys;
import com.albeza.box.util.UserData;
import com.newland.impl.DeviceControllerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** ME15（tag 5）：在设备列表里选中、连接、读 KSN、签到装密钥，刷磁条卡和插芯片卡 */
@RunWith(RobolectricTestRunner.class)
public class Me15ReaderTest {

	/**
	 * Every test uses this one reader address and KSN, so setUp removes any binding left on the
	 * KSN by the previous test.
	 */
	private static final String ADDRESS = "00:15:83:0A:1B:2C";
	private static final String KSN = "ME150015830A1B2C";

	private Backend backend;
	private Backend.Merchant merchant;
	private PayManger manager;
	private final Events events = new Events();

	@Before
	public void setUp() throws Exception {
		freshProcess();
		backend = Env.backend();
		// Using the current merchant count in the phone number gives each new merchant a different
		// number, for example 13900001000 and then 13900001001.
		merchant = backend.addMerchant("1390000" + (1000 + backend.merchants.size()), "abc123", "ME15店");
		UserData user = UserData.getInstance();
		user.setPhone(merchant.phone);
		user.setMerchantNo(merchant.merchantNo);
		// Marks the user as not yet having a terminal, so picking the reader goes through binding
		// again.
		user.setTerminal_Status("false");
		backend.terminals.bound.remove(KSN);
		Card.present(null);
	}

	/** 每个测试像一个新进程：清掉上个测试留下的单例（App 里它们一个进程只有一份），再像 CustomApplcation 那样开始监听 */
	private static void freshProcess() throws Exception {
		// The old instance stops listening before it is dropped.
		PayMangerUtil.getInstance().stopListening();
		// Nulls the static instance field of each of the three singletons via reflection, so the
		// next getInstance call builds a new object.
		for (Class<?> type : new Class<?>[] { PayMangerUtil.class, CJS3_Newland_PayManger.class, DeviceControllerImpl.class }) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		Field util = CustomApplcation.class.getDeclaredField("payMangerUtil");
		util.setAccessible(true);
		// The application keeps its own reference to the utility, so it must be pointed at the new
		// instance or screens would keep using the old one.
		util.set(CustomApplcation.getCustomApplcation(), PayMangerUtil.getInstance());
		PayMangerUtil.getInstance().startListening();
	}

	/** 商户在设备列表里点中搜到的 ME15；等到 what 事件 */
	private void pickReader(int what) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BlueDeviceDialog dialog = new BlueDeviceDialog(activity);
		dialog.show();
		Bluetooth.discoverable(activity, "ME15-0A1B2C", ADDRESS);
		// Running the main looper delivers the discovery broadcast, which fills the dialog's list.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) dialog.findViewById(R.id.discoveredDeviceList);
		assertEquals(1, list.getAdapter().getCount());
		// The listener is attached before the tap, so the KSN, sign-in and binding events are all
		// captured.
		CJS3_Newland_PayManger.getInstance().addUINotifyListener(events);
		list.performItemClick(list.getChildAt(0), 0, 0);
		manager = CustomApplcation.getCustomApplcation().getPayMangerUtil().getPayManger();
		// Identity, not equality: the application must hand out the same singleton the listener
		// was attached to.
		assertTrue(manager == CJS3_Newland_PayManger.getInstance());
		events.await(what);
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> swipe(Card card) throws Exception {
		// Each card read starts from a fresh connection, sign-in and binding (event 102), because
		// freshProcess reset everything.
		pickReader(102);
		Card.present(card);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("money", "100.00");
		map.put("md5", "100.00");
		manager.swiperCard(map);
		Map<String, String> info = (Map<String, String>) events.await(8);
		WorkKeys issued = backend.terminals.keys.get(KSN);
		assertEquals(card.pan, info.get("cardNo"));
		assertEquals(KSN, info.get("divNo"));
		assertEquals(card.track2(), issued.decryptTrack(info.get("trackMsgTwo"), info.get("Div_random")));
		assertEquals("yes", info.get("newTransMacFlag"));
		// This reader's MAC is 16 hex digits; the TY63250 and WisePad tests expect 8.
		assertTrue(info.get("transMac").matches("[0-9A-F]{16}"));
		// MAC 里的交易时间和流水号随卡数据送出，收单方才能重算 MAC
		assertTrue(info.get("transTime").matches("\\d{12}") && info.get("mbsSeqNo").matches("\\d{18}"));
		return info;
	}

	@Test
	public void connectReadKsnSignInAndBind() throws Exception {
		pickReader(102);
		assertEquals(KSN, events.find(6)[1]);
		// The expected toast text has a trailing space.
		assertEquals("绑定机具成功 ", ShadowToast.getTextOfLatestToast());
		assertTrue(backend.terminals.keys.containsKey(KSN));
		assertEquals(merchant.merchantNo, backend.terminals.bound.get(KSN));
		assertEquals(KSN, UserData.getInstance().getTerminal_no());
		assertTrue(manager.isDeviceConnected());
	}

	@Test
	public void otherBluetoothDeviceLeavingKeepsReaderConnected() throws Exception {
		pickReader(102);
		// Another device appearing and its ACL link dropping must not be taken as the reader
		// disconnecting, so both the manager and the utility still report a connection.
		Bluetooth.discoverable(CustomApplcation.getCustomApplcation(), "Headset", "00:11:22:33:44:55");
		Bluetooth.acl(CustomApplcation.getCustomApplcation(), "00:11:22:33:44:55", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(manager.isDeviceConnected() && PayMangerUtil.getInstance().isDeviceConnected());
	}

	@Test
	public void keysThatFailTheirCheckValueFailSignIn() throws Exception {
		// A master key that the check value will not match. It is removed in finally, so a failed
		// wait cannot leak it into later tests.
		backend.settings.setProperty("tmk", "11111111111111112222222222222222");
		try {
			pickReader(16);
		} finally {
			backend.settings.remove("tmk");
		}
		assertEquals("密钥装载失败", events.await(10));
		// Failure must stop the flow: no 102 or 104 event, and the KSN stays unbound.
		assertTrue(events.find(102) == null && events.find(104) == null && backend.terminals.bound.get(KSN) == null);
	}

	@Test
	public void magneticCard() throws Exception {
		Map<String, String> info = swipe(new Card("6222021234567890128", "2612", false, "123456"));
		assertEquals("No", info.get("isICcard"));
		assertEquals("2612", info.get("expiryDate"));
		// For a stripe card, trackMsg holds the same text as trackMsgTwo.
		assertEquals(info.get("trackMsgTwo"), info.get("trackMsg"));
	}

	@Test
	public void chipCard() throws Exception {
		Card card = new Card("6217001234567890", "2705", true, "888888");
		Map<String, String> info = swipe(card);
		assertEquals("Yes", info.get("isICcard"));
		assertEquals("001", info.get("seq"));
		assertEquals(card.icData(), info.get("icMsg"));
	}

	@Test
	public void cancelWhileWaitingForCard() throws Exception {
		pickReader(102);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("money", "10.00");
		map.put("md5", "10.00");
		manager.swiperCard(map);
		// No card is presented, so the cancel arrives while the reader is still waiting, and no
		// card data (event 8) may follow.
		manager.cancelswiperCard();
		assertEquals("刷卡取消", events.await(10));
		assertTrue(events.find(8) == null);
	}
}
