/*
 * 后台替身的记录接口：bag/findOrderListNew.do，按月、按页列出商户的交易（searchType=recharge）
 * 和到账（searchType=extraction），整月一次给出，平铺 JSON {"allAmount":本月合计,"orderMapList":[...]}。
 * 交易就是 merGather 记下的 backend.payments；到账是替身由每笔成功交易算出的结算：
 * 扣掉刷卡手续费后的金额，再扣提现手续费 max(extractionMinFee, 金额 × extractionRate%) + fixedFee
 * （和 App 的 MoneyTools 同一规则），打到商户的默认提现卡。加急（fastGetMoney=1，T0）当时到账，
 * 普通（T1）次日 09:00 到账，还没到那个时间的不列出。
 */
package com.albeza.box.stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecordApis {

	static RecordApis register(final Backend backend) {
		final RecordApis records = new RecordApis();
		backend.register("bag/findOrderListNew.do", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) throws Exception {
				// mobileNo 先是 IMEI，后面又加了手机号：取最后一个
				Backend.Merchant m = backend.merchants.get(request.get("mobileNo"));
				int year = number(request.get("year"), 0);
				int month = number(request.get("month"), 0);
				if (m == null || month < 1 || month > 12) {
					return Backend.reply("application/json; charset=UTF-8", "{\"allAmount\":0,\"orderMapList\":[]}");
				}
				List<Map<String, String>> rows = "extraction".equals(request.get("searchType"))
						? records.settlements(backend, m, new Date()) : records.transactions(backend, m);
				return records.month(rows, year, month);
			}
		});
		return records;
	}

	/** 商户的交易，每笔一行 */
	List<Map<String, String>> transactions(Backend backend, Backend.Merchant m) throws ParseException {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Backend.Payment p : snapshot(backend)) {
			if (!m.merchantNo.equals(p.merchantNo)) {
				continue;
			}
			Map<String, String> row = row(m, time(p.time), money(p.amount), p.success ? "交易成功" : "交易失败");
			row.put("terminal_no", p.terminalNo);
			row.put("accountNo", mask(p.cardNo));
			row.put("bank_name", p.bankName);
			row.put("fee", money(p.fee).toPlainString());
			row.put("acq_reference_no", p.referenceNo);
			row.put("acq_auth_no", p.authNo);
			row.put("counted", String.valueOf(p.success));
			rows.add(row);
		}
		return rows;
	}

	/** 商户到 now 为止已到账的结算，每笔成功交易一行 */
	List<Map<String, String>> settlements(Backend backend, Backend.Merchant m, Date now) throws ParseException {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Map<String, String> card = defaultCard(m);
		for (Backend.Payment p : snapshot(backend)) {
			if (!m.merchantNo.equals(p.merchantNo) || !p.success) {
				continue;
			}
			Date paid = time(p.time);
			Date arrived = paid;
			if (!"1".equals(p.fastGetMoney)) {
				Calendar next = Calendar.getInstance();
				next.setTime(paid);
				next.add(Calendar.DAY_OF_MONTH, 1);
				next.set(Calendar.HOUR_OF_DAY, 9);
				next.set(Calendar.MINUTE, 0);
				next.set(Calendar.SECOND, 0);
				arrived = next.getTime();
			}
			if (arrived.after(now)) {
				continue;
			}
			BigDecimal net = money(p.amount).subtract(money(p.fee));
			BigDecimal fee = net.multiply(decimal(m.extractionRate)).divide(new BigDecimal(100)).max(decimal(m.extractionMinFee))
					.add(decimal(m.fixedFee)).setScale(2, RoundingMode.HALF_UP);
			Map<String, String> row = row(m, arrived, net.subtract(fee).setScale(2, RoundingMode.HALF_UP), "已到账");
			row.put("fee", fee.toPlainString());
			row.put("accountNo", mask(card.get("cardNo")));
			row.put("bank_name", card.get("bankName") == null ? "" : card.get("bankName"));
			row.put("counted", "true");
			rows.add(row);
		}
		return rows;
	}

	/** 选出某年某月的行，新的在前，和全月合计（失败的交易不计） */
	Backend.Reply month(List<Map<String, String>> rows, int year, int month) {
		final String prefix = String.format("%04d-%02d-", year, month);
		List<Map<String, String>> inMonth = new ArrayList<Map<String, String>>();
		BigDecimal total = BigDecimal.ZERO.setScale(2);
		for (Map<String, String> row : rows) {
			if (row.get("create_time").startsWith(prefix)) {
				inMonth.add(row);
				if ("true".equals(row.remove("counted"))) {
					total = total.add(new BigDecimal(row.get("amount")));
				}
			}
		}
		Collections.sort(inMonth, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> a, Map<String, String> b) {
				return b.get("create_time").compareTo(a.get("create_time"));
			}
		});
		StringBuilder list = new StringBuilder("[");
		for (int i = 0; i < inMonth.size(); i++) {
			if (i > 0) {
				list.append(',');
			}
			list.append('{');
			boolean first = true;
			for (Map.Entry<String, String> e : inMonth.get(i).entrySet()) {
				list.append(first ? "" : ",").append(Backend.quote(e.getKey())).append(':').append(Backend.quote(e.getValue()));
				first = false;
			}
			list.append('}');
		}
		return Backend.reply("application/json; charset=UTF-8",
				"{\"allAmount\":" + total.toPlainString() + ",\"orderMapList\":" + list.append(']') + "}");
	}

	private static Map<String, String> row(Backend.Merchant m, Date time, BigDecimal amount, String status) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put("merchantName", m.name);
		row.put("merchantNo", m.merchantNo);
		row.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time));
		row.put("amount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
		row.put("status", status);
		return row;
	}

	private static List<Backend.Payment> snapshot(Backend backend) {
		synchronized (backend.payments) {
			return new ArrayList<Backend.Payment>(backend.payments);
		}
	}

	private static Map<String, String> defaultCard(Backend.Merchant m) {
		for (Map<String, String> card : m.cards) {
			if ("1".equals(card.get("isDefault"))) {
				return card;
			}
		}
		return m.cards.isEmpty() ? new LinkedHashMap<String, String>() : m.cards.get(0);
	}

	private static Date time(String yyyyMMddHHmmss) throws ParseException {
		return new SimpleDateFormat("yyyyMMddHHmmss").parse(yyyyMMddHHmmss);
	}

	/** 卡号打码：前 6 后 4 */
	static String mask(String pan) {
		if (pan == null || pan.length() < 10) {
			return pan == null ? "" : pan;
		}
		StringBuilder masked = new StringBuilder(pan.substring(0, 6));
		for (int i = 10; i < pan.length(); i++) {
			masked.append('*');
		}
		return masked.append(pan.substring(pan.length() - 4)).toString();
	}

	private static BigDecimal money(String yuan) {
		return decimal(yuan).setScale(2, RoundingMode.HALF_UP);
	}

	private static BigDecimal decimal(String s) {
		try {
			return new BigDecimal(s.trim());
		} catch (RuntimeException e) {
			return BigDecimal.ZERO;
		}
	}

	private static int number(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}
}
