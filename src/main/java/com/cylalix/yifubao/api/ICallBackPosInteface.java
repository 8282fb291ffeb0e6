package com.cylalix.yifubao.api;

/**
 * Callback half of a request/response pair: each request in IRequestPosInteface reports its
 * outcome through one of these methods.
 */
public interface ICallBackPosInteface {
    void onReceiveOpenDevice(boolean success);

    void onReceiveDeviceInfo(String key, String value);

    void onReceiveCardCode(String cardCode);

    void onOpenCard(boolean success);

    void onReceiveEncPin(String encryptedPin);

    void onResetCard(boolean success, String atr);

    void onSendAPDU(String response);

    void onReceiveCloseDevice(boolean success);

    void onReceiveUpdateParam(boolean success);

    void onCloseCard(boolean success);

    void onReceiveEMVStartResult(String tag1, String tag2, String tag3, String tag4, String tag5, String tag6, String tag7, String tag8);

    void onReceiveEMVOnlineDataProcessResult(String res1, String res2);

    void onReceiveSignUp(boolean success);

    void onReceivePrintOver(boolean success);

    /**
     * Failures arrive here rather than through the matching success callback, so a listener
     * waiting on a result must also watch this method.
     */
    void onReceiveError(String errorCode, int signCode, String apduResp);

    void onReceiveCardInfo(String track1, String track2, String track3, String amount, String pan, String field6, String field7, String field8, String field9, String field10, String field11);

    void onReceiveMacDataEnc(String mac, String data);

    /**
     * Raised on loss of the device link, separately from onReceiveCloseDevice, which answers a
     * close request.
     */
    void deviceDisconn();
}
