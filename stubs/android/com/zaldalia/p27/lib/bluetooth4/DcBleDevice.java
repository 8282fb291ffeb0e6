// Stand-in for the P27 reader SDK: a Bluetooth LE device found by a scan.
package com.zaldalia.p27.lib.bluetooth4;

/**
 * 搜索到的蓝牙设备
 */
public class DcBleDevice {
}
