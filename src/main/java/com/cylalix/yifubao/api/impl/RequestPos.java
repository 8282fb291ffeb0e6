/*
 * Drives a Bluetooth card reader. Each public request builds a byte command and sends it through
 * deviceApi.transCommand or the static PosCommands helpers, then checks the last two reply bytes,
 * where 0x90 0x00 means success. Results and errors go to the callBack listener, which matters
 * more than any return value. The constructor hands deviceApi to a PosCommands instance and
 * registers a receiver for Bluetooth ACL disconnects, and isDeviceConnected reads a static
 * BlueToothUtil flag that gates most requests. Card reads share one path: fetch the merchant and
 * terminal numbers, send a card-detect command with amount, time and optional random code, split
 * the reply by its first byte into magnetic-stripe (0x00) or IC (0x01) TLV fields, often fetch one
 * more encrypted value, then end with emvStop. setCallBack must run before any request, because
 * callBack is null until then.
 */
package com.cylalix.yifubao.api.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.cylalix.adiplugins.ADIPlugin;
import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.yifubao.api.ICallBackPosInteface;
import com.cylalix.yifubao.api.IRequestPosInteface;
import com.cylalix.yifubao.api.utils.PosCommands;
import com.cylalix.yifubao.api.utils.TlvItem;
import com.cylalix.yifubao.api.utils.TlvParser;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RequestPos implements IRequestPosInteface {
	private String tag = RequestPos.class.getSimpleName();

	private Context context;
	/**
	 * Single transport for every direct exchange in this class; the constructor also gives it to
	 * the commands instance, while this class itself calls PosCommands only through static
	 * methods.
	 */
	private AndroidDeviceApi deviceApi;
	private PosCommands commands;
	private DisconnectReceiver disconnectReceiver;
	private IntentFilter receiverFilter;
	/**
	 * Receives every result and error. It stays null until setCallBack assigns it, so any request
	 * that reports before then throws NullPointerException.
	 */
	ICallBackPosInteface callBack;

	/**
	 * Initialises the Bluetooth transport with a five-element configuration array, attaches it to
	 * a PosCommands instance, and registers DisconnectReceiver (given this object) for
	 * ACL-disconnect broadcasts on the supplied context.
	 */
	public RequestPos(Context context) {
		this.context = context;
		deviceApi = new AndroidDeviceApi<>();
		deviceApi.init(this.context, new Object[] { "BlueToothDevice", null,
				null, 0, 0 });
		commands = new PosCommands();
		commands.setDeviceApi(deviceApi);
		disconnectReceiver = new DisconnectReceiver(this);
		receiverFilter = new IntentFilter();
		receiverFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		this.context.registerReceiver(disconnectReceiver, receiverFilter);
	}

	/**
	 * Card read with a follow-up step. After checking its inputs it sends the card-detect command.
	 * A 0x00 reply is reported through onReceiveCardInfo and a 0x01 reply through
	 * onReceiveEMVStartResult, and both branches normally end with emvStop. tradeAmount and
	 * tradeTime must be non-null; randomCode may be null or hold 0, 3 or 8 bytes.
	 */
	private void checkCard(byte[] randomCode, String tradeAmount,
			String tradeTime, byte randomNumFlag) {
		if (!isDeviceConnected()) {
			Log.e(tag, "无设备连接，无法通讯！");
			return;
		}
		// Accepts null or lengths 0, 3 and 8; a 4-byte code fails here with error category 4
		// before any device traffic.
		if (randomCode != null && randomCode.length != 0
				&& randomCode.length != 3 && randomCode.length != 8) {
			Log.e(tag, "传入的随机数不对！");
			callBack.onReceiveError("", 4, "传入的随机数长度不对！");
			return;
		}
		// The amount is left-padded to a 12-digit field below, so longer text is refused; "1000"
		// passes and becomes "000000001000".
		if (tradeAmount.length() > 12) {
			Log.e(tag, "传入的交易金额长度不对！");
			callBack.onReceiveError("01", 4, "传入的交易金额长度不对！");
			return;
		}
		// Exactly 12 characters are required; 6 bytes of the encoded time are copied into the
		// payload below.
		if (tradeTime.length() != 12) {
			Log.e(tag, "传入的交易时间不对！");
			callBack.onReceiveError("01", 4, "传入的交易时间长度不对！");
			return;
		}

		byte[] responseTemp;
		byte[] data;

		String track2 = "";
		String track3 = "";
		String expiryDate = "";
		String cardNumber = "";
		String acctTrack2Ex = "";
		// merchantNo comes straight from PosCommands. terminalNo stays empty when the info command
		// below fails, and the read still continues.
		String merchantNo = PosCommands.getMerchantNo();
		String terminalNo = "";
		// Default random value, kept when the reply carries no random-number item.
		String randomNum = "11111(hard code)";
		// Reply layout read here: bytes 0-14 go to m and bytes 15-22 become terminalNo through
		// hexByteToStr, one character per byte; the reply must end 0x90 0x00 to be used.
		responseTemp = PosCommands.getMerchantTerminalInfo();
		if (responseTemp != null
				&& (responseTemp[responseTemp.length - 2] == (byte) 0x90 && responseTemp[responseTemp.length - 1] == (byte) 0x00)) {
			Log.d(tag, "getMerchantIDTerminalID指令返回"
					+ Utils.bytesToHexString(responseTemp, responseTemp.length));
			byte[] m = new byte[15];
			byte[] t = new byte[8];
			System.arraycopy(responseTemp, 0, m, 0, m.length);
			System.arraycopy(responseTemp, m.length, t, 0, t.length);
			Utils.bytesToHexString(t, t.length);
			terminalNo = hexByteToStr(t);
		} else {
			Log.d(tag, "getMerchantIDTerminalID指令返回数据有误");
		}
		// Example: tradeAmount "1000" is padded to "000000001000", and the first 6 bytes of its
		// encoded form fill dataT[0..5].
		byte[] amount = PosCommands.encodeNumeric(paddingLeft(String
				.valueOf(tradeAmount)));
		byte[] tradeDate = PosCommands.encodeBcd(tradeTime);

		// Payload layout: amount in bytes 0-5, time in 6-11, the flag at 12, the constant 100 at
		// 13, then the random code, giving 14, 17 or 22 bytes.
		int len = 0;
		if (randomCode != null) {
			len = randomCode.length;
		}
		byte[] dataT = new byte[14 + len];
		System.arraycopy(amount, 0, dataT, 0, 6);
		System.arraycopy(tradeDate, 0, dataT, 6, 6);
		dataT[12] = randomNumFlag;
		dataT[13] = (byte) 100;
		if (len != 0) {
			System.arraycopy(randomCode, 0, dataT, 14, len);
		}
		// New 300-byte receive buffer; the merchant-info reply held in responseTemp is not needed
		// after this point.
		responseTemp = new byte[300];

		// The first 5 bytes form the command header. Byte 4 is overwritten below with the payload
		// length, for example 14 without a random code or 22 with an 8-byte one.
		byte[] command = new byte[] { (byte) 0xf0, (byte) 0xf0, (byte) 0x00,
				(byte) 0x00, (byte) 0x0e, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, };
		// 5 header bytes plus a 14 + len payload equals 19 + len, so copying the payload at offset
		// 5 fills command1 exactly, e.g. 27 bytes for an 8-byte code.
		byte[] command1 = new byte[len + command.length];
		command[4] = (byte) dataT.length;
		System.arraycopy(command, 0, command1, 0, command.length);
		System.arraycopy(dataT, 0, command1, 5, dataT.length);

		// Uses the 300-byte buffer and timeout argument 3000; a positive return is the count of
		// reply bytes written into responseTemp.
		int val = deviceApi.transCommand(command1, command1.length,
				responseTemp, 3000);
		int tempLen = val;

		// Zero or a negative return is reported as a command timeout in the final else branch.
		if (tempLen > 0) {
			// Trims the buffer to the val bytes received, so indexing from the end reads the real
			// status bytes instead of unused buffer space.
			byte[] received = new byte[tempLen];
			System.arraycopy(responseTemp, 0, received, 0, tempLen);
			responseTemp = received;
			Log.d(tag, "" + Utils.bytesToHexString(responseTemp, tempLen));
			// Reply layout: byte 0 is the card type, then TLV data, then the two status bytes.
			if (responseTemp[val - 2] == (byte) 0x90 && responseTemp[val - 1] == (byte) 0x00) {

				data = new byte[val - 2];
				// Copies the val - 3 bytes that lie between the leading type byte and the two
				// status bytes.
				System.arraycopy(responseTemp, 1, data, 0, val - 3);
				if (responseTemp[0] == (byte) 0x00) {
					TlvParser parser = new TlvParser(new byte[] { 0x01, 0x02,
							0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A });
					TlvItem itemList[] = parser.parseTlv(data);
					if (itemList != null && itemList.length >= 5) {
						// Items are read by position, not by tag. With six items: card number,
						// encrypted track 2, track 3, expiry date, item 4 (not read) and the
						// random number at 5. With five items there is no track 3 and the random
						// number sits at index 4.
						if (itemList.length == 6) {

							if (itemList[0].getValue() != null
									&& itemList[0].getValue().length > 0) {
								cardNumber = Utils.bytesToHexString(
										itemList[0].getValue(),
										itemList[0].getValue().length);
								Log.d(tag, "checkCard cardNumber:" + cardNumber);
							}

							if (itemList[1].getValue() != null
									&& itemList[1].getValue().length > 0) {
								track2 = Utils.bytesToHexString(
										itemList[1].getValue(),
										itemList[1].getValue().length);
								Log.d(tag, "checkCard encTrack2Ex:" + track2);
							}

							if (itemList[2].getValue() != null
									&& itemList[2].getValue().length > 0) {
								track3 = Utils.bytesToHexString(
										itemList[2].getValue(),
										itemList[2].getValue().length);
								Log.d(tag, "checkCard encTrack3Ex:" + track3);
							}
							if (itemList[3].getValue() != null
									&& itemList[3].getValue().length > 0) {
								expiryDate = Utils.bytesToHexString(
										itemList[3].getValue(),
										itemList[3].getValue().length);
								Log.d(tag, "checkCard expiryDate:" + expiryDate);
							}
							if (itemList[5].getValue() != null
									&& itemList[5].getValue().length > 0) {
								randomNum = Utils.bytesToHexString(
										itemList[5].getValue(),
										itemList[5].getValue().length);
								Log.d(tag, "checkCard randomNum:" + randomNum);
							}
						} else if (itemList.length == 5) {

							if (itemList[0].getValue() != null
									&& itemList[0].getValue().length > 0) {
								cardNumber = Utils.bytesToHexString(
										itemList[0].getValue(),
										itemList[0].getValue().length);
								Log.d(tag, "checkCard cardNumber:" + cardNumber);
							}

							if (itemList[1].getValue() != null
									&& itemList[1].getValue().length > 0) {
								track2 = Utils.bytesToHexString(
										itemList[1].getValue(),
										itemList[1].getValue().length);
								Log.d(tag, "checkCard encTrack2Ex:" + track2);
							}

							if (itemList[2].getValue() != null
									&& itemList[2].getValue().length > 0) {
								expiryDate = Utils.bytesToHexString(
										itemList[2].getValue(),
										itemList[2].getValue().length);
								Log.d(tag, "checkCard expiryDate:" + expiryDate);
							}

							if (itemList[4].getValue() != null
									&& itemList[4].getValue().length > 0) {
								randomNum = Utils.bytesToHexString(
										itemList[4].getValue(),
										itemList[4].getValue().length);
								Log.d(tag, "checkCard randomNum:" + randomNum);
							}
						}
						// Removes one trailing pad digit whenever an F appears after the first
						// character; "6222021234567890123F" becomes "6222021234567890123". Only
						// the final character is dropped, wherever the F is.
						if (cardNumber.indexOf("F") > 0) {
							cardNumber = cardNumber.substring(0,
									cardNumber.length() - 1);
						}

						// Follow-up command sent only after the card data parsed. Its reply minus
						// the status bytes becomes acctTrack2Ex, and any non-success status clears
						// it.
						byte[] response = PosCommands
								.sendCommand(new byte[] {});
						if (response != null) {
							Log.d(tag,
									""
											+ Utils.bytesToHexString(response,
													response.length));
							if (response[response.length - 2] == (byte) 0x90
									&& response[response.length - 1] == (byte) 0x00) {
								if (response.length == 2) {// 如果只返回成功，设置默认值
									acctTrack2Ex = "FFFFFFFFFFFFFFFF";
								} else {
									acctTrack2Ex = Utils.bytesToHexString(
											response, response.length - 2);
								}
							} else {
								acctTrack2Ex = "";
							}

							// A cancel stops here: the error is reported, the transaction is ended
							// and onReceiveCardInfo is skipped. A PIN timeout only reports its
							// error, and the card info below is still delivered.
							if (response[response.length - 2] == (byte) 0x80// 检测取消键
									&& response[response.length - 1] == (byte) 0x05) {
								callBack.onReceiveError("", 4, "用户取消操作");
								emvStop();
								return;
							} else if (response[response.length - 2] == (byte) 0x80
									&& response[response.length - 1] == (byte) 0x04) {// 检测输入PIN超时
								callBack.onReceiveError("01", 4, "用户输入超时");
							}
						}

					} else {
						// With fewer than five items every field is cleared and error 81 is
						// reported, yet onReceiveCardInfo below still runs with the cleared fields
						// and the default random value.
						acctTrack2Ex = "";
						track2 = "";
						track3 = "";
						cardNumber = "";
						expiryDate = "";
						Log.d(tag, "checkCard返回信息不全！");
						callBack.onReceiveError("81", 4, "");
					}

					// Reports the magnetic-stripe result, then emvStop ends the transaction.
					callBack.onReceiveCardInfo("", merchantNo, terminalNo,
							"", track2, track3, acctTrack2Ex, randomNum,
							cardNumber, expiryDate, "");
					emvStop();
				} else if (responseTemp[0] == (byte) 0x01) {
					// IC reply with five or six items. Indices 0-4 are read as sequence number
					// (kept in track3), card number, IC data, encrypted track 2 and random number.
					TlvParser parser = new TlvParser(new byte[] { 0x01, 0x02,
							0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A,
							0x0B, 0x0C });
					TlvItem itemList[] = parser.parseTlv(data);
					if (itemList != null && itemList.length >= 5) {
						if (itemList.length == 5 || itemList.length == 6) {
							String icData = "";
							if (itemList[0].getValue() != null
									&& itemList[0].getValue().length > 0) {
								track3 = Utils.bytesToHexString(
										itemList[0].getValue(),
										itemList[0].getValue().length);
								Log.d(tag, "checkCard ic cardSeqNum:" + track3);
							}

							if (itemList[1].getValue() != null
									&& itemList[1].getValue().length > 0) {
								cardNumber = Utils.bytesToHexString(
										itemList[1].getValue(),
										itemList[1].getValue().length);
								if (cardNumber.indexOf("F") > 0) {
									cardNumber = cardNumber.substring(0,
											cardNumber.length() - 1);
								}
								Log.d(tag, "checkCard ic cardNumber:"
										+ cardNumber);
							}

							if (itemList[2].getValue() != null
									&& itemList[2].getValue().length > 0) {
								icData = Utils.bytesToHexString(
										itemList[2].getValue(),
										itemList[2].getValue().length);
								Log.d(tag, "checkCard ic icData:" + icData);
							}
							if (itemList[3].getValue() != null
									&& itemList[3].getValue().length > 0) {
								track2 = Utils.bytesToHexString(
										itemList[3].getValue(),
										itemList[3].getValue().length);
								Log.d(tag, "checkCard ic encTrack2Ex:" + track2);
							}
							if (itemList[4].getValue() != null
									&& itemList[4].getValue().length > 0) {
								randomNum = Utils.bytesToHexString(
										itemList[4].getValue(),
										itemList[4].getValue().length);
								Log.d(tag, "checkCard randomNum:" + randomNum);
							}
							// Same follow-up command as the magnetic branch. Here a non-success
							// status leaves acctTrack2Ex at its initial value instead of clearing
							// it.
							byte[] response = PosCommands
									.sendCommand(new byte[] {});
							if (response != null) {
								Log.d(tag,
										""
												+ Utils.bytesToHexString(
														response, response.length));
								if (response[response.length - 2] == (byte) 0x90
										&& response[response.length - 1] == (byte) 0x00) {
									if (response.length == 2) {// 如果只返回成功，设置默认值
										acctTrack2Ex = "FFFFFFFFFFFFFFFF";
									} else {
										acctTrack2Ex = Utils.bytesToHexString(
												response, response.length - 2);
									}
								}
								if (response[response.length - 2] == (byte) 0x80// 检测取消键
										&& response[response.length - 1] == (byte) 0x05) {
									callBack.onReceiveError("", 4, "用户取消操作");
									emvStop();
									return;
								} else if (response[response.length - 2] == (byte) 0x80
										&& response[response.length - 1] == (byte) 0x04) {// 检测输入PIN超时
									// On a PIN timeout this branch ends the transaction here and
									// again after the callback below, so emvStop is sent twice.
									callBack.onReceiveError("01", 4, "用户输入超时");
									emvStop();
								}
							}
							// Argument order: merchant, terminal, encrypted track 2, follow-up
							// value, random number, card number, sequence number, IC data.
							callBack.onReceiveEMVStartResult(merchantNo,
									terminalNo, track2, acctTrack2Ex, randomNum,
									cardNumber, track3, icData);
							emvStop();
						}
					} else {
						// With fewer than five items the result is only logged: no callback fires
						// and emvStop is not sent.
						Log.d(tag, "checkCard返回信息不全！");
					}
				}
			} else {// 检测数据不对
				// Only cancel (0x80 0x05) and timeout (0x80 0x27) are reported; any other status
				// passes silently.
				Log.e(tag, "");
				if (responseTemp[responseTemp.length - 2] == (byte) 0x80// 检测取消键
						&& responseTemp[responseTemp.length - 1] == (byte) 0x05) {
					callBack.onReceiveError("", 4, "用户按了取消键");
				}
				if (responseTemp[responseTemp.length - 2] == (byte) 0x80// 检测超时
						&& responseTemp[responseTemp.length - 1] == (byte) 0x27) {
					callBack.onReceiveError("01", 4, "命令执行超时");
				}
			}
		} else {
			// No reply bytes at all; this is reported as a command timeout in error category 4.
			Log.e(tag, "");
			callBack.onReceiveError("01", 4, "指令执行超时");
		}
	}

	/**
	 * Variant that public checkCard chooses for part numbers ending in 63250. It keeps checkCard's
	 * checks, command and parsing, but sends no follow-up command and no emvStop. So acctTrack2Ex
	 * stays empty on the magnetic branch and the transaction is not ended here.
	 */
	private void checkCardNoPin(byte[] randomCode, String tradeAmount,
			String tradeTime, byte randomNumFlag) {
		if (!isDeviceConnected()) {
			Log.e(tag, "无设备连接，无法通讯！");
			return;
		}
		if (randomCode != null && randomCode.length != 0
				&& randomCode.length != 3 && randomCode.length != 8) {
			Log.e(tag, "传入的随机数不对！");
			callBack.onReceiveError("", 4, "传入的随机数长度不对！");
			return;
		}
		if (tradeAmount.length() > 12) {
			Log.e(tag, "传入的交易金额长度不对！");
			callBack.onReceiveError("01", 4, "传入的交易金额长度不对！");
			return;
		}
		if (tradeTime.length() != 12) {
			Log.e(tag, "传入的交易时间不对！");
			callBack.onReceiveError("01", 4, "传入的交易时间长度不对！");
			return;
		}

		byte[] responseTemp;
		byte[] data;

		String track2 = "";
		String track3 = "";
		String expiryDate = "";
		String cardNumber = "";
		String acctTrack2Ex = "";
		String merchantNo = PosCommands.getMerchantNo();
		String terminalNo = "";
		String randomNum = "11111(hard code)";
		responseTemp = PosCommands.getMerchantTerminalInfo();
		if (responseTemp != null
				&& (responseTemp[responseTemp.length - 2] == (byte) 0x90 && responseTemp[responseTemp.length - 1] == (byte) 0x00)) {
			Log.d(tag, "getMerchantIDTerminalID指令返回"
					+ Utils.bytesToHexString(responseTemp, responseTemp.length));
			byte[] m = new byte[15];
			byte[] t = new byte[8];
			System.arraycopy(responseTemp, 0, m, 0, m.length);
			System.arraycopy(responseTemp, m.length, t, 0, t.length);
			Utils.bytesToHexString(t, t.length);
			terminalNo = hexByteToStr(t);
		} else {
			Log.d(tag, "getMerchantIDTerminalID指令返回数据有误");
		}
		byte[] amount = PosCommands.encodeNumeric(paddingLeft(String
				.valueOf(tradeAmount)));
		byte[] tradeDate = PosCommands.encodeBcd(tradeTime);

		int len = 0;
		if (randomCode != null) {
			len = randomCode.length;
		}
		byte[] dataT = new byte[14 + len];
		System.arraycopy(amount, 0, dataT, 0, 6);
		System.arraycopy(tradeDate, 0, dataT, 6, 6);
		dataT[12] = randomNumFlag;
		dataT[13] = (byte) 100;
		if (len != 0) {
			System.arraycopy(randomCode, 0, dataT, 14, len);
		}
		responseTemp = new byte[300];

		byte[] command = new byte[] { (byte) 0xf0, (byte) 0xf0, (byte) 0x00,
				(byte) 0x00, (byte) 0x0e, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, };
		byte[] command1 = new byte[len + command.length];
		command[4] = (byte) dataT.length;
		System.arraycopy(command, 0, command1, 0, command.length);
		System.arraycopy(dataT, 0, command1, 5, dataT.length);

		int val = deviceApi.transCommand(command1, command1.length,
				responseTemp, 3000);
		int tempLen = val;

		if (tempLen > 0) {
			byte[] received = new byte[tempLen];
			System.arraycopy(responseTemp, 0, received, 0, tempLen);
			responseTemp = received;
			Log.d(tag, "" + Utils.bytesToHexString(responseTemp, tempLen));
			if (responseTemp[val - 2] == (byte) 0x90 && responseTemp[val - 1] == (byte) 0x00) {

				data = new byte[val - 2];
				System.arraycopy(responseTemp, 1, data, 0, val - 3);
				if (responseTemp[0] == (byte) 0x00) {
					TlvParser parser = new TlvParser(new byte[] { 0x01, 0x02,
							0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A });
					TlvItem itemList[] = parser.parseTlv(data);
					if (itemList != null && itemList.length >= 5) {
						if (itemList.length == 6) {

							if (itemList[0].getValue() != null
									&& itemList[0].getValue().length > 0) {
								cardNumber = Utils.bytesToHexString(
										itemList[0].getValue(),
										itemList[0].getValue().length);
								Log.d(tag, "checkCard cardNumber:" + cardNumber);
							}

							if (itemList[1].getValue() != null
									&& itemList[1].getValue().length > 0) {
								track2 = Utils.bytesToHexString(
										itemList[1].getValue(),
										itemList[1].getValue().length);
								Log.d(tag, "checkCard encTrack2Ex:" + track2);
							}

							if (itemList[2].getValue() != null
									&& itemList[2].getValue().length > 0) {
								track3 = Utils.bytesToHexString(
										itemList[2].getValue(),
										itemList[2].getValue().length);
								Log.d(tag, "checkCard encTrack3Ex:" + track3);
							}
							if (itemList[3].getValue() != null
									&& itemList[3].getValue().length > 0) {
								expiryDate = Utils.bytesToHexString(
										itemList[3].getValue(),
										itemList[3].getValue().length);
								Log.d(tag, "checkCard expiryDate:" + expiryDate);
							}
							if (itemList[5].getValue() != null
									&& itemList[5].getValue().length > 0) {
								randomNum = Utils.bytesToHexString(
										itemList[5].getValue(),
										itemList[5].getValue().length);
								Log.d(tag, "checkCard randomNum:" + randomNum);
							}
						} else if (itemList.length == 5) {

							if (itemList[0].getValue() != null
									&& itemList[0].getValue().length > 0) {
								cardNumber = Utils.bytesToHexString(
										itemList[0].getValue(),
										itemList[0].getValue().length);
								Log.d(tag, "checkCard cardNumber:" + cardNumber);
							}

							if (itemList[1].getValue() != null
									&& itemList[1].getValue().length > 0) {
								track2 = Utils.bytesToHexString(
										itemList[1].getValue(),
										itemList[1].getValue().length);
								Log.d(tag, "checkCard encTrack2Ex:" + track2);
							}

							if (itemList[2].getValue() != null
									&& itemList[2].getValue().length > 0) {
								expiryDate = Utils.bytesToHexString(
										itemList[2].getValue(),
										itemList[2].getValue().length);
								Log.d(tag, "checkCard expiryDate:" + expiryDate);
							}

							if (itemList[4].getValue() != null
									&& itemList[4].getValue().length > 0) {
								randomNum = Utils.bytesToHexString(
										itemList[4].getValue(),
										itemList[4].getValue().length);
								Log.d(tag, "checkCard randomNum:" + randomNum);
							}
						}
						if (cardNumber.indexOf("F") > 0) {
							cardNumber = cardNumber.substring(0,
									cardNumber.length() - 1);
						}

					} else {
						acctTrack2Ex = "";
						track2 = "";
						track3 = "";
						cardNumber = "";
						expiryDate = "";
						Log.d(tag, "checkCard返回信息不全！");
						callBack.onReceiveError("81", 4, "");
					}

					// Delivered even after error 81 above, carrying the cleared fields.
					callBack.onReceiveCardInfo("", merchantNo, terminalNo,
							"", track2, track3, acctTrack2Ex, randomNum,
							cardNumber, expiryDate, "");
				} else if (responseTemp[0] == (byte) 0x01) {
					// IC fields go into reused locals: item 0 (sequence number) into track2, item
					// 2 (IC data) into acctTrack2Ex and item 3 (encrypted track 2) into track3.
					TlvParser parser = new TlvParser(new byte[] { 0x01, 0x02,
							0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A,
							0x0B, 0x0C });
					TlvItem itemList[] = parser.parseTlv(data);
					if (itemList != null && itemList.length >= 5) {
						if (itemList.length == 5 || itemList.length == 6) {

							if (itemList[0].getValue() != null
									&& itemList[0].getValue().length > 0) {
								track2 = Utils.bytesToHexString(
										itemList[0].getValue(),
										itemList[0].getValue().length);
								Log.d(tag, "checkCard ic cardSeqNum:" + track2);
							}

							if (itemList[1].getValue() != null
									&& itemList[1].getValue().length > 0) {
								cardNumber = Utils.bytesToHexString(
										itemList[1].getValue(),
										itemList[1].getValue().length);
								if (cardNumber.indexOf("F") > 0) {
									cardNumber = cardNumber.substring(0,
											cardNumber.length() - 1);
								}
								Log.d(tag, "checkCard ic cardNumber:"
										+ cardNumber);
							}

							if (itemList[2].getValue() != null
									&& itemList[2].getValue().length > 0) {
								acctTrack2Ex = Utils.bytesToHexString(
										itemList[2].getValue(),
										itemList[2].getValue().length);
								Log.d(tag, "checkCard ic icData:" + acctTrack2Ex);
							}
							if (itemList[3].getValue() != null
									&& itemList[3].getValue().length > 0) {
								track3 = Utils.bytesToHexString(
										itemList[3].getValue(),
										itemList[3].getValue().length);
								Log.d(tag, "checkCard ic encTrack2Ex:" + track3);
							}
							if (itemList[4].getValue() != null
									&& itemList[4].getValue().length > 0) {
								randomNum = Utils.bytesToHexString(
										itemList[4].getValue(),
										itemList[4].getValue().length);
								Log.d(tag, "checkCard randomNum:" + randomNum);
							}

							// Reordered so the callback gets the same argument positions as
							// checkCard's IC branch, with no follow-up value.
							callBack.onReceiveEMVStartResult(merchantNo,
									terminalNo, track3, "", randomNum, cardNumber,
									track2, acctTrack2Ex);

						}
					} else {
						Log.d(tag, "checkCard返回信息不全！");
					}
				}
			} else {// 检测数据不对
				Log.e(tag, "");
				if (responseTemp[responseTemp.length - 2] == (byte) 0x80// 检测取消键
						&& responseTemp[responseTemp.length - 1] == (byte) 0x05) {
					callBack.onReceiveError("", 4, "用户按了取消键");
				}
				if (responseTemp[responseTemp.length - 2] == (byte) 0x80// 检测超时
						&& responseTemp[responseTemp.length - 1] == (byte) 0x27) {
					callBack.onReceiveError("01", 4, "命令执行超时");
				}
			}
		} else {
			Log.e(tag, "");
			callBack.onReceiveError("01", 4, "指令执行超时");
		}
	}

	/**
	 * True when either the Wi-Fi or the mobile network reports CONNECTED; a null NetworkInfo
	 * counts as not connected for that type.
	 */
	private boolean checkNetState() {
		boolean netstate = false;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info != null) {
			netstate = info.getState() == NetworkInfo.State.CONNECTED;
		}

		Log.d(tag, String.valueOf(netstate));
		boolean mobileState = false;
		info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (info != null) {
			mobileState = info.getState() == NetworkInfo.State.CONNECTED;
		}

		Log.d(tag, String.valueOf(mobileState));

		return netstate || mobileState;
	}

	/**
	 * Returns false without any Bluetooth call for a null or empty MAC, and false when the adapter
	 * gives no device. Otherwise it returns ADIPlugin.connectBTDevice's result over deviceApi. A
	 * malformed address makes getRemoteDevice throw IllegalArgumentException, which is not caught
	 * here.
	 */
	private boolean connectBTDevice(String deviceMAC) {
		boolean flag = false;
		if (null == deviceMAC || deviceMAC.length() == 0) {
			return flag;
		}
		BluetoothDevice device = BlueToothConfig.mBluetoothAdapter
				.getRemoteDevice(deviceMAC);
		if (device == null) {
			Log.d(tag, "无法找到MAC对应的设备");
			return flag;
		}
		flag = ADIPlugin.connectBTDevice(deviceApi, deviceMAC, this.context);
		if (flag == true) {
			Log.d(tag, "蓝牙连接成功");
		} else {
			Log.d(tag, "");
		}

		return flag;
	}

	/**
	 * Reads the device part number. On 0x90 0x00 the reply minus its status bytes is parsed as
	 * TLV, and the first item's bytes become characters. Returns null when disconnected, on no
	 * reply, on a failed status or on any exception.
	 */
	private String getDevicePN() {
		String devicePN = null;
		try {
			if (!isDeviceConnected()) {
				Log.e(tag, "无设备连接，无法通讯！");
				return devicePN;
			}
			byte[] response;
			// get device PN
			byte[] command = new byte[] {};
			int responseLen = 0;
			response = new byte[300];
			Log.i(tag, "prepare to get device PN");
			responseLen = deviceApi.transCommand(command, command.length,
					response, 3000);
			if (responseLen > 0) {
				byte[] responseTmp = new byte[responseLen];
				System.arraycopy(response, 0, responseTmp, 0, responseLen);
				if (responseTmp[responseLen - 2] == (byte) 0x90
						&& responseTmp[responseLen - 1] == (byte) 0x00) {
					// get device info
					byte[] data = new byte[responseLen - 2];
					// The copy starts at index 0, unlike the card replies, which skip a leading
					// type byte.
					System.arraycopy(responseTmp, 0, data, 0, responseLen - 2);
					TlvParser parser = new TlvParser(new byte[] { 0x03 });
					TlvItem itemList[] = parser.parseTlv(data);
					if (itemList[0].getValue() != null
							&& itemList[0].getValue().length > 0) {
						byte[] pnBytes = itemList[0].getValue();
						StringBuffer pn = new StringBuffer();
						for (int i = 0; i < pnBytes.length; i++) {
							pn.append((char) pnBytes[i]);
						}
						devicePN = pn.toString();
					}
				}
			} else {
				Log.d(tag, "command interaction timeout!");
			}

		} catch (Exception e) {
			Log.e(tag, "error occurs trying to get device PN");
			e.printStackTrace();
		}

		return devicePN;
	}

	/**
	 * Casts each byte to a char, so {0x31, 0x32} gives "12". A byte at or above 0x80 is
	 * sign-extended and becomes a char in the 0xFF80-0xFFFF range.
	 */
	public static String hexByteToStr(byte[] b) {
		String TmpStr = "";
		for (int i = 0; i < b.length; i++) {
			TmpStr = TmpStr + (char) b[i];
		}
		return TmpStr;
	}

	/**
	 * Delegates straight to the transport; no callback fires.
	 */
	@Override
	public boolean cancel() {
		return deviceApi.cancel();
	}

	/**
	 * Reads the part number first and picks the variant: numbers ending in "63250" go to
	 * checkCardNoPin, all others to checkCard. If the part number cannot be read, nothing is sent
	 * and no callback fires.
	 */
	@Override
	public void checkCard(int slot, byte[] randomCode, String transAmount,
			String time, byte randomNumFlag) {
		String devicePN = getDevicePN();
		Log.e(this.tag, "" + devicePN);
		if (devicePN != null) {
			if (devicePN.endsWith("63250")) {
				checkCardNoPin(randomCode, transAmount, time, randomNumFlag);

			} else {
				checkCard(randomCode, transAmount, time, randomNumFlag);

			}
		}
	}

	/**
	 * Every path calls onCloseCard exactly once and returns the same flag. The flag is true only
	 * for a reply ending 0x90 0x00, and false when disconnected, on no reply or on any other
	 * status.
	 */
	@Override
	public boolean closeCard() {
		boolean flag = false;
		if (!isDeviceConnected()) {
			Log.e(tag, "无设备连接，无法通讯！");
			callBack.onCloseCard(flag);
			return flag;
		}
		byte[] response;
		byte[] command = new byte[] {};
		response = new byte[300];
		int val = deviceApi.transCommand(command, command.length, response, 3000);
		if (val > 0) {
			byte[] b = new byte[val];
			System.arraycopy(response, 0, b, 0, val);
			Log.d(tag, "" + Utils.bytesToHexString(b, b.length));
			if (b[b.length - 2] == (byte) 0x90
					&& b[b.length - 1] == (byte) 0x00) {
				Log.d(tag, "关闭卡指令执行成功");
				flag = true;
			} else {
				Log.e(tag, "");
				flag = false;
			}
		} else {
			flag = false;
			Log.e(tag, "数据返回长度:！" + val);
		}
		callBack.onCloseCard(flag);
		return flag;
	}

	/**
	 * Makes no device exchange; when connected it reports a null result and a null bar code at
	 * once.
	 */
	@Override
	public void emvOnlineDataProcess(int slot, String data,
			int timeOut) {
		if (!isDeviceConnected()) {
			Log.e(tag, "无设备连接，无法通讯！");
			return;
		}
		String result = null;
		String barCode = null;
		callBack.onReceiveEMVOnlineDataProcessResult(result, barCode);
	}

	/**
	 * IC-only read. It fetches merchant and terminal numbers and sends the card-detect command
	 * with timeOut. Only a 0x01 reply with exactly five TLV items sends the follow-up command and
	 * reports onReceiveEMVStartResult. The amount and tradeTime arguments are replaced before use.
	 */
	@Override
	@SuppressLint("SimpleDateFormat")  
	public void emvStart(int slot, int oprType, String amount,
			String cashBackAmount, String tradeTime, String transCurrencyCode,
			boolean fallback, int timeOut) {
		if (!isDeviceConnected()) {
			Log.e(tag, "无设备连接，无法通讯！");
			return;
		} else {

			byte[] responseTemp;
			byte[] data;

			String cardSeqNum = "";
			String cardNumber = "";
			String icData = "";
			String merchantNo = PosCommands.getMerchantNo();
			String terminalNo = "";
			responseTemp = PosCommands.getMerchantTerminalInfo();
			if (responseTemp != null
					&& (responseTemp[responseTemp.length - 2] == (byte) 0x90 && responseTemp[responseTemp.length - 1] == (byte) 0x00)) {
				Log.d(tag, "getMerchantIDTerminalID指令返回"
						+ Utils.bytesToHexString(responseTemp,
								responseTemp.length));
				byte[] m = new byte[15];
				byte[] t = new byte[8];
				System.arraycopy(responseTemp, 0, m, 0, m.length);
				System.arraycopy(responseTemp, m.length, t, 0, t.length);
				Utils.bytesToHexString(t, t.length);
				terminalNo = hexByteToStr(t);
			} else {
				Log.d(tag, "getMerchantIDTerminalID指令返回数据有误");
			}
			// amount is forced to "000000000001", the result of left-padding "1" to 12 digits.
			amount = paddingLeft(String.valueOf(1));
			// tradeTime is overwritten with the current time formatted by sdf.
			SimpleDateFormat sdf = new SimpleDateFormat("");
			Date now = new Date();
			tradeTime = sdf.format(now);
			byte[] tmpAmount = PosCommands.encodeNumeric(amount);
			byte[] tradeDate = PosCommands.encodeBcd(tradeTime);

			byte[] dataT = new byte[14];
			System.arraycopy(tmpAmount, 0, dataT, 0, 6);
			System.arraycopy(tradeDate, 0, dataT, 6, 6);
			// Uses a fixed flag byte and no random code, so the payload stays at 14 bytes and
			// command1 matches the 19-byte template exactly.
			dataT[12] = (byte) 0x31;
			dataT[13] = (byte) 100;
			responseTemp = new byte[300];

			byte[] command = new byte[] { (byte) 0xf0, (byte) 0xf0, (byte) 0x00,
					(byte) 0x00, (byte) 0x0e, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, };
			byte[] command1 = new byte[command.length];
			command[4] = (byte) dataT.length;
			System.arraycopy(command, 0, command1, 0, command.length);
			System.arraycopy(dataT, 0, command1, 5, dataT.length);
			int val = deviceApi.transCommand(command1, command1.length,
					responseTemp, timeOut);
			int tempLen = val;

			if (tempLen > 0) {
				// Trims the buffer to the received bytes so the end-relative status checks address
				// the real reply.
				byte[] received = new byte[tempLen];
				System.arraycopy(responseTemp, 0, received, 0, tempLen);
				responseTemp = received;
				Log.d(tag, "" + Utils.bytesToHexString(responseTemp, tempLen));

				if (responseTemp[val - 2] == (byte) 0x90 && responseTemp[val - 1] == (byte) 0x00) {
					data = new byte[val - 2];
					System.arraycopy(responseTemp, 1, data, 0, val - 3);
					if (responseTemp[0] == (byte) 0x01) {
						TlvParser parser = new TlvParser(new byte[] { 0x01,
								0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
								0x09, 0x0A, 0x0B, 0x0C, });
						TlvItem itemList[] = parser.parseTlv(data);
						// Only exactly five items are reported. Six items, like fewer than five,
						// end without any callback and without emvStop.
						if (itemList != null && itemList.length >= 5) {
							if (itemList.length == 5) {
								if (itemList[0].getValue() != null
										&& itemList[0].getValue().length > 0) {
									cardSeqNum = Utils.bytesToHexString(
											itemList[0].getValue(),
											itemList[0].getValue().length);
									Log.d(tag, "checkCard ic cardSeqNum:"
											+ cardSeqNum);
								}
								if (itemList[1].getValue() != null
										&& itemList[1].getValue().length > 0) {
									cardNumber = Utils.bytesToHexString(
											itemList[1].getValue(),
											itemList[1].getValue().length);
									if (cardNumber.indexOf("F") > 0) {
										cardNumber = cardNumber.substring(0,
												cardNumber.length() - 1);
									}
									Log.d(tag, "checkCard ic cardNumber:"
											+ cardNumber);
								}
								if (itemList[2].getValue() != null
										&& itemList[2].getValue().length > 0) {
									icData = Utils.bytesToHexString(
											itemList[2].getValue(),
											itemList[2].getValue().length);
									Log.d(tag, "checkCard ic icData:" + icData);
								}
								String track2 = "";
								if (itemList[3].getValue() != null
										&& itemList[3].getValue().length > 0) {
									track2 = Utils
											.bytesToHexString(itemList[3]
													.getValue(), itemList[3]
													.getValue().length);
									Log.d(tag, "checkCard ic encTrack2Ex:"
											+ track2);
								}
								String randomNum = "";
								if (itemList[4].getValue() != null
										&& itemList[4].getValue().length > 0) {
									randomNum = Utils.bytesToHexString(
											itemList[4].getValue(),
											itemList[4].getValue().length);
									Log.d(tag, "checkCard randomNum:"
										+ randomNum);
								}

								byte[] response = PosCommands
										.sendCommand(new byte[] {});
								String acctTrack2Ex = "";
								if (response != null) {
									Log.d(tag,
											""
													+ Utils.bytesToHexString(
															response,
															response.length));
									// Unlike checkCard, this path has no placeholder for a bare
									// 0x90 0x00 and no cancel or timeout check.
									if (response[response.length - 2] == (byte) 0x90
											&& response[response.length - 1] == (byte) 0x00) {
										acctTrack2Ex = Utils
												.bytesToHexString(response,
														response.length - 2);
									}
								}
								callBack.onReceiveEMVStartResult(merchantNo,
										terminalNo, track2, acctTrack2Ex,
										randomNum, cardNumber, cardSeqNum,
										icData);

							}
						} else {
							Log.d(tag, "checkCard返回信息不全！");
						}

					} else {
						// Any card type other than 0x01 ends the transaction with no callback.
						emvStop();
						Log.e(tag, "检测到非IC卡刷卡动作");
					}
				} else {
					// A non-success status also ends the transaction and fires no callback.
					emvStop();
					Log.e(tag, "");
				}
			} else {
				Log.e(tag, "");
			}
		}
	}

	/**
	 * Sends PosCommands.endTransaction and only logs the outcome. No callback fires, and nothing
	 * is sent when disconnected.
	 */
	@Override
	public void emvStop() {
		if (!isDeviceConnected()) {
			Log.e(tag, "无设备连接，无法通讯！");
			return;
		}
		byte[] response = PosCommands.endTransaction();
		if (response == null) {
			Log.e(tag, "");
		} else {
			Log.d(tag, "" + Utils.bytesToHexString(response, response.length));
			if (response[response.length - 2] == (byte) 0x90
					&& response[response.length - 1] == (byte) 0x00) {
				Log.d(tag, "结束交易指令执行成功");
			} else {// 检测数据不对
				Log.e(tag, "");
			}
		}
	}

	/**
	 * Sends paramData after a 5-byte header and reports success through
	 * onReceiveUpdateParam(true). Failures report false and/or an error in category 8.
	 */
	@Override
	public void emvUpdateParam(int slot, int paramType, byte[] paramData,
			int timeOut) {
		try {
			if (!isDeviceConnected()) {
				Log.e(tag, "无设备连接，无法通讯！");
				return;
			}

			byte[] response = null;
			byte[] body = paramData;
			int bodyLength = body.length;
			// Sized for 5 header bytes plus the body. The body length is cast to a single header
			// byte, so a 300-byte body would be announced as 44.
			byte[] head = new byte[bodyLength + 5];
			if (paramType == 0) {
				byte[] repalceEmvParam = new byte[] {};
				repalceEmvParam[4] = (byte) bodyLength;
				System.arraycopy(repalceEmvParam, 0, head, 0, 5);
				System.arraycopy(body, 0, head, 5, bodyLength);
			}
			if (paramType == 1) {
				byte[] repalceEmvParam = new byte[] {};
				repalceEmvParam[4] = (byte) bodyLength;
				System.arraycopy(repalceEmvParam, 0, head, 0, 5);
				System.arraycopy(body, 0, head, 5, bodyLength);
			}
			if (paramType == 0) {
				Log.d(tag, "");
				response = PosCommands.sendCommand(head);
			} else if (paramType == 1) {
				Log.d(tag, "");
				response = PosCommands.sendCommand(head);
			} else {
				// Any other paramType reports failure here. response stays null, so the null
				// branch below reports failure and an error a second time.
				Log.e(tag, "POS参数类型不对");
				callBack.onReceiveUpdateParam(false);
				callBack.onReceiveError("", 8, "传入的POS参数类型不对");
			}
			if (response != null) {
				Log.d(tag,
						"" + Utils.bytesToHexString(response, response.length));
				if (response[response.length - 2] == (byte) 0x90
						&& response[response.length - 1] == (byte) 0x00) {
					Log.d(tag, "参数更新成功！");
					callBack.onReceiveUpdateParam(true);
				} else {
					Log.e(tag, "");
					callBack.onReceiveError("01", 8, "");
				}
			} else {
				Log.e(tag, "emvUpdateParam指令返回null");
				Log.e(tag, "");
				callBack.onReceiveUpdateParam(false);
				callBack.onReceiveError("", 8, "该版本不支持此指令");

			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(tag, "");
			callBack.onReceiveUpdateParam(false);
			callBack.onReceiveError("01", 8, "");
		}
	}

	/**
	 * Sends the PIN as hex text prefixed by its length in hex, e.g. "123456" becomes "06123456".
	 * The reply minus its status bytes goes to onReceiveEncPin, and a bare 0x90 0x00 sends sixteen
	 * F characters. Cancel and timeout statuses report errors, and a null reply reports nothing.
	 */
	@Override
	public void getEncPin(String pin) {
		byte[] head = new byte[] {};
		byte[] data;
		byte[] tmp;
		String lengthHex = Integer.toHexString(pin.length());

		// A one-digit hex length gets a leading zero so the prefix always has two characters; a
		// 12-digit PIN gets "0c".
		if (lengthHex.length() < 2) {
			lengthHex = "0" + lengthHex + pin;
		} else {
			lengthHex = lengthHex + pin;
		}
		for (int i = lengthHex.length(); i < 16; i++) {
			lengthHex = lengthHex + "";
		}
		// Utils.hexString2Bytes turns the text into bytes; their count goes into header byte 4.
		tmp = Utils.hexString2Bytes(lengthHex);
		head[4] = (byte) tmp.length;
		byte[] command = new byte[head.length + tmp.length];
		System.arraycopy(head, 0, command, 0, 5);
		System.arraycopy(tmp, 0, command, 5, tmp.length);
		data = PosCommands.sendCommand(command);
		if (data != null) {
			Log.d(tag, "" + Utils.bytesToHexString(data, data.length));
			if (data[data.length - 2] == (byte) 0x90
					&& data[data.length - 1] == (byte) 0x00) {
				if (data.length == 2) {// 如果只返回成功，设置默认值
					pin = "FFFFFFFFFFFFFFFF";
				} else {
					pin = Utils.bytesToHexString(data, data.length - 2);
				}
				callBack.onReceiveEncPin(pin);
			}
			if (data[data.length - 2] == (byte) 0x80// 检测取消键
					&& data[data.length - 1] == (byte) 0x05) {
				callBack.onReceiveError("", 4, "用户取消操作");
			}
			if (data[data.length - 2] == (byte) 0x80// 检测输入PIN超时
					&& data[data.length - 1] == (byte) 0x04) {
				callBack.onReceiveError("01", 4, "用户输入超时");
			}
		}
	}

	/**
	 * Reads a static flag owned by BlueToothUtil, so every RequestPos instance sees the same
	 * state; this class never writes it.
	 */
	public boolean isDeviceConnected() {
		return BlueToothUtil.ACL_BT_CONN_STATE;
	}

	@Override
	public boolean openCard() {
		boolean flag = false;
		if (!isDeviceConnected()) {
			Log.e(tag, "无设备连接，无法通讯！");
			callBack.onOpenCard(flag);
			return flag;
		}
		byte[] response;
		byte[] command = new byte[] {};
		response = new byte[300];
		int val = deviceApi.transCommand(command, command.length, response, 3000);
		if (val > 0) {
			byte[] b = new byte[val];
			System.arraycopy(response, 0, b, 0, val);
			Log.d(tag, "打开卡指令返回:" + Utils.bytesToHexString(b, b.length));
			if (b[b.length - 2] == (byte) 0x90
					&& b[b.length - 1] == (byte) 0x00) {
				Log.d(tag, "打开卡指令执行成功");
				flag = true;
			} else {
				Log.e(tag, "打开卡指令执行失败");
				flag = false;
			}
		} else {
			flag = false;
			Log.e(tag, "数据返回长度:！" + val);
		}
		callBack.onOpenCard(flag);
		return flag;
	}

	/*
	 * 右对齐数据，左补零
	 */
	public String paddingLeft(String src) {
		String sub = "";
		// Pads to the next multiple of 12. "1000" (4 characters) gets 8 zeros and becomes 12 long.
		// A 12-character value gets count 12 and is returned unchanged. A 13-character value would
		// get 11 zeros and become 24.
		int count = 12 - (src.length() % 12);
		if (count != 12) {
			for (int i = 0; i < count; i++) {
				sub += "0";
			}
			src = sub + src;
		}
		return src;
	}

	/**
	 * Magnetic-stripe read using checkCard's command with the flag fixed at 0x31. A 0x00 reply is
	 * reported through onReceiveCardInfo; any other card type is only logged. emvStop follows
	 * every reply ending 0x90 0x00, and failed or missing replies are only logged, with no error
	 * callback.
	 */
	@Override
	public void requestCardSwiper(int slot, byte[] randomNum,
			String transAmount, int timeOut) {
		if (!isDeviceConnected()) {
			Log.e(tag, "无设备连接，无法通讯！");
			return;
		}
		if (randomNum != null && randomNum.length != 0
				&& randomNum.length != 3 && randomNum.length != 8) {
			Log.e(tag, "传入的随机数不对！");
			callBack.onReceiveError("", 4, "传入的随机数长度不对！");
			return;
		}

		byte[] responseTemp;
		byte[] data;

		String track2 = "";
		String track3 = "";
		String expiryDate = "";
		String cardNumber = "";
		String acctTrack2Ex = "";
		String merchantNo = PosCommands.getMerchantNo();
		String terminalNo = "";
		String randomNumS = "11111(hard code)";
		responseTemp = PosCommands.getMerchantTerminalInfo();
		if (responseTemp != null
				&& (responseTemp[responseTemp.length - 2] == (byte) 0x90 && responseTemp[responseTemp.length - 1] == (byte) 0x00)) {
			Log.d(tag, "getMerchantIDTerminalID指令返回"
					+ Utils.bytesToHexString(responseTemp, responseTemp.length));
			byte[] m = new byte[15];
			byte[] t = new byte[8];
			System.arraycopy(responseTemp, 0, m, 0, m.length);
			System.arraycopy(responseTemp, m.length, t, 0, t.length);
			Utils.bytesToHexString(t, t.length);
			terminalNo = hexByteToStr(t);
		} else {
			Log.d(tag, "getMerchantIDTerminalID指令返回数据有误");
		}
		// Same payload layout as checkCard, with the amount from transAmount and the random code
		// appended after byte 13.
		byte[] amount = PosCommands.encodeNumeric(paddingLeft(String
				.valueOf(transAmount)));
		byte[] tradeDate = PosCommands.encodeBcd("");

		int len = 0;
		if (randomNum != null) {
			len = randomNum.length;
		}
		byte[] dataT = new byte[14 + len];
		System.arraycopy(amount, 0, dataT, 0, 6);
		System.arraycopy(tradeDate, 0, dataT, 6, 6);
		dataT[12] = (byte) 0x31;
		dataT[13] = (byte) 100;
		if (len != 0) {
			System.arraycopy(randomNum, 0, dataT, 14, len);
		}
		responseTemp = new byte[300];

		byte[] command = new byte[] { (byte) 0xf0, (byte) 0xf0, (byte) 0x00,
				(byte) 0x00, (byte) 0x0e, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, };
		byte[] command1 = new byte[len + command.length];
		command[4] = (byte) dataT.length;
		System.arraycopy(command, 0, command1, 0, command.length);
		System.arraycopy(dataT, 0, command1, 5, dataT.length);

		int val = deviceApi.transCommand(command1, command1.length,
				responseTemp, 3000);
		int tempLen = val;

		if (tempLen > 0) {
			byte[] received = new byte[tempLen];
			System.arraycopy(responseTemp, 0, received, 0, tempLen);
			responseTemp = received;
			Log.d(tag, "" + Utils.bytesToHexString(responseTemp, tempLen));
			if (responseTemp[val - 2] == (byte) 0x90 && responseTemp[val - 1] == (byte) 0x00) {

				data = new byte[val - 2];
				System.arraycopy(responseTemp, 1, data, 0, val - 3);
				if (responseTemp[0] == (byte) 0x00) {
					TlvParser parser = new TlvParser(new byte[] { 0x01, 0x02,
							0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A });
					TlvItem itemList[] = parser.parseTlv(data);
					if (itemList != null && itemList.length >= 5) {
						if (itemList.length == 6) {

							if (itemList[0].getValue() != null
									&& itemList[0].getValue().length > 0) {
								cardNumber = Utils.bytesToHexString(
										itemList[0].getValue(),
										itemList[0].getValue().length);
								Log.d(tag, "checkCard cardNumber:" + cardNumber);
							}

							if (itemList[1].getValue() != null
									&& itemList[1].getValue().length > 0) {
								track2 = Utils.bytesToHexString(
										itemList[1].getValue(),
										itemList[1].getValue().length);
								Log.d(tag, "checkCard encTrack2Ex:" + track2);
							}

							if (itemList[2].getValue() != null
									&& itemList[2].getValue().length > 0) {
								track3 = Utils.bytesToHexString(
										itemList[2].getValue(),
										itemList[2].getValue().length);
								Log.d(tag, "checkCard encTrack3Ex:" + track3);
							}
							if (itemList[3].getValue() != null
									&& itemList[3].getValue().length > 0) {
								expiryDate = Utils.bytesToHexString(
										itemList[3].getValue(),
										itemList[3].getValue().length);
								Log.d(tag, "checkCard expiryDate:" + expiryDate);
							}
							if (itemList[5].getValue() != null
									&& itemList[5].getValue().length > 0) {
								randomNumS = Utils.bytesToHexString(
										itemList[5].getValue(),
										itemList[5].getValue().length);
								Log.d(tag, "checkCard randomNum:" + randomNumS);
							}
						} else if (itemList.length == 5) {

							if (itemList[0].getValue() != null
									&& itemList[0].getValue().length > 0) {
								cardNumber = Utils.bytesToHexString(
										itemList[0].getValue(),
										itemList[0].getValue().length);
								Log.d(tag, "checkCard cardNumber:" + cardNumber);
							}

							if (itemList[1].getValue() != null
									&& itemList[1].getValue().length > 0) {
								track2 = Utils.bytesToHexString(
										itemList[1].getValue(),
										itemList[1].getValue().length);
								Log.d(tag, "checkCard encTrack2Ex:" + track2);
							}

							if (itemList[2].getValue() != null
									&& itemList[2].getValue().length > 0) {
								expiryDate = Utils.bytesToHexString(
										itemList[2].getValue(),
										itemList[2].getValue().length);
								Log.d(tag, "checkCard expiryDate:" + expiryDate);
							}

							if (itemList[4].getValue() != null
									&& itemList[4].getValue().length > 0) {
								randomNumS = Utils.bytesToHexString(
										itemList[4].getValue(),
										itemList[4].getValue().length);
								Log.d(tag, "checkCard randomNum:" + randomNumS);
							}
						}
						if (cardNumber.indexOf("F") > 0) {
							cardNumber = cardNumber.substring(0,
									cardNumber.length() - 1);
						}

						// Unlike checkCard, this follow-up has no placeholder for a bare 0x90 0x00
						// and no cancel or timeout check.
						byte[] response = PosCommands
								.sendCommand(new byte[] {});
						if (response != null) {
							Log.d(tag,
									""
											+ Utils.bytesToHexString(response,
													response.length));
							if (response[response.length - 2] == (byte) 0x90
									&& response[response.length - 1] == (byte) 0x00) {
								acctTrack2Ex = Utils.bytesToHexString(response,
										response.length - 2);
							}
						}
					} else {
						// Fewer than five items clears the fields but, unlike checkCard, reports
						// no error before the card info below.
						acctTrack2Ex = "";
						track2 = "";
						track3 = "";
						cardNumber = "";
						expiryDate = "";
						Log.d(tag, "checkCard返回信息不全！");
					}

					callBack.onReceiveCardInfo("", merchantNo, terminalNo, "",
							track2, track3, acctTrack2Ex, randomNumS,
							cardNumber, expiryDate, "");

				} else {
					Log.e(tag, "检测到非磁条卡刷卡动作");
				}

				emvStop();
			} else {// 检测数据不对
				Log.e(tag, "");
			}
		} else {
			Log.e(tag, "");
		}

	}

	/**
	 * Disconnects only when connected and reports the outcome through onReceiveCloseDevice. When
	 * already disconnected it only logs and fires no callback.
	 */
	@Override
	public void requestCloseDevice() {
		if (isDeviceConnected()) {
			// true only when deviceApi.disConnect reports success.
			if (deviceApi.disConnect() == true) {
				callBack.onReceiveCloseDevice(true);
				Log.d(tag, "断开连接成功");
			} else {
				callBack.onReceiveCloseDevice(false);
				Log.d(tag, "断开连接失败");
			}
		} else {
			Log.e(tag, "当前无连接，无需做断开连接操作");
		}
	}

	/**
	 * Reports merchant and terminal numbers through onReceiveDeviceInfo; a null merchant number
	 * stops early with error category 2.
	 */
	@Override
	public void requestDeviceInfo(int slot, int oprType) {
		if (!isDeviceConnected()) {
			Log.e(tag, "无设备连接，无法通讯！");
			return;
		}
		byte[] responseTemp;
		String merchantNo = PosCommands.getMerchantNo();
		String terminalNo = null;
		if (merchantNo == null) {
			callBack.onReceiveError("", 2, "该版本不支持此指令");
			return;
		}
		// Merchant number is upper-cased. terminalNo is taken from bytes 15-22 of the info reply,
		// only when that reply ends 0x90 0x00.
		merchantNo = merchantNo.toUpperCase();
		responseTemp = PosCommands.getMerchantTerminalInfo();
		if (responseTemp != null) {
			Log.d(tag, "getMerchantIDTerminalID指令返回"
					+ Utils.bytesToHexString(responseTemp, responseTemp.length));
			if (responseTemp[responseTemp.length - 2] == (byte) 0x90
					&& responseTemp[responseTemp.length - 1] == (byte) 0x00) {
				byte[] m = new byte[15];
				byte[] t = new byte[8];
				System.arraycopy(responseTemp, 0, m, 0, m.length);
				System.arraycopy(responseTemp, m.length, t, 0, t.length);
				terminalNo = hexByteToStr(t);
			}
		} else {
			// A null info reply reports error category 2 but still falls through to
			// onReceiveDeviceInfo.
			Log.e(tag, "getMerchantIDTerminalID指令返回数据有误");
			callBack.onReceiveError("", 2, "该版本不支持此指令");
		}

		// Concatenating null terminalNo with "" produces the text "null", so the callback never
		// receives a null terminal number.
		callBack.onReceiveDeviceInfo(merchantNo + "", terminalNo + "");

	}

	/**
	 * Reads only the card number. It sends the card-detect command with a zero amount and takes
	 * item 0 for a 0x00 reply or item 1 for a 0x01 reply, stripping a trailing F. It then ends the
	 * transaction and reports onReceiveCardCode. That callback still fires after failed, short or
	 * other-type replies, with cardNo at its initial value.
	 */
	@Override
	public void requestGetCardCode(int slot, int timeOut) {
		if (!isDeviceConnected()) {
			Log.e(tag, "无设备连接，无法通讯！");
			return;
		}
		byte[] responseTemp;
		byte[] data;
		String cardNo = "";
		// "000000000000" is already 12 characters, so paddingLeft returns it unchanged.
		byte[] tmpAmount = PosCommands.encodeNumeric(paddingLeft(String
				.valueOf("000000000000")));
		byte[] tradeDate = PosCommands.encodeBcd("");

		byte[] dataT = new byte[14];
		System.arraycopy(tmpAmount, 0, dataT, 0, 6);
		System.arraycopy(tradeDate, 0, dataT, 6, 6);
		dataT[12] = (byte) 0x31;
		dataT[13] = (byte) 100;
		responseTemp = new byte[300];

		byte[] command = new byte[] { (byte) 0xf0, (byte) 0xf0, (byte) 0x00,
				(byte) 0x00, (byte) 0x0e, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, };
		byte[] command1 = new byte[command.length];
		command[4] = (byte) dataT.length;

		System.arraycopy(command, 0, command1, 0, command.length);
		System.arraycopy(dataT, 0, command1, 5, dataT.length);
		int val = deviceApi.transCommand(command1, command1.length,
				responseTemp, 3000);
		int tempLen = val;

		if (tempLen > 0) {
			byte[] received = new byte[tempLen];
			System.arraycopy(responseTemp, 0, received, 0, tempLen);
			responseTemp = received;
			Log.d(tag, "" + Utils.bytesToHexString(responseTemp, tempLen));

			if (responseTemp[val - 2] == (byte) 0x90 && responseTemp[val - 1] == (byte) 0x00) {
				data = new byte[val - 2];
				System.arraycopy(responseTemp, 1, data, 0, val - 3);
				TlvParser parser = new TlvParser(new byte[] { 0x01, 0x02, 0x03,
						0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A });
				TlvItem itemList[] = parser.parseTlv(data);
				// Needs only four items, one fewer than the card-read methods, because only index
				// 0 or 1 is read.
				if (itemList != null && itemList.length >= 4) {
					if (responseTemp[0] == (byte) 0x00) {
						if (itemList[0].getValue() != null
								&& itemList[0].getValue().length > 0) {
							cardNo = Utils.bytesToHexString(
									itemList[0].getValue(),
									itemList[0].getValue().length);
							Log.d(tag, "checkCard cardNumber:" + cardNo);
						} else {
							Log.e(tag, "");
						}
					}
					if (responseTemp[0] == (byte) 0x01) {
						if (itemList[1].getValue() != null
								&& itemList[1].getValue().length > 0) {
							cardNo = Utils.bytesToHexString(
									itemList[1].getValue(),
									itemList[1].getValue().length);
							Log.d(tag, "checkCard cardNumber:" + cardNo);
						} else {
							Log.e(tag, "");
						}
					}
					if (cardNo.indexOf("F") > 0) {
						cardNo = cardNo.substring(0, cardNo.length() - 1);
					}

				} else {
					Log.d(tag, "checkCard返回信息不全！");
				}

			} else if (responseTemp[val - 2] == (byte) 0x80// 检测超时
					&& responseTemp[val - 1] == (byte) 0x27) {

				// Timeout is tested only when the status is not 0x90 0x00; this request reports in
				// error category 5.
				callBack.onReceiveError("01", 5, "");
			}
			// The cancel check runs after either branch above; a 0x90 0x00 reply can never match
			// it.
			if (responseTemp[val - 2] == (byte) 0x80// 检测取消键
					&& responseTemp[val - 1] == (byte) 0x05) {

				callBack.onReceiveError("", 5, "用户按了取消键");
			}
		} else {
			// No reply: reports the error, ends the transaction and returns without calling
			// onReceiveCardCode.
			Log.e(tag, "");
			callBack.onReceiveError("", 5, "该版本不支持此指令");
			emvStop();
			return;
		}

		emvStop();// 结束命令

		callBack.onReceiveCardCode(cardNo);

	}

	/**
	 * Sends macData after a header and reports the reply minus its status bytes through
	 * onReceiveMacDataEnc. A failed status reports error category 6, and a null reply reports
	 * category 6 with an unsupported-command message.
	 */
	@Override
	public void requestMacDataEnc(byte[] macKey, byte[] macData, int channel) {
		if (!isDeviceConnected()) {
			Log.e(tag, "无设备连接，无法通讯！");
			return;
		}
		byte[] data;
		byte[] head;
		if (macData.length < 256) {
			head = new byte[] {};
		} else {
			// From 256 bytes up, a 7-byte header carries the length in two bytes, high then low:
			// 300 bytes gives 0x01 then 0x2C (1 * 256 + 44).
			head = new byte[] { (byte) 0xF0, (byte) 0xA6, 0x00, 00, 0x00,
					(byte) (macData.length / 256),
					(byte) (macData.length % 256), };
		}

		// Uses head.length, so whichever header form was chosen is copied whole before the data.
		byte[] command = new byte[head.length + macData.length];
		System.arraycopy(head, 0, command, 0, head.length);
		System.arraycopy(macData, 0, command, head.length, macData.length);
		data = PosCommands.sendCommand(command);
		if (data != null) {
			System.out.println(Utils.bytesToHexString(data, data.length));
			if (data[data.length - 2] == (byte) 0x90
					&& data[data.length - 1] == (byte) 0x00) {
				callBack.onReceiveMacDataEnc(Utils.bytesToHexString(data,
						data.length - 2), null);
			} else {
				callBack.onReceiveError("", 6, "");
			}
		} else {
			callBack.onReceiveError("", 6, "该版本不支持此指令");
		}

	}

	/**
	 * Only devType 1 is handled, with devInfo passed as the Bluetooth MAC address. Any other type
	 * reports failure and error 05.
	 */
	@Override
	public void requestOpenDevice(int devType, String devInfo, int timeOut) {
		if (devType == 1) {
			if (connectBTDevice(devInfo)) {
				Log.d(tag, "蓝牙连接成功");
				callBack.onReceiveOpenDevice(true);
			} else {
				Log.d(tag, "");
				callBack.onReceiveOpenDevice(false);
				callBack.onReceiveError("05", 1, "打开设备失败");
			}
		} else {
			callBack.onReceiveOpenDevice(false);
			callBack.onReceiveError("05", 1, "打开设备失败,当前只支持蓝牙连接");
		}

	}

	/**
	 * Loads three working keys from a 120-character workKey: characters 0-39 as key type 1, 40-79
	 * as type 2 and 80-119 as type 0. Each step runs only if the previous reply ended 0x90 0x00,
	 * and onReceiveSignUp(true) fires only after all three succeed.
	 */
	@Override
	public void requestPosSignUp(int autoManual, int slot, String posNum,
			String workKey, int timeOut) {
		if (!isDeviceConnected()) {
			Log.e(tag, "无设备连接，无法通讯！");
			return;
		}
		// Any other length stops before device traffic; a 112-character key fails here with error
		// 06.
		if (workKey.length() != 120) {
			Log.e(tag, "");
			callBack.onReceiveSignUp(false);
			callBack.onReceiveError("06", 3, "工作秘钥长度错误");
			return;
		}
		try {
			byte[] data = PosCommands.updateWorkingKey(1,
					PosCommands.encodeBcd(workKey.substring(0, 40)));// pin
			// A null first reply is reported as an unsupported command. Null replies in later
			// steps fall into the generic key-update failure with error 08.
			if (data == null) {
				Log.e(tag, "");
				callBack.onReceiveSignUp(false);
				callBack.onReceiveError("", 3, "该版本不支持此指令");
			} else if (data[data.length - 2] == (byte) 0x90
					&& data[data.length - 1] == (byte) 0x00) {
				Log.d(tag,
						"updatePinKey返回:" + Utils.bytesToHexString(data, data.length));
				data = PosCommands.updateWorkingKey(2,
						PosCommands.encodeBcd(workKey.substring(40, 80)));
				// The second key is sent only after the first succeeded; a null or failed reply
				// here reports error 08.
				if (data != null && data[data.length - 2] == (byte) 0x90
						&& data[data.length - 1] == (byte) 0x00) {
					Log.d(tag, "" + Utils.bytesToHexString(data, data.length));
					data = PosCommands.updateWorkingKey(0,
							PosCommands.encodeBcd(workKey.substring(80)));// tdk
					if (data != null && data[data.length - 2] == (byte) 0x90
							&& data[data.length - 1] == (byte) 0x00) {
						Log.d(tag, "更新TDK秘钥成功");
						callBack.onReceiveSignUp(true);
					} else {
						Log.e(tag, "");
						if (data != null) {
							Log.d(tag, ""
									+ Utils.bytesToHexString(data, data.length));
						}
						callBack.onReceiveSignUp(false);
						callBack.onReceiveError("08", 3, "工作秘钥更新失败");
					}
				} else {
					Log.e(tag, "");
					if (data != null) {
						Log.d(tag, "" + Utils.bytesToHexString(data, data.length));
					}
					callBack.onReceiveSignUp(false);
					callBack.onReceiveError("08", 3, "工作秘钥更新失败");
				}
			} else {
				// The first reply was non-null but did not end 0x90 0x00.
				Log.d(tag, "" + Utils.bytesToHexString(data, data.length));
				Log.e(tag, "");
				callBack.onReceiveSignUp(false);
				callBack.onReceiveError("08", 3, "工作秘钥更新失败");
			}
		} catch (Exception e) {
			// Any exception from the key updates or the encoding reports failure and error 08.
			e.printStackTrace();
			callBack.onReceiveSignUp(false);
			callBack.onReceiveError("08", 3, "工作秘钥更新失败");
		}

	}

	/**
	 * Always reports a failed print and error 42 without contacting the device.
	 */
	@Override
	public void requestPrintData(String[] data, int encode) {
		callBack.onReceivePrintOver(false);// 因为没有检测到打印机，所以打印失败
		callBack.onReceiveError("42", 7, "打印失败:没有打印机");
	}

	/**
	 * On 0x90 0x00 the reply minus its status bytes, as hex, goes to onResetCard with true; on
	 * every other path rspData stays null. Each path calls onResetCard exactly once.
	 */
	@Override
	public boolean resetCard() {
		boolean flag = false;

		if (!isDeviceConnected()) {
			Log.e(tag, "无设备连接，无法通讯！");
			callBack.onResetCard(flag, null);
			return flag;
		}

		String rspData = null;

		byte[] response;
		byte[] command = new byte[] {};
		response = new byte[300];
		int val = deviceApi.transCommand(command, command.length, response, 3000);
		if (val > 0) {
			byte[] b = new byte[val];
			System.arraycopy(response, 0, b, 0, val);
			Log.d(tag, "" + Utils.bytesToHexString(b, b.length));
			if (b[b.length - 2] == (byte) 0x90
					&& b[b.length - 1] == (byte) 0x00) {
				rspData = Utils.bytesToHexString(b, b.length - 2);
				Log.d(tag, "卡片复位指令执行成功");
				flag = true;
			} else {
				Log.e(tag, "");
				flag = false;
			}
		} else {
			flag = false;
			Log.e(tag, "数据返回长度:！" + val);
		}

		callBack.onResetCard(flag, rspData);

		return flag;
	}

	/**
	 * Sends a raw command through transCommand and returns the hex reply minus its status bytes,
	 * also passing it to onSendAPDU. Every failure gives null to both.
	 */
	@Override
	public String sendAPDU(byte[] apdu) {
		String rsp = null;

		if (!isDeviceConnected()) {
			Log.e(tag, "无设备连接，无法通讯！");
			// For any non-null apdu, each path below calls onSendAPDU exactly once.
			callBack.onSendAPDU(null);
			return rsp;
		}
		// Commands shorter than the 5-byte APDU header are refused.
		if (apdu.length < 5) {
			Log.e(tag, "发送的指令不正确！");
			callBack.onSendAPDU(null);
			return rsp;
		}
		// First bytes 0xF0 and 0xFE are refused. 0xF0 also starts this class's own device command
		// headers, so those commands cannot be sent this way.
		if (apdu[0] == (byte) 0xF0 || apdu[0] == (byte) 0xFE) {
			Log.e(tag, "");
			callBack.onSendAPDU(null);
			return rsp;
		}
		byte[] response;
		response = new byte[300];
		int val = deviceApi.transCommand(apdu, apdu.length, response, 3000);
		if (val > 0) {
			byte[] b = new byte[val];
			System.arraycopy(response, 0, b, 0, val);
			Log.d(tag, "" + Utils.bytesToHexString(b, b.length));
			if (b[b.length - 2] == (byte) 0x90
					&& b[b.length - 1] == (byte) 0x00) {
				rsp = Utils.bytesToHexString(b, b.length - 2);
				Log.d(tag, "");
				callBack.onSendAPDU(Utils.bytesToHexString(b, b.length - 2));
				return Utils.bytesToHexString(b, b.length - 2);
			} else {
				Log.e(tag, "");
				callBack.onSendAPDU(null);
			}
		} else {
			Log.e(tag, "数据返回长度:" + val);
			callBack.onSendAPDU(null);
		}

		return rsp;
	}

	/**
	 * Replaces the listener used by every request; it must run before any request that reports a
	 * result.
	 */
	@Override
	public void setCallBack(ICallBackPosInteface cb) {
		callBack = cb;
	}
}
