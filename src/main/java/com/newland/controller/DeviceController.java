/*
 * Declares what a card terminal controller offers its callers: connection lifecycle, screen
 * messages, printing, working-key loading, magnetic-stripe swiping, PIN entry, MAC and data
 * encryption, raw parameter access and EMV transaction steps. init receives an Android context, a
 * type string, connection parameters and a listener for connection-close events. connect can throw
 * any Exception, so callers must handle a failed connection. Results come back either as return
 * values or through listeners and callbacks such as SwipCallback and
 * DeviceEventListener<PinInputEvent>.
 */
package com.newland.controller;

import android.content.Context;
import android.graphics.Bitmap;

import com.newland.eptok.EptokFunction;
import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.pin.MacResult;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.util.concurrent.TimeUnit;

public interface DeviceController {
	public void init(Context context, String type, DeviceConnParams param,
						DeviceEventListener<ConnectionCloseEvent> listener);

	public void connect() throws Exception;

	public DeviceManager.DeviceConnState getDeviceConnState();

	public void disConnect();

	public void destroy();

	public DeviceConnParams getDeviceConnParams();

	/**
	 * Show a message on the screen.
	 *
	 * @param message
	 */
	public void showMessage(String message);

	/**
	 * Show a message on the screen for a given time.
	 *
	 * @param message show information
	 * @param time    display time
	 */
	public void showMessageWithinTime(String message, int time);

	public void printBitMap(final int alignType, final Bitmap bitmap);

	public void printString(String content);

	public PrinterStatus getPrintStatus();

	/**
	 * updateWorkingKey and updateWorkingKey4me15 take identical arguments, so the caller alone
	 * decides which one runs for a given device.
	 */
	public void updateWorkingKey(int keyIndex, WorkingKeyType keyType, byte[] key, byte[] checkValue);

	public void updateWorkingKey4me15(int keyIndex, WorkingKeyType keyType, byte[] key, byte[] checkValue);

	/**
	 * Get Swiper result.
	 *
	 * @return SwipResult.
	 */
	public SwipResult getCurrentSwipResult();

	public DeviceInfo getDeviceInfo();

	/**
	 * clear Screen.
	 */
	public void clearScreen();

	public byte[] encrypt(WorkingKey rand, byte[] data);

	public void setParam(int paramType, byte[] value);

	/**
	 * Returns the SwipResult directly, while swipCard delivers its result to a SwipCallback; the
	 * timeout value is read together with the TimeUnit argument.
	 */
	public SwipResult swipCardForPlain(String title,
									   long timeoutInSeconds, TimeUnit timeunit);

	public void reset();

	/**
	 * Declares InterruptedException, so implementations may block the calling thread, and callers
	 * must handle interruption.
	 */
	public String inputPlainPwd(String title, String keyAreaTitle,
								int pinMinLenth, int pinMaxLenth, long timeoutInSeconds)
			throws InterruptedException;

	/**
	 * One overload returns the PinInputEvent; the other gives it to the supplied listener.
	 */
	public PinInputEvent startPininput(String cardNo, final int pinMaxLenth,
									   String keyAreaTitle);

	public void startPininput(String cardNo, final int pinMaxLenth,
							  String keyAreaTitle, DeviceEventListener<PinInputEvent> listener);

	/**
	 * Like encrypt, the result depends on the WorkingKey passed in along with the data bytes.
	 */
	public MacResult caculateMac(WorkingKey rand, byte[] data);

	public byte[] getParam(int paramType);

	public String getStatetCode();

	/**
	 * 刷卡
	 */
	public void swipCard(String title, final byte[] random,
						 long timeoutInSeconds, java.util.concurrent.TimeUnit timeunit,
						 SwipCallback listener);

	public void addAid(byte[] aid);

	public void addCapk(byte[] rId, byte[] index, byte[] modulus, byte[] exponent,
						String expirationDate, int checkSum);

	/**
	 * Amounts are passed as strings and the date as a long; emvSecondAuth and emvStop follow
	 * within the same transaction.
	 */
	public void emvTransStart(String amount, String cashbackAmount, long date);

	public void emvSecondAuth(String arpc);

	public void SetCurrentCaller(EptokFunction function);

	public void emvStop();
}
