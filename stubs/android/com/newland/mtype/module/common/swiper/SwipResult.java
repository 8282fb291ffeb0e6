// Stand-in for the Newland ME-series reader SDK (ME15): swipe result.
package com.newland.mtype.module.common.swiper;

/**
 * 刷卡结果
 */
public class SwipResult {
	private SwipResultType rsltType;
	private Account account;
	private byte[] firstTrackData;
	private byte[] secondTrackData;
	private byte[] thirdTrackData;
	private String validDate;
	private String serviceCode;
	private byte[] ksn;

	public SwipResult(SwipResultType rsltType) {
		this.rsltType = rsltType;
	}

	public SwipResult(SwipResultType rsltType, Account account,
			byte[] firstTrackData, byte[] secondTrackData,
			byte[] thirdTrackData, String validDate, String serviceCode,
			byte[] ksn) {
		this.rsltType = rsltType;
		this.account = account;
		this.firstTrackData = firstTrackData;
		this.secondTrackData = secondTrackData;
		this.thirdTrackData = thirdTrackData;
		this.validDate = validDate;
		this.serviceCode = serviceCode;
		this.ksn = ksn;
	}

	public Account getAccount() {
		return account;
	}

	public byte[] getFirstTrackData() {
		return firstTrackData;
	}

	public byte[] getSecondTrackData() {
		return secondTrackData;
	}

	public byte[] getThirdTrackData() {
		return thirdTrackData;
	}

	public String getValidDate() {
		return validDate;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public byte[] getKsn() {
		return ksn;
	}
}
