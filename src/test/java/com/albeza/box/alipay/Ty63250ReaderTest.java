/*
 * Tests the TY63250 BLE reader (tag 4). setUp creates a merchant and installs a new PayMangerUtil
 * singleton in the application. pickReader switches on a simulated reader while the device dialog
 * is searching, taps it and attaches an Events listener to the resulting CJS3_TY_PayManger.
 * awaitBound then waits for the binding toast. The tests read stripe and chip cards, sign-in with
 * bad keys, reconnecting after a lost link, rejected BLE writes and cancelling. tearDown
 * disconnects and waits for that before destroying the utility.
 */
package com.albeza.box.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.widget.ListView;

import com.albeza.box.Env;
import com.albeza.box.app.CustomApplcation;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.stub.Backend;
import com.albeza.box.stub.reader.Card;
import com.albeza.box.stub.reader.Ty63250;
import com.albeza.box.stub.reader.WorkKeys;
import com.albeza.box.util.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** TY63250（tag 4）：在设备列表里选中、经 BLE 连接、读芯片号、签到装密钥并绑定，刷磁条卡、插芯片卡 */
@RunWith(RobolectricTestRunner.class)
public class Ty63250ReaderTest {

	private Backend backend;
	private Backend.Merchant merchant;
	private Ty63250 reader;
	private PayManger manager;
	private final Events events = new Events();

	@Before
	public void setUp() throws Exception {
		backend = Env.backend();
		// Offsetting by the merchant count gives each test its own phone number, such as
		// 13900002000 and then 13900002001.
		merchant = backend.addMerchant("1390000" + (2000 + backend.merchants.size()), "abc123", "天翼店");
		UserData user = UserData.getInstance();
		user.setPhone(merchant.phone);
		user.setMerchantNo(merchant.merchantNo);
		user.setTerminal_Status("false");
		Card.present(null);
		// PayMangerUtil 是进程内单例，前面测试留下的那个还挂在上一个 Application 上（广播收不到）：换新的
		Field instance = PayMangerUtil.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		PayMangerUtil util = PayMangerUtil.getInstance();
		util.startListening();
		Field field = CustomApplcation.class.getDeclaredField("payMangerUtil");
		field.setAccessible(true);
		field.set(CustomApplcation.getCustomApplcation(), util);
	}

	@After
	public void tearDown() throws Exception {
		// Waits until the utility reports no connection after the stop, so the next test does not
		// begin with a link still up.
		final PayMangerUtil util = CustomApplcation.getCustomApplcation().getPayMangerUtil();
		if (manager != null) {
			manager.stopConnectionDevice();
			Env.until(new Callable<Boolean>() {
				public Boolean call() {
					return !util.isDeviceConnected();
				}
			});
		}
		util.destroy();
	}

