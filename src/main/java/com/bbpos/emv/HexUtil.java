package com.bbpos.emv;

/**
 * Hex text for the frame log and for the hex strings callers pass (commands, CAPKs).
 */
final class HexUtil {
	/**
	 * No instances; only the static helpers are used.
	 */
	private HexUtil() {
	}

	/** lower-case hex, two digits a byte; null gives "" */
	static String toHex(final byte[] data) {
		if (data == null) {
			return "";
		}
		final StringBuilder out = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// The high nibble is masked with 0x0F because bytes are signed. 0xFF shifts to -1, and
			// the mask turns that into 15, so the output is "ff".
			out.append(Character.forDigit((data[i] >> 4) & 0x0F, 16));
			out.append(Character.forDigit(data[i] & 0x0F, 16));
		}
		return out.toString();
	}

	/** hex digits (either case, spaces ignored) to bytes; an odd digit count or a non-hex digit gives null */
	static byte[] toBytes(final String hex) {
		if (hex == null) {
			return null;
		}
		// Only spaces are removed. Tabs, colons or line breaks fail the digit check, so the result
		// is null.
		final String digits = hex.replace(" ", "");
		if (digits.length() % 2 != 0) {
			return null;
		}
		final byte[] out = new byte[digits.length() / 2];
		for (int i = 0; i < out.length; i++) {
			final int high = Character.digit(digits.charAt(i * 2), 16);
			final int low = Character.digit(digits.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0) {
				return null;
			}
			out[i] = (byte) (high << 4 | low);
		}
		return out;
	}
}
