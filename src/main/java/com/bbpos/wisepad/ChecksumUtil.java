package com.bbpos.wisepad;

/**
 * 帧校验：帧首字节之后各字节之和取负（二进制补码），即首字节之后的字节加上校验字节，和为 0（模 256）。
 * 例如启动命令 55 07 00 3F 00 00 00 01 01 的校验为 B8；00 00 开头的长帧首字节为 0，等于全部字节之和取负。
 */
final class ChecksumUtil {
	private ChecksumUtil() {
	}

	static byte calculate(byte[] data) {
		int sum = 0;
		// Starts at index 1 so the first byte is never summed; an empty or one-byte array gives 0.
		for (int i = 1; i < data.length; i++) {
			sum += data[i] & 0xFF;
		}
		return (byte) -sum;
	}
}
