/*
 * Declares the callbacks through which a card-terminal driver reports results: device open, close
 * and info, card reads, resets and APDU replies, EMV transaction data, sign-up, printing, MAC
 * encryption, errors and disconnection.
 */
package com.cylalix.yifubao.api;

public interface ICallBackPosInteface {
    void onReceiveOpenDevice(boolean success);

    void onReceiveDeviceInfo(String chipCode, String terminalNum);

    void onReceiveCardCode(String cardCode);

    void onOpenCard(boolean success);

    void onReceiveEncPin(String encryptedPin);

    void onResetCard(boolean success, String atr);

    void onSendAPDU(String response);

    void onReceiveCloseDevice(boolean success);

    void onReceiveUpdateParam(boolean success);

    void onCloseCard(boolean success);

    /**
     * All eight values are Strings, so implementations must rely on parameter order alone.
     */
    void onReceiveEMVStartResult(String chipCode, String terminalNum, String encTrack2, String encPin, String randomNum, String pan, String cardSequence, String icData);

    void onReceiveEMVOnlineDataProcessResult(String result, String scriptResult);

    void onReceiveSignUp(boolean success);

    void onReceivePrintOver(boolean success);

    /**
     * Unlike the other callbacks, this one also carries an int trade type.
     */
    void onReceiveError(String errorCode, int tradeType, String message);

    /**
     * Eleven String parameters in a fixed order; swapping two would still compile.
     */
    void onReceiveCardInfo(String formatId, String chipCode, String terminalNum, String encTrack1, String encTrack2, String encTrack3, String encPin, String randomNum, String pan, String validDate, String cardHolderName);

    void onReceiveMacDataEnc(String mac, String data);

    void deviceDisconn();
}
