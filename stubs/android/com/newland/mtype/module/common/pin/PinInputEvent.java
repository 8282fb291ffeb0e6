// Stand-in for the Newland ME-series reader SDK (ME15): PIN input result.
package com.newland.mtype.module.common.pin;

/**
 * 密码输入结果
 */
public class PinInputEvent {
	private boolean userCanceled;
	private byte[] encrypPin;

	public PinInputEvent(boolean userCanceled, byte[] encrypPin) {
		this.userCanceled = userCanceled;
		this.encrypPin = encrypPin;
	}

	public boolean isUserCanceled() {
		return userCanceled;
	}

	public byte[] getEncrypPin() {
		return encrypPin;
	}
}
