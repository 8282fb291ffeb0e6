/*
 * Drives LoginActivity through its login form against the backend stub. Each test types a phone
 * and password, taps login, then polls with Env.until for a visible result: a started activity, a
 * toast or a closed dialog. On success, the test checks the UserData values filled from the stub's
 * merchant. The key-request test swaps one stub endpoint by reflection and restores it afterwards.
 * Validation runs before any request, so the form test needs no polling.
 */
package com.albeza.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.albeza.box.app.CustomApplcation;
import com.albeza.box.app.LoginActivity;
import com.albeza.box.app.MainActivity;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.stub.Backend;
import com.albeza.box.util.UserData;
import com.fenvitia.android.util.ABPreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/** 登录：取公钥、加密密码、商户登录、钱包登录，然后打开主界面 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private Backend backend;
	private LoginActivity login;

	@Before
	public void setUp() throws Exception {
		backend = Env.backend();
		// The field is static, so it is reset before each activity is built. Otherwise a value
		// left by an earlier test in the same JVM would carry over.
		CustomApplcation.publicKey = "";
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Only fills the two fields and clicks; callers poll for whatever the click leads to.
	 */
	private void signIn(String phone, String password) {
		((EditText) login.findViewById(R.id.et_phone)).setText(phone);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void signInStoresMerchantAndOpensMain() throws Exception {
		// The extra merchant fields set next are the values the assertions below expect to find
		// copied into UserData.
		Backend.Merchant merchant = backend.addMerchant("13800000001", "abc123", "一号店");
		merchant.terminalNo = "KSN0001";
		merchant.balance = 12.5;
		merchant.extractionRate = "0.50";
		merchant.fixedFee = "2";
		signIn("13800000001", "abc123");
		// Login goes through several network calls on worker threads, so the test polls until the
		// next activity has been queued.
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		UserData user = UserData.getInstance();
		assertEquals(merchant.merchantNo, user.getMerchantNo());
		assertEquals("一号店", user.getUserName());
		assertEquals("true", user.getTerminal_Status());
		assertEquals("KSN0001", user.getTerminal_no());
		// Not set on the merchant above; this is the value the stub returns by default.
		assertEquals("0.60", user.getFeeRate());
		assertEquals("12.50", user.getWalletBalance());
		assertEquals("0.50", user.getExtractionRate());
		assertEquals("2", user.getFixedFee());
		assertEquals("0", user.getExtractionMinFee());
		assertEquals("1", user.getCjkExtractionSwitch());
		// The stored password is the encrypted form, so only the stub's decrypt gets back the
		// typed text.
		assertEquals("abc123", backend.decrypt(user.getPassword()));
		assertEquals("", ABPreferenceUtils.getStringParam("decpassword"));
	}

	@Test
	public void wrongPasswordShowsServerMessage() throws Exception {
		backend.addMerchant("13800000002", "abc123", "二号店");
		signIn("13800000002", "wrong1");
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(login).peekNextStartedActivity() == null);
	}

	@Test
	public void failedKeyRequestShowsServerMessage() throws Exception {
		// The stub has no getter for its handlers, so the private map is read to keep the original
		// handler for restoring.
		Field field = Backend.class.getDeclaredField("apis");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, Backend.Api> apis = (Map<String, Backend.Api>) field.get(backend);
		Backend.Api pub = apis.get("mer/pub/merPubData.do");
		backend.register("mer/pub/merPubData.do", new Backend.Api() {
			public Backend.Reply handle(Backend.Request request) {
				// Fails the key request that login makes first, so the phone used below never
				// needs a merchant entry.
				return Backend.core(false, "系统维护中", "");
			}
		});
		try {
			signIn("13800000004", "abc123");
			Env.until(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.getLatestToast() != null;
				}
			});
			assertEquals("系统维护中", ShadowToast.getTextOfLatestToast());
			// The progress dialog opened by the login click must be dismissed again when the
			// failure toast appears.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// Restored in finally because the backend is shared, and later tests need the real
			// handler.
			backend.register("mer/pub/merPubData.do", pub);
		}
	}

	@Test
	public void formChecksBeforeAnyRequest() {
		// Each case shows its toast in the click handler itself, so no polling is needed between
		// them.
		signIn("", "abc123");
		assertEquals(login.getString(R.string.register_activity_phone), ShadowToast.getTextOfLatestToast());
		signIn("12345", "abc123");
		assertEquals(login.getString(R.string.register_activity_err_phone), ShadowToast.getTextOfLatestToast());
		signIn("13800000003", "");
		assertEquals(login.getString(R.string.register_activity_password), ShadowToast.getTextOfLatestToast());
		EditText password = (EditText) login.findViewById(R.id.et_password);
		// The eye toggle switches between visible and masked text; two clicks end back at the
		// password mask.
		login.findViewById(R.id.iv_show_pass).performClick();
		assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		login.findViewById(R.id.iv_show_pass).performClick();
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
	}
}
