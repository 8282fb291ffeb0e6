/*
 * Shared constants: result codes, keys for lists, text and device data, and the action strings for
 * the app's broadcasts.
 */
package com.albeza.box.util;

public class BaseCons {

	public static final int RESULTCODE_100 = 100;
	public static final int RESULTCODE_101 = 101;
	public static final int RESULTCODE_102 = 102;

	// 列表key
	public static final String KEY_LIST = "list";

	public static final String KEY_TEXT = "text";
	public static final String KEY_TITLE = "title";
	// 平台消息
	public static final String KEY_TAG = "tag";

	// 广播
	public static final String BROADCAST_EXIT_START = "com.cn.albeza.exit";

	public static final String BROADCAST_EXIT_APP = "com.cn.albeza.exit_app";

	public static final String BROADCAST_INTENT_CARD = "com.albeza.box.fragment.cardfragmnet";
	public static final String BROADCAST_INTENT_USRR = "com.albeza.box.fragment.UserFragmnet";

	/**
	 * ReceiverListener matches this action to deliver Bluetooth connection state; its intent
	 * filter repeats the same string literally, so the two must stay equal.
	 */
	public static final String BROADCAST_DEVICE_BLUE = "com.cn.albeza.device.blue";
	public static final String BROADCAST_INTENT_RECORD = "com.cn.albeza.record";

	// card_info
	
	public static final String KEY_DEVICE_KSN = "_ksn";
	public static final String KEY_DEVICE_BLUENAME = "_bluename";
	/**
	 * 是否为新设备
	 */
	public static final String KEY_DEVICE_IS_SIGN = "is_sign";
	  /**
     *设备秘钥在本地的key名称
     */
	public static final String KEY_DEVICE_WORKKEY = "workKey";
	}
