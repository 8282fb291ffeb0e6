/*
 * Holds the server endpoint strings, the integer request tags and the signing suffixes, and builds
 * the request Tasks that screens send. The three host fields are read from the ConfigPorperties
 * singleton when the class is first initialized, and every URL field is joined from them at that
 * moment. Reassigning a host field later does not change any URL already built. A screen calls
 * getTask with a URL and a tag, adds its own params, signs them with API_HMAC and the matching
 * suffix through Task.getHMACM, and adds the result as "hmac" (AccActivity does this with
 * get_accinfo_suffix).
 */
package com.albeza.box.api;

import com.fenvitia.android.api.Task;
import com.albeza.box.util.ConfigPorperties;
import com.albeza.box.util.UserData;

public class ApiUtil {

	//HMAC码密码
	public static final String API_HMAC = "API";
	
	/**
	 * Each tag is siss_tag plus a fixed offset, so every value here is distinct. Offset 8 is
	 * skipped, and the second group starts at 100. A tag is handed to getTask together with its
	 * URL.
	 */
	public static final int siss_tag = 0;
	public static final int login_tag = siss_tag + 1;
	public static final int register_setp1_tag = siss_tag + 2;
	public static final int register_setp2_tag = siss_tag + 3;
	public static final int register_setp3_tag = siss_tag + 4;
	public static final int note_message_tag = siss_tag + 5;
	public static final int get_bankcard_tag = siss_tag + 6;
	public static final int bind_device_tag = siss_tag + 7;
	public static final int get_bankcardInfn_tag = siss_tag + 9;
	public static final int auto_state_tag = siss_tag + 10;
	public static final int get_record_tag = siss_tag + 11;
	public static final int get_accinfo_tag = siss_tag + 12;
	public static final int change_phone_tag = siss_tag + 13;
	public static final int change_pass_tag = siss_tag + 14;
	public static final int forget_pass_tag = siss_tag + 15;
	public static final int forget_pass_msg_tag = siss_tag + 16;
	public static final int updata_acc_info_tag = siss_tag + 17;
	public static final int forget_pass_fastplus_tag = siss_tag + 18;
	public static final int sign_tag = siss_tag + 100;
	public static final int billno_tag = siss_tag + 101;
	public static final int wallet_login_tag = siss_tag + 102;
	public static final int swiper_auth_tag = siss_tag + 103;
	public static final int usersmsvalidate_tag = siss_tag + 104;
	public static final int verifyuser_tag = siss_tag + 105;
	public static final int swip_card_tag = siss_tag + 106;
	public static final int signupload_tag = siss_tag + 107;
	public static final int favcardholder_tag = siss_tag + 108;
	public static final int user_advice_tag = siss_tag + 109;

	//服务器地址
	public static String API_HOST_OLD = ConfigPorperties.getInstance().getCoreUrl();
	/**
	 * The hosts, including API_HOST_OLD just above, are declared before every URL field because
	 * static initializers run in textual order. A URL built from a host not yet assigned would
	 * start with "null".
	 */
	public static String API_HOST_CLIENT = ConfigPorperties.getInstance().getClientUrl();
	public static String API_HOST_WALLET = ConfigPorperties.getInstance().getWalletUrl();

