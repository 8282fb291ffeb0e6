// Stand-in for the Newland ME-series reader SDK (ME15): card account of a swipe.
package com.newland.mtype.module.common.swiper;

/**
 * 卡账户信息
 */
public class Account {
	private String acctNo;
	private String acctHashId;

	public Account(String acctNo, String acctHashId) {
		this.acctNo = acctNo;
		this.acctHashId = acctHashId;
	}

	public String getAcctNo() {
		return acctNo;
	}

	public String getAcctHashId() {
		return acctHashId;
	}
}
