/*
 * Holds the shared constants for the card-reader code. These are device name strings that
 * PayMangerUtil matches against Bluetooth names and passes to CJS3_PayManger, their display
 * labels, and the integer codes delivered as the what of onUINotify.
 */
package com.albeza.box.alipay;

/**
 * 刷卡设备常量
 * 
 * 
 */
public class SwipeConfig {

	/**
	 * 刷卡设备对应的带入参数 flag
	 */
	public static final String Device_M188 = "M188";
	/**
	 * The _CN entries are display text; PayMangerUtil's name matching uses the plain code strings.
	 */
	public static final String Device_M188_CN = "超级快";
	public static final String Device_M198 = "M198";
	/**
	 * Holds the same value as Device_M198, as Device_SAIFU_P27_BLUE does for Device_SAIFU_P27.
	 */
	public static final String Device_M198_BLUE = "M198";
	public static final String Device_M198_CN = "超级快B";
	public static final String Device_ME15 = "ME15";
	public static final String Device_ME15_CN = "超级快X";
	public static final String Device_ME30 = "ME30";
	public static final String Device_ME30_CN = "巅付蓝牙类1";
	public static final String Device_ME30_MODEL = "ME30";
	public static final String Device_ME30_SIGN = "NEW_LAND_ME30";
	public static final String Device_ME30_BLUE = "YPOS_8";
	public static final String Device_TY63250 = "TY63250";
	public static final String Device_TY63250_CN = "超级快T";
	public static final String Device_SPOS2 = "spos2";
	public static final String Device_SPOS2_CN = "超级快II";
	public static final String Device_SAIFU_P27 = "P27";
	public static final String Device_SAIFU_P27_BLUE = "P27";

	/**
	 * 蓝牙事件
	 */
	public static final int blue_device_found = 200;
	/**
	 * These Bluetooth event codes, 200 to 207, are what PayMangerUtil.NotifyEvent sends to its
	 * listener.
	 */
	public static final int blue_state_changed = 203;
	public static final int blue_discovery_finished = 204;
	public static final int blue_discovery_started = 205;
	public static final int blue_device_disconnected = 206;
	public static final int blue_device_connected = 207;

	/**
	 * 绑定设备操作返回值
	 */
	public static final int do_task_sign = 100;
	/**
	 * Task and binding results use 100 to 104, apart from the Bluetooth event range.
	 */
	public static final int do_task_bind_device = 101;// 配对绑定
	public static final int bind_device_succ = 102;// 配对绑定成功
	public static final int bind_device_err = 103;// 配对绑定失败
	public static final int connect_ok = 104;// 连接成功

	/**
	 * Reader status codes 0 to 16 stay below the 100 and 200 ranges, so one listener can tell them
	 * apart by value; blue_disconnect (12) is distinct from blue_device_disconnected (206).
	 */
	public static final int loading_start = 0;
	public static final int loading_end = 1;
	public static final int insertPlug = 2;
	public static final int pullPlug = 3;
	public static final int blue_disconnect = 12;
	public static final int getksn = 6;
	public static final int destroy = 7;
	public static final int swiper_ok = 8;
	public static final int swiper_ing = 9;
	public static final int device_error = 10;
	public static final int open_device_ok = 13;
	public static final int blue_stop_search = 14;
	public static final int no_device = 15;
	public static final int device_sign_fail = 16;
	}
