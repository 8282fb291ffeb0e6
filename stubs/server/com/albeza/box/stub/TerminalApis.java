/*
 * 后台替身的终端接口：读卡器签到（发工作密钥）和绑定终端。
 */
package com.albeza.box.stub;

import com.albeza.box.stub.reader.WorkKeys;

import java.util.HashMap;
import java.util.Map;

public class TerminalApis {

	/** 已绑定的终端：KSN → 商户号 */
	public final Map<String, String> bound = new HashMap<String, String>();
	/** 每台读卡器最近一次签到发下的工作密钥：KSN → 密钥 */
	public final Map<String, WorkKeys> keys = new HashMap<String, WorkKeys>();

	static TerminalApis register(final Backend backend) {
		final TerminalApis terminals = new TerminalApis();
		backend.register("mer/workKey.do", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) {
				String ksn = request.get("deviceSn");
				if (ksn.isEmpty() || !backend.merchants.containsKey(request.get("loginMobile"))) {
					return Backend.core(false, "签到失败", "");
				}
				WorkKeys issued = WorkKeys.generate();
				terminals.keys.put(ksn, issued);
				return Backend.core(true, "", Backend.tag("keyContent",
						issued.keyContent(backend.settings.getProperty("tmk", WorkKeys.DEFAULT_TMK))));
			}
		});
		backend.register("auto/bindTerminal", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) throws Exception {
				if (!Backend.hmacValid(request, "BINDTERMINAL")) {
					return Backend.json(false, "签名错误", null);
				}
				String ksn = request.get("psam_no");
				Backend.Merchant merchant = backend.byMerchantNo(request.get("merchant_no"));
				if (merchant == null || ksn.isEmpty()) {
					return Backend.json(false, "商户不存在", null);
				}
				String owner = terminals.bound.get(ksn);
				if (owner != null && !owner.equals(merchant.merchantNo)) {
					return Backend.json(false, "该机具已被绑定", null);
				}
				terminals.bound.put(ksn, merchant.merchantNo);
				merchant.terminalNo = ksn;
				return Backend.json(true, "", null);
			}
		});
		return terminals;
	}
}
