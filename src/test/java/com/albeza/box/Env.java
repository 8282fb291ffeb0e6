/*
 * Test helpers that share one in-process backend stub per JVM, store a signed-in merchant in
 * UserData, and step the paused Robolectric main looper until a condition holds.
 */
package com.albeza.box;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.albeza.box.stub.Backend;
import com.albeza.box.util.UserData;

import java.time.Duration;
import java.util.concurrent.Callable;

/** 测试环境：进程内的后台替身，和走主线程消息循环直到条件成立 */
public final class Env {

	/**
	 * Static, so every test class in the process reuses the stub started on first use.
	 */
	private static Backend backend;

	private Env() {
	}

	public static synchronized Backend backend() throws Exception {
		if (backend == null) {
			backend = Backend.start();
		}
		return backend;
	}

	/** 资料已完善、还没绑定机具的商户已登录：App 里存下它的商户号、费率和结算卡 */
	public static void signedIn(Backend.Merchant merchant) {
		UserData user = UserData.getInstance();
		user.setPhone(merchant.phone);
		user.setMerchantNo(merchant.merchantNo);
		user.setImprove(true);
		user.setTerminal_Status("false");
		user.setCjkExtractionSwitch(merchant.cjkExtractionSwitch);
		user.setFeeRate(merchant.feeRate);
		user.setBankId("1");
		user.saveUserInfo();
	}

	/** 让后台线程的网络请求和主线程消息走完，直到 done 成立（最多 10 秒） */
	public static void until(Callable<Boolean> done) throws Exception {
		// Uses a wall-clock deadline because requests run on real worker threads that the looper's
		// virtual clock does not drive.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Runs 50 ms of queued main-thread work, then sleeps 10 ms so worker threads can make
			// progress before the condition is checked again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}
}
