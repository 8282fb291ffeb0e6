package com.cylalix.yifubao.api.utils;

import com.cylalix.device.inter.AndroidDeviceApi;

/**
 * 刷卡器指令：组装指令，通过设备通讯接口发给刷卡器，返回的数据带状态字（如 90 00）。
 * 指令格式 CLA INS P1 P2 Lc 数据，CLA 固定为 F0：
 * <pre>
 * F0 F6 00 00 00            读安全芯片号（8字节）
 * F0 F7 00 00 00            读商户号(15字节ASCII) + 终端号(8字节ASCII)
 * F0 F2 00 00 00            结束交易
 * F0 D4 类型 00 14 数据      更新工作密钥：类型 1 PIN密钥、2 MAC密钥、0 磁道密钥；
 *                           数据为主密钥加密的16字节密钥 + 4字节校验值，校验不符时回 6A 80
 * </pre>
 * 刷卡指令（F0 F0）、读型号（空指令）和MAC计算由 RequestPos 组装后经 sendCommand 或通讯接口发送。
 */
public class PosCommands {
	/**
	 * Every command starts with this class byte. See the table above.
	 */
	private static final byte CLA = (byte) 0xF0;
	private static final byte INS_CHIP_NO = (byte) 0xF6;
	private static final byte INS_MERCHANT_TERMINAL = (byte) 0xF7;
	private static final byte INS_END_TRANSACTION = (byte) 0xF2;
	private static final byte INS_UPDATE_KEY = (byte) 0xD4;
	/** 回复最长字节数 */
	private static final int MAX_RESPONSE = 300;
	/** 指令交互超时（毫秒） */
	private static final long TIMEOUT = 3000;

	/**
	 * Static so that the static command methods can reach it. It is only set through an instance
	 * of this class, and until then sendCommand returns null.
	 */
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
	 * 读取商户号（设备的安全芯片号，十六进制），失败返回 null
	 */
	public static String getMerchantNo() {
		// The hex text is every byte before the trailing status word. For example, a reply of 12
		// 34 90 00 gives "1234", and an 8-byte chip number gives 16 characters.
		byte[] response = sendCommand(command(INS_CHIP_NO, 0, null));
		if (!isSuccess(response)) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Stops two bytes short of the end so the status word is not included.
		for (int i = 0; i < response.length - 2; i++) {
			sb.append(String.format("%02X", response[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * 读取商户号与终端号：15字节商户号 + 8字节终端号 + 状态字
	 */
	public static byte[] getMerchantTerminalInfo() {
		return sendCommand(command(INS_MERCHANT_TERMINAL, 0, null));
	}

	/**
	 * 发送一条指令，返回带状态字的回复，失败返回 null
	 */
	public static byte[] sendCommand(byte[] command) {
		if (deviceApi == null) {
			return null;
		}
		byte[] recv = new byte[MAX_RESPONSE];
		// transCommand returns how many bytes it wrote into recv. Anything under two bytes is
		// treated as failure.
		int len = deviceApi.transCommand(command, command.length, recv, TIMEOUT);
		// 至少要有两字节状态字
		if (len < 2) {
			return null;
		}
		// Trim to the real length, so callers can take the status word from the last two bytes.
		byte[] response = new byte[len];
		System.arraycopy(recv, 0, response, 0, len);
		return response;
	}

	/**
	 * 结束交易
	 */
	public static byte[] endTransaction() {
		return sendCommand(command(INS_END_TRANSACTION, 0, null));
	}

	/**
	 * 更新工作密钥
	 *
	 * @param keyType 1:PIN密钥 2:MAC密钥 0:磁道密钥
	 * @param keyAndCheck 16字节密钥 + 4字节校验值
	 */
	public static byte[] updateWorkingKey(int keyType, byte[] keyAndCheck) {
		return sendCommand(command(INS_UPDATE_KEY, keyType, keyAndCheck));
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
		// A leading 0 keeps the digit pairs aligned on the right. For example, "123" becomes
		// "0123", which gives {01 23}.
		if (src.length() % 2 != 0) {
			src = "0" + src;
		}
		byte[] b = new byte[src.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// Each pair is parsed as hex, so a non-hex character throws NumberFormatException.
			b[i] = (byte) Integer.parseInt(src.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	/**
	 * 组装指令 F0 INS P1 00 Lc 数据
	 */
	private static byte[] command(byte ins, int p1, byte[] data) {
		// null data means a bare 5-byte header with Lc = 00.
		int len = data == null ? 0 : data.length;
		byte[] command = new byte[5 + len];
		command[0] = CLA;
		command[1] = ins;
		// P1 keeps only the low 8 bits of p1.
		command[2] = (byte) p1;
		command[3] = 0x00;
		// Lc is a single byte, so only the low 8 bits of the data length are stored.
		command[4] = (byte) len;
		if (len > 0) {
			System.arraycopy(data, 0, command, 5, len);
		}
		return command;
	}

	private static boolean isSuccess(byte[] response) {
		// The status word is the last two bytes. sendCommand never returns fewer than two, so
		// these indexes stay in range.
		return response != null && response[response.length - 2] == (byte) 0x90
				&& response[response.length - 1] == 0x00;
	}
}
