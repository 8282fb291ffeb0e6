package com.newland.eptok;

import android.content.Context;

/**
 * Results reported to the host. Each request in IRequestPosInteface is answered by one of these
 * methods, and failures arrive through onReceiveError.
 */
public interface ICallBackPosInteface {
	/**
	 * Supplies the Android context that device operations run under.
	 */
	public Context getCurrentContext();
	
	/**
	 * 打开设备返回 
	 * @param successFlag 连接是否成功 true 成功 false 连接失败
	 */
	public void onReceiveOpenDevice(boolean successFlag);
	
	/**
	 * 关闭设备返回 
	 * @param successFlag 关闭是否成功 true 成功 false 失败
	 */
	public void onReceiveCloseDevice(boolean successFlag);
	
	/**
	 * 获取设备信息返回 
	 * @param strSerialNo 序列号 String
	 * @param strDeviceInfo 设备信息 String
	 */
	public void onReceiveDeviceInfo(String strSerialNo, String strDeviceInfo);
	
	/**
	 * 签到返回
	 * @param successFlag 签到是否成功 true 成功 false 失败
	 */
	public void onReceiveSignUp(boolean successFlag);
	
	/**
	 * 读卡返回
	 * @param strCardNo 卡号 String
	 * @param strTracks1 一磁道 String
	 * @param strTracks2 二磁道 String
	 * @param strTracks3 三磁道 String
	 * @param strValidDate 卡有效期 String
	 * @param strServiceCode 服务代码 String
	 * @param strPro 保留 String
	 */
	public void onReceiveCardInfo(String strCardNo, String strTracks1, String strTracks2,
			String strTracks3, String strValidDate, String strServiceCode, 
			String strPro, String strAcctType, String strBir, String strWorkCode, String strBalance);

	/**
	 * 打印结束返回
	 * @param successFlag 是否打印成功 true 成功 false 出错
	 */
	public void onReceivePrintOver(boolean successFlag);

	/**
	 * 统一的错误返回，只要有错误就会返回
	 * @param strError 错误信息 String
	 * @param intErrCode 错误码 int
	 * @param strFieldConf  String
	 */
	public void onReceiveError(String strError,int intErrCode, String strFieldConf);
	
	/**
	 * @param strCardCode 卡号 String
	 */
	public void onReceiveCardCode(String strCardCode);
	
	/**
	 * 取消返回
	 * @param successFlag 是否取消成功 true 成功 false 失败
	 */
	public void onReceiveCancelResult(boolean successFlag);
	
	/**
	 * Delivers the encrypted PIN block produced after getEncPin.
	 */
	public void onReceiveEncPin(String strEncPinBlock);

	/**
	 * 
	 * @param strMac Mac 值 String
	 * @param strSourceData 原始数据 String
	 */
	public void onReceiveMacDataEnc(String strMac, String strSourceData);
	
	/**
	 * 
	 * @param strTLV field55 的具体数据 String
	 * @param strErrTagDesc 错误描述 String
	 */
	public void onReceiveEMVOnlineDataProcessResult(
			String strTLV, String strErrTagDesc);

	/**
	 * EMV启动返回
	 * @param strTransResultType 交易结果类型 String
	 * @param strTk1 Track1 数据 String
	 * @param strTk2 Track2 数据 String
	 * @param strTk3 Track3 数据 String
	 * @param strPanNo 卡号 String
	 * @param strCardValidityDate 卡有效期 String
	 * @param strCardSequenceNumber 卡序列号 String
	 * @param strAIPAndIsEncNoPinNo AIP字段，是否使用加密和PIN标识  String
	 * @param strICCardData 55域数据 String
	 */
	public void onReceiveEMVStartResult(
			String strTransResultType, String strTk1, String strTk2,
			String strTk3, String strPanNo, String strCardValidityDate,
			String strCardSequenceNumber, String strAIPAndIsEncNoPinNo,
			String strICCardData);
}
