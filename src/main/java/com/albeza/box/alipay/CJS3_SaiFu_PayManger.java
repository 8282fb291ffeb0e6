/*
 * Adapts a Bluetooth card reader controller to the shared pay-manager contract, as one instance
 * per process that destroy() resets. A typical flow is: connectionDevice opens the reader by
 * address, getSKN reads its KSN into tempKsn, doTask sends a bind or sign-in HTTP request carrying
 * that KSN, requestPosSignUp imports the returned key, and swiperCard starts a swipe. Controller
 * events come back through the inner listener and reach the UI only through callback() codes.
 * getSKN must have produced a KSN before doTask, because both requests send tempKsn. isSign
 * decides whether a successful bind keeps the reader connected.
 */
package com.albeza.box.alipay;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.log.LogUtils;
import com.fenvitia.android.util.ABPreferenceUtils;
import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.inter.CDCSwiperController;
import com.zaldalia.p27.lib.inter.DCSwiperControllerListener;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.CustomApplcation;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.enc.Md5;
import com.albeza.box.util.TimeUtil;
import com.albeza.box.util.UserData;
import com.xml.parse.Datagram;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CJS3_SaiFu_PayManger extends PayManger {
	protected static long startTime;
	/**
	 * Volatile so the double-checked null test in getInstance sees a fully built instance that
	 * another thread published.
	 */
	private static volatile CJS3_SaiFu_PayManger instance = null;

	private CJS3_SaiFu_PayManger() {
		this.mContext = CustomApplcation.getCustomApplcation();
		init();
	}

	/**
	 * Creates the instance lazily, and only when none exists; after destroy() clears it, the next
	 * call builds a fresh manager and controller.
	 */
	public static CJS3_SaiFu_PayManger getInstance() {
		if (instance == null) {
			synchronized (CJS3_Newland_PayManger.class) {
				if (instance == null) {

					instance = new CJS3_SaiFu_PayManger();
					LogUtils.d("Pay", "初始化刷卡对象");
				}
			}
		}
		return instance;
	}

	/**
	 * The controller and its listener are created together in init(); the listener is an inner
	 * class, so its events write into this instance's fields.
	 */
	private CDCSwiperController cdcSwiperController;
	private DCSwiperControllerListener callBackPos;
	String tradeTime,strMd5;
	boolean isIC = false;
	String strMoney = "100";
	private Map<String, String> cardInfo;
	private boolean isSign = false;
	/**
	 * Set only by onReturnDeviceInfo, so it stays null until getSKN's device info arrives; the
	 * bind and sign-in requests both send it.
	 */
	private String tempKsn;
	/**
	 * Taken from the device in connectionDevice and later saved per phone number with "-LE"
	 * removed.
	 */
	private String tempBlueName;
	private int intTimeOut = 3000;

	@Override
	public void init() {

		// Guards against building a second controller when init() is called again on a live
		// instance.
		if (cdcSwiperController == null) {
			
			callBackPos = new CallBackPos();
			cdcSwiperController = new CDCSwiperController(mContext, callBackPos);
			LogUtils.d("Pay", "初始P27设备对象");
		}
	}

	@Override
	public void sign() {
	}
	
	@Override
	public void getSKN(){
		// getDeviceInfo runs off the caller's thread; its result comes back asynchronously through
		// onReturnDeviceInfo, not as a return value.
		new Thread() {
			public void run() {
				LogUtils.d("Pay", "获取SKN");
				cdcSwiperController.getDeviceInfo();
			}
		}.start();
	}

	@Override
	public void connectionDevice(Object obj) {
		BluetoothDevice bluetooth = (BluetoothDevice) obj;
		tempBlueName = bluetooth.getName();
		// A device without a name gets a device_error callback and no connection attempt.
		if (TextUtils.isEmpty(tempBlueName) || tempBlueName.length() <= 0) {
			callback(SwipeConfig.device_error, "连接设备异常");
			LogUtils.d("Pay", "没有蓝牙设备，连接失败");
		} else {
			LogUtils.d("Pay", "蓝牙设备连接");
			cdcSwiperController.connectDevice(bluetooth.getAddress(), 20);
		}
	}

	@Override
	public void stopConnectionDevice() {
		LogUtils.d("Pay", "断开蓝牙设备连接");
		cdcSwiperController.disconnectDevice();
		LogUtils.d("newland requestCloseDevice");
	}

	@Override
	public void cancelswiperCard() {
		LogUtils.d("Pay", "取消刷卡");
		LogUtils.d("newland cancelswiperCard");
	}

	@Override
	public void doTask(int tag) {
		// 设备签到
		switch (tag) {
		// 获取签到KEY
		case 100:
			isSign = true;
				LogUtils.d("Pay", "发送签到请求");
				ABPreferenceUtils.getStringParam("is_sign", "0");
				sendHttpRequest(100);
			break;
		// 绑定机具
		case 101:

			LogUtils.d("Pay", "发送绑定机具请求");
			isSign = false;
			sendHttpRequest(7);
			break;
		default:
			break;
		}
	}

	@Override
	public void swiperCard(HashMap<String, String> hashMap) {
		strMd5 = hashMap.get("md5");
		StringChange.randomByte(3);
		// deviceConnected comes from the base class; without a connection only no_device is
		// reported and no swipe starts. The amount passed on is the map's "money" string as given.
		if (deviceConnected) {
			cdcSwiperController.setSwiperParameters(
					1, new Integer(2));
			cdcSwiperController.startSwiper(hashMap.get("money"), 30);
		} else {
			callback(SwipeConfig.no_device, mContext.getString(R.string.no_device));
		}
	}

	@Override
	public void destroy() {
		// Clearing both references makes the next getInstance call build a new manager, whose
		// constructor runs init() again.
		cdcSwiperController = null;// 清空刷卡对象
		instance = null;
		LogUtils.d("Pay", "销毁刷卡对象");
	}

	/**
	 * 对MAC数据做MD5，并将随机数和MD5结果转换为字节数组
	 * 
	 * @param bytArrRandom
	 * @param bytArrMacData
	 * @param intTimeOut
	 */
	public void requestMacDataEnc(
			String bytArrRandom, String bytArrMacData, int intTimeOut) {
		LogUtils.d("md之前数据：" + bytArrMacData);
		String MD5=Md5.encode(bytArrMacData);
		LogUtils.d("md之后数据：" + MD5);
		HexAscByteUtil.hexStr2ByteArr(bytArrRandom);
		HexAscByteUtil.hexStr2ByteArr(MD5);
	}

	/**
	 * 写入工作密钥，进行签到
	 * 
	 * @param intPosType
	 * @param intKeyIndex
	 * @param strChipCode
	 * @param strEncData
	 * @param intTimeOut
	 */
	public void requestPosSignUp(int intPosType, int intKeyIndex,
			String strChipCode, String strEncData, int intTimeOut) {
		LogUtils.d("Pay",
				"requestPosSignUp 更新工作密钥---进行签到!");
		// The key payload must be exactly 120 characters, otherwise device_sign_fail is reported
		// with an empty message. Of a valid payload, the characters from index 80 on (40 of them)
		// go to importWorkingKey as its third argument.
		if (TextUtils.isEmpty(strEncData) || strEncData.length() != 120) {
			LogUtils.d("------------------------写入密钥----no--------------------");
			callback(SwipeConfig.device_sign_fail, "");
			return;
		}
		LogUtils.d("------------------------写入密钥----yes--------------------");
		strEncData.substring(0, 40);
		strEncData.substring(40, 80);
		String strRandom = strEncData.substring(80);
		boolean bret = cdcSwiperController.importWorkingKey("", "", strRandom);
		if (bret) {
			LogUtils.d("Pay", "签到成功");
			// After the import, a terminal already marked bound finishes sign-in here with
			// connect_ok; an unbound terminal goes on to the bind request, whose success path
			// reports bind_device_succ instead.
			if ("true".equals(UserData.getInstance()
					.getTerminal_Status())) {
				isSign = false;
				// The stored value is the current date in yyyy-MM-dd followed directly by the KSN,
				// with no separator.
				ABPreferenceUtils.saveParam("is_sign", TimeUtil.getCurrentTime("yyyy-MM-dd")+tempKsn);
				ABPreferenceUtils.saveParam(UserData.getInstance().getPhone()
						+ "_ksn", tempKsn);
				ABPreferenceUtils.saveParam(UserData.getInstance().getPhone()
						+ "_bluename", tempBlueName.replace("-LE", ""));
				callback(SwipeConfig.connect_ok, null);
			}else{
				sendHttpRequest(7);
			}
		} else {
			LogUtils.d("Pay", "签到失败");
			callback(SwipeConfig.device_sign_fail, null);
		}
	}

	/**
	 * 小票示例数据
	 */
	public void printXiaoPiao(String[] prints) {

		String sign = "21持卡人签名:\n\n\n商户存根\n- - - - - 由此线撕开 - - - - - \n";
		String holder_keep = "22持卡人存根\n- - - - - 由此线撕开 - - - - - -\n";
		String merchant_keep = "23商户存根\n- - - - - 由此线撕开 - - - - - -\n";
		String first_item = "11第一联";
		String second_item = "12第二联";
		String third_item = "13第三联";
		String title = "00POS签购单";
		String str = "00===============================";
		String home_name = "00商户名:test";
		String pos_id = "00商户编号:1122334556";
		String pos_num = "00终端编号:8888888";
		String card_num = "00卡号:622222****3989";
		String tran_style = "00交易类型:消费";
		String demo = "00凭证号:0938303";
		String orderer_num = "00订单号:88889888";
		String time = "00交易时间:2014-05-05:15:41";
		String money = "00交易金额:99999.89元";
		String mark = "00备注:so good";

		String[] strings = new String[] { sign, holder_keep, merchant_keep,
				first_item, second_item, third_item, title, str, home_name,
				pos_id, pos_num, card_num, tran_style, demo, orderer_num, time,
				money, mark };

	}

	/**
	 * 绑定机具，更新绑定状态，签到网络请求
	 */
	protected void sendHttpRequest(int taskId) {
		// Only ids 7 and 100 build a task here.
		Task task = null;
		switch (taskId) {
		// 绑定机具
		case 7:
			// The HMAC covers the parameters added up to this point, so it has to be appended
			// last; adding a parameter after it would leave that parameter out of the signature.
			task = ApiUtil.getTask(ApiUtil.bind_device_url, taskId, true);
			task.addParam("merchant_no", UserData.getInstance().getMerchantNo());
			task.addParam("psam_no", tempKsn);
			String hmac = task.getHMACM("API", ApiUtil.bind_device_suffix,
					task.getParams());
			task.addParam("hmac", hmac);
			break;
		// 获取签到Key
		case 100:
			task = ApiUtil.getTask(ApiUtil.SIGN_UP_CODE, 100);
			task.addParam("deviceSn", tempKsn);
			task.addParam("deviceName", "P27");
			break;
		}

		// The two task ids share one callback object, which branches on the id it is handed.
		HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {
			@Override
			public void onException(int taskId) {
				// On a network failure the reader is disconnected if still connected, and the id
				// picks the failure code: bind_device_err for 7, device_sign_fail for 100.
				Toast.makeText(mContext,
						mContext.getString(R.string.network_err),
						Toast.LENGTH_SHORT).show();
				switch (taskId) {
				case 7:
					if (isDeviceConnected()) {
						stopConnectionDevice();
					}
					callback(SwipeConfig.bind_device_err, null);
					break;
				case 100:
					if (isDeviceConnected()) {
						stopConnectionDevice();
					}
					callback(SwipeConfig.device_sign_fail, "");
					break;
				}
			}

			@Override
			public void onComplete(String response, int taskId) {
				switch (taskId) {
				// 绑定机具
				case 7:
					// Expects a JSON body whose "header" object holds "succeed" as the string
					// "true"; a parse error reports bind_device_err.
					try {
						// 绑定机具
						JSONObject jsonObject = new JSONObject(response)
								.getJSONObject("header");
						// 绑定成功
						if ("true".equals(jsonObject.getString("succeed"))) {
							// 保存ksn和蓝牙名称
							ABPreferenceUtils.saveParam(UserData.getInstance()
									.getPhone() + "_ksn", tempKsn);
							ABPreferenceUtils.saveParam(UserData.getInstance()
									.getPhone() + "_bluename", tempBlueName
									.replace("-LE", ""));
							UserData.getInstance().setTerminal_Status(
									"true");
							UserData.getInstance().setTerminal_no(tempKsn);
							// 是否获取签到
							if (!isSign) {
								if (isDeviceConnected()) {
									stopConnectionDevice();
								}
							}
							callback(SwipeConfig.bind_device_succ, tempKsn);
							LogUtils.d("Pay",
									"绑定机具请求成功  tempKsn:" + tempKsn);
						}
						// 绑定失败
						else {
							LogUtils.d("Pay",
									"绑定机具请求失败 tempKsn:" + tempKsn);
							if (isDeviceConnected()) {
								stopConnectionDevice();
							}
							// On refusal the stored terminal status and number are cleared, and
							// the server's "error" text is shown.
							callback(SwipeConfig.bind_device_err, null);
							UserData.getInstance().setTerminal_Status(
									"false");
							UserData.getInstance().setTerminal_no("");
							showToast(jsonObject.getString("error"));
						}

					} catch (JSONException e) {
						e.printStackTrace();
						callback(SwipeConfig.bind_device_err, null);
					}
					break;
				// 获取签到
				case 100:
					// The sign-in reply is parsed with Datagram rather than JSON. "true" hands
					// keyContent to requestPosSignUp, and "false" reports device_sign_fail and
					// disconnects. Any other header value produces no callback at all.
					Datagram dataParam = new Datagram(response);
					if ("true".equals(dataParam.getHeader("succeed"))) {
						String keyContent = dataParam.get("keyContent");
						LogUtils.d("Pay",
								"签到网络请求成功返回");
						requestPosSignUp(
								0, 1, tempKsn, keyContent, 3000);
					}
					if ("false".equals(dataParam.getHeader("succeed"))) {
						isSign = false;
						LogUtils.d("Pay", "签到网络请求失败返回");
						callback(SwipeConfig.device_sign_fail, null);
						if (isDeviceConnected()) {
							stopConnectionDevice();
						}
					}
					break;
				}
			}
		});
	}

	/**
	 * Receives the controller's events. Connection results, errors, card data, device info and the
	 * waiting-for-swipe event become callback() codes; the remaining events are only logged.
	 */
	class CallBackPos implements DCSwiperControllerListener {

		public CallBackPos() {

		}

		@Override
		public void onDetectedCard() {
			// 检测到卡片
			LogUtils.d("Pay", " ");
		}

		@Override
		public void onDeviceConnected() {
			// 设备连接
			LogUtils.d("Pay", " ");
			callback(SwipeConfig.open_device_ok, "打开设备成功");
		}

		@Override
		public void onDeviceConnectedFailed() {
			// 设备连接失败
			LogUtils.d("Pay", " 设备连接失败 ");
			callback(SwipeConfig.device_error, "device_error_p27");
		}

		@Override
		public void onDeviceDisconnected() {
			// 设备断开连接
			LogUtils.d("Pay", " 设备断开连接 ");
		}

		@Override
		public void onDeviceListRefresh(List<DcBleDevice> deviceInfos) {
			// 扫描到设备返回设备列表
			LogUtils.d("Pay", " 扫描到设备返回设备列表  ");
		}

		@Override
		public void onDeviceScanning() {
			// 扫描设备中
			LogUtils.d("Pay", " 扫描设备中 ");
		}

		@Override
		public void onDeviceScanStopped() {
			// 扫描结束
			LogUtils.d("Pay", " 扫描结束 ");
		}

		@Override
		public void onError(int errorCode) {
			LogUtils.d("Pay",
					"出现错误 ---》  " + String.valueOf(errorCode));
			String errMsg = "异常错误";
			StringBuffer sb = new StringBuffer();
			sb.append("状态码:" + errorCode + "\n");
			// Known codes are mapped to a message; any code that is not listed keeps the default
			// "异常错误". For example 1006 gives "请刷IC卡". Every error is reported as device_error.
			if (errorCode == 10001) {
				errMsg = "异常错误";
			} else if (errorCode == 1002) {
				errMsg = "读卡号错误";
			} else if (errorCode == 1003) {
				errMsg = "读卡号错误";
			} else if (errorCode == 1004) {
				errMsg = "读卡号错误";
			} else if (errorCode == 1005) {
				errMsg = "读卡号错误";
			} else if (errorCode == 1006) {
				errMsg = "请刷IC卡";
			} else if (errorCode == 1007) {
				errMsg = "设备正在通信中";
			} else if (errorCode == 1008) {
				errMsg = "卡操作错误";
			}
			// 交易失败
			else if (errorCode == 2000) {
				errMsg = "交易拒绝";
			} else if (errorCode == 2001) {
				errMsg = "服务不允许";
			} else if (errorCode == 2002) {
				errMsg = "交易异常";
			} else if (errorCode == 2003) {
				errMsg = "蓝牙没有打开";
			}
			callback(SwipeConfig.device_error, errMsg);
		}

		@Override
		public void onNeedInsertICCard() {
			// 请插入IC卡，刷带磁条的IC卡时得到这个事件通知
			LogUtils.d("Pay",
					" 请插入IC卡，刷带磁条的IC卡时得到这个事件通知 ");
		}

		/**
		 * 返回刷卡结果，按IC卡或磁条卡整理卡片信息并回调
		 */
		@Override
		public void onReturnCardInfo(Map<String, String> cardInfos) {
			LogUtils.d("Pay", " 返回卡片信息 onReturnCardInfo....");

			// A new map is built for every swipe, so keys from an earlier card never carry over.
			cardInfo = new HashMap<String, String>();
			// IC卡标记，01为IC卡
			String isIC = cardInfos.get("ICCARDFLAG");
			LogUtils.d("Pay",
					" track2length :" + cardInfos.get("TRACK2LENGTH"));
			LogUtils.d("Pay",
					" track3length :" + cardInfos.get("TRACK3LENGTH"));
			LogUtils.d("Pay",
					" expired :" + cardInfos.get("EXPIRED"));
			LogUtils.d("Pay",
					" random :" + cardInfos.get("RANDOM"));
			LogUtils.d("Pay",
					" icdata :" + cardInfos.get("ICDATA"));
			LogUtils.d("Pay",
					" CRDSQN :" + cardInfos.get("CRDSQN"));

			String strPAN = cardInfos.get("CARDNUMBER");// 主帐号

			String strChipCode = cardInfos.get("KSN");// 安全芯片号
			String strEncTracks2 = cardInfos.get("TRACK2");// 等效二磁道加密数据
			String strTrack3 = cardInfos.get("TRACK3");// 等效三磁道加密数据
			String needpin = cardInfos.get("NEEDPIN");//加密的pin密码
			String strRandomNum = cardInfos.get("RANDOM");// 随机数

			final SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
			final Calendar currentTime = Calendar.getInstance();
			// The trade time comes from the phone clock as 12 digits, yyMMddHHmmss.
			String tradeTime = dateFormat.format(currentTime.getTime());

			String strValidDate = "";// 有效期，如1812

			String tempValidDate = cardInfos.get("EXPIRED");
			// The expiry is cut to its first four characters, so "181231" becomes "1812"; a value
			// of four characters or fewer is kept as it is.
			if (tempValidDate.length() > 4) {
				strValidDate = tempValidDate.substring(0, 4);
			} else {
				strValidDate = tempValidDate;
			}

			String strCardSequence = cardInfos.get("CRDSQN");// 卡片序列号

			String resultBytes = cardInfos.get("ICDATA");

			StringBuffer sb = new StringBuffer();
			sb.append(
					"安全芯片号:\n" + strChipCode + "\n")
					.append(
							"终端号：\n" + strChipCode + "\n")
					.append(
							"等效二磁道加密数据:\n"
									+ strEncTracks2 + "\n")
					.append(
							"加密的pin:\n" + needpin + "\n")
					.append(
							"生成的随机数:\n" + strRandomNum + "\n")
					.append(
							"卡号明文:\n" + strPAN + "\n")
					.append(
							"23域卡片序列号:\n" + strCardSequence + "\n")
					.append(
							"55域数据:\n" + resultBytes);
			if ((isIC != null && isIC.equals("01"))) {
				LogUtils.d("Pay", "前为IC卡");
				// Only the IC branch adds "seq" and "icMsg", and it sets isICcard to "Yes". The
				// magnetic branch leaves both keys out and sets "No".
				cardInfo = new HashMap<String, String>();
				cardInfo.put("cardNo", strPAN);// 卡号明文-支持磁条
				cardInfo.put("divNo", strChipCode);// 终端号--支持磁条
				cardInfo.put("trackMsgTwo", strEncTracks2);// 等效二磁道数据加密--支持磁条
				cardInfo.put("transTime", tradeTime);// 交易时间
				cardInfo.put("expiryDate", strValidDate);// 有效期限--支持磁条
				cardInfo.put("Div_random", strRandomNum);
				// A two-character sequence number is left-padded to three, so "01" becomes "001";
				// any other length is kept unchanged.
				if(strCardSequence.length()==2){
					strCardSequence="0"+strCardSequence;
				}
				cardInfo.put("seq", strCardSequence);// IC卡序列号
				cardInfo.put("icMsg", resultBytes);// 55域数据
				cardInfo.put("isICcard", "Yes");// 是否IC卡
				cardInfo.put("diviDevice", "P27");// 设备类型
			} else {
				LogUtils.d("Pay", "当前为磁条卡");
				cardInfo.put("cardNo", strPAN);// 卡号明文-支持磁条
				cardInfo.put("divNo", strChipCode);// 终端号--支持磁条
				cardInfo.put("trackMsgTwo", strEncTracks2);// 等效二磁道数据加密--支持磁条
				cardInfo.put("Div_random", strRandomNum);
				cardInfo.put("transTime", tradeTime);// 交易时间
				cardInfo.put("expiryDate", strValidDate);// 有效期限--支持磁条
				cardInfo.put("isICcard", "No");// 是否IC卡
				cardInfo.put("diviDevice", "P27");// 设备类型
			}
			// The whole map is delivered as the payload of swiper_ok.
			callback(SwipeConfig.swiper_ok, cardInfo);
			LogUtils.d("Pay", "onReturnCardInfo..end.");

		}

		@Override
		public void onReturnDeviceInfo(Map<String, String> deviceInfos) {
			// 返回设备信息
			Log.d("Pay", " 返回设备信息 onReturnDeviceInfo....");

			LogUtils.d("Pay",
					"\tTERMINALSN: " + deviceInfos.get("TERMINALSN"));
			LogUtils.d("Pay",
					"\tKSN: " + deviceInfos.get("KSN"));
			// Caches the KSN for the later bind and sign-in requests before reporting it with
			// getksn.
			tempKsn = deviceInfos.get("KSN");
			callback(SwipeConfig.getksn,  tempKsn);

		}

		@Override
		public void onTimeout() {
			// 刷卡超时
			LogUtils.d("Pay", " 刷卡超时 ");
		}

		@Override
		public void onWaitingForCardSwipe() {
			// 已经检测到刷卡器，进入等待刷卡或者其他指令状态
			LogUtils.d("Pay",
					"已经检测到刷卡器，进入等待刷卡或者其他指令状态  onWaitingForCardSwipe()");
			// Reported as swiper_ing, so the caller can prompt for a card.
			callback(SwipeConfig.swiper_ing, "马上就好..");
		}

		@Override
		public void onWaitingForDevice() {
			// 等待插入刷卡器 设备未插入时启动刷卡器会得到这个事件通知
			LogUtils.d("Pay",
					" 等待插入刷卡器 设备未插入时启动刷卡器会得到这个事件通知  ");
		}

	}

}
