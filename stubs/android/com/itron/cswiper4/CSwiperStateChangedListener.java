// Stand-in for the Itron audio-jack reader SDK (CSwiper): the reader's state listener.
package com.itron.cswiper4;

/**
 * 刷卡器状态回调
 */
public interface CSwiperStateChangedListener {

	void onCardSwipeDetected();

	void onDecodeError(DecodeResult result);

	void onInterrupted();

	void onNoDeviceDetected();

	void onTimeout();

	void onDecodingStart();

	void onWaitingForCardSwipe();

	void onWaitingForDevice();

	void onDevicePlugged();

	void onDeviceUnplugged();

	void onError(int errcode, String message);

	/**
	 * 读卡完成
	 */
	void onDecodeCompleted(String formatID, String ksn, String encTracks,
			int track1Length, int track2Length, int track3Length,
			String randomNumber, String maskedPAN, String pan,
			String expiryDate, String cardHolderName, String mac,
			int cardType, byte[] cardSeriNo, byte[] ic55Data);

	/**
	 * IC卡操作中，请勿拔卡
	 */
	void EmvOperationWaitiing();

	/**
	 * IC卡回写结果
	 */
	void onICResponse(int result, byte[] resuiltScript, byte[] data);
}
