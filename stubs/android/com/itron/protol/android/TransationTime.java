// Stand-in for the Itron audio-jack reader SDK (CSwiper): a transaction field.
package com.itron.protol.android;

/**
 * 交易时间 HHmmss
 */
public class TransationTime {
	private String time;

	public void setTime(String time) {
		this.time = time;
	}
}
