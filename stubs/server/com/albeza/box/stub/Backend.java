/*
 * 后台替身（stand-in for the company's backend）：只用 JDK 的 com.sun.net.httpserver，状态全在内存。
 * 监听 127.0.0.1 上 src/main/assets/config.properties 里 coreurl 给出的端口，按请求路径分派；
 * 每个接口的回答都由请求和这里保存的状态算出，格式是 App 解析代码读取的格式
 * （mer/*.do：XML header/body；bag/*：平铺 XML；auto/*、client/*：JSON header/body）。
 * 测试在进程内启动它，启动命令（stubs/host）也启动它。
 */
package com.albeza.box.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Backend {

	/** 一个请求：路径、参数（同名取最后一个）和上传的文件 */
	public static class Request {
		public String path;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		public final Map<String, String> fileNames = new LinkedHashMap<String, String>();
		/** 同名参数的每一个值，按出现的顺序 */
		public final Map<String, List<String>> all = new HashMap<String, List<String>>();

		public String get(String key) {
			String v = params.get(key);
			return v == null ? "" : v;
		}
	}

	/** 一个接口：由请求算出回答 */
	public interface Api {
		Reply handle(Request request) throws Exception;
	}

	/** 回答：内容类型和正文 */
	public static class Reply {
		final String type;
		final byte[] body;

		Reply(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	/** 商户 */
	public static class Merchant {
		public String phone;
		public String password;
		public String merchantNo;
		public String name = "";
		public boolean improve = false;
		public String openStatus = "0";
		public String terminalNo = "";
		public double balance = 0;
		public String feeType = "1", feeRate = "0.60", ladderFee = "0", feeCapAmount = "0", feeMaxAmount = "50000";
		public String extractionRate = "0", fixedFee = "0", extractionMinFee = "0", cjkExtractionSwitch = "1";
		/** 被列入黑名单的商户不能交易 */
		public boolean blackList = false;
		/** 提现银行卡：id、cardNo、bankName、accountName、isDefault */
		public final List<Map<String, String>> cards = new ArrayList<Map<String, String>>();
		/** 意见反馈（mer/user/merAdvice.do），按收到的顺序 */ public final List<String> advices = new ArrayList<String>();
	}

	/** 一笔刷卡交易（merGather 记下的） */
	public static class Payment {
		public String orderId;
		public String merchantNo;
		/** 交易金额，元 */
		public String amount;
		/** 手续费，元 */
		public String fee;
		/** 卡号（明文，对外显示时打码） */
		public String cardNo;
		public String bankName = "";
		/** 交易时间 yyyyMMddHHmmss */
		public String time;
		public String terminalNo = "";
		/** true 成功，false 失败 */
		public boolean success;
		public String message = "";
		/** 检索参考号、授权码 */
		public String referenceNo = "", authNo = "";
		public String fastGetMoney = "1"; // merGather 的 fastGetMoney："1" 加急（T0）当时到账，"0" 普通（T1）次日到账
		/** 签名图片、持卡人留的手机号 */
		public byte[] signature;
		public String cardholderMobile = "";
	}

	public final List<Payment> payments = new ArrayList<Payment>();
	public final Properties settings = new Properties();
	public final Map<String, Merchant> merchants = new LinkedHashMap<String, Merchant>();
	/** 短信网关替身发出的最后一条验证码，按手机号 */
	public final Map<String, String> lastSms = new HashMap<String, String>();
	private final Map<String, Api> apis = new HashMap<String, Api>();
	public final TerminalApis terminals;
	/** 商户资料（完善资料、账户资料审核） */
	public final ProfileApis profiles;
	private final AtomicLong merchantSeq = new AtomicLong(800100000000001L);
	private final KeyPair keyPair;
	private HttpServer server;

	public Backend() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keyPair = generator.generateKeyPair();
		settings.setProperty("downFlag", "0");
		settings.setProperty("downloadUrl", "");
		settings.setProperty("verDesc", "");
		for (Map.Entry<String, String> e : System.getenv().entrySet()) {
			if (e.getKey().startsWith("BACKEND_")) {
				settings.setProperty(e.getKey().substring(8), e.getValue());
			}
		}
		String seed = settings.getProperty("seed");
		if (seed != null) {
			String[] parts = seed.split(":");
			addMerchant(parts[0], parts[1], parts.length > 2 ? parts[2] : "");
		}
		registerPub();
		registerLogin();
		terminals = TerminalApis.register(this);
		AccountApis.register(this);
		PayApis.register(this);
		MeApis.register(this);
		RecordApis.register(this);
		profiles = ProfileApis.register(this);
	}

	/** 在 config.properties 的 coreurl 端口上启动 */
	public static Backend start() throws Exception {
		Backend backend = new Backend();
		backend.listen(configuredPort());
		return backend;
	}

	public static int configuredPort() throws IOException {
		Properties config = new Properties();
		InputStream in = new FileInputStream("src/main/assets/config.properties");
		try {
			config.load(in);
		} finally {
			in.close();
		}
		return URI.create(config.getProperty("coreurl")).getPort();
	}

	public void listen(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("backend stand-in listening on 127.0.0.1:" + configuredPort());
	}

	/** 按路径末尾注册接口，如 "mer/pub/merPubData.do" */
	public void register(String path, Api api) {
		apis.put(path, api);
	}

	/** 种子商户（设置 seed=手机号:密码，或测试直接调用） */
	public Merchant addMerchant(String phone, String password, String name) {
		Merchant merchant = new Merchant();
		merchant.phone = phone;
		merchant.password = password;
		merchant.name = name;
		merchant.cjkExtractionSwitch = settings.getProperty("cjkExtractionSwitch", merchant.cjkExtractionSwitch);
		merchant.merchantNo = String.valueOf(merchantSeq.getAndIncrement());
		merchants.put(phone, merchant);
		return merchant;
	}

	/** 公钥的 Base64（X.509） */
	public String publicKey() {
		return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
	}

	/** 解密 App 用 loginPubkey 加密的 Base64 密文（按 128 字节分块） */
	public String decrypt(String base64) {
		try {
			byte[] data = Base64.getDecoder().decode(base64.trim());
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < data.length; i += 128) {
				out.write(cipher.doFinal(data, i, Math.min(128, data.length - i)));
			}
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/** 校验 App 的 hmac：HmacMD5(key="API")，内容是 hmac 之前各参数值依次相连再加后缀 */
	public static boolean hmacValid(Request request, String suffix) throws Exception {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : request.params.entrySet()) {
			if (e.getKey().equals("hmac")) {
				break;
			}
			text.append(e.getValue());
		}
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec("API".getBytes("UTF-8"), "HmacMD5"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(text.append(suffix).toString().getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString().equals(request.get("hmac"));
	}

	private void registerPub() {
		register("mer/pub/merPubData.do", new Api() {
			@Override
			public Reply handle(Request request) {
				return core(true, "", tag("downFlag", settings.getProperty("downFlag"))
						+ tag("downloadUrl", settings.getProperty("downloadUrl"))
						+ tag("verDesc", settings.getProperty("verDesc"))
						+ tag("loginPubkey", publicKey()));
			}
		});
	}

	public Merchant byMerchantNo(String merchantNo) {
		for (Merchant merchant : merchants.values()) {
			if (merchant.merchantNo.equals(merchantNo)) {
				return merchant;
			}
		}
		return null;
	}

	/** 短信网关替身：打印并记下发给手机号的验证码 */
	public void sms(String phone, String code) {
		System.out.println("SMS to " + phone + ": " + code);
		lastSms.put(phone, code);
	}

	/** 按手机号找商户，并核对 App 加密的密码 */
	public Merchant check(String phone, String encryptedPassword) {
		Merchant merchant = merchants.get(phone);
		String password = decrypt(encryptedPassword);
		return merchant != null && merchant.password.equals(password) ? merchant : null;
	}

	private void registerLogin() {
		register("mer/user/merLoginMbs.do", new Api() {
			@Override
			public Reply handle(Request request) {
				Merchant m = check(request.get("loginMobile"), request.get("loginPwd"));
				if (m == null) {
					return core(false, "手机号或密码错误", "");
				}
				return core(true, "", tag("merchantNo", m.merchantNo) + tag("posName", m.name) + tag("improve", m.improve)
						+ tag("openStatus", m.openStatus)
						+ "<terminal><entry><key>terminal_Status</key>" + tag("value", !m.terminalNo.isEmpty()) + "</entry>"
						+ "<entry><key>terminal_no</key>" + tag("value", m.terminalNo) + "</entry></terminal>"
						+ "<posMerchantFee>" + tag("feeType", m.feeType) + tag("feeRate", m.feeRate) + tag("ladderFee", m.ladderFee)
						+ tag("feeCapAmount", m.feeCapAmount) + tag("feeMaxAmount", m.feeMaxAmount) + "</posMerchantFee>");
			}
		});
		// 钱包登录：mobileNo 先是 IMEI，后面又加了手机号，取最后一个
		register("bag/login.do", new Api() {
			@Override
			public Reply handle(Request request) {
				Merchant m = check(request.get("mobileNo"), request.get("loginPwd"));
				if (m == null) {
					return xml(tag("success", false) + tag("msg", "钱包登录失败"));
				}
				StringBuilder out = new StringBuilder(tag("success", true) + tag("msg", "ok") + tag("isAuth", m.improve)
						+ tag("balance", String.format("%.2f", m.balance)));
				for (Map<String, String> card : m.cards) {
					out.append("<list>");
					for (Map.Entry<String, String> e : card.entrySet()) {
						out.append(tag(e.getKey(), e.getValue()));
					}
					out.append("</list>");
				}
				out.append("<paramsMap>\n");
				String[][] params = { { "extractionRate", m.extractionRate }, { "fixedFee", m.fixedFee },
						{ "extractionMinFee", m.extractionMinFee }, { "cjkExtractionSwitch", m.cjkExtractionSwitch } };
				for (String[] p : params) {
					out.append("<entry>").append(tag("key", p[0])).append(tag("value", p[1])).append("</entry>\n");
				}
				return xml(out.append("</paramsMap>").toString());
			}
		});
	}

	// ------------------------------------------------------------ 回答格式

	public static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static String tag(String name, Object value) {
		return "<" + name + ">" + escape(value == null ? "" : String.valueOf(value)) + "</" + name + ">";
	}

	/** mer/*.do 的 XML：header（succeed、errMsg）和 body */
	public static Reply core(boolean succeed, String errMsg, String body) {
		return xml("<header>" + tag("succeed", succeed) + tag("errMsg", errMsg) + tag("error", errMsg) + "</header><body>"
				+ body + "</body>");
	}

	/** 平铺 XML，字段直接在根下 */
	public static Reply xml(String inner) {
		return reply("text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<datagram>" + inner + "</datagram>");
	}

	/** auto/*、client/* 的 JSON：header 和 body（body 是 JSON 文本） */
	public static Reply json(boolean succeed, String error, String body) {
		return reply("application/json; charset=UTF-8", "{\"header\":{\"succeed\":" + succeed + ",\"errMsg\":" + quote(error)
				+ ",\"error\":" + quote(error) + "},\"body\":" + (body == null ? "{}" : body) + "}");
	}

	public static Reply reply(String type, String text) {
		try {
			return new Reply(type, text.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : (s == null ? "" : s).toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.append('"').toString();
	}

	// ------------------------------------------------------------ 请求解析

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request request = parse(exchange);
			Api api = null;
			for (Map.Entry<String, Api> e : apis.entrySet()) {
				if (request.path.endsWith(e.getKey())) {
					api = e.getValue();
				}
			}
			reply = api == null ? null : api.handle(request);
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply("text/plain", String.valueOf(e).getBytes("UTF-8"));
			exchange.getResponseHeaders().set("Content-Type", reply.type);
			exchange.sendResponseHeaders(500, reply.body.length);
			write(exchange, reply.body);
			return;
		}
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(200, reply.body.length);
		write(exchange, reply.body);
	}

	private static void write(HttpExchange exchange, byte[] body) throws IOException {
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static Request parse(HttpExchange exchange) throws IOException {
		Request request = new Request();
		request.path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			// GET 的参数是原样拼接的：只做百分号解码，'+' 保持原样（Base64 值里有 '+'）
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					put(request, pair.substring(0, eq), percentDecode(pair.substring(eq + 1)));
				}
			}
		}
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			multipart(request, body, type.substring(type.indexOf("boundary=") + 9));
		} else if (body.length > 0) {
			for (String pair : new String(body, "UTF-8").split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					put(request, URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return request;
	}

	/** 同名参数取最后一个；调用方自己编码过的值（仍像 %XX）再解一次 */
	private static void put(Request request, String key, String value) {
		Map<String, String> params = request.params;
		if (value.matches(".*%[0-9A-Fa-f]{2}.*")) {
			value = percentDecode(value);
		}
		if (!request.all.containsKey(key)) {
			request.all.put(key, new ArrayList<String>());
		}
		request.all.get(key).add(value);
		params.remove(key);
		params.put(key, value);
	}

	static String percentDecode(String s) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
					out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
				} else {
					out.write(String.valueOf(c).getBytes("UTF-8"));
				}
			}
			return new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			return s;
		}
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	private static void multipart(Request request, byte[] body, String boundary) throws IOException {
		String text = new String(body, "ISO-8859-1");
		String delimiter = "--" + boundary;
		for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = new String(part.substring(0, headerEnd).getBytes("ISO-8859-1"), "UTF-8");
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			if (name == null) {
				continue;
			}
			if (fileName != null) {
				request.files.put(name, content.getBytes("ISO-8859-1"));
				request.fileNames.put(name, fileName);
			} else {
				put(request, name, new String(content.getBytes("ISO-8859-1"), "UTF-8"));
			}
		}
	}

	private static String attribute(String headers, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