	//签到
	public static String siss_url = API_HOST_OLD + "mer/pub/merPubData.do?";
	//登陆
	public static String login_url = API_HOST_OLD+"mer/user/merLoginMbs.do?";
	//注册
	public static String register_setp1_url =  API_HOST_CLIENT+"auto/checkMobile?";
	/**
	 * Each suffix pairs with the URL just above it and is passed to Task.getHMACM as the second
	 * argument, after API_HMAC.
	 */
	public static String register_setp1_suffix =  "CHECKMOBILE";
	//注册2
	public static String register_setp2_url =  API_HOST_CLIENT+"auto/simpleMer?";
	public static String register_setp2_suffix =  "SIMPLEMER";
	//发送短信
	public static String register_setp3_url = API_HOST_OLD +"mer/pub/sendSms.do?";
	//完善信息
	public static String note_message_url =  API_HOST_CLIENT+"auto/supplementMerInfo?";
	public static String note_message_suffix =  "SUPPLEMENTMERINFO";
	//开户行
	public static String get_bankcard_url =  API_HOST_CLIENT+"client/getBankAndCnap?";
	public static String get_bankcard_suffix =  "GETBANKANDCNAP";
	//绑定终端
	public static String bind_device_url =  API_HOST_CLIENT+"auto/bindTerminal?";
	public static String bind_device_suffix =  "BINDTERMINAL";
	//获取开户行信息
	public static String get_bankcardInfo_url =API_HOST_WALLET+"bag/cardBin.do?";
	//实名认证 / 收款账户信息补填
	public static String auto_state_url = API_HOST_CLIENT+"auto/realNameAuth?";
	public static final String auto_state_suffix = "REALNAMEAUTH";
	//查询交易记录
	public static String get_record_url = API_HOST_WALLET+"bag/findOrderListNew.do?";
	//进件信息查看 & 收款账号信息修改
	public static String get_accinfo_url = API_HOST_CLIENT+"auto/accountClient?";
	public static final String get_accinfo_suffix = "ACCOUNTCLIENT";
	//修改联系方式
	public static String change_phone_url = API_HOST_CLIENT+"auto/updateMob?";
	public static final String change_phone_suffix = "UPDATEMOB";
	//修改登陆密码
	public static String change_pass_url = API_HOST_OLD+"mer/user/merUpdateLoginPwd.do?";
	//忘记密码（发送短信）
	public static String forget_pass_url = API_HOST_OLD+"mer/pub/fastPlusForgetPwd.do?";
	//短信重发接口
	public static String forget_pass_msg_url = API_HOST_OLD+"mer/pub/sendPwdValidate.do?";
	//收款账号信息修改
	public static String updata_acc_info_url = API_HOST_CLIENT+"auto/accountClient?";
	/**
	 * This pair has the same path and the same "ACCOUNTCLIENT" suffix as get_accinfo_url, so both
	 * requests go to one endpoint with one signing suffix.
	 */
	public static final String updata_acc_info_suffix = "ACCOUNTCLIENT";
	//忘记密码（重设密码）
	public static String forget_pass_fastplus_url = API_HOST_OLD+"mer/pub/fastPlusUpdatePwd.do?";


	//签到接口
	public static String SIGN_UP_CODE = API_HOST_OLD + "mer/workKey.do?";
	//获取订单号接口
	public static String BILLNO_CODE = API_HOST_OLD + "mer/billNo.do?";
	//钱包登录接口
	public static String WALLET_LOGIN_CODE = API_HOST_WALLET + "bag/login.do?";
	//刷卡认证接口
	public static String SWIPER_AUTH_COOD = API_HOST_OLD + "card/auth.do?";
	//验证用户手机号是否注册
	public static String USERSMSVALIDATE_COOD = API_HOST_OLD + "interface/userSmsValidate.do?";
	//实名认证接口
	public static String VERIFYUSER_COOD = API_HOST_OLD + "interface/verifyUser.do?";
	//基础交易接口
	public static String SWIP_CARD_URL = API_HOST_OLD + "mer/merGather.do?";
	//电子签名
	public static String SIGN_UPLOAD_URL = API_HOST_OLD + "mer/signUpload.do?";
	//持卡人常用卡列表
	public static String FAVCARDHOLDER_CODE = API_HOST_OLD + "mer/favCardholder.do?";
	//提交意见反馈
	public static String USER_ADVICE_CODE = API_HOST_OLD + "mer/user/merAdvice.do?";



	/**
	 * 获取联网请求 Task
	 * @param url 请求地址
	 * @param tag 标签
	 * @return Task
	 */
	public static Task getTask(String url, int tag) {
		// Passes false for isPost, so this overload always builds a non-POST request.
		return getTask(url, tag, false);
	}

	/**
	 * 获取联网请求 Task，并添加公共参数
	 * @param url 请求地址
	 * @param tag 标签
	 * @param isPost 是否使用POST请求
	 * @return Task
	 */
	public static Task getTask(String url, int tag, boolean isPost){
		// Every Task from this method carries the same common params, read from the singletons on
		// each call. loginMobile therefore reflects whoever is logged in when the request is
		// built. Callers add their own params and the hmac afterwards, so these common params are
		// already present when the hmac is computed.
		Task task = new Task(url, tag, isPost);
		task.addParam("app_no",String.valueOf(ConfigPorperties.getInstance().getApptype()));
		task.addParam("mbsc_phoneOS","0");
		task.addParam("mbsc_clientVersion",  ConfigPorperties.getInstance().getVersionName());
		task.addParam("mobileNo", ConfigPorperties.getInstance().getImei());
		// app_no and appType both take getApptype, and pos_type and posType both take getPostype,
		// so each value is sent under two names.
		task.addParam("appType", String.valueOf(ConfigPorperties.getInstance().getApptype()));
		task.addParam("pos_type" , String.valueOf(ConfigPorperties.getInstance().getPostype()));
		task.addParam("posType" , String.valueOf(ConfigPorperties.getInstance().getPostype()));
		task.addParam("loginMobile", UserData.getInstance().getPhone());
		return task;
	}

}
