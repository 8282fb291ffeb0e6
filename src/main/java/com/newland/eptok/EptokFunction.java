/*
 * Wraps one card-terminal controller behind an asynchronous API that reports every outcome through
 * an ICallBackPosInteface callback rather than through return values. A caller sets the callback,
 * opens the device over audio or Bluetooth, and can then read device info, take a swipe, load
 * working keys, encrypt a PIN, compute a MAC, print receipts or run an EMV transaction. Several
 * public methods do their device work on a fresh background thread, while others run on the
 * caller's thread. The controller calls back into SwipResultFunction and emvTransFunction when a
 * swipe or EMV step finishes. Fields such as swipRslt, acctNo, strChipCode, strTerminalNum and
 * info carry state from one call to the next, so getEncPin relies on an earlier swipe or EMV start
 * having set acctNo.
 */
package com.newland.eptok;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.newland.common.ByteUtils;
import com.newland.controller.DeviceController;
import com.newland.controller.SwipCallback;
import com.newland.impl.DeviceControllerImpl;
import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.pin.MacResult;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.swiper.Account;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

public class EptokFunction implements SwipCallback {
	/**
	 * Obtained from getInstance; every method in this class drives this one controller, so
	 * connection state is shared across all calls.
	 */
	private DeviceController controller 		= DeviceControllerImpl.getInstance();
	private static final String ME3X_DRIVER_NAME = "com.newland.me.ME3xDriver";
	private static final String K21_DRIVER_NAME = "com.newland.me.K21Driver";
	private String deviceToConnect;
	/**
	 * Must be set through setCallBackFunction before any other call, because every result and
	 * error path calls it without a null check.
	 */
	private ICallBackPosInteface  ICallBack;
	private Context sysContext;
	/**
	 * Starts as a placeholder SUCCESS result. SwipResultFunction and getPlainCard overwrite it,
	 * and doPinInput later reads the account hash from it.
	 */
	private SwipResult swipRslt 				= new SwipResult(SwipResultType.SUCCESS);
	private PinInputEvent pininputevent = null;
	/**
	 * Static, so it holds the value from the most recent getSwipCard on any instance.
	 */
	public static int posType					= 1;
	String strSerialNo							= "";
	String strTerminalNum						= "";
	String strChipCode							= "";
	String strSysTradeCash						= "";
	/**
	 * Card number from the last magnetic swipe or EMV start; getEncPin builds the PIN block from
	 * it.
	 */
	String acctNo								= "";
    /**
     * Cached device identity. Its PID picks the PIN-entry path and the key-loading call; it is
     * fetched lazily if no connect has filled it.
     */
    private DeviceInfo info 					= null;
	
	public EptokFunction(Context mContext) {
		sysContext = mContext;
	}
	
	public void setCallBackFunction(ICallBackPosInteface iCallBack) {
		ICallBack = iCallBack;
	}
	
