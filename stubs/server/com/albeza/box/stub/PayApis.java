/*
 * 后台替身的收款接口：订单号、刷卡认证、持卡人短信验证和实名认证、消费（merGather）、签名上传、
 * 持卡人常用卡。消费时用签到发给该终端的磁道密钥解出磁道，按发卡行规则决定成败并记下交易。
 * 规则：卡号要过 Luhn 校验；磁道里的卡号要和上送的一致；卡片过期、超过单笔限额的拒绝；
 * 设置 pin_<卡号> 给出发卡行记的密码时要一致；金额达到设置 validateAmount（默认 1000 元）
 * 且这张卡还没在本商户认证过的，要先做持卡人验证。
 */
package com.albeza.box.stub;

import com.albeza.box.stub.reader.WorkKeys;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class PayApis {

	/** 卡 BIN → 发卡行 */
	static final String[][] BINS = { { "622202", "中国工商银行" }, { "622848", "中国农业银行" }, { "621700", "中国建设银行" },
			{ "621661", "中国银行" }, { "622260", "交通银行" }, { "622588", "招商银行" } };

	private final Backend backend;
	/** 发出的订单号 → 商户号（未用） */
	private final Map<String, String> orders = new HashMap<String, String>();
	/** 持卡人短信验证码：订单号 → 手机号:验证码 */
	private final Map<String, String> cardholderCodes = new HashMap<String, String>();
	/** 已验证的持卡人：商户号:打码卡号 */
	private final Set<String> verified = new HashSet<String>();
	private final AtomicLong orderSeq = new AtomicLong(System.currentTimeMillis() % 100000000L * 100);

	private PayApis(Backend backend) {
		this.backend = backend;
	}

	/** 发卡行，不认识的 BIN 为空串 */
	public static String bankOf(String pan) {
		for (String[] bin : BINS) {
			if (pan != null && pan.startsWith(bin[0])) {
				return bin[1];
			}
		}
		return "";
	}

	static boolean luhn(String pan) {
		if (pan == null || !pan.matches("\\d{13,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < pan.length(); i++) {
			int d = pan.charAt(pan.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			}
			sum += d;
		}
		return sum % 10 == 0;
	}

	static String mask(String pan) {
		return pan.length() < 10 ? pan : pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
	}

	static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** 刷卡手续费（元）：金额 × 费率% + 阶梯费，封顶类(feeType 2)不超过封顶额 */
	static BigDecimal fee(Backend.Merchant m, BigDecimal amount) {
		BigDecimal fee = amount.multiply(number(m.feeRate)).divide(new BigDecimal(100)).add(number(m.ladderFee));
		BigDecimal cap = number(m.feeCapAmount);
		if ("2".equals(m.feeType) && cap.signum() > 0 && fee.compareTo(cap) > 0) {
			fee = cap;
		}
		return fee.setScale(2, RoundingMode.HALF_UP);
	}

	static BigDecimal number(String s) {
		try {
			return new BigDecimal(s.trim());
		} catch (RuntimeException e) {
			return BigDecimal.ZERO;
		}
	}

	/** 用签到发给终端 divNo 的磁道密钥解出二磁道；没有签到或解不出为 null */
	String track2(Backend.Request request) {
		WorkKeys keys = backend.terminals.keys.get(request.get("divNo"));
		String cipher = request.get("trackMsgTwo").isEmpty() ? request.get("trackMsg") : request.get("trackMsgTwo");
		if (keys == null || cipher.isEmpty()) {
			return null;
		}
		try {
			String track = keys.decryptTrack(cipher, request.get("Div_random"));
			return track.matches("\\d{13,19}=\\d{4}.*") ? track : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	static PayApis register(final Backend backend) {
		final PayApis pay = new PayApis(backend);
		backend.register("mer/billNo.do", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) {
				Backend.Merchant m = backend.byMerchantNo(request.get("merchantNo"));
				if (m == null || !m.phone.equals(request.get("userName"))) {
					return Backend.core(false, "商户不存在", "");
				}
				String orderId = String.valueOf(pay.orderSeq.incrementAndGet());
				pay.orders.put(orderId, m.merchantNo);
				return Backend.core(true, "", Backend.tag("orderId", orderId) + Backend.tag("merchantGoBlackList", m.blackList)
						+ Backend.tag("merchantGoBlackListMsg", m.blackList ? "您的商户已被限制交易，请联系客服：" : "")
						+ Backend.tag("preMerchantGoBlackListTip", false));
			}
		});
		backend.register("card/auth.do", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) {
				Backend.Merchant m = backend.byMerchantNo(request.get("merchantNo"));
				String pan = request.get("cardNo");
				if (request.get("cardNo").isEmpty()) {
					String track = pay.track2(request);
					pan = track == null ? "" : track.substring(0, track.indexOf('='));
				}
				if (m == null || !luhn(pan)) {
					return Backend.reply("application/json; charset=UTF-8", "{\"success\":false,\"msg\":\"无效的卡号\"}");
				}
				boolean mustValidate = number(request.get("amount")).compareTo(number(backend.settings.getProperty("validateAmount", "1000"))) >= 0
						&& !pay.verified.contains(m.merchantNo + ":" + mask(pan));
				return Backend.reply("application/json; charset=UTF-8", "{\"success\":true,\"mustValidate\":" + mustValidate
						+ ",\"cardBin\":{\"cardNo\":" + Backend.quote(mask(pan)) + ",\"bankName\":" + Backend.quote(bankOf(pan))
						+ "},\"msg\":\"\"}");
			}
		});
		backend.register("interface/userSmsValidate.do", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) {
				String code = String.format("%06d", new Random().nextInt(1000000));
				pay.cardholderCodes.put(request.get("orderNo"), request.get("mobile") + ":" + code);
				backend.sms(request.get("mobile"), code);
				return Backend.xml(Backend.tag("success", true) + Backend.tag("msg", "短信已发送"));
			}
		});
		backend.register("interface/verifyUser.do", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) throws Exception {
				StringBuilder plain = new StringBuilder();
				for (String chunk : request.all.containsKey("data") ? request.all.get("data") : new java.util.ArrayList<String>()) {
					String part = backend.decrypt(new String(Base64.getDecoder().decode(chunk.trim()), "UTF-8"));
					if (part == null) {
						return Backend.xml(Backend.tag("success", false) + Backend.tag("msg", "数据解密失败"));
					}
					plain.append(part);
				}
				Map<String, String> data = new LinkedHashMap<String, String>();
				for (String pair : plain.toString().split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						data.put(pair.substring(0, eq), pair.substring(eq + 1));
					}
				}
				String signed = plain.substring(0, Math.max(0, plain.lastIndexOf("&sign=")));
				if (!md5(signed).equalsIgnoreCase(String.valueOf(data.get("sign")))) {
					return Backend.xml(Backend.tag("success", false) + Backend.tag("msg", "签名错误"));
				}
				String sent = pay.cardholderCodes.get(data.get("orderNo"));
				if (sent == null || !sent.equals(data.get("mobileNo") + ":" + data.get("verifyCode"))) {
					return Backend.xml(Backend.tag("success", false) + Backend.tag("msg", "验证码错误"));
				}
				if (String.valueOf(data.get("name")).isEmpty() || !String.valueOf(data.get("idCred")).matches("\\d{17}[\\dX]")) {
					return Backend.xml(Backend.tag("success", false) + Backend.tag("msg", "持卡人身份信息不正确"));
				}
				pay.cardholderCodes.remove(data.get("orderNo"));
				// 持卡人验证页拿到的是认证接口回的打码卡号（前六后四）
				pay.verified.add(data.get("merchantNo") + ":" + data.get("cardNo"));
				return Backend.xml(Backend.tag("success", true) + Backend.tag("msg", "认证成功"));
			}
		});
		backend.register("mer/merGather.do", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) throws Exception {
				return pay.gather(request);
			}
		});
		backend.register("mer/signUpload.do", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) {
				byte[] picture = request.files.get("signPic");
				String name = request.fileNames.get("signPic");
				Backend.Payment payment = name == null ? null : pay.payment(name.replace(".png", ""));
				if (picture == null || picture.length == 0 || payment == null) {
					return Backend.core(false, "签名上传失败", "");
				}
				payment.signature = picture;
				return Backend.core(true, "", "");
			}
		});
		backend.register("mer/favCardholder.do", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) {
				Backend.Payment payment = pay.payment(request.get("id"));
				if (payment == null || !request.get("mobile").matches("1[3-8]\\d{9}")) {
					return Backend.core(false, "手机号不正确", "");
				}
				payment.cardholderMobile = request.get("mobile");
				return Backend.core(true, "", "");
			}
		});
		return pay;
	}

	Backend.Payment payment(String orderId) {
		for (Backend.Payment p : backend.payments) {
			if (p.orderId.equals(orderId)) {
				return p;
			}
		}
		return null;
	}

	/** 消费：核对、解出磁道、按规则决定成败，成功和失败都记下 */
	Backend.Reply gather(Backend.Request request) throws Exception {
		Backend.Merchant m = backend.byMerchantNo(request.get("merchantNo"));
		String billNo = request.get("billNo");
		String seq = Backend.tag("mbsSeqNo", request.get("mbsSeqNo"));
		if (m == null || !m.merchantNo.equals(orders.get(billNo))) {
			return fail(seq, "订单号无效");
		}
		String hmac = md5(m.phone + request.get("amount") + request.get("trackMsg") + (Long.parseLong(billNo) + 20181818));
		if (!hmac.equalsIgnoreCase(request.get("hmac"))) {
			return fail(seq, "交易数据校验失败");
		}
		orders.remove(billNo);
		String track = track2(request);
		if (track == null) {
			return fail(seq, "终端未签到或磁道数据错误");
		}
		String pan = track.substring(0, track.indexOf('='));
		String expiry = track.substring(track.indexOf('=') + 1, track.indexOf('=') + 5);
		BigDecimal amount = number(request.get("amount"));
		String sent = request.get("cardNo");
		Backend.Payment payment = new Backend.Payment();
		payment.orderId = billNo;
		payment.merchantNo = m.merchantNo;
		payment.amount = amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
		payment.fee = fee(m, amount).toPlainString();
		payment.cardNo = pan;
		payment.bankName = bankOf(pan);
		payment.time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		payment.terminalNo = request.get("divNo");
		payment.fastGetMoney = request.get("fastGetMoney");
		String pin = backend.decrypt(request.get("cardPwd"));
		String issuerPin = backend.settings.getProperty("pin_" + pan);
		String refused = null;
		if (!sent.contains("*") && !sent.equals(pan)) {
			refused = "磁道数据校验失败";
		} else if (expiry.compareTo(new SimpleDateFormat("yyMM").format(new Date())) < 0) {
			refused = "卡片已过期";
		} else if (amount.signum() <= 0 || amount.compareTo(number(m.feeMaxAmount)) > 0) {
			refused = "超过单笔限额";
		} else if (pin == null || issuerPin != null && !issuerPin.equals(pin)) {
			refused = "密码错误";
		}
		payment.success = refused == null;
		payment.message = refused == null ? "交易成功" : refused;
		backend.payments.add(payment);
		if (refused != null) {
			return fail(seq, refused);
		}
		payment.referenceNo = payment.time.substring(2);
		payment.authNo = String.format("%06d", new Random().nextInt(1000000));
		m.balance += amount.subtract(fee(m, amount)).doubleValue();
		return Backend.xml("<header>" + Backend.tag("succeed", true) + Backend.tag("errMsg", "") + seq + "</header><body>"
				+ Backend.tag("transType", "消费") + Backend.tag("orderId", billNo) + Backend.tag("transTime", payment.time)
				+ Backend.tag("amount", payment.amount) + Backend.tag("cardNo", mask(pan)) + Backend.tag("terminalNo", payment.terminalNo)
				+ Backend.tag("posMid", m.merchantNo) + Backend.tag("acqMerchantName", m.name) + Backend.tag("fee", payment.fee)
				+ "</body>");
	}

	private static Backend.Reply fail(String seq, String message) {
		return Backend.xml("<header>" + Backend.tag("succeed", false) + Backend.tag("errMsg", message) + seq + "</header><body/>");
	}
}
