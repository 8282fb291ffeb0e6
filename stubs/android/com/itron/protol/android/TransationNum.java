// Stand-in for the Itron audio-jack reader SDK (CSwiper): a transaction field.
package com.itron.protol.android;

/**
 * 交易序号
 */
public class TransationNum {
	private String num;

	public void setNum(String num) {
		this.num = num;
	}
}