	/**
	 * Mode 0 selects the audio port and mode 1 selects Bluetooth, with strParamValue passed to the
	 * Bluetooth parameters. Mode 2 is rejected at once. Any other value skips init and goes
	 * straight to connectDevice with whatever controller setup already exists.
	 */
	public void openDevice(final int intCommunicationMode,
							final String strParamValue,
							final int intTimeOut) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					switch(intCommunicationMode) {
						case 0:							// 音频口
							Log.d("test", "requestOpenDevice");
							AudioPortV100ConnParams audio = new AudioPortV100ConnParams();
							initMe3xDeviceController(audio);
							break;
						case 1:							// 蓝牙
							Log.d("test", "requestOpenDevice BlutTooth");
							Log.d("test", strParamValue);
							BlueToothV100ConnParams bluetooth = new BlueToothV100ConnParams(strParamValue);
							initMe3xDeviceController(bluetooth);
							break;
						case 2:							// 不支持
							ICallBack.onReceiveOpenDevice(false);
							ICallBack.onReceiveError("F6", 4, "不支持的通讯类型");
							return;
						default:
							break;
					}
					// connectDevice sends its own success or failure callback, so nothing more is
					// reported here.
					connectDevice();
				} catch (Exception e1) {
					ICallBack.onReceiveOpenDevice(false);
					ICallBack.onReceiveError("05", 4, "设备已断开");
				}
			}
		}).start();
	}
	
	public void initMe3xDeviceController(DeviceConnParams params) {
		// Registers a listener that turns the connection-close event into
		// onReceiveCloseDevice(true) or onReceiveCloseDevice(false).
		controller.init(sysContext.getApplicationContext(), ME3X_DRIVER_NAME, params, new DeviceEventListener<ConnectionCloseEvent>() {
			@Override
			public void onEvent(ConnectionCloseEvent event, Handler handle) {
				if (event.isSuccess()) {
					Log.d("test", "ConnectionCloseEvent isSuccess");
					ICallBack.onReceiveCloseDevice(true);
				}

				if (event.isFailed()) {
					Log.d("test", "ConnectionCloseEvent isFailed");
					ICallBack.onReceiveCloseDevice(false);
				}
			}
			@Override
			public Handler getUIHandler() {
				// A null handler is returned, so no UI handler is supplied to the controller.
				return null;
			}
		});
			
	}
	
	public void connectDevice() {
		try {
			// An existing connection is torn down first, so reopening does not stack a second
			// connection on top of the old one.
			if(DeviceManager.DeviceConnState.CONNECTED	== controller.getDeviceConnState()) {
				controller.disConnect();
				controller.destroy();
			}
			controller.connect();
			// Cached here so later PID checks in SwipResultFunction and loadWorkKey need no extra
			// device round trip.
			info = controller.getDeviceInfo();
		} catch (Exception e1) {
			e1.printStackTrace();
			ICallBack.onReceiveOpenDevice(false);
			ICallBack.onReceiveError("05", 4, "设备连接失败");
			return;
		}
		// Reached only when both connect and getDeviceInfo succeeded; any exception returns early
		// with error 05.
		ICallBack.onReceiveOpenDevice(true);
	}
	
	public void destroyDeviceController() {
		// Disconnect is attempted only while connected, but destroy always runs.
		if(DeviceManager.DeviceConnState.CONNECTED == controller.getDeviceConnState()) {
			controller.disConnect();	
		}
		controller.destroy();
	}
	
	public void getMEDeviceInfo() {
		try {
			if(DeviceManager.DeviceConnState.CONNECTED != controller.getDeviceConnState()) {
				ICallBack.onReceiveError("05", 4, "设备已断开");
				return;
			}
			// terminalId
			strSerialNo				= new String(controller.getParam(0x9F01), "GB2312");
			strTerminalNum			= new String(controller.getParam(0x9F02), "GB2312");
			// return values
			strChipCode	= strSerialNo;
			ICallBack.onReceiveDeviceInfo(strChipCode , strTerminalNum);
		} catch (Exception e1) {
			e1.printStackTrace();
			ICallBack.onReceiveError("01", 2, "读取设备信息失败");
			Log.d("test", "get deviceInfo error");
		}
	}

	/**
	 * Runs on the caller's thread and returns once the swipe is started. The result arrives later
	 * in SwipResultFunction, because this object is passed as the callback. intTimeOut is in
	 * seconds and is multiplied by 1000 for the millisecond timeout.
	 */
	public void getSwipCard(final int intPosType,
							byte[] bytArrRandom,
							final String strTradeCash,
							final int intTimeOut) {
		try {
			if(DeviceManager.DeviceConnState.CONNECTED != controller.getDeviceConnState()) {
				ICallBack.onReceiveError("05", 4, "设备已断开");
				return;
			}
			posType	= intPosType;
			// terminalId
			strSerialNo				= new String(controller.getParam(0x9F01), "GB2312");
			strTerminalNum			= new String(controller.getParam(0x9F02), "GB2312");
			byte[] SerialNo = new byte[8];
			System.arraycopy(strSerialNo.getBytes(), 4, SerialNo, 0, 8);
						
			// return values
			strChipCode	= strSerialNo;
			controller.clearScreen();

			// 是否有消费
			String sMsg;
			strSysTradeCash   = strTradeCash;
			// An amount of "0" or "" shows a prompt with no amount and is normalised to "0", so
			// doPinInput can later parse it. Any other text, including "0.00", is shown as-is; for
			// example "12.5" shows 交易金额:12.5元.
			if(strTradeCash.equals("0") || strTradeCash.equals("")){
				sMsg = "\n请刷卡/插卡--->";
				strSysTradeCash = "0";
			}else{
				sMsg = "交易金额:" + strTradeCash + "元\n请刷卡/插卡--->";
			}
			controller.swipCard(sMsg, bytArrRandom, intTimeOut * 1000,TimeUnit.MILLISECONDS, this);	
		}catch (Exception e) {
			String showDebugInfoString = ">>>>Exception:"+e.getMessage();			
			Log.d("test", showDebugInfoString);
			// The error code comes from the controller's current state code, not from a fixed
			// value.
			ICallBack.onReceiveError(controller.getStatetCode(), 4, "刷卡失败");
		}
	}
	
	@Override
	public void SwipResultFunction(int nFlag) {
		try {
			// 刷卡结果判断
			if ((nFlag == 0) || (nFlag == 1)) {
				if (nFlag == 0) {						/* 刷卡 */
					// Re-reads the swipe result from the controller and replaces the stored
					// swipRslt that doPinInput uses.
					swipRslt = controller.getCurrentSwipResult();
					if (swipRslt == null) {
						ICallBack.onReceiveError("0E", 4, "刷卡异常");
						
					} else {
						// 取得卡号信息
						Account account	= swipRslt.getAccount();
						String strPan	= account.getAcctNo();
						acctNo = strPan;
						if (strPan == null) {
							ICallBack.onReceiveError("81", 4, "读取卡号失败");
						} else {
							// 密码
							String strPin = null;
							byte byteRandom[] = new byte[8];
							// 刷卡结果
							byte[] byteEncTracks1	= swipRslt.getFirstTrackData();		// 磁道1
							byte[] byteEncTracks2	= swipRslt.getSecondTrackData();	// 磁道2
							byte[] byteEncTracks3	= swipRslt.getThirdTrackData();	// 磁道3
							// 有效期
							String vaildDate		= swipRslt.getValidDate();
										
							String serviceCode		= swipRslt.getServiceCode();	// 服务码
							
							// 取得随机数
							byte bRandom[] = swipRslt.getKsn();
							if (bRandom != null) {
								System.arraycopy(bRandom, 0, byteRandom, 0, 8);
								
								if(info ==null){
									info = controller.getDeviceInfo();
								}
								// PIN entry on the terminal happens only for ME30 and ME31. On
								// other models strPin stays null and is passed on as null.
								if(info.getPID() == DeviceType.ME30 || info.getPID() == DeviceType.ME31) {
									pininputevent	= doPinInput(strSysTradeCash);
									// A null event is treated like a cancel. doPinInput also
									// returns null under the IM81 connector, because no prompt is
									// shown there.
									if (pininputevent == null || pininputevent.isUserCanceled()) {
										ICallBack.onReceiveError("0E", 4, "持卡人按了取消");
										return;
									}
									strPin = ISOUtils.hexString(pininputevent.getEncrypPin());
									// An all-zero encrypted PIN block is reported as sixteen F
									// characters instead.
									if(strPin.equals("0000000000000000")){
										strPin = "FFFFFFFFFFFFFFFF";
									}
								}
								// 有效期
								String strValidDate = "";
								if (vaildDate != null) {
									strValidDate = vaildDate;
								}
								// 持卡人姓名
								String strCardHolderName = "";
								

								// 加密轨道信息1
								String strEncTracks1 = "";
								if (byteEncTracks1 != null) {
									strEncTracks1 = new String(byteEncTracks1, "GB2312");
								}
								// 加密轨道信息2
								String strEncTracks2 = "";
								if (byteEncTracks2 != null) {
									strEncTracks2 = new String(byteEncTracks2, "GB2312");
								}
								// 加密轨道信息3
								String strEncTracks3 = "";
								if (byteEncTracks3 != null) {
									strEncTracks3 = new String(byteEncTracks3, "GB2312");
								}
								// An empty first argument marks a magnetic swipe, unlike the
								// ICCard marker used for chip cards. The cardholder name is always
								// sent as an empty string.
								ICallBack.onReceiveCardInfo("",strChipCode,strTerminalNum,strEncTracks1,strEncTracks2,strEncTracks3,strPin,ISOUtils.hexString(byteRandom),strPan,strValidDate,strCardHolderName);
							} else {
								// Without a KSN no card data is sent; only error F4 with an empty
								// message is reported.
								ICallBack.onReceiveError("F4", 4, "");
							}
						}
					}
				} else {			/* 插卡 */
					// For an inserted chip card only the ICCard marker is sent, with every other
					// field empty; no card data is read on this path.
					ICallBack.onReceiveCardInfo("ICCard", "", "", "", "", "", "", "","", "", "");
				}
			} else {
				if (nFlag == 4) {
					ICallBack.onReceiveError("0E", 4, "刷卡取消");
				} else {
					ICallBack.onReceiveError("0E", 4, "刷卡异常");
				}
			}
		}catch (Exception e) {
			String showDebugInfoString = ">>>>Exception:"+e.getMessage();			
			Log.d("test", showDebugInfoString);
			ICallBack.onReceiveError(controller.getStatetCode(), 4, "刷卡失败");

		}
	}
	


	/**
	 * Returns null when the controller has no connection parameters, when the connector is IM81,
	 * or when the blocking PIN prompt returns nothing. For example, strTradeCash "12.5" is
	 * formatted by #.00 as "12.50", and "0" becomes ".00", which parses to zero and gives the
	 * prompt with no amount.
	 */
	private PinInputEvent doPinInput(String strTradeCash) throws Exception {
		PinInputEvent pinResult 				= null;
		PinInputEvent pinInputEvent 			= null;
		DeviceConnParams connParams 			= controller.getDeviceConnParams();
		if (connParams != null) {
			
			double b = Double.valueOf(strTradeCash);
			DecimalFormat df=new DecimalFormat("#.00");
			String strFormat = df.format(b);
			// IM81 连接方式下不弹出密码输入界面
			if(DeviceConnType.IM81CONNECTOR_V100 != connParams.getConnectType()) {
				pinResult                           = inputPwd(swipRslt.getAccount().getAcctHashId(), new BigDecimal(strFormat), swipRslt, null);
				if (pinResult == null) {
					return pinInputEvent;
				}
			}
			pinInputEvent                           = pinResult;
			return pinInputEvent;
		}
		return pinInputEvent;
	}
	
	/**
	 * With a null listener the PIN prompt blocks and its event is returned. With a listener the
	 * prompt is started and null is returned, with the event going to the listener. The prompt
	 * asks for 6 digits and shows the amount only when it is non-zero.
	 */
	private PinInputEvent inputPwd(String acctHash, BigDecimal amt, SwipResult swipRslt, DeviceEventListener<PinInputEvent> listener) throws Exception {
		String msg;
		if(amt.compareTo(BigDecimal.ZERO)==0)
			msg = "\n请输入密码:";
		else{
			msg="交易金额:"+amt.toString()+"元\n请输入密码:";
		}
		if(listener==null){
			return controller.startPininput(acctHash,6, msg);
		}else{
			controller.startPininput(acctHash, 6, msg, listener);
			return null;
		}
	}

	/**
	 * Builds a PIN block from the plain pin and the stored acctNo, encrypts it on the device and
	 * reports the result as hex. The encryption runs on a background thread, and failures are
	 * reported with category 3.
	 */
	public void getEncPin(final String pin) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 用索引2的工作密钥加密PIN块
					byte[] pinBlock =ByteUtils.process(ByteUtils.getPinBlock(pin),ByteUtils.getPanInfo(acctNo));
					WorkingKey wk = new WorkingKey(2);
					String pwd ;
	                pwd = ISOUtils.hexString(controller.encrypt(wk, pinBlock));
					ICallBack.onReceiveEncPin(pwd);
				} catch (Exception e) {
					ICallBack.onReceiveError(controller.getStatetCode(), 3, "PIN加密失败");
				}
			}
		}).start();
	}
	
	
	/**
	 * keyData is hex holding at least 60 bytes (120 hex characters). Bytes 0-15 are the PIN key
	 * and 16-19 its check value, 20-35 are the MAC key and 36-39 its check value, and 40-55 are
	 * the track key and 56-59 its check value. Shorter input throws during the copies and is
	 * reported as a failed sign-up.
	 */
	public void loadWorkKey(final int nKeyIndex, final String keyData) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] workKey = ISOUtils.hex2byte(keyData);					
					byte[] pinkey = new byte[16];
					byte[] tarkey = new byte[16];
					byte[] mackey = new byte[16];
										
					byte[] pincvk = new byte[4];
					byte[] tarcvk = new byte[4];
					byte[] maccvk = new byte[4];
					
					System.arraycopy(workKey, 0, pinkey, 0, 16);
					System.arraycopy(workKey, 16, pincvk, 0, 4);
					System.arraycopy(workKey, 40, tarkey, 0, 16);
					System.arraycopy(workKey, 56, tarcvk, 0, 4);
					System.arraycopy(workKey, 20, mackey, 0, 16);
					System.arraycopy(workKey, 36, maccvk, 0, 4);
					if(info ==null){
						info = controller.getDeviceInfo();
					}
					// ME30 and ME31 use updateWorkingKey; every other model uses
					// updateWorkingKey4me15. All three keys go to the same nKeyIndex.
					if(info.getPID() == DeviceType.ME30 || info.getPID() == DeviceType.ME31) {
						controller.updateWorkingKey(nKeyIndex, WorkingKeyType.PININPUT, pinkey, pincvk);		// pin
						controller.updateWorkingKey(nKeyIndex, WorkingKeyType.DATAENCRYPT, tarkey, tarcvk);	// track
						controller.updateWorkingKey(nKeyIndex, WorkingKeyType.MAC, mackey, maccvk);			// mac
					} else {
						controller.updateWorkingKey4me15(nKeyIndex, WorkingKeyType.PININPUT, pinkey, pincvk);		// pin
						controller.updateWorkingKey4me15(nKeyIndex, WorkingKeyType.DATAENCRYPT, tarkey, tarcvk);	// track
						controller.updateWorkingKey4me15(nKeyIndex, WorkingKeyType.MAC, mackey, maccvk);			// mac
					}
					// Success is reported only after all three key updates have returned without
					// an exception.
					ICallBack.onReceiveSignUp(true);
				} catch (Exception e) {
					ICallBack.onReceiveSignUp(false);
					ICallBack.onReceiveError(controller.getStatetCode(), 3, "密钥装载失败");
				}
			}
		}).start();

	}
	
	public void getPlainCard(final int nTimeout) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(DeviceManager.DeviceConnState.CONNECTED != controller.getDeviceConnState()) {
						ICallBack.onReceiveError("05", 4, "设备已断开");
						return;
					}
					controller.clearScreen();
					// Blocks this background thread until a card is swiped or the timeout (given
					// in seconds) expires.
					swipRslt = controller.swipCardForPlain("请刷卡--->", nTimeout * 1000,TimeUnit.MILLISECONDS);
					// A null result only clears the screen, and no callback is sent.
					if (swipRslt == null) {
						controller.clearScreen();
					} else {
						byte[] byteEncTracks2	= swipRslt.getSecondTrackData();		// 磁道2
						byte[] byteEncTracks3	= swipRslt.getThirdTrackData();	// 磁道3
						
						// Only the text before the first '=' in track 2 is reported. A missing
						// track 2 throws here and ends in the error callback with category 5.
						String[] stringArrTracks2 = new String(byteEncTracks2,"GB2312").split("\\=");
						ICallBack.onReceiveCardCode(stringArrTracks2[0]);
					}
				} catch (Exception e) {
					ICallBack.onReceiveError(controller.getStatetCode(), 5, "");
				}
			}
		}).start();
	}
	
	/**
	 * Each bill line uses character 0 as a flag, character 1 as a receipt number from 1 to 3, and
	 * the rest as text. Lines shorter than two characters throw and report a failed print.
	 */
	public void printStrdata(final String[] bill) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(DeviceManager.DeviceConnState.CONNECTED != controller.getDeviceConnState()) {
						ICallBack.onReceiveError("05", 4, "设备已断开");
						return;
					}
					
					PrinterStatus printStr = controller.getPrintStatus();
					// A busy, out-of-paper or overheated printer shows a message and reports
					// failure. Any other status goes ahead and prints.
					if (printStr.equals(PrinterStatus.BUSY)) {
						controller.clearScreen();
						controller.showMessageWithinTime("打印机忙", 0);
						ICallBack.onReceivePrintOver(false);
					} else if (printStr.equals(PrinterStatus.OUTOF_PAPER)) {
						controller.clearScreen();
						controller.showMessageWithinTime("打印机缺纸", 0);
						ICallBack.onReceivePrintOver(false);
					} else if (printStr.equals(PrinterStatus.HEAT_LIMITED)) {
						controller.clearScreen();
						controller.showMessageWithinTime("打印机温度过高", 0);
						ICallBack.onReceivePrintOver(false);
					} else {
						String strPaybill1 = "";	// 打印数据1
						String strPaybill2 = "";	// 打印数据2
						String strPaybill3 = "";	// 打印数据3
						int nFlag1 = 0;				// 票据1标识
						int nFlag2 = 0;				// 票据2标识
						int nFlag3 = 0;				// 票据3标识
						// First pass: every line flagged '0' is appended to all three receipt
						// buffers, whatever its receipt number.
						for (int i = 0; i < bill.length; i ++) {
							if (bill[i].charAt(0) == '0') {
								strPaybill1 += bill[i].substring(2) + "\n";
								strPaybill2 += bill[i].substring(2) + "\n";
								strPaybill3 += bill[i].substring(2) + "\n";
							}
						}
						// Second pass: a line numbered 1, 2 or 3 goes into that receipt, at the
						// front if flagged '1' and at the end otherwise. A line flagged '0' and
						// numbered 1 to 3 therefore appears twice in its own receipt.
						for (int i = 0; i < bill.length; i ++) {
							if (bill[i].charAt(1) == '1') {
								nFlag1 = 1;
								if (bill[i].charAt(0) == '1') {
									String tmp = strPaybill1;
									strPaybill1 = bill[i].substring(2) + "\n";
									strPaybill1 += tmp;
								} else {
									strPaybill1 += bill[i].substring(2) + "\n";	
								}
								continue;
							}
							
							if (bill[i].charAt(1) == '2') {
								nFlag2 = 1;
								if (bill[i].charAt(0) == '1') {
									String tmp = strPaybill2;
									strPaybill2 = bill[i].substring(2) + "\n";
									strPaybill2 += tmp;
								} else {
									strPaybill2 += bill[i].substring(2) + "\n";	
								}
								continue;
							}
							
							if (bill[i].charAt(1) == '3') {
								nFlag3 = 1;
								if (bill[i].charAt(0) == '1') {
									String tmp = strPaybill3;
									strPaybill3 = bill[i].substring(2) + "\n";
									strPaybill3 += tmp;
								} else {
									strPaybill3 += bill[i].substring(2) + "\n";	
								}
								continue;
							}
						}
						
						// A receipt prints only if at least one line was numbered for it. For
						// example, {"00Head","12Title"} prints only receipt 2, as Title then Head.
						if ((strPaybill1.length() > 0) && (nFlag1 == 1)) {
							controller.printString(strPaybill1);
						}
						if ((strPaybill2.length() > 0) && (nFlag2 == 1)) {
							controller.printString(strPaybill2);	
						}
						if ((strPaybill3.length() > 0) && (nFlag3 == 1)) {
							controller.printString(strPaybill3);
						}
						ICallBack.onReceivePrintOver(true);
					}
				} catch (Exception e) {
					ICallBack.onReceivePrintOver(false);
				}
			}
		}).start();
	}

	/**
	 * Computes a MAC over the data with a working key built from index 0 and the given random
	 * bytes. Only the first 8 bytes of the MAC and of the KSN are kept; shorter arrays throw and
	 * are reported as a MAC failure.
	 */
	public void doMacDataEnc(final byte[] bytArrRandom, final byte[] bytArrMacData) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte strMac[] = new byte[8];
				byte strRandomNum[] = new byte[8];
				try {
					WorkingKey wk = new WorkingKey(0, bytArrRandom);
					MacResult mac			= controller.caculateMac(wk, bytArrMacData);
					System.arraycopy(mac.getMac(), 0, strMac, 0, 8);
					System.arraycopy(mac.getKsn(), 0, strRandomNum, 0, 8);
				} catch (Exception e) {
					ICallBack.onReceiveError("01", 8, "MAC计算失败");
					return;
				}
				
				// Outside the try, so the success callback is sent only when both copies
				// completed.
				ICallBack.onReceiveMacDataEnc(ISOUtils.hexString(strMac), ISOUtils.hexString(strRandomNum));
			}
		}).start();
	}

	public void emvStart(int intPosType, int intTransType,
							final String strAuthorizedAmount,
							final String strOtherAmount,
							String strDate, String strTime,
							boolean blnIsStdPBOC, final int intTimeOut) {

		// The transaction outcome arrives later in emvTransFunction with step 0.
		new Thread(new Runnable() {
			@Override
			public void run() {
				controller.emvTransStart(strAuthorizedAmount, strOtherAmount, intTimeOut);
			}
		}).start();
	}

	public void emvOnlineDataProcess(int intPosType, final String strField55,
			int intTimeOut) {
		// The second-authorisation outcome arrives later in emvTransFunction with step 1.
		new Thread(new Runnable() {
			@Override
			public void run() {
				controller.emvSecondAuth(strField55);
			}
		}).start();
	}

	public void emvStop() {
		controller.emvStop();
	}

	/**
	 * Type 0 passes the raw bytes to the device as an AID. Any other type parses them as TLV and
	 * adds a CA public key built from the 9F06, 9F22, DF05, DF02, DF04 and DF03 values.
	 */
	public void updateParam(int nType, byte[] Param) {
		if (nType == 0) {
			controller.addAid(Param);
		} else {
			String validityDate = "";
			byte[] rid = getByteByTag(new byte[]{(byte)0x9f,0x06},Param);
			byte[] keyIndex = getByteByTag(new byte[]{(byte)0x9f,0x22},Param);
			byte[] validity = getByteByTag(new byte[]{(byte)0xdf,0x05},Param);
			byte[] caplval = getByteByTag(new byte[]{(byte) 0xdf, 0x02 },Param);
			byte[] exponent = getByteByTag(new byte[]{(byte) 0xdf, 0x04 },Param);
			byte[] hash = getByteByTag(new byte[]{(byte) 0xdf, 0x03 },Param);
			// A 4-byte validity is shown as hex, so bytes 0x20 0x30 0x12 0x31 become "20301231".
			// Any other length is decoded as GB2312 text.
			if(validity.length == 4){
				validityDate = ISOUtils.hexString(validity);
			}else{
				try {
					validityDate = new String(validity,"GB2312");
				} catch (Exception e) {
				}
			}
		
			// getByteByTag returns an empty array when 9F22 is absent, so this index access then
			// throws to the caller.
			int nKeyIndex = keyIndex[0] & 0xff;
			controller.addCapk(rid, caplval, hash, exponent, validityDate, nKeyIndex);
		}
	}

	/*
	 * 从TLV数据中取出指定标签的值，找不到时返回空数组
	 */
	private byte[] getByteByTag(byte[] tag, byte[] value) {
		
		// Scans TLV entries in order and returns the first whose tag matches. A first tag byte
		// with its low nibble all ones marks a two-byte tag; otherwise the second tag byte is
		// recorded as 0.
		byte[] nullValue = new byte[0];

		byte[] tagValue;
		byte[] tagName  = new byte[2];
		byte[] valueLen = new byte[3];
		int nCount = value.length;
		int nIndex = 0;
		while (nIndex < nCount) {
			tagName[0] = value[nIndex ++];
			// A two-byte search tag therefore matches a one-byte TLV tag only when its second byte
			// is 0.
			if ((tagName[0] & 0x0f) == 0x0f) {
				tagName[1] = value[nIndex ++];
			} else {
				tagName[1] = 0x00;
			}

			valueLen[0] = value[nIndex ++];
			int nValueLen = valueLen[0] & 0x80;
			// With the high bit set, the low nibble counts the big-endian length bytes that
			// follow; for example 81 F8 gives 248. More than three length bytes overflow valueLen
			// and throw.
			if (nValueLen != 0) {
				nValueLen = valueLen[0] & 0x0f;
				int nLen = 0;
				for (int nJndex = 0; nJndex < nValueLen; nJndex ++) {
					valueLen[nJndex] = value[nIndex ++];
					Log.d("test", ISOUtils.hexString(valueLen));
					nLen = (nLen * 0x0100) + (valueLen[nJndex] & 0xff);
				}
				nValueLen = nLen;
			} else {
				nValueLen = valueLen[0] & 0xff;
			}

			tagValue = new byte[nValueLen];
			// A value running past the end of the input throws here instead of returning the empty
			// array.
			System.arraycopy(value, nIndex, tagValue, 0, nValueLen);
			nIndex += nValueLen;
			if (tag.length == 2) {
				if ((tagName[0] == tag[0]) && (tagName[1] == tag[1])) {
					return tagValue;
				}
			} else {
				if (tagName[0] == tag[0]) {
					return tagValue;
				}
			}
		}

		return nullValue;
	}

	@Override
	public void emvTransFunction(int nStep, int nStatus, String strEncTracks2,String strEncPin,String strRandomNum, String strPAN, String strSerNO, byte[] data, String strExpDate) {
		// Status 0 means success. Step 0 reports the start result and step 1 reports the
		// online-processing result.
		if (nStatus == 0) {
			if (nStep == 0) {
				ICallBack.onReceiveEMVStartResult(strChipCode,strTerminalNum,strEncTracks2,strEncPin,strRandomNum,strPAN,strSerNO,ISOUtils.hexString(data),strExpDate);
				// Stored after the callback, so getEncPin called from inside
				// onReceiveEMVStartResult still sees the previous card number.
				acctNo						= strPAN;
			} else if (nStep == 1) {
				ICallBack.onReceiveEMVOnlineDataProcessResult(ISOUtils.hexString(data),strSerNO);
			}
		} else {
			// Status 14 is reported as a cardholder cancel. Any other failure is reported with
			// strPAN as the message text.
			if (nStatus == 14) {
				ICallBack.onReceiveError("0E", 10, "持卡人按了取消");
			} else {
				ICallBack.onReceiveError("01", 10, strPAN);
			}
		}
	}
	
	public void cancelCheckCard() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs on a background thread; success is reported only if reset returns
					// without an exception.
					controller.reset();
					ICallBack.onReceiveCancelResult(true);
				} catch (Exception e) {
					e.printStackTrace();
					ICallBack.onReceiveCancelResult(false);
				}
			}
		}).start();
	}
}
