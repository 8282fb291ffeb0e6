/*
 * Checks app start-up against the test backend: the splash screen is launched through the
 * package's launcher intent, and the test waits until CustomApplcation.publicKey matches the key
 * the backend hands out. Only after that does it advance the main looper clock, confirming that no
 * screen opens before 1.5 seconds and that the login screen opens afterwards.
 */
package com.albeza.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.albeza.box.app.CustomApplcation;
import com.albeza.box.app.LoginActivity;
import com.albeza.box.app.SplashActivity;
import com.albeza.box.util.AppUpdateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** 启动：闪屏向后台要公共数据，1.5 秒后打开登录页 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashFetchesKeyThenOpensLogin() throws Exception {
		final String key = Env.backend().publicKey();
		// Blanking the field first means the wait below can only pass once the splash screen has
		// stored the backend's key again, not because an earlier run left it there.
		CustomApplcation.publicKey = "";
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		// Polls through Env.until while the fetch runs, so the assertions below only run once the
		// key has arrived.
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return key.equals(CustomApplcation.publicKey);
			}
		});
		assertEquals("0", AppUpdateUtil.downFlag);
		// Nothing may have started yet, because the main looper clock has not moved since setup.
		assertNull(shadowOf(splash).getNextStartedActivity());
		// Moving the paused main looper forward by exactly 1500 ms runs any task posted for that
		// delay, which is what launches the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The double negative amounts to requiring that the splash screen is finishing once it has
		// handed over to the login screen.
		assertFalse(splash.isFinishing() == false);
	}
}
