// Stand-in for the Itron audio-jack reader SDK (CSwiper): a transaction field.
package com.itron.protol.android;

/**
 * 交易类型
 */
public class TransationType {
	private String type;

	public void setType(String type) {
		this.type = type;
	}
}
