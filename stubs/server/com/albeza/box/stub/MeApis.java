/*
 * 后台替身的“我”页面接口：意见反馈（记在商户的 advices 里）和版本更新的安装包下载（downloadUrl，
 * 没给时是本替身上的 download/albeza.apk；别的地址回答 404）。
 */
package com.albeza.box.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MeApis {

	static MeApis register(final Backend backend) throws IOException {
		backend.register("mer/user/merAdvice.do", new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) {
				Backend.Merchant merchant = backend.merchants.get(request.get("loginMobile"));
				// App 用 URLEncoder 编码 adviceMsg（空格成了 '+'），百分号编码已由 parse 解开
				String text = request.get("adviceMsg").replace('+', ' ').trim();
				if (merchant == null) {
					return Backend.core(false, "请先登录", "");
				}
				if (text.isEmpty()) {
					return Backend.core(false, "反馈内容不能为空", "");
				}
				merchant.advices.add(text);
				System.out.println("feedback from " + merchant.phone + ": " + text);
				return Backend.core(true, "", "");
			}
		});
		// 下载地址：设置里的 downloadUrl；没给时是本替身上的 download/albeza.apk
		String url = backend.settings.getProperty("downloadUrl", "");
		if (url.isEmpty()) {
			url = "http://127.0.0.1:" + Backend.configuredPort() + "/download/albeza.apk";
			backend.settings.setProperty("downloadUrl", url);
		}
		backend.register(URI.create(url).getPath().substring(1), new Backend.Api() {
			@Override
			public Backend.Reply handle(Backend.Request request) throws IOException {
				return new Backend.Reply("application/vnd.android.package-archive",
						pack(backend.settings.getProperty("verDesc", "")));
			}
		});
		return new MeApis();
	}

	/** 新版本的安装包（APK 是 zip）：清单里写着这一版的更新说明 */
	static byte[] pack(String verDesc) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
		zip.write(("Manifest-Version: 1.0\r\nVersion-Description: " + verDesc + "\r\n").getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}
}
