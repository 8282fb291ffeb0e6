// Stand-in for the Newland ME-series reader SDK (ME15): the device controller, a simulated reader.
package com.newland.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.newland.controller.DeviceController;
import com.newland.controller.SwipCallback;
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

/**
 * 设备控制器（单例）
 */
public class DeviceControllerImpl implements DeviceController {
	private static DeviceControllerImpl instance;

	private DeviceControllerImpl() {
	}

	public static synchronized DeviceController getInstance() {
		if (instance == null) {
			instance = new DeviceControllerImpl();
		}
		return instance;
	}

	@Override
	public void init(Context context, String type, DeviceConnParams param,
			DeviceEventListener<ConnectionCloseEvent> listener) {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public void connect() throws Exception {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public DeviceManager.DeviceConnState getDeviceConnState() {
		// pending: Reader ME15: connect, sign in, read a card
		return null;
	}

	@Override
	public void disConnect() {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public void destroy() {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public DeviceConnParams getDeviceConnParams() {
		// pending: Reader ME15: connect, sign in, read a card
		return null;
	}

	@Override
	public void showMessage(String message) {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public void showMessageWithinTime(String message, int time) {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public void printBitMap(int alignType, Bitmap bitmap) {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public void printString(String content) {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public PrinterStatus getPrintStatus() {
		// pending: Reader ME15: connect, sign in, read a card
		return null;
	}

	@Override
	public void updateWorkingKey(int keyIndex, WorkingKeyType keyType,
			byte[] key, byte[] checkValue) {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public void updateWorkingKey4me15(int keyIndex, WorkingKeyType keyType,
			byte[] key, byte[] checkValue) {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public SwipResult getCurrentSwipResult() {
		// pending: Reader ME15: connect, sign in, read a card
		return null;
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		// pending: Reader ME15: connect, sign in, read a card
		return null;
	}

	@Override
	public void clearScreen() {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public byte[] encrypt(WorkingKey rand, byte[] data) {
		// pending: Reader ME15: connect, sign in, read a card
		return null;
	}

	@Override
	public void setParam(int paramType, byte[] value) {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public SwipResult swipCardForPlain(String title, long timeoutInSeconds,
			TimeUnit timeunit) {
		// pending: Reader ME15: connect, sign in, read a card
		return null;
	}

	@Override
	public void reset() {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public String inputPlainPwd(String title, String keyAreaTitle,
			int pinMinLenth, int pinMaxLenth, long timeoutInSeconds)
			throws InterruptedException {
		// pending: Reader ME15: connect, sign in, read a card
		return null;
	}

	@Override
	public PinInputEvent startPininput(String cardNo, int pinMaxLenth,
			String keyAreaTitle) {
		// pending: Reader ME15: connect, sign in, read a card
		return null;
	}

	@Override
	public void startPininput(String cardNo, int pinMaxLenth,
			String keyAreaTitle, DeviceEventListener<PinInputEvent> listener) {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public MacResult caculateMac(WorkingKey rand, byte[] data) {
		// pending: Reader ME15: connect, sign in, read a card
		return null;
	}

	@Override
	public byte[] getParam(int paramType) {
		// pending: Reader ME15: connect, sign in, read a card
		return null;
	}

	@Override
	public String getStatetCode() {
		// pending: Reader ME15: connect, sign in, read a card
		return null;
	}

	@Override
	public void swipCard(String title, byte[] random, long timeoutInSeconds,
			TimeUnit timeunit, SwipCallback listener) {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public void addAid(byte[] aid) {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public void addCapk(byte[] rId, byte[] index, byte[] modulus,
			byte[] exponent, String expirationDate, int checkSum) {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public void emvTransStart(String amount, String cashbackAmount, long date) {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public void emvSecondAuth(String arpc) {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public void SetCurrentCaller(EptokFunction function) {
		// pending: Reader ME15: connect, sign in, read a card
	}

	@Override
	public void emvStop() {
		// pending: Reader ME15: connect, sign in, read a card
	}
}
