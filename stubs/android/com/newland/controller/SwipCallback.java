// Stand-in for the Newland ME-series reader SDK (ME15): the card-read callback that EptokFunction implements.
package com.newland.controller;

/**
 * 刷卡结果回调
 */
public interface SwipCallback {

	/**
	 * 刷卡结果
	 *
	 * @param nFlag 0:刷卡 1:插IC卡 4:取消 其他:异常
	 */
	void SwipResultFunction(int nFlag);

	/**
	 * IC卡交易结果
	 */
	void emvTransFunction(int nStep, int nStatus, String strEncTracks2,
			String strEncPin, String strRandomNum, String strPAN,
			String strSerNO, byte[] data, String strExpDate);
}
