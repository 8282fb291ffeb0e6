/*
 * 后台替身的账户接口：查手机号是否注册、注册商户、短信（网关替身）、找回密码、修改密码、修改手机号。
 * 短信经 Backend.sms（短信网关替身）：打印 "SMS to <手机号>: <验证码>"，并把验证码记在 backend.lastSms 里供测试读取。
 */
package com.albeza.box.stub;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountApis {

	private static final String MOBILE = "^1[3-8]\\d{9}$";

	private final Backend backend;
	private final SecureRandom random = new SecureRandom();
	/** 找回密码的验证码：手机号/orderNo → 6 位验证码 */
	private final Map<String, String> resetCodes = new HashMap<String, String>();
	/** 验证码已核对、可以重设密码的手机号 */
	private final Set<String> resetAllowed = new HashSet<String>();

	private AccountApis(Backend backend) {
		this.backend = backend;
	}

	static AccountApis register(final Backend backend) {
		final AccountApis accounts = new AccountApis(backend);
		// succeed=true 表示手机号还没注册
		backend.register("auto/checkMobile", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) throws Exception {
				if (!Backend.hmacValid(request, "CHECKMOBILE")) {
					return Backend.json(false, "签名错误", null);
				}
				if (backend.merchants.containsKey(request.get("mobile"))) {
					return Backend.json(false, "该手机号已注册", null);
				}
				return Backend.json(true, "该手机号未注册", null);
			}
		});
		backend.register("auto/simpleMer", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) throws Exception {
				if (!Backend.hmacValid(request, "SIMPLEMER")) {
					return Backend.json(false, "签名错误", null);
				}
				String phone = request.get("mobile");
				String password = backend.decrypt(request.get("loginPwd"));
				if (!phone.matches(MOBILE) || password == null || password.isEmpty()) {
					return Backend.json(false, "手机号或密码不正确", null);
				}
				if (backend.merchants.containsKey(phone)) {
					return Backend.json(false, "该手机号已注册", null);
				}
				Backend.Merchant merchant = backend.addMerchant(phone, password, "");
				return Backend.json(true, "注册成功", "{\"merchant_no\":" + Backend.quote(merchant.merchantNo) + "}");
			}
		});
		// 短信转发：验证码是 App 自己生成、写在短信内容里的
		backend.register("mer/pub/sendSms.do", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) {
				String phone = request.get("mobile");
				Matcher code = Pattern.compile("\\d{4,6}").matcher(request.get("context"));
				if (!phone.matches(MOBILE) || !code.find()) {
					return Backend.core(false, "短信发送失败", "");
				}
				// Only the matched digits are passed on and recorded, and the rest of the message
				// text goes nowhere. A real SMS gateway would deliver the whole text to the phone.
				backend.sms(phone, code.group());
				return Backend.core(true, "", "");
			}
		});
		backend.register("mer/pub/sendPwdValidate.do", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) {
				String phone = request.get("mobile");
				if (!backend.merchants.containsKey(phone)) {
					return Backend.core(false, "该手机号未注册", "");
				}
				String code = String.format("%06d", accounts.random.nextInt(1000000));
				accounts.resetCodes.put(phone + "/" + request.get("orderNo"), code);
				backend.sms(phone, code);
				return Backend.core(true, "", "");
			}
		});
		backend.register("mer/pub/fastPlusForgetPwd.do", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) {
				String phone = request.get("mobile");
				String key = phone + "/" + request.get("orderNo");
				String code = accounts.resetCodes.get(key);
				if (code == null || !code.equals(request.get("verifyCode"))) {
					return Backend.core(false, "验证码错误", "");
				}
				accounts.resetCodes.remove(key);
				accounts.resetAllowed.add(phone);
				return Backend.core(true, "", "");
			}
		});
		backend.register("mer/pub/fastPlusUpdatePwd.do", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) {
				String phone = request.get("mobile");
				Backend.Merchant merchant = backend.merchants.get(phone);
				String password = backend.decrypt(request.get("newPwd"));
				if (merchant == null || !accounts.resetAllowed.contains(phone)) {
					return Backend.core(false, "请先获取并输入短信验证码", "");
				}
				if (password == null || password.isEmpty()) {
					return Backend.core(false, "密码不正确", "");
				}
				accounts.resetAllowed.remove(phone);
				merchant.password = password;
				return Backend.core(true, "", "");
			}
		});
		backend.register("mer/user/merUpdateLoginPwd.do", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) {
				Backend.Merchant merchant = backend.check(request.get("loginMobile"), request.get("loginPwd"));
				String password = backend.decrypt(request.get("newLoginPwd"));
				if (merchant == null) {
					return Backend.core(false, "原密码错误", "");
				}
				if (password == null || password.isEmpty()) {
					return Backend.core(false, "新密码不正确", "");
				}
				merchant.password = password;
				return Backend.core(true, "", "");
			}
		});
		backend.register("auto/updateMob", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) throws Exception {
				if (!Backend.hmacValid(request, "UPDATEMOB")) {
					return Backend.json(false, "签名错误", null);
				}
				String phone = request.get("mobile");
				Backend.Merchant merchant = backend.byMerchantNo(request.get("merchant_no"));
				if (merchant == null || !merchant.phone.equals(request.get("old_mobile"))) {
					return Backend.json(false, "商户不存在", null);
				}
				if (!phone.matches(MOBILE)) {
					return Backend.json(false, "手机号不正确", null);
				}
				if (backend.merchants.containsKey(phone)) {
					return Backend.json(false, "该手机号已注册", null);
				}
				backend.merchants.remove(merchant.phone);
				merchant.phone = phone;
				backend.merchants.put(phone, merchant);
				return Backend.json(true, "修改成功", null);
			}
		});
		// 测试入口：短信网关替身最后发给某手机号的验证码（启动命令的 sms 步骤读它）
		backend.register("stub/lastSms", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) {
				String code = backend.lastSms.get(request.get("mobile"));
				return Backend.reply("text/plain; charset=UTF-8", code == null ? "" : code);
			}
		});
		return accounts;
	}
}
