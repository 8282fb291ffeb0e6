/*
 * Declares the requests a caller sends to a card terminal. Most return void and give no result
 * here. setCallBack hands over the ICallBackPosInteface object an implementation can report to. A
 * few methods (cancel, openCard, resetCard, closeCard, sendAPDU) return a value directly.
 */
package com.cylalix.yifubao.api;

public interface IRequestPosInteface {
    void emvStart(int slot, int oprType, String amount, String cashBackAmount, String tradeTime, String transCurrencyCode, boolean fallback, int timeOut);

    void emvStop();

    void requestOpenDevice(int devType, String devInfo, int timeOut);

    void requestCardSwiper(int slot, byte[] randomNum, String transAmount, int timeOut);

    boolean cancel();

    void requestDeviceInfo(int infoType, int flag);

    void requestGetCardCode(int slot, int timeOut);

    void getEncPin(String pan);

    boolean openCard();

    boolean resetCard();

    /**
     * Returns the response as a String directly rather than through a void callback.
     */
    String sendAPDU(byte[] data);

    void requestCloseDevice();

    void requestMacDataEnc(byte[] key, byte[] data, int flag);

    boolean closeCard();

    void requestPosSignUp(int autoManual, int slot, String posNum, String workKey, int timeOut);

    void requestPrintData(String[] data, int flag);

    /**
     * The random-number flag is a single byte, not an int.
     */
    void checkCard(int slot, byte[] randomCode, String transAmount, String time, byte randomNumFlag);

    void emvOnlineDataProcess(int slot, String data, int timeOut);

    void emvUpdateParam(int slot, int paramType, byte[] paramData, int timeOut);

    void setCallBack(ICallBackPosInteface callBack);
}
