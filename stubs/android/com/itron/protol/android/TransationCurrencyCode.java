// Stand-in for the Itron audio-jack reader SDK (CSwiper): a transaction field.
package com.itron.protol.android;

/**
 * 货币代码，如 0156
 */
public class TransationCurrencyCode {
	private String code;

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
