/*
 * Drives a Bluetooth card reader through the vendor IRequestPosInteface. A lazily created
 * singleton opens the device, reads its chip code, runs device sign-in and card swipes, and
 * reports outcomes through the inherited callback method with SwipeConfig codes. Device answers
 * arrive asynchronously in the inner CallBackPos. It stores the chip code in tempKsn, builds the
 * cardInfo map after a card read, and requests a MAC over that data before reporting success. HTTP
 * sign-in (task 100) and binding (task 7) go through sendHttpRequest. tempKsn and tempBlueName
 * must be filled by the device-info reply and connectionDevice before those HTTP steps use them.
 */
package com.albeza.box.alipay;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.log.LogUtils;
import com.fenvitia.android.util.ABPreferenceUtils;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.CustomApplcation;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.enc.Md5;
import com.albeza.box.util.TimeUtil;
import com.albeza.box.util.UserData;
import com.newland.eptok.ICallBackPosInteface;
import com.newland.eptok.IRequestPosFunction;
import com.newland.eptok.IRequestPosInteface;
import com.xml.parse.Datagram;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CJS3_Newland_PayManger extends PayManger{
	
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully constructed object
	 * to other threads.
	 */
	private static volatile CJS3_Newland_PayManger instance = null;
	
	private IRequestPosInteface posInstance;
	private ICallBackPosInteface callBackPos;
	boolean isIC=false;
	String strMd5;
	/**
	 * Replaced by swiperCard and later passed to emvStart when a chip card is detected.
	 */
	String strMoney="100";
	private String tempBlueName; //用于保存设备名称
	private String tempKsn;
	/**
	 * Shared between callbacks: rebuilt on each card read, then completed with the MAC in
	 * onReceiveMacDataEnc and handed to the caller.
	 */
	Map<String,String> cardInfo;
	String tradeTime;
	/**
	 * Set when sign-in is started through doTask(100) and cleared for binding; the bind reply uses
	 * it to decide whether to disconnect.
	 */
	private boolean isSign = false;		//是否签到
	protected static long startTime;
	
	/**
	 * Timeout passed to the MAC requests made from the card-read callbacks.
	 */
	private int intTimeOut=3000;
		
	/**
	 * Uses the application context, so the singleton does not depend on any single screen.
	 */
	private CJS3_Newland_PayManger(){
		mContext = CustomApplcation.getCustomApplcation();
		init();
	}
	
	/**
	 * The outer null check skips locking once created; the inner one stops two threads that both
	 * saw null from each constructing an instance.
	 */
	public static CJS3_Newland_PayManger getInstance(){
		if(instance == null){
			synchronized (CJS3_Newland_PayManger.class) {
				if(instance ==null){
					instance = new CJS3_Newland_PayManger();
					LogUtils.d("Pay","初始化刷卡对象");
				}
			}
		}
		return instance;
	}
	
	/**
	 * 初始化newland设备对象
	 */
	public void init(){
		// The guard makes repeated calls harmless. destroy nulls both this object and instance, so
		// the next getInstance builds a fresh device object.
		if (posInstance == null) {
			posInstance = new IRequestPosFunction(mContext);
			callBackPos = new CallBackPos();
			posInstance.setCallBack(callBackPos);
			LogUtils.d("Pay","初始newland设备对象");
		}
	}
	
	/**
	 * 签到
	 */
	public void sign(){
	}
	
	/**
	 * 获取设备KSN
	 */
	public void getSKN(){
		// Runs on a background thread. The answer comes back in onReceiveDeviceInfo, which stores
		// tempKsn and reports either getksn or device_error.
		new Thread(){
			public void run() {
				LogUtils.d("Pay","获取SKN");
				posInstance.requestDeviceInfo(1, 3000);
			}
		}.start();
		
	}
	
	/**
	 * 连接蓝牙刷卡设备
	 */
	public void connectionDevice(Object object){
		// The argument must be a BluetoothDevice, or the cast throws. Only a device with a
		// non-empty name is opened, and the result arrives in onReceiveOpenDevice.
		BluetoothDevice blue = (BluetoothDevice) object;
		tempBlueName = blue.getName();
		if(tempBlueName !=null && tempBlueName.length()>0){
			LogUtils.d("Pay","蓝牙设备连接");
			posInstance.requestOpenDevice(1, blue.getAddress(), 3000);
		}else{
			LogUtils.d("Pay","没有蓝牙设备，连接失败");
		}
	}
	
	/**
	 * 断开设备连接
	 */
	public void stopConnectionDevice() {
		LogUtils.d("Pay","断开蓝牙设备连接");
		// The close result arrives in onReceiveCloseDevice, which ignores it.
		posInstance.requestCloseDevice();
		LogUtils.d("newland requestCloseDevice");
	}
	
	/**
	 * 取消刷卡
	 */
	public void cancelswiperCard(){
		LogUtils.d("Pay","取消刷卡");
		posInstance.cancelCheckCard();
		LogUtils.d("newland cancelswiperCard");
	}
	
	/**
	 * 发送请求
	 */
	@Override
	public void doTask(int tag) {
		// Tag 100 starts the HTTP sign-in and tag 101 sends the bind request as HTTP task 7. Any
		// other tag does nothing.
		switch (tag) {
		case 100:					//签到
			isSign = true;
			LogUtils.d("Pay","发送签到请求");
			ABPreferenceUtils.getStringParam("is_sign", "0");
			sendHttpRequest(100);
			break;

		case 101://绑定机具
			LogUtils.d("Pay","发送绑定机具请求");
			isSign = false;
			sendHttpRequest(7);
			break;
		}
	}
	
	public void swiperCard(HashMap<String, String>  map){
		// The md5 value becomes part of the MAC input. The money value goes to the reader now and
		// to emvStart if the card turns out to be a chip card.
		strMd5=map.get("md5");
		strMoney=map.get("money");
		byte[] bRandom=StringChange.randomByte(3);
		// deviceConnected is inherited state. Without a connection, no_device is reported and the
		// reader is not touched.
		if(deviceConnected){
			posInstance.requestCardSwiper(1, bRandom, map.get("money"), 60);
		}else{
			callback(SwipeConfig.no_device, mContext.getString(R.string.no_device));
		}
		
	}

	/**
	 * Drops all references, so the next getInstance constructs a new manager and device object.
	 */
	public void destroy() {
		callBackPos = null;
		posInstance = null;
		instance = null;
		LogUtils.d("Pay","销毁刷卡对象");
	}
	
	/***
	 * 计算MAC  
	 * @param bytArrRandom  设备随机数
	 * @param bytArrMacData 需要计算的数据
	 * @param intTimeOut	超时时间
	 */
	public void requestMacDataEnc(String bytArrRandom,String bytArrMacData,int intTimeOut)
	{
		// Md5.encode runs on the data first. Both the random value and the encoded result are then
		// read as hex strings, so "1A2B" becomes the two bytes 0x1A 0x2B. The device answers in
		// onReceiveMacDataEnc.
		bytArrMacData= Md5.encode(bytArrMacData);
		LogUtils.d("md之后数据："+bytArrMacData);
		byte[] bRandom=HexAscByteUtil.hexStr2ByteArr(bytArrRandom);
		byte[] bMacData=HexAscByteUtil.hexStr2ByteArr(bytArrMacData);
		posInstance.requestMacDataEnc(bRandom, bMacData, intTimeOut);
	}
	
	/***
	 * 签到
	 * @param intPosType 连接方式
	 * @param intKeyIndex 密钥索引
	 * @param strChipCode 设备ksn
	 * @param strEncData 签到包
	 * @param intTimeOut 超时时间
	 */
	public void requestPosSignUp(int intPosType,int intKeyIndex,String strChipCode,String strEncData,int intTimeOut)
	{
		LogUtils.d("Pay","请求签到");
		// Called from the HTTP sign-in reply with the server's key content; the outcome arrives in
		// onReceiveSignUp.
		posInstance.requestPosSignUp(intPosType, intKeyIndex, strChipCode, strEncData, intTimeOut);
	}
	
	/**
	 * 蓝牙设备返回回调
	 *
	 */
	class CallBackPos implements ICallBackPosInteface{

		@Override
		public Context getCurrentContext() {
			return null;
		}

		@Override
		public void onReceiveCancelResult(boolean arg0) {
		}

		@Override
		public void onReceiveCardCode(String arg0) {
		}

		@Override
		public void onReceiveCardInfo(String strFormatID,
				String strChipCode, String strTerminalNum, String strEncTracks1,
				String strEncTracks2, String strEncTracks3, String strEncPin,
				String strRandomNum, String strPAN, String strValidDate,
				String strCardHolderName) {
			StringBuffer sbf=new StringBuffer();
			sbf.append("strFormatID:\n"+strFormatID+"\n");
			sbf.append("安全芯片号：\n"+strChipCode+"\n");
			sbf.append("终端号：\n"+strTerminalNum+"\n");
			sbf.append("生成的随机数:\n"+strRandomNum);
			LogUtils.d("Pay","onReceiveCardInfo="+sbf.toString());
			// An empty format ID takes the magnetic-stripe path marked isICcard "No". Any other
			// value starts the chip flow, whose result arrives in onReceiveEMVStartResult.
			if (TextUtils.isEmpty(strFormatID)){
				cardInfo=new HashMap<String, String>();
				SimpleDateFormat df=new SimpleDateFormat("yyMMddHHmmss");
				 // tradeTime is a 12-digit yyMMddHHmmss stamp, stored as transTime and reused
				 // inside the MAC input.
				 tradeTime=df.format(Calendar.getInstance().getTime());
			    cardInfo.put("cardNo", strPAN);
			    cardInfo.put("divNo", strChipCode);
			    cardInfo.put("trackMsgOne",strEncTracks1 );
			    cardInfo.put("trackMsgTwo", strEncTracks2);
			    // Track 2 is stored under both trackMsgTwo and trackMsg.
			    cardInfo.put("trackMsg", strEncTracks2);
			    cardInfo.put("trackMsgThree", strEncTracks3);
			    cardInfo.put("Div_random", strRandomNum);
			    cardInfo.put("transTime", tradeTime);
			    cardInfo.put("expiryDate", strValidDate);
			    cardInfo.put("isICcard","No");
			    cardInfo.put("diviDevice", "ME15");
			    
			 // (设备号 + 一磁道 + 二磁道+ 三磁道+ PIN +  MD5 +交易时间（yyMMddHHmmss）+交易流水号)   MAC
			 String mbsSeqNo = TimeUtil.getCurrentTime("yyyyMMddHHmmss")+StringChange.get4Random();
			 cardInfo.put("mbsSeqNo", mbsSeqNo);
			 String transMac = strChipCode + strEncTracks1 + strEncTracks2 + strEncTracks3 + strEncPin +strMd5 + tradeTime + mbsSeqNo;
			 LogUtils.d("Pay", "newland 获取磁道信息 onReceiveCardInfo");
			 LogUtils.d("Pay", "seimma 设备随机数："+strRandomNum);
			 // The swipe is reported only after the MAC comes back, in onReceiveMacDataEnc.
			 requestMacDataEnc(strRandomNum, transMac, intTimeOut);
			}else{
				// The chip flow is started with the amount passed to swiperCard and the current date
				// and time.
				posInstance.emvStart(0, 0,strMoney, "0", TimeUtil.getCurrentTime("yyyyMMdd"), TimeUtil.getCurrentTime("HHmmss"), true, 60);
			}
			    
			    
		}

		@Override
		public void onReceiveCloseDevice(boolean arg0) {
		}

		@Override
		public void onReceiveDeviceInfo(String strChipCode, String strTerminalNum) {
			LogUtils.d("Pay","安全芯片卡号:"+strChipCode+" 终端号:"+strTerminalNum);
			LogUtils.d("TY 安全芯片卡号:"+strChipCode+"\n终端号:"+strTerminalNum);
			// Kept for the HTTP sign-in, the bind request and the saved preferences.
			tempKsn = strChipCode;
			if(TextUtils.isEmpty(tempKsn)){
				callback(SwipeConfig.device_error, "返回设备信息错误");
			}else{
				callback(SwipeConfig.getksn, strChipCode);
			}
		}

		@Override
		public void onReceiveEMVOnlineDataProcessResult(String arg0, String arg1) {
			
		}

		@Override
		public void onReceiveEMVStartResult(String strChipCode,String strTerminalNum,
				String strEncTracks2, String strEncPin, String strRandomNum,
				String strPAN, String strCardSequence, String resultBytes,
				String strValidDate) {
			StringBuffer sbf=new StringBuffer();
			sbf.append("安全芯片号:\n"+strChipCode+"\n");
			sbf.append("终端号：\n"+strTerminalNum+"\n");
			sbf.append("生成的随机数:\n"+strRandomNum+"\n");
			sbf.append("卡片序列号:\n"+strCardSequence);
			LogUtils.d("Pay","onReceiveEMVStartResult="+sbf.toString());

			 // Builds a fresh map for the chip card, overwriting any earlier read.
			 cardInfo = new HashMap<String, String>();
			 SimpleDateFormat df=new SimpleDateFormat("yyMMddHHmmss");
			 tradeTime = df.format(Calendar.getInstance().getTime());
			 cardInfo.put("cardNo", strPAN);
			 cardInfo.put("divNo",strChipCode );
			 cardInfo.put("trackMsgTwo", strEncTracks2);
			 cardInfo.put("trackMsg", strEncTracks2);
			 cardInfo.put("Div_random", strRandomNum);
			 // A two-character sequence is left-padded to three, so "01" becomes "001". Other
			 // lengths are kept as they are.
			 if(strCardSequence.length() == 2){
				 strCardSequence = "0" + strCardSequence;
			 }
			 cardInfo.put("seq",strCardSequence );
			 cardInfo.put("icMsg", resultBytes);
			 cardInfo.put("isICcard", "Yes");
			 cardInfo.put("diviDevice", "ME15");
			 cardInfo.put("transTime", tradeTime);
			 
			 // (设备号 + 二磁道+PIN +  MD5 +交易时间（yyMMddHHmmss）+交易流水号)   MAC
			 String mbsSeqNo = TimeUtil.getCurrentTime("yyyyMMddHHmmss")+StringChange.get4Random();
			 cardInfo.put("mbsSeqNo", mbsSeqNo);
			 // The chip-card MAC input has no tracks 1 and 3, unlike the magnetic path.
			 String transMac = strChipCode +  strEncTracks2  + strEncPin + strMd5 + tradeTime + mbsSeqNo;
			 LogUtils.d("DAY_YU 获取磁道信息 onReceiveCardInfo");
			 LogUtils.d("seimma 设备随机数："+strRandomNum);
			 requestMacDataEnc(strRandomNum, transMac, intTimeOut);
		}

		@Override
		public void onReceiveEncPin(String arg0) {
			
		}

		@Override
		public void onReceiveError(String strStatusCode, int error_SwipErrorStatus, String strMsgInfo) {
			StringBuffer sbf=new StringBuffer();
			sbf.append("状态码:"+strStatusCode+"\n");
			sbf.append("交易类型:"+error_SwipErrorStatus+"\n");
			sbf.append("交易信息："+strMsgInfo);
			// Every device error is passed on as device_error carrying the device's message text.
			callback(SwipeConfig.device_error, strMsgInfo);
			LogUtils.d("Pay","刷卡错误:"+sbf.toString());
			LogUtils.d("Pay","刷卡错误:"+strMsgInfo);
		}

		@Override
		public void onReceiveMacDataEnc(String strEncMacData, String strRandomNum) {
			// Relies on cardInfo having been built by the card-read callback that asked for this
			// MAC.
			cardInfo.put("transMac", strEncMacData);
			cardInfo.put("newTransMacFlag", "yes");
			callback(SwipeConfig.swiper_ok, cardInfo);	//读卡成功
			LogUtils.d("Pay","刷卡成功");
		}

		@Override
		public void onReceiveOpenDevice(boolean successFlag) {
			// Result of the open request made in connectionDevice.
			if(successFlag){
				LogUtils.d("Pay","打开设备成功");
				callback(SwipeConfig.open_device_ok, "打开设备成功");
			}else{
				LogUtils.d("Pay","打开设备失败");
				callback(SwipeConfig.device_error, "打开设备失败");
				
			}
		}

		@Override
		public void onReceivePrintOver(boolean arg0) {
			
		}

		/**
		 * 设备签到回调
		 */
		@Override
		public void onReceiveSignUp(boolean successFlag) {
			// On success with a terminal already bound, it stores the date plus the KSN as the
			// sign flag, the KSN, and the Bluetooth name with "-LE" removed ("ABC-LE" becomes
			// "ABC"). Otherwise it starts binding through task 7.
			if(successFlag){
				LogUtils.d("Pay","签到成功");
				if("true".equals(UserData.getInstance().getTerminal_Status())){ //http签到之前绑定过
					isSign = false;
					//保存签到标记
					ABPreferenceUtils.saveParam("is_sign",TimeUtil.getCurrentTime("yyyy-MM-dd")+tempKsn);
					ABPreferenceUtils.saveParam(UserData.getInstance().getPhone()+"_ksn", tempKsn);
					//保存设备蓝牙名称
					ABPreferenceUtils.saveParam(UserData.getInstance().getPhone()+"_bluename", tempBlueName.replace("-LE", ""));
					callback(SwipeConfig.connect_ok, null);
				}else{
					sendHttpRequest(7);
				}
			}else{//签到失败
				LogUtils.d("Pay","签到失败");
				callback(SwipeConfig.device_sign_fail, null);
			}
			
		}
		
	}
	
	
	/**
	 * 发送http请求
	 * @param taskId
	 */
	protected void sendHttpRequest(int taskId) {
		// task stays null for any id other than 100 and 7.
		Task task = null;
		switch (taskId) {
		case 100:	//签到
			task = ApiUtil.getTask(ApiUtil.SIGN_UP_CODE, 100);
			task.addParam("deviceSn", tempKsn);
			task.addParam("deviceName", "ME15");
			break;
		case 7://绑定机具
			task = ApiUtil.getTask(ApiUtil.bind_device_url, taskId ,true);
			task.addParam("merchant_no", UserData.getInstance().getMerchantNo());
			task.addParam("psam_no", tempKsn);
			// The HMAC covers only the parameters added so far, so merchant_no and psam_no must
			// come before it and hmac last.
			String hmac = task.getHMACM("API", ApiUtil.bind_device_suffix, task.getParams());
			task.addParam("hmac", hmac);
			break;

		default:
			break;
		}
		// The reply is dispatched on the task tag, 7 for binding and 100 for sign-in.
		HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack(){
			@Override
			public void onComplete(String result, int tag) {
				JSONObject data;
				switch (tag) {
				case 7: //绑定
					try {
						data = new JSONObject(result);
						JSONObject header = data.getJSONObject("header");
						// On success it saves the KSN and name and marks the terminal bound. A
						// direct bind request (isSign false) then closes the connection; a bind
						// started after sign-in keeps it open.
						if("true".equals(header.getString("succeed"))){
							ABPreferenceUtils.saveParam(UserData.getInstance().getPhone()+"_ksn", tempKsn);
							ABPreferenceUtils.saveParam(UserData.getInstance().getPhone()+"_bluename", tempBlueName.replace("-LE", ""));
							UserData.getInstance().setTerminal_Status("true");
							UserData.getInstance().setTerminal_no(tempKsn);
							if(!isSign){//绑定
								if(isDeviceConnected()){	//绑定以后断开蓝牙连接
									stopConnectionDevice();
								}
							}
							callback(SwipeConfig.bind_device_succ, tempKsn);
							LogUtils.d("Pay","绑定机具请求成功  tempKsn:"+tempKsn);
						}else{
							LogUtils.d("Pay","绑定机具请求失败 tempKsn:"+tempKsn);
							if(isDeviceConnected()){	//绑定失败后断开蓝牙连接
								stopConnectionDevice();
							}
							callback(SwipeConfig.bind_device_err, null);
							UserData.getInstance().setTerminal_Status("false");
							UserData.getInstance().setTerminal_no("");
							showToast(header.getString("error"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply that cannot be parsed counts as a bind error.
						callback(SwipeConfig.bind_device_err, "");
					}
				
					break;

				case 100:	//签到
					Datagram root = new Datagram(result);
					// A true result passes the key content to the device. False reports
					// bind_device_err and disconnects. Any other value reports nothing.
					if("true".equals(root.getHeader("succeed"))){
						String keyContent = root.get("keyContent");
						LogUtils.d("Pay","签到网络请求成功返回");
						requestPosSignUp(0, 1, tempKsn, keyContent, 3000);
					}
					if("false".equals(root.getHeader("succeed"))){
						isSign = false;
						LogUtils.d("Pay","签到网络请求失败返回");
						callback(SwipeConfig.bind_device_err, null);
						if(isDeviceConnected()){
							stopConnectionDevice();
						}
					}
					break;
				}
			}

			//异常
			@Override
			public void onException(int tag) {
				// On a network failure it shows a toast, then disconnects and reports
				// bind_device_err or device_sign_fail according to the task tag.
				Toast.makeText(mContext, mContext.getString(R.string.network_err), Toast.LENGTH_SHORT).show();
				switch (tag) {
				case 7:
					if(isDeviceConnected()){
						stopConnectionDevice();
					}
					callback(SwipeConfig.bind_device_err, "");
					break;
					
				case 100:
					if (isDeviceConnected()) {
						stopConnectionDevice();
					}
					callback(SwipeConfig.device_sign_fail, "");
					break;
				}
				
			}
			
		});
	}

}