	/** 手机在搜索时打开读卡器，商户在设备列表里点中它（一台读卡器只能绑给一个商户：各测试用各自的地址） */
	private void pickReader(String address) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BlueDeviceDialog dialog = new BlueDeviceDialog(activity);
		dialog.show();
		// The reader is switched on while the dialog is already searching, so the idle below
		// delivers it as a discovery.
		reader = Ty63250.switchOn(activity, address);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) dialog.findViewById(R.id.discoveredDeviceList);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		manager = CustomApplcation.getCustomApplcation().getPayMangerUtil().getPayManger();
		assertTrue(manager instanceof CJS3_TY_PayManger);
		// The listener is attached after the tap; later events such as 6 still reach it, as
		// connectSignInAndReadCards checks.
		manager.addUINotifyListener(events);
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> swipe(Card card, String money) throws Exception {
		Card.present(card);
		// Cleared after the card is presented, so the await below returns this read's event 8.
		events.clear();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("money", money);
		map.put("md5", money);
		manager.swiperCard(map);
		Map<String, String> info = (Map<String, String>) events.await(8);
		// Keys and bindings are stored under the reader's serial, which is also reported as divNo.
		WorkKeys issued = backend.terminals.keys.get(reader.serial);
		assertEquals(card.pan, info.get("cardNo"));
		assertEquals(reader.serial, info.get("divNo"));
		assertEquals("TY63250", info.get("diviDevice"));
		assertEquals(card.track2(), issued.decryptTrack(info.get("trackMsgTwo"), info.get("Div_random")));
		assertEquals("yes", info.get("newTransMacFlag"));
		// The MAC is 8 hex digits for this reader.
		assertTrue(info.get("transMac").matches("[0-9A-F]{8}"));
		// MAC 里的交易时间和流水号随卡数据送出，收单方才能重算 MAC
		assertTrue(info.get("transTime").matches("\\d{12}") && info.get("mbsSeqNo").matches("\\d{18}"));
		return info;
	}

	/** 签到后绑定成功：设备列表提示后关闭 */
	private void awaitBound() throws Exception {
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return "绑定机具成功 ".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void connectSignInAndReadCards() throws Exception {
		pickReader(Ty63250.DEFAULT_ADDRESS);
		awaitBound();
		assertEquals(reader.serial, events.find(6)[1]);
		assertTrue(backend.terminals.keys.containsKey(reader.serial));
		assertEquals(merchant.merchantNo, backend.terminals.bound.get(reader.serial));
		assertTrue(manager.isDeviceConnected());

		Card stripe = new Card("6222021234567890", "2612", false, null);
		Map<String, String> info = swipe(stripe, "12.34");
		assertEquals("No", info.get("isICcard"));
		assertEquals("2612", info.get("expiryDate"));
		// Track 3 is encrypted separately in trackMsgThree, with the same Div_random as track 2.
		assertEquals(stripe.track3(), backend.terminals.keys.get(reader.serial)
				.decryptTrack(info.get("trackMsgThree"), info.get("Div_random")));

		Card chip = new Card("6217001234567890", "2705", true, null);
		info = swipe(chip, "100.00");
		assertEquals("Yes", info.get("isICcard"));
		assertEquals("001", info.get("seq"));
		// The tag 9F02 amount is in cents: 100.00 becomes 000000010000.
		assertTrue(info.get("icMsg").startsWith(chip.icData() + "9F0206000000010000"));
	}

	@Test
	public void keysThatFailTheirCheckValueFailSignIn() throws Exception {
		backend.settings.setProperty("tmk", "11111111111111112222222222222222");
		try {
			pickReader(Ty63250.DEFAULT_ADDRESS);
			events.await(10);
		} finally {
			backend.settings.remove("tmk");
		}
		// The wait already ended on event 10, so find returns that event's message.
		assertEquals("工作秘钥更新失败", events.find(10)[1]);
		assertTrue(events.find(102) == null && events.find(104) == null);
		// Keys were issued, but the failed check means the reader was never bound to the merchant.
		assertTrue(backend.terminals.keys.containsKey(reader.serial));
		assertTrue(backend.terminals.bound.get(reader.serial) == null);
		// 长度不对的工作密钥：签到失败只报一次
		events.clear();
		((CJS3_TY_PayManger) manager).requestPosSignUp(0, 1, reader.serial, "00", 3000);
		assertEquals("工作秘钥长度错误", events.await(10));
		// The length failure must produce exactly one event 16; the clear above makes this count
		// cover only this call.
		assertEquals(1, events.count(16));
	}

	/** 链路超时断开（状态不是成功）后，商户再连这台读卡器：重新连上，读得到芯片号 */
	@Test
	public void readerConnectsAgainAfterTheLinkIsLost() throws Exception {
		// A separate address per test, since one reader can only be bound to one merchant.
		pickReader("00:1B:63:25:00:28");
		awaitBound();
		final PayMangerUtil util = CustomApplcation.getCustomApplcation().getPayMangerUtil();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reader.address);
		// Simulates the GATT link dropping with a non-zero status, not a normal disconnect.
		shadowOf(device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return !util.isDeviceConnected();
			}
		});
		events.clear();
		// Reconnects the same device; event 13 must arrive before getSKN can read the serial
		// again.
		manager.connectionDevice(device);
		events.await(13);
		manager.getSKN();
		assertEquals(reader.serial, events.await(6));
	}

	/** 写入被蓝牙拒绝时读芯片号报错而不是一直等；之后照常读得到。等卡时取消，刷卡随即结束 */
	@Test
	public void rejectedWritesAndCancelEndTheExchange() throws Exception {
		pickReader("00:1B:63:25:00:52");
		awaitBound();
		// The last GATT object created for the device is the link currently in use.
		List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reader.address)).getBluetoothGatts();
		ShadowBluetoothGatt link = shadowOf(gatts.get(gatts.size() - 1));
		// A non-zero write result makes BLE writes fail, so reading the serial must end with event
		// 10 instead of waiting forever.
		link.setWriteCharacteristicResult(1);
		events.clear();
		manager.getSKN();
		assertEquals("该版本不支持此指令", events.await(10));
		link.setWriteCharacteristicResult(0);
		manager.getSKN();
		assertEquals(reader.serial, events.await(6));
		// Exactly one event 10 means the later successful read reported no error.
		assertEquals(1, events.count(10));

		events.clear();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("money", "12.34");
		map.put("md5", "12.34");
		manager.swiperCard(map);
		Thread.sleep(2000); // 读卡器在等卡
		manager.cancelswiperCard();
		// The cancel ends the wait with this timeout message, and no card data (event 8) arrives.
		assertEquals("指令执行超时", events.await(10));
		assertTrue(events.find(8) == null);
	}
}
