/*
 * Robolectric tests of the account screens run against the Backend from Env: registration, a
 * rejected duplicate registration, password recovery, password change, phone change and sign-out.
 * Each test types into EditTexts and clicks buttons. It then calls next, which runs the looper
 * until a screen starts, the activity finishes or a toast appears, and calls open to build the
 * activity named by the captured Intent. Verification codes are read from the backend's record of
 * sent messages. Results are checked through the UI, through UserData and by signing in again.
 */
package com.albeza.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.albeza.box.app.ChangePassActivity;
import com.albeza.box.app.ChangePhoneSetp1Activity;
import com.albeza.box.app.ChangePhoneSetp2Activity;
import com.albeza.box.app.CustomApplcation;
import com.albeza.box.app.ForgetPassActivity;
import com.albeza.box.app.ForgetPassInputActivity;
import com.albeza.box.app.LoginActivity;
import com.albeza.box.app.MainActivity;
import com.albeza.box.app.RegSetp1Activity;
import com.albeza.box.app.SettingActivity;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.stub.Backend;
import com.albeza.box.util.UserData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** 注册、找回密码、修改密码、修改手机号、退出登录，各从用户开始的界面走起 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private Backend backend;

	@Before
	public void setUp() throws Exception {
		// Each test gets its Backend from Env, and the backend's public key is copied into the
		// application's static field before any activity is built.
		backend = Env.backend();
		CustomApplcation.publicKey = backend.publicKey();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** 走消息循环直到 a 打开了下一个界面、结束或弹出提示；返回打开的界面（没有时为 null） */
	private static Intent next(final Activity a) throws Exception {
		// The toast count is captured first so that only toasts shown after this call end the
		// wait.
		final int toasts = ShadowToast.shownToastCount();
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(a).peekNextStartedActivity() != null || a.isFinishing()
						|| ShadowToast.shownToastCount() > toasts;
			}
		});
		// Unlike the peek inside the wait, this call consumes the Intent, so a later call sees the
		// next one. The result is null when the wait ended through a finish or a toast.
		return shadowOf(a).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Intent intent) throws Exception {
		// The class is loaded from the Intent's component name, and T comes from the caller's
		// variable. A mismatch therefore surfaces as a ClassCastException at the assignment.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup drives the activity through creation to a resumed, visible state.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** 短信网关替身发给 phone 的验证码 */
	private String sms(final String phone) throws Exception {
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return backend.lastSms.containsKey(phone);
			}
		});
		// remove ensures that a later call for the same phone waits for a new code instead of
		// returning this one.
		return backend.lastSms.remove(phone);
	}

	/** 在登录页面登录，成功打开主界面时为 true */
	private boolean signsIn(String phone, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_phone, phone);
		type(login, R.id.et_password, password);
		login.findViewById(R.id.btn_login).performClick();
		Intent main = next(login);
		// Only a start of MainActivity counts as success. A toast or a finish gives false.
		return main != null && main.getComponent().getClassName().equals(MainActivity.class.getName());
	}

	private SettingActivity signedInSettings(String phone, String password) throws Exception {
		// The merchant is created on the backend and signed in through the login screen before the
		// settings screen is built directly.
		backend.addMerchant(phone, password, "");
		assertTrue(signsIn(phone, password));
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	@Test
	public void registerThenSignedIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_register).performClick();
		Intent start = shadowOf(login).getNextStartedActivity();
		RegSetp1Activity reg = open(start);
		type(reg, R.id.et_phone, "13911110001");
		reg.findViewById(R.id.btn_time).performClick();
		String code = sms("13911110001");
		// Chooses a code that cannot equal the real one: 1111 when the real code is 0000,
		// otherwise 0000.
		type(reg, R.id.et_msg, code.equals("0000") ? "1111" : "0000");
		type(reg, R.id.et_password, "reg123");
		reg.findViewById(R.id.btn_next).performClick();
		// Runs the pending main-looper work so the validation toast has been shown before it is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(reg.getString(R.string.register_msgcode_error), ShadowToast.getTextOfLatestToast());
		type(reg, R.id.et_msg, code);
		reg.findViewById(R.id.btn_next).performClick();
		// Waits for the registration screen to finish after the correct code is submitted.
		next(reg);
		assertTrue(reg.isFinishing());
		assertEquals("reg123", backend.merchants.get("13911110001").password);
		// 回到登录页面，结果 100 直接登录
		shadowOf(login).receiveResult(start, shadowOf(reg).getResultCode(), null);
		assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
		// The session is checked on the UserData singleton, which must hold the merchant number
		// the backend assigned.
		assertEquals(backend.merchants.get("13911110001").merchantNo, UserData.getInstance().getMerchantNo());
	}

	@Test
	public void registerRefusesRegisteredPhone() throws Exception {
		backend.addMerchant("13911110002", "abc123", "");
		RegSetp1Activity reg = Robolectric.buildActivity(RegSetp1Activity.class).setup().get();
		type(reg, R.id.et_phone, "13911110002");
		reg.findViewById(R.id.btn_time).performClick();
		// The wait ends on the toast, so no screen has been started.
		assertNull(next(reg));
		assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
		// No code was sent for a number that is already registered.
		assertFalse(backend.lastSms.containsKey("13911110002"));
	}

	@Test
	public void forgotPassword() throws Exception {
		backend.addMerchant("13911110003", "old123", "");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_phone, "13911110003");
		login.findViewById(R.id.btn_forgot_pass).performClick();
		ForgetPassActivity forget = open(shadowOf(login).getNextStartedActivity());
		// The phone number was typed only on the login screen, so the recovery screen must receive
		// it from there to send the code.
		forget.findViewById(R.id.btn_time).performClick();
		String code = sms("13911110003");
		// The same trick as in registration, with six-digit codes.
		type(forget, R.id.et_msg, code.equals("000000") ? "111111" : "000000");
		forget.findViewById(R.id.btn_commit).performClick();
		assertNull(next(forget));
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.et_msg, code);
		forget.findViewById(R.id.btn_commit).performClick();
		ForgetPassInputActivity input = open(next(forget));
		type(input, R.id.et_newpass, "new456");
		// A mismatched confirmation is tried first and must be rejected with a toast.
		type(input, R.id.et_repass, "new457");
		input.findViewById(R.id.btn_next).performClick();
		assertEquals("两次输入密码不相同，请重新输入", ShadowToast.getTextOfLatestToast());
		type(input, R.id.et_repass, "new456");
		input.findViewById(R.id.btn_next).performClick();
		assertEquals(LoginActivity.class.getName(), next(input).getComponent().getClassName());
		assertTrue(signsIn("13911110003", "new456"));
		// Both sign-ins are needed: the new password must work and the old one must no longer
		// work.
		assertFalse(signsIn("13911110003", "old123"));
	}

	@Test
	public void changePassword() throws Exception {
		SettingActivity setting = signedInSettings("13911110004", "old123");
		setting.findViewById(R.id.value_xgmm).performClick();
		ChangePassActivity change = open(shadowOf(setting).getNextStartedActivity());
		type(change, R.id.et_oldpass, "old123");
		type(change, R.id.et_newpass, "new789");
		type(change, R.id.et_renewpass, "new789");
		change.findViewById(R.id.btn_next).performClick();
		assertEquals(MainActivity.class.getName(), next(change).getComponent().getClassName());
		assertTrue(signsIn("13911110004", "new789"));
		assertFalse(signsIn("13911110004", "old123"));
	}

	@Test
	public void changePhone() throws Exception {
		// A second merchant owns 13911110006, so the duplicate-number check in step two has
		// something to reject.
		backend.addMerchant("13911110006", "abc123", "");
		SettingActivity setting = signedInSettings("13911110005", "abc123");
		setting.findViewById(R.id.value_xgsjhm).performClick();
		ChangePhoneSetp1Activity step1 = open(shadowOf(setting).getNextStartedActivity());
		type(step1, R.id.et_password, "abc123");
		step1.findViewById(R.id.btn_next).performClick();
		ChangePhoneSetp2Activity step2 = open(shadowOf(step1).getNextStartedActivity());
		type(step2, R.id.et_phone, "13911110006");
		step2.findViewById(R.id.btn_time).performClick();
		// The wait ends on the toast for the registered number.
		next(step2);
		assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
		type(step2, R.id.et_phone, "13911110007");
		step2.findViewById(R.id.btn_time).performClick();
		type(step2, R.id.et_msg, sms("13911110007"));
		step2.findViewById(R.id.btn_next).performClick();
		assertEquals(MainActivity.class.getName(), next(step2).getComponent().getClassName());
		assertTrue(signsIn("13911110007", "abc123"));
		// The old number can no longer sign in, which shows the phone was replaced rather than
		// added.
		assertFalse(signsIn("13911110005", "abc123"));
	}

	@Test
	public void logOut() throws Exception {
		SettingActivity setting = signedInSettings("13911110008", "abc123");
		setting.findViewById(R.id.btn_exit).performClick();
		// Sign-out asks for confirmation in a dialog, and clicking its tv_ok confirms.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		Intent login = shadowOf(setting).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(setting.isFinishing());
		// Sign-out leaves the stored merchant number and password as empty strings, not null.
		assertEquals("", UserData.getInstance().getMerchantNo());
		assertEquals("", UserData.getInstance().getDecPassword());
	}
}
