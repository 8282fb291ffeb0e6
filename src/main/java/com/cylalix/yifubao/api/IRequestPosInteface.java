package com.cylalix.yifubao.api;

/**
 * Requests to a card terminal; most return nothing and deliver results asynchronously through the
 * callback set by setCallBack.
 */
public interface IRequestPosInteface {
    void emvStart(int timeout, int transType, String tag1, String tag2, String tag3, String tag4, boolean option, int flag);

    void emvStop();

    void requestOpenDevice(int timeout, String param, int flag);

    void requestCardSwiper(int mode, byte[] reserve, String password, int flag);

    boolean cancel();

    void requestDeviceInfo(int infoType, int flag);

    void requestGetCardCode(int mode, int flag);

    void getEncPin(String pan);

    boolean openCard();

    boolean resetCard();

    /**
     * Unlike the other card calls, this returns the response directly instead of via onSendAPDU.
     */
    String sendAPDU(byte[] data);

    void requestCloseDevice();

    void requestMacDataEnc(byte[] key, byte[] data, int flag);

    boolean closeCard();

    void requestPosSignUp(int fingerprintMode, int signType, String param, String signFlag, int flag);

    void requestPrintData(String[] data, int flag);

    void checkCard(int timeout, byte[] data, String param1, String param2, byte mode);

    void emvOnlineDataProcess(int timeout, String data, int flag);

    void emvUpdateParam(int type, int index, byte[] data, int flag);

    /**
     * Set this before issuing requests, since results have nowhere else to go.
     */
    void setCallBack(ICallBackPosInteface callBack);
}
