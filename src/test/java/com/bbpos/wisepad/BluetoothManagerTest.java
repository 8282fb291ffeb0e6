/*
 * Tests WisePad Bluetooth helpers: the frame checksum, the parsing of LE advertising data into
 * length-type-data records, the scan callback's name filter and duplicate handling, and the GATT
 * receive path dropping a frame whose checksum fails. Each controller gets a proxy listener from
 * the controller helper, so a test records only the callbacks it needs.
 */
package com.bbpos.wisepad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 帧校验、LE 广播数据的解析和扫描时按名字的筛选 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {

	/**
	 * A single flags record: length 2, type 01, value 06.
	 */
	private static final byte[] NAME_ONLY = { 2, 0x01, 0x06 };

	@Test
	public void checksumIsTheNegatedSumAfterTheFirstByte() {
		// The bytes after the first sum to 07+3F+01+01 = 0x48, and the negation of that is 0xB8.
		assertEquals((byte) 0xB8, ChecksumUtil.calculate(HexUtil.hexToBytes("5507003F0000000101")));
		// 00 00 开头的长帧：全部字节加校验为 0
		assertEquals((byte) 0xEC, ChecksumUtil.calculate(HexUtil.hexToBytes("00000003011000")));
		// Only 00+01 counts, giving 0xFF; counting FF as well would give 0x00.
		assertEquals((byte) 0xFF, ChecksumUtil.calculate(HexUtil.hexToBytes("FF0001"))); // 首字节不计
	}

	@Test
	public void scanRecordIsParsedIntoSignedTypes() {
		// The records are 02 01 06 (flags), 05 09 plus "M188", 04 FF 4C 00 02, and finally 0A 09,
		// which claims 10 bytes that are not there.
		byte[] record = HexUtil.hexToBytes("020106" + "05094D313838" + "04FF4C0002" + "0A09");
		List<BluetoothManager.AdRecord> ads = BluetoothManager.AdRecord.parseScanRecord(record);
		assertEquals(3, ads.size()); // 最后一段长度越界，不算
		assertEquals(0x01, ads.get(0).type);
		assertEquals("M188", new String(ads.get(1).data));
		// Type 0xFF is read as a signed byte, so it comes out as -1.
		assertEquals(-1, ads.get(2).type);
		// length is the record's own length byte, which counts the type byte; data holds the three
		// bytes after the type.
		assertEquals(4, ads.get(2).length);
		assertEquals(2, ads.get(2).data[2]);
		// A zero length byte ends parsing at once.
		assertEquals(0, BluetoothManager.AdRecord.parseScanRecord(new byte[] { 0, 9, 9 }).size());
	}

	@Test
	public void scanKeepsMatchingNamesOncePerBaseName() {
		final List<List<BluetoothDevice>> refreshes = new ArrayList<List<BluetoothDevice>>();
		WisePadController controller = controller(new InvocationHandler() {
			@SuppressWarnings("unchecked")
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("onBTv4DeviceListRefresh")) {
					refreshes.add((List<BluetoothDevice>) args[0]);
				}
				return null;
			}
		});
		BluetoothManager manager = new BluetoothManager(controller, RuntimeEnvironment.getApplication());
		// The filter is lower case while the device names are upper case, and they still match
		// here.
		manager.deviceNameFilters = new String[] { "m188" };
		manager.connectionState = 2;
		BluetoothAdapter.LeScanCallback scan = manager.leScanCallback;
		scan.onLeScan(device("M18800000001", "C0:00:00:00:00:01"), -60, NAME_ONLY);
		scan.onLeScan(device("M18800000001", "C0:00:00:00:00:01"), -60, NAME_ONLY); // 同一地址再次广播
		scan.onLeScan(device("M18800000001-LE", "C0:00:00:00:01:01"), -60, NAME_ONLY); // 去掉 "-LE" 同名
		// This name does not match the m188 filter.
		scan.onLeScan(device("TY63250-01", "C0:00:00:00:00:02"), -60, NAME_ONLY);
		// 厂商数据段长 14、第二个数据字节为 2 的广播者不列出
		String zeros = "00000000000000000000";
		scan.onLeScan(device("M18800000003-LE", "C0:00:00:00:00:03"), -60, HexUtil.hexToBytes("0EFF4C0215" + zeros));
		scan.onLeScan(device("M18800000004-LE", "C0:00:00:00:00:04"), -60, HexUtil.hexToBytes("0EFF4C0315" + zeros));
		// Of the six callbacks, only two change the reported list: the first M188 device and
		// M18800000004-LE.
		assertEquals(2, refreshes.size());
		List<BluetoothDevice> found = refreshes.get(1);
		assertEquals("M18800000001", found.get(0).getName());
		assertEquals("M18800000004-LE", found.get(1).getName());
		assertEquals(3, manager.scannedDevices.size());
	}

	private static BluetoothDevice device(String name, String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	@Test
	public void aFrameWithABadChecksumIsDroppedAndTheNextGetsThrough() {
		final List<String> calls = new ArrayList<String>();
		WisePadController controller = controller(new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				calls.add(method.getName());
				return null;
			}
		});
		BluetoothManager.GattCallback link = new BluetoothManager.GattCallback(new BluetoothManager(controller, RuntimeEnvironment.getApplication()), null);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BluetoothManager.RX_CHARACTERISTIC_UUID, 0, 0);
		// 启动命令的回应（序号 05 命令 3F 状态 00），先来一帧校验错的
		byte[] reply = Arrays.copyOf(HexUtil.hexToBytes("00000003053F00"), 8);
		// A copy is passed, so setting reply[7] afterwards cannot alter the value already
		// delivered.
		rx.setValue(reply.clone());
		link.onCharacteristicChanged(null, rx);
		reply[7] = ChecksumUtil.calculate(Arrays.copyOf(reply, 7));
		rx.setValue(reply);
		link.onCharacteristicChanged(null, rx);
		// Only the corrected frame reaches the listener; the bad frame raises no callback at all.
		assertEquals(Arrays.asList("onBTv4Connected"), calls);
	}

	/**
	 * Wraps the given handler as the controller's listener.
	 */
	private static WisePadController controller(InvocationHandler listener) {
		return new WisePadController(RuntimeEnvironment.getApplication(),
				(WisePadController.WisePadControllerListener) Proxy.newProxyInstance(BluetoothManagerTest.class.getClassLoader(),
						new Class<?>[] { WisePadController.WisePadControllerListener.class }, listener));
	}
}
