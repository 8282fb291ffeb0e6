/*
 * 音频 EMV 读卡器控制器（com.bbpos.emv.EmvSwipeController）的例子（宿主部分）：在 Robolectric 里
 * 对耳机孔里的模拟读卡器走一笔芯片卡消费：检测读卡器、装工作密钥、开 EMV 模式、开始交易、读卡、
 * 联机请求、后台批准、完成交易、拔卡，逐行打印监听收到的每个回调。卡是编造的一张银联芯片卡。
 */
package com.albeza.box.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.albeza.box.stub.reader.Card;
import com.albeza.box.stub.reader.WorkKeys;
import com.bbpos.emv.EmvSwipeController;
import com.bbpos.emv.EmvSwipeController.EmvSwipeControllerListener;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmvExample {

	private final Card card = new Card("6222600810012345678", "2912", true, null);

	public static void main(String[] args) throws Exception {
		Result result = JUnitCore.runClasses(EmvExample.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	@Test
	public void transaction() throws Exception {
		EmvSwipeControllerListener listener = (EmvSwipeControllerListener) Proxy.newProxyInstance(
				EmvSwipeControllerListener.class.getClassLoader(), new Class<?>[] { EmvSwipeControllerListener.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String line = method.getName() + (args == null ? "" : " " + Arrays.toString(args));
						System.out.println("  <- " + line);
						heard.add(method.getName());
						return null;
					}
				});
		System.out.println("card: " + card.pan + " " + card.expiry + " chip");
		Card.present(card);
		EmvSwipeController controller = EmvSwipeController.getInstance(RuntimeEnvironment.getApplication(), listener);

		call("startDetection");
		controller.startDetection();
		until("onFirmwareVersion");
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		// 签到时后台发的那种工作密钥
		config.put("keyContent", WorkKeys.generate().keyContent(WorkKeys.factoryTmk()));
		config.put("currencyCode", "156");
		call("setConfig " + config.keySet());
		controller.setConfig(config);
		until("onTlvResult");
		call("enableDeviceMode, enableEmvMode");
		controller.enableDeviceMode(true);
		controller.enableEmvMode(true);
		until("onSuccess", "onSuccess");
		Hashtable<String, Object> sale = new Hashtable<String, Object>();
		sale.put("amount", "88.00");
		sale.put("transactionType", EmvSwipeController.TransactionType.GOODS);
		sale.put("timeout", 30);
		call("startTransaction " + sale);
		controller.startTransaction(sale);
		until("onCardRead", "onRequestData");
		call("startOnlineProcessing");
		controller.startOnlineProcessing();
		until("onSuccess", "onDisplayMessage");
		call("setResult APPROVED");
		controller.setResult(EmvSwipeController.ApprovalResult.APPROVED);
		until("onApproval");
		call("processTransaction");
		controller.processTransaction();
		until("onTransactionComplete", "onDisplayMessage", "onDisplayMessage");
		call("(card taken out)");
		Card.present(null);
		until("onCardRemoved");
		call("release");
		controller.release();
	}

	private void call(String what) {
		System.out.println("-> " + what);
		heard.clear();
	}

	/** 走主线程消息循环，直到依次听到这些回调（最多 20 秒） */
	private void until(String... names) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			List<String> left = new ArrayList<String>(heard);
			int found = 0;
			for (String name : names) {
				int at = left.indexOf(name);
				if (at >= 0) {
					left = left.subList(at + 1, left.size());
					found++;
				}
			}
			if (found == names.length) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + Arrays.toString(names) + " from the reader");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}
}
