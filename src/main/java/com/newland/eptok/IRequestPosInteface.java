/*
 * Request side of the PIN pad bridge: every method returns void, so any result has to reach the
 * caller another way, such as the ICallBackPosInteface given to setCallBack. Most methods take a
 * timeout, and many take a pad mode as well.
 */
package com.newland.eptok;

public interface IRequestPosInteface {

	public void requestOpenDevice(int intCommunicationMode, String strParamValue, int intTimeOut);

	public void requestCloseDevice();

	public void requestDeviceInfo(int intPosType, int intTimeOut);

	public void requestPosSignUp(int intPosType, int intKeyIndex, String strChipCode, String strEncData, int intTimeOut);

	public void requestCardSwiper(int intPosType, byte[] bytArrRandom, String strTradeCash, int intTimeOut);

	public void requestGetCardCode(int intPosType, int intTimeOut);

	public void requestMacDataEnc(byte[] bytArrRandom, byte[] bytArrMacData, int intTimeOut);

	public void requestPrintData(String[] strArrPrintContent, int intTimeOut);

	public void emvUpdateParam(int intPosType, int intParamType, byte[] byteICParam, int intTimeout);

	public void emvStart(int intPosType, int intTransType, String strAuthorizedAmount, String strOtherAmount, String strDate, String strTime, boolean blnIsStdPBOC, int intTimeOut);

	/**
	 * strField55 carries the field 55 data returned by the server for an EMV transaction started
	 * with emvStart.
	 */
	public void emvOnlineDataProcess(int intPosType, String strField55, int intTimeOut);

	public void emvStop();

	public void getEncPin(String pin);

	public void cancelCheckCard();

	public void setCallBack(ICallBackPosInteface callBack);

}
