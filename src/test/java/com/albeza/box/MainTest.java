/*
 * Checks MainActivity's three tabs and its back-key exit. Tab clicks swap which of three fragments
 * is visible. Back shows a confirm dialog. Confirming it clears user data and calls System.exit,
 * which the test traps by installing a SecurityManager for that one click.
 */
package com.albeza.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;

import com.albeza.box.app.MainActivity;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.fragment.CardFragmnet;
import com.albeza.box.fragment.RecordFragmnet;
import com.albeza.box.fragment.UserFragmnet;
import com.albeza.box.util.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.support.v4.app.Fragment;

/** 主界面：三个 Tab 切换，返回键先问再退出 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void tabsSwitchAndBackAsksThenClears() throws Exception {
		Env.backend();
		UserData.getInstance().setPhone("13800000011");
		UserData.getInstance().setUserName("店");
		UserData.getInstance().saveUserInfo();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Fragments are looked up by index, so the test depends on the activity adding card,
		// record and user in that order.
		Fragment card = main.getSupportFragmentManager().getFragments().get(0);
		Fragment record = main.getSupportFragmentManager().getFragments().get(1);
		Fragment user = main.getSupportFragmentManager().getFragments().get(2);
		assertTrue(card instanceof CardFragmnet && record instanceof RecordFragmnet && user instanceof UserFragmnet);
		assertTrue(card.isVisible() && !record.isVisible() && !user.isVisible());
		main.findViewById(R.id.tab_btn_wo).performClick();
		// The tab click only commits a transaction; running pending transactions now makes the
		// visibility checks see the result.
		main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(user.isVisible() && !card.isVisible());
		assertTrue(main.findViewById(R.id.tab_btn_wo).isSelected());
		main.findViewById(R.id.tab_btn_jl).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(record.isVisible() && !user.isVisible());

		// Returns true to show the key was consumed. Only the dialog appears; the activity keeps
		// running and the user data stays.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertFalse(main.isFinishing());
		assertEquals("店", UserData.getInstance().getUserName());
		// 确定：清掉用户数据后退出进程（这里拦下 System.exit）
		SecurityManager before = System.getSecurityManager();
		// Throws on exit so the JVM survives. The empty checkPermission lets every other operation
		// through, including putting the old manager back.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			// If exit is reached, the click ends in the SecurityException caught below; the catch
			// also checks the status code is 0.
			ask.findViewById(R.id.tv_ok).performClick();
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// The name is cleared on confirm, but the phone number survives.
		assertEquals("", UserData.getInstance().getUserName());
		assertEquals("13800000011", UserData.getInstance().getPhone());
	}
}
