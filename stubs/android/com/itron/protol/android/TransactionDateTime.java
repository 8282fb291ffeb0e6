// Stand-in for the Itron audio-jack reader SDK (CSwiper): a transaction field.
package com.itron.protol.android;

/**
 * 交易日期 yyMMdd
 */
public class TransactionDateTime {
	private String dateTime;

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getDateTime() {
		return dateTime;
	}
}
