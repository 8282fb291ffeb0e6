package com.newland.eptok;

import android.content.Context;

/**
 * Adapter that forwards each request to one EptokFunction built in the constructor. Results come
 * back through the callback set by setCallBack, not through return values, so setCallBack must run
 * before any request that expects a reply.
 */
public class IRequestPosFunction implements IRequestPosInteface{
	Context sysContext = null;
	EptokFunction eptokClass = null;
	ICallBackPosInteface ICallBack = null;
	
	public IRequestPosFunction(Context mContext){
		sysContext = mContext;
		eptokClass = new EptokFunction(mContext);
	}
	
	/**
	 * 打开PIN盘设备
	 * @param intCommunicationMode 盘模式
	 * @param strParamValue 打开参数，蓝牙传递蓝牙名称
	 * @param intTimeOut 打开超时时间
	 */
	@Override	
	public void requestOpenDevice(int intCommunicationMode, String strParamValue, int intTimeOut){
		eptokClass.openDevice(intCommunicationMode, strParamValue, intTimeOut);
	}
	
	/**
	 * 关闭PIN盘设备
	 */
	@Override
	public void requestCloseDevice(){
		// Closing the device destroys the device controller instead of only disconnecting it.
		eptokClass.destroyDeviceController();
	}
	
	/**
	 * 获取PIN盘设备信息
	 * @param intPosType 盘模式
	 * @param intTimeOut 超时时间
	 */
	@Override
	public void requestDeviceInfo(int intPosType, int intTimeOut){
		// intPosType and intTimeOut are accepted but not passed on; the device info request
		// ignores them.
		eptokClass.getMEDeviceInfo();
	}
	
	/**
	 * 盘签到
	 * @param intPosType 盘模式
	 * @param intKeyIndex 密钥索引
	 * @param strChipCode 芯片码
	 * @param strEncData 密文
	 * @param intTimeOut 超时时间
	 */
	@Override
	public void requestPosSignUp(int intPosType, int intKeyIndex, String strChipCode, String strEncData, int intTimeOut){
		// Only the key index and ciphertext reach EptokFunction. The pad mode, chip code and
		// timeout are not used for sign-up.
		eptokClass.loadWorkKey(intKeyIndex, strEncData);
	}
	
	/**
	 * 磁条卡读卡
	 * @param intPosType 盘模式
	 * @param bytArrRandom 随机数
	 * @param strTradeCash 交易金额
	 * @param intTimeOut 超时时间
	 */
	@Override
	public void requestCardSwiper(int intPosType, byte[] bytArrRandom, String strTradeCash, int intTimeOut){
		// Unlike most requests here, every argument, including the pad mode and timeout, is passed
		// through unchanged.
		eptokClass.getSwipCard(intPosType,bytArrRandom,strTradeCash,intTimeOut);
	}

	/**
	 * 只获取卡号 不走签到
	 * @param intPosType 盘模式
	 * @param intTimeOut 超时时间
	 */
	@Override
	public void requestGetCardCode(int intPosType, int intTimeOut){
		// Only the timeout is forwarded; intPosType has no effect on reading the card number.
		eptokClass.getPlainCard(intTimeOut);
	}

	/**
	 * MAC 数据加密
	 * @param bytArrRandom 随机数 二进制数组
	 * @param bytArrMacData Mac 数据 二进制数组
	 * @param intTimeOut 超时时间
	 */
	@Override
	public void requestMacDataEnc(byte[] bytArrRandom, byte[] bytArrMacData, int intTimeOut){
		// intTimeOut is not passed on, so the MAC request runs under whatever timeout
		// EptokFunction applies.
		eptokClass.doMacDataEnc(bytArrRandom, bytArrMacData);
	}

	/**
	 * 打印数据
	 * @param strArrPrintContent 打印数据 String数组
	 * @param intTimeOut 超时时间
	 */
	@Override
	public void requestPrintData(String[] strArrPrintContent, int intTimeOut){
		// The print timeout is dropped; only the content array is forwarded.
		eptokClass.printStrdata(strArrPrintContent);
	}

	/**
	 * EMV参数更新
	 * @param intPosType 盘模式
	 * @param intParamType 参数类型
	 * @param byteICParam 参数数据 二进制
	 * @param intTimeout 超时时间
	 */
	@Override
	public void emvUpdateParam(int intPosType, int intParamType, byte[] byteICParam, int intTimeout){
		// The pad mode and timeout are not forwarded; only the parameter type and data reach
		// updateParam.
		eptokClass.updateParam(intParamType,byteICParam);
	}

	/**
	 * EMV启动
	 * @param intPosType 盘模式
	 * @param intTransType 交易类型
	 * @param strAuthorizedAmount 授权金额
	 * @param strOtherAmount 其它金额
	 * @param strDate 交易日期
	 * @param strTime 交易时间
	 * @param blnIsStdPBOC 是否标准PBOC
	 * @param intTimeOut 超时时间
	 */
	@Override
	public void emvStart(int intPosType, int intTransType, String strAuthorizedAmount, String strOtherAmount, String strDate, String strTime, boolean blnIsStdPBOC, int intTimeOut){
		eptokClass.emvStart(intPosType,intTransType,strAuthorizedAmount,strOtherAmount,strDate,strTime,blnIsStdPBOC,intTimeOut);
	}

	/**
	 * EMV联机数据处理
	 * @param intPosType 盘模式
	 * @param strField55 服务端返回的55域字段
	 * @param intTimeOut 超时时间
	 */
	@Override
	public void emvOnlineDataProcess(int intPosType, String strField55, int intTimeOut){
		eptokClass.emvOnlineDataProcess(intPosType,strField55,intTimeOut);
	}

	/**
	 * EMV停止
	 */
	@Override
	public void emvStop(){
		eptokClass.emvStop();
	}

	/**
	 * 加密PIN
	 * @param pin PIN 字符串数字
	 */
	@Override
	public void getEncPin(String pin){
		eptokClass.getEncPin(pin);
	}

	/**
	 * 取消读卡
	 */
	@Override
	public void cancelCheckCard(){
		eptokClass.cancelCheckCard();
	}
	
	
	/**
	 * 绑定返回接口
	 * @param callBack 返回结果接口
	 */
	@Override
	public void setCallBack(ICallBackPosInteface callBack) {		
		// The callback is stored here and also handed to EptokFunction, which is the object that
		// actually reports results. Keeping only this field would leave replies undelivered.
		ICallBack = callBack;
		eptokClass.setCallBackFunction(callBack);
	}
}
