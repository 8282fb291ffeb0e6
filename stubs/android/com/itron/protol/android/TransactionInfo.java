// Stand-in for the Itron audio-jack reader SDK (CSwiper): the transaction information passed with a card read.
package com.itron.protol.android;

/**
 * 交易信息
 */
public class TransactionInfo {
	private TransactionDateTime dateTime;
	private TransationTime time;
	private TransationCurrencyCode currencyCode;
	private TransationNum num;
	private TransationType type;

	public void setDateTime(TransactionDateTime dateTime) {
		this.dateTime = dateTime;
	}

	public TransactionDateTime getDateTime() {
		return dateTime;
	}

	public TransationCurrencyCode getCurrencyCode() {
		return currencyCode;
	}

	public void setTime(TransationTime time) {
		this.time = time;
	}

	public void setCurrencyCode(TransationCurrencyCode currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setNum(TransationNum num) {
		this.num = num;
	}

	public void setType(TransationType type) {
		this.type = type;
	}
}
