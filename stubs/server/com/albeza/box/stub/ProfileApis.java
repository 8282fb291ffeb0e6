/*
 * 后台替身的商户资料接口：发卡行查询（按自己的卡 BIN 表）、开户支行列表（按城市和发卡行算出并记下）、
 * 实名认证（核对身份证号校验位、卡号 Luhn 和卡 BIN）、完善资料（文字资料和 5 张照片，商户随即进入审核中）。
 * 记下每个商户提交的资料和照片，照片按 /att/<商户号>/<名称>.jpg 提供下载。
 * 账户资料（auto/accountClient）：查看资料和审核结果，重新提交基本资料、结算账户或照片，改过的项不再算未通过。
 * 审核：设置 review=<未通过的项，逗号隔开>|<审核意见> 时，提交的资料随即按它审核（商户变为审核失败），
 * 否则停在审核中；review(...) 也可直接给出审核结果。
 */
package com.albeza.box.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProfileApis {

	/** 一个商户提交的资料 */
	public static class Profile {
		/** 文字资料：merchant_name、province、city、address、account_name、id_card_no、account_no、bank_name、cnaps_no 等 */
		public final Map<String, String> data = new LinkedHashMap<String, String>();
		/** 照片：附件名（sfzzm、sfzfm、scsfz、yhkzm、gesture_N）→ JPEG */
		public final Map<String, byte[]> photos = new LinkedHashMap<String, byte[]>();
		/** 实名认证通过的 姓名|身份证号|卡号 */
		public String realName = "";
		/** 审核未通过的项（参数名，照片为 名称.jpg），逗号隔开；审核意见 */
		public String failedItem = "", opinion = "";
	}

	/** 资料要上传的照片（另加一张 gesture_N 手势照） */
	static final String[] PHOTOS = { "sfzzm", "sfzfm", "scsfz", "yhkzm" };
	/** 手势照的名称 */
	static final String[] GESTURES = { "gesture_0", "gesture_1", "gesture_2", "gesture_3", "gesture_4", "gesture_5",
			"gesture_6", "gesture_8" };
	/** 发卡行 → 联行号里的银行代码 */
	static final String[][] BANK_CODES = { { "中国工商银行", "102" }, { "中国农业银行", "103" }, { "中国银行", "104" },
			{ "中国建设银行", "105" }, { "交通银行", "301" }, { "招商银行", "308" } };
	/** 支行名称（城市名后面的部分） */
	static final String[] BRANCHES = { "分行营业部", "人民路支行", "解放路支行", "中山路支行", "建设路支行" };

	private final Backend backend;
	/** 商户号 → 资料 */
	public final Map<String, Profile> profiles = new HashMap<String, Profile>();
	/** 答过的开户支行：城市|发卡行 → [支行名, 联行号] */
	public final Map<String, List<String[]>> branches = new HashMap<String, List<String[]>>();

	private ProfileApis(Backend backend) {
		this.backend = backend;
	}

	static ProfileApis register(final Backend backend) {
		final ProfileApis apis = new ProfileApis(backend);
		// 发卡行：平铺 XML，success 和 msg（发卡行名称）
		backend.register("bag/cardBin.do", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) {
				String bank = bankOf(request.get("cardNo"));
				if (bank.isEmpty()) {
					return Backend.xml(Backend.tag("success", false) + Backend.tag("msg", "无法识别该银行卡"));
				}
				return Backend.xml(Backend.tag("success", true) + Backend.tag("msg", bank));
			}
		});
		backend.register("client/getBankAndCnap", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) {
				String bank = bankOf(request.get("account_no"));
				String city = request.get("cityName");
				if (bank.isEmpty()) {
					return Backend.json(false, "不支持该银行卡", null);
				}
				if (city.isEmpty()) {
					return Backend.json(false, "请选择开户城市", null);
				}
				StringBuilder body = new StringBuilder("[");
				for (String[] branch : apis.branchesOf(city, bank)) {
					body.append(body.length() > 1 ? "," : "").append("{\"bank_name\":").append(Backend.quote(branch[0]))
							.append(",\"cnaps_no\":").append(Backend.quote(branch[1])).append("}");
				}
				return Backend.json(true, "", body.append("]").toString());
			}
		});
		backend.register("auto/realNameAuth", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) throws Exception {
				if (!Backend.hmacValid(request, "REALNAMEAUTH")) {
					return Backend.json(false, "签名错误", null);
				}
				Backend.Merchant merchant = backend.merchants.get(request.get("mobile"));
				if (merchant == null) {
					return Backend.json(false, "商户不存在", null);
				}
				String error = checkAccount(request.get("account_name"), request.get("id_card_no"), request.get("account_no"));
				if (error != null) {
					return Backend.json(false, error, null);
				}
				apis.profileOf(merchant.merchantNo).realName = request.get("account_name") + "|" + request.get("id_card_no")
						+ "|" + request.get("account_no");
				return Backend.json(true, "", "{\"check_identity_status\":\"1\"}");
			}
		});
		backend.register("auto/supplementMerInfo", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) throws Exception {
				if (!Backend.hmacValid(request, "SUPPLEMENTMERINFO")) {
					return Backend.json(false, "签名错误", null);
				}
				Backend.Merchant merchant = backend.byMerchantNo(request.get("merchant_no"));
				if (merchant == null) {
					return Backend.json(false, "商户不存在", null);
				}
				String[] required = { "merchant_name", "province", "city", "address", "account_name", "id_card_no",
						"account_no", "bank_name", "cnaps_no", "account_province", "account_city" };
				for (String key : required) {
					if (request.get(key).trim().isEmpty() || "null".equals(request.get(key))) {
						return Backend.json(false, "资料不完整：" + key, null);
					}
				}
				Profile profile = apis.profileOf(merchant.merchantNo);
				if (!profile.realName.equals(request.get("account_name") + "|" + request.get("id_card_no") + "|"
						+ request.get("account_no"))) {
					return Backend.json(false, "请先通过实名认证", null);
				}
				if (!apis.knownBranch(request.get("cnaps_no"), bankOf(request.get("account_no")))) {
					return Backend.json(false, "开户支行有误", null);
				}
				String gesture = null;
				for (String name : GESTURES) {
					if (request.files.containsKey(name)) {
						gesture = name;
					}
				}
				for (String name : PHOTOS) {
					if (!request.files.containsKey(name) || request.files.get(name).length == 0) {
						return Backend.json(false, "请上传完整的照片", null);
					}
				}
				if (gesture == null) {
					return Backend.json(false, "请上传完整的照片", null);
				}
				for (String key : required) {
					profile.data.put(key, request.get(key));
				}
				profile.data.put("check_identity_status", request.get("check_identity_status"));
				profile.photos.clear();
				for (String name : PHOTOS) {
					profile.photos.put(name, request.files.get(name));
				}
				profile.photos.put(gesture, request.files.get(gesture));
				StringBuilder photos = new StringBuilder();
				for (Map.Entry<String, byte[]> photo : profile.photos.entrySet()) {
					photos.append(' ').append(photo.getKey()).append('(').append(photo.getValue().length).append("B)");
				}
				System.out.println("[backend] 商户 " + merchant.merchantNo + " 提交资料 " + profile.data + "，照片" + photos);
				merchant.name = request.get("merchant_name");
				merchant.improve = true;
				merchant.openStatus = "2";
				String review = backend.settings.getProperty("review");
				if (review != null && review.contains("|")) {
					apis.review(merchant, review.substring(0, review.indexOf('|')), review.substring(review.indexOf('|') + 1));
				}
				// 结算卡成为钱包的默认提现卡
				if (merchant.cards.isEmpty()) {
					Map<String, String> card = new LinkedHashMap<String, String>();
					card.put("id", "1");
					card.put("isDefault", "1");
					card.put("cardNo", request.get("account_no"));
					card.put("bankName", bankOf(request.get("account_no")));
					card.put("accountName", request.get("account_name"));
					merchant.cards.add(card);
				}
				return Backend.json(true, "", null);
			}
		});
		backend.register("auto/accountClient", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) throws Exception {
				// 照片重新上传不带 hmac，文字资料的查看和修改带
				if (request.files.isEmpty() && !Backend.hmacValid(request, "ACCOUNTCLIENT")) {
					return Backend.json(false, "签名错误", null);
				}
				Backend.Merchant merchant = backend.byMerchantNo(request.get("merchant_no"));
				Profile profile = merchant == null ? null : apis.profiles.get(merchant.merchantNo);
				if (profile == null || !merchant.improve) {
					return Backend.json(false, "商户资料不存在", null);
				}
				if (!request.files.isEmpty()) {
					for (Map.Entry<String, byte[]> file : request.files.entrySet()) {
						String name = file.getKey();
						if (name.startsWith("gesture_")) {
							for (String gesture : GESTURES) {
								profile.photos.remove(gesture);
							}
						}
						profile.photos.put(name, file.getValue());
						apis.fixed(merchant, profile, name.startsWith("gesture_") ? "gesture" : name);
					}
					return Backend.json(true, "照片已重新提交，请等待审核", null);
				}
				if (request.params.containsKey("merchant_name")) {
					String name = request.get("merchant_name");
					if (name.isEmpty() || request.get("address").isEmpty()) {
						return Backend.json(false, "商户名称和地址不能为空", null);
					}
					profile.data.put("merchant_name", name);
					profile.data.put("address", request.get("address"));
					merchant.name = name;
					for (String key : new String[] { "merchant_name", "merchant_no", "province", "address", "terminal_no",
							"mobile_username" }) {
						apis.fixed(merchant, profile, key);
					}
					return Backend.json(true, "基本资料已重新提交，请等待审核", null);
				}
				if (request.params.containsKey("account_name")) {
					String error = checkAccount(request.get("account_name"), request.get("id_card_no"), request.get("account_no"));
					if (error != null) {
						return Backend.json(false, error, null);
					}
					for (String key : new String[] { "account_name", "id_card_no", "account_no", "bank_name" }) {
						profile.data.put(key, request.get(key));
					}
					for (String key : new String[] { "account_name", "id_card_no", "account_no", "account_province",
							"bank_name", "ed_max_amount", "fee_rate" }) {
						apis.fixed(merchant, profile, key);
					}
					return Backend.json(true, "结算账户已重新提交，请等待审核", null);
				}
				// 查看：资料、审核结果和照片地址
				Map<String, String> body = new LinkedHashMap<String, String>(profile.data);
				body.put("merchant_no", merchant.merchantNo);
				body.put("terminal_no", merchant.terminalNo);
				body.put("mobile_username", merchant.phone);
				body.put("ed_max_amount", merchant.feeMaxAmount);
				body.put("fee_rate", merchant.feeRate + "%");
				body.put("failed_item", profile.failedItem);
				body.put("examination_opinions", profile.opinion);
				int i = 0;
				long expires = System.currentTimeMillis() / 1000 + 3600;
				for (String name : profile.photos.keySet()) {
					body.put("attachments" + i++, "http://127.0.0.1:" + Backend.configuredPort() + "/att/" + merchant.merchantNo
							+ "/" + name + ".jpg?Expires=" + expires);
				}
				StringBuilder json = new StringBuilder("{");
				for (Map.Entry<String, String> e : body.entrySet()) {
					json.append(json.length() > 1 ? "," : "").append(Backend.quote(e.getKey())).append(':')
							.append(Backend.quote(e.getValue()));
				}
				return Backend.json(true, "", json.append("}").toString());
			}
		});
		// 照片下载：/att/<商户号>/<名称>.jpg
		List<String> names = new ArrayList<String>();
		for (String name : PHOTOS) {
			names.add(name);
		}
		for (String name : GESTURES) {
			names.add(name);
		}
		for (final String name : names) {
			backend.register("/" + name + ".jpg", new Backend.Api() {
				@Override
				public Backend.Reply handle(Backend.Request request) {
					String[] path = request.path.split("/");
					Profile profile = path.length >= 3 ? apis.profiles.get(path[path.length - 2]) : null;
					byte[] photo = profile == null ? null : profile.photos.get(name);
					return photo == null ? null : new Backend.Reply("image/jpeg", photo);
				}
			});
		}
		return apis;
	}

	/** 审核结果：failedItems 为空时通过（开通），否则审核失败，记下未通过的项和意见 */
	public synchronized void review(Backend.Merchant merchant, String failedItems, String opinion) {
		Profile profile = profileOf(merchant.merchantNo);
		profile.failedItem = failedItems.trim();
		profile.opinion = opinion;
		merchant.openStatus = profile.failedItem.isEmpty() ? "1" : "3";
	}

	/** 重新提交了 key 这一项：它不再算未通过；都改过后回到审核中 */
	synchronized void fixed(Backend.Merchant merchant, Profile profile, String key) {
		StringBuilder left = new StringBuilder();
		for (String item : profile.failedItem.split(",")) {
			item = item.trim();
			boolean same = item.equals(key) || item.startsWith(key + ".") || (key.equals("gesture") && item.startsWith("gesture_"));
			if (!item.isEmpty() && !same) {
				left.append(left.length() > 0 ? "," : "").append(item);
			}
		}
		profile.failedItem = left.toString();
		if (profile.failedItem.isEmpty() && "3".equals(merchant.openStatus)) {
			merchant.openStatus = "2";
			profile.opinion = "";
		}
	}

	public Profile profileOf(String merchantNo) {
		Profile profile = profiles.get(merchantNo);
		if (profile == null) {
			profile = new Profile();
			profiles.put(merchantNo, profile);
		}
		return profile;
	}

	/** 发卡行，卡号不过 Luhn 或 BIN 不认识时为空串 */
	static String bankOf(String cardNo) {
		return PayApis.luhn(cardNo) ? PayApis.bankOf(cardNo) : "";
	}

	/** 实名认证的核对：姓名、身份证号（18 位，校验位正确）、卡号；都对时为 null */
	static String checkAccount(String name, String idCardNo, String cardNo) {
		if (name.trim().isEmpty()) {
			return "请输入开户名";
		}
		if (!idValid(idCardNo)) {
			return "身份证号码有误";
		}
		if (bankOf(cardNo).isEmpty()) {
			return "银行卡号有误或不支持该银行";
		}
		return null;
	}

	/** 18 位身份证号的校验位（GB 11643） */
	static boolean idValid(String id) {
		if (id == null || !id.matches("[1-9]\\d{16}[0-9X]")) {
			return false;
		}
		int[] weights = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * weights[i];
		}
		return "10X98765432".charAt(sum % 11) == id.charAt(17);
	}

	/** 某城市某发卡行的支行：第一次问到时按城市和银行算出联行号，之后答同一份 */
	synchronized List<String[]> branchesOf(String city, String bank) {
		String key = city + "|" + bank;
		List<String[]> list = branches.get(key);
		if (list == null) {
			String bankCode = "999";
			for (String[] code : BANK_CODES) {
				if (code[0].equals(bank)) {
					bankCode = code[1];
				}
			}
			String area = String.format("%04d", 1000 + (city.hashCode() & 0x7fffffff) % 9000);
			list = new ArrayList<String[]>();
			for (int i = 0; i < BRANCHES.length; i++) {
				String cnaps = bankCode + area + String.format("%04d", i + 1);
				int sum = 0;
				for (char c : cnaps.toCharArray()) {
					sum += c - '0';
				}
				list.add(new String[] { city + BRANCHES[i], cnaps + (sum % 10) });
			}
			branches.put(key, list);
		}
		return list;
	}

	/** 联行号是不是答过的该发卡行的支行 */
	synchronized boolean knownBranch(String cnaps, String bank) {
		for (Map.Entry<String, List<String[]>> e : branches.entrySet()) {
			if (e.getKey().endsWith("|" + bank)) {
				for (String[] branch : e.getValue()) {
					if (branch[1].equals(cnaps)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
