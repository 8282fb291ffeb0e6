package com.cylalix.yifubao.api.utils;

import com.cylalix.device.inter.AndroidDeviceApi;

/**
 * 刷卡器指令：组装指令，通过设备通讯接口发给刷卡器，返回的数据带状态字（如 90 00）
 */
public class PosCommands {
	private static AndroidDeviceApi deviceApi;

	public PosCommands() {
	}

	/**
	 * 设置通讯接口；后续指令都是静态方法，所以接口保存在静态字段中
	 */
	public void setDeviceApi(AndroidDeviceApi api) {
		deviceApi = api;
	}

	/**
	 * 读取商户号（设备的芯片编号）
	 */
	public static String getMerchantNo() {
		// pending: Reader TY63250: connect, sign in, read a card
		return null;
	}

	/**
	 * 读取商户号与终端号：15字节商户号 + 8字节终端号 + 状态字
	 */
	public static byte[] getMerchantTerminalInfo() {
		// pending: Reader TY63250: connect, sign in, read a card
		return null;
	}

	/**
	 * 发送一条指令，返回带状态字的回复，失败返回 null
	 */
	public static byte[] sendCommand(byte[] command) {
		// pending: Reader TY63250: connect, sign in, read a card
		return null;
	}

	/**
	 * 结束交易
	 */
	public static byte[] endTransaction() {
		// pending: Reader TY63250: connect, sign in, read a card
		return null;
	}

	/**
	 * 更新工作密钥
	 *
	 * @param keyType 1:PIN密钥 2:MAC密钥 0:磁道密钥
	 * @param keyAndCheck 16字节密钥 + 4字节校验值
	 */
	public static byte[] updatePinKey(int keyType, byte[] keyAndCheck) {
		// pending: Reader TY63250: connect, sign in, read a card
		return null;
	}

	/**
	 * 数字串压缩为BCD，奇数长度左补0，如 "000000000100" 得 {00 00 00 00 01 00}
	 */
	public static byte[] encodeNumeric(String digits) {
		return encodeBcd(digits);
	}

	/**
	 * 十六进制数字串压缩为BCD（每两个字符一个字节），奇数长度左补0，如 "150510" 得 {15 05 10}
	 */
	public static byte[] encodeBcd(String src) {
		if (src.length() % 2 != 0) {
			src = "0" + src;
		}
		byte[] b = new byte[src.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(src.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}
}
