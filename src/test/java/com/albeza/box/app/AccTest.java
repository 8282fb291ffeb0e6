/*
 * Exercises the account-profile screens with Robolectric against the backend returned by
 * Env.backend(). setUp gives a new merchant a submitted profile with five photos and stores that
 * merchant as the user in UserData. Each test opens AccActivity through openAcc, which waits for
 * the profile load, and follows the screens it starts with next. Review results come from
 * backend.profiles.review, and the tests check which of the three sections (item1 to item3) are
 * flagged. They then edit and resubmit those sections, checking how profile.failedItem shrinks
 * after each commit, and back makes AccActivity reload before the next section is checked.
 */
package com.albeza.box.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.albeza.box.Env;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.stub.Backend;
import com.albeza.box.stub.ProfileApis;
import com.albeza.box.util.UserData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** 账户资料：查看三部分和审核结果，按审核意见改基本资料、结算账户和照片后重新提交 */
@RunWith(RobolectricTestRunner.class)
public class AccTest {

	private Backend backend;
	private Backend.Merchant merchant;
	/**
	 * The backend's stored profile for this merchant; tests read its data and failedItem after
	 * each commit.
	 */
	private ProfileApis.Profile profile;

	@Before
	public void setUp() throws Exception {
		backend = Env.backend();
		// The phone ends in the current merchant count padded to four digits, e.g. 3 merchants
		// give 13500000003, so each merchant added to this backend gets its own number.
		String phone = "1350000" + String.format("%04d", backend.merchants.size());
		merchant = backend.addMerchant(phone, "abc123", "西湖便利店");
		// improve and openStatus "2" match what UserData is given below, so the app and the
		// backend agree on the merchant's state.
		merchant.improve = true;
		merchant.openStatus = "2";
		merchant.terminalNo = "2700002700000009";
		// 后台替身里已提交的资料和照片（如完善资料提交的）
		profile = backend.profiles.profileOf(merchant.merchantNo);
		// Each pair is a profile field and its value; the bank name is checked later on the
		// settlement screen.
		String[][] data = { { "merchant_name", "西湖便利店" }, { "province", "浙江省" }, { "city", "杭州市" },
				{ "address", "西湖区文三路90号" }, { "account_name", "张三" }, { "id_card_no", "330106198506124024" },
				{ "account_no", "6222020200112233446" }, { "bank_name", "中国工商银行杭州人民路支行" },
				{ "account_province", "浙江省" }, { "account_city", "杭州市" } };
		for (String[] d : data) {
			profile.data.put(d[0], d[1]);
		}
		// One photo per name; viewingWithNothingRejected expects exactly five attachments back.
		for (String name : new String[] { "sfzzm", "sfzfm", "scsfz", "yhkzm", "gesture_3" }) {
			profile.photos.put(name, jpeg(0xFF90CAF9));
		}
		// Stores the same phone, merchant number and state in UserData and saves it, so
		// AccActivity works for this merchant.
		UserData user = UserData.getInstance();
		user.setPhone(phone);
		user.setMerchantNo(merchant.merchantNo);
		user.setImprove(true);
		user.setOpenStatus("2");
		user.saveUserInfo();
	}

	/**
	 * Encodes a 64x40 bitmap filled with one colour as JPEG at quality 90, giving small valid
	 * image bytes for photo slots and picked files.
	 */
	private static byte[] jpeg(int color) {
		Bitmap bitmap = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * setup() takes the activity through create, start and resume; the wait then holds until the
	 * profile load has set mAccount, which the assertions read.
	 */
	private static ActivityController<AccActivity> openAcc() throws Exception {
		final ActivityController<AccActivity> acc = Robolectric.buildActivity(AccActivity.class).setup();
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return acc.get().mAccount != null;
			}
		});
		return acc;
	}

	/** from 打开的下一个界面 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent from the queue, so repeated calls on the same
		// screen see its launches one after another.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** 提交后等这一屏关掉 */
	private static void commit(final Activity screen) throws Exception {
		// Waiting on isFinishing lets the submit complete before the test reads the backend state.
		screen.findViewById(R.id.btn_commit).performClick();
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
	}

	/** 回到账户资料页：重新取资料 */
	private static void back(final ActivityController<AccActivity> acc) throws Exception {
		// Clearing mAccount first makes the wait below pass only after a fresh load, not on the
		// value loaded before.
		acc.get().mAccount = null;
		// Replays returning to a stopped screen: pause, stop, restart, resume.
		acc.pause().stop().restart().resume();
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return acc.get().mAccount != null;
			}
		});
	}

	@Test
	public void viewingWithNothingRejected() throws Exception {
		AccActivity acc = openAcc().get();
		assertEquals(View.GONE, acc.findViewById(R.id.tv_err).getVisibility());
		// With no review result, none of the three sections is flagged.
		assertFalse(acc.item1 || acc.item2 || acc.item3);
		assertEquals("西湖便利店", acc.mAccount.getMerchant_name());
		assertEquals(5, acc.mAccount.getAttas().size());
		// The fifth attachment URL refers to the gesture_3 photo and carries an Expires query
		// parameter.
		assertTrue(acc.mAccount.getAttas().get(4).contains("/gesture_3.jpg?Expires="));
		acc.findViewById(R.id.layout_item2).performClick();
		AccSettleActivity settle = next(acc, AccSettleActivity.class);
		assertEquals("中国工商银行杭州人民路支行", ((TextView) settle.findViewById(R.id.tv_khh)).getText().toString());
		// With nothing rejected, the account number field and the commit button stay disabled, so
		// the settlement section is read-only.
		assertFalse(settle.findViewById(R.id.tv_jszh).isEnabled());
		assertFalse(settle.findViewById(R.id.btn_commit).isEnabled());
		// 费率说明
		settle.findViewById(R.id.account_ivew_fee_hint).performClick();
		assertEquals("费率说明", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void rejectedSettlementProvinceAndPhotoNamedWithoutExtension() throws Exception {
		// Rejects one settlement field and one photo named with no .jpg suffix; the photo section
		// must still be flagged.
		backend.profiles.review(merchant, "account_province,sfzzm", "结算账户省份有误；身份证正面模糊");
		AccActivity acc = openAcc().get();
		assertFalse(acc.item1);
		assertTrue(acc.item2 && acc.item3);
		acc.findViewById(R.id.layout_item1).performClick();
		// The basic section isn't rejected, so its tv_jyss field is not editable.
		assertFalse(next(acc, AccBasicActivity.class).findViewById(R.id.tv_jyss).isEnabled());
		acc.findViewById(R.id.layout_item3).performClick();
		// The first photo's error marker shows, matching sfzzm even without an extension.
		assertEquals(View.VISIBLE, next(acc, AccPhotoActivity.class).findViewById(R.id.iv_acc_err1).getVisibility());
	}

	@Test
	public void gestureSampleReturnsItsGesture() {
		// tag 7 yields result code 100 and text gesture_8 once btn_next is clicked.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccGesturectivity.class).putExtra("tag", 7);
		AccGesturectivity gesture = Robolectric.buildActivity(AccGesturectivity.class, intent).setup().get();
		gesture.findViewById(R.id.btn_next).performClick();
		assertEquals(100, shadowOf(gesture).getResultCode());
		assertEquals("gesture_8", shadowOf(gesture).getResultIntent().getStringExtra("text"));
	}

	@Test
	public void fixingRejectedBasicSettlementAndPhotoItems() throws Exception {
		// Three rejected items, one per section; here the photo name includes .jpg.
		backend.profiles.review(merchant, "merchant_name,account_no,sfzzm.jpg", "商户名称与门头不符；结算卡号有误；身份证正面模糊");
		// openStatus "3" is set in UserData before opening, and the error banner tv_err is then
		// shown.
		UserData.getInstance().setOpenStatus("3");
		ActivityController<AccActivity> controller = openAcc();
		AccActivity acc = controller.get();
		assertEquals(View.VISIBLE, acc.findViewById(R.id.tv_err).getVisibility());
		assertTrue(acc.item1 && acc.item2 && acc.item3);

		// 审核意见，去改第一个未通过的部分：基本资料
		acc.findViewById(R.id.tv_err).performClick();
		AccErrActivity err = next(acc, AccErrActivity.class);
		// The review screen shows the review text exactly as it was passed to review.
		assertEquals("商户名称与门头不符；结算卡号有误；身份证正面模糊", ((TextView) err.findViewById(R.id.tv_err)).getText().toString());
		err.findViewById(R.id.btn_next).performClick();
		AccBasicActivity basic = next(err, AccBasicActivity.class);
		// Only rejected fields are editable: the name is, the address is not.
		assertTrue(basic.findViewById(R.id.tv_shmc).isEnabled());
		assertFalse(basic.findViewById(R.id.tv_adds).isEnabled());
		((EditText) basic.findViewById(R.id.tv_shmc)).setText("西湖文三路便利店");
		commit(basic);
		assertEquals("基本资料已重新提交，请等待审核", ShadowToast.getTextOfLatestToast());
		assertEquals("西湖文三路便利店", merchant.name);
		// Resubmitting removes merchant_name from failedItem and leaves the other two items in
		// their order.
		assertEquals("account_no,sfzzm.jpg", profile.failedItem);

		back(controller);
		assertFalse(acc.item1);
		acc.findViewById(R.id.layout_item2).performClick();
		AccSettleActivity settle = next(acc, AccSettleActivity.class);
		((EditText) settle.findViewById(R.id.tv_jszh)).setText("6228480011223344554");
		((EditText) settle.findViewById(R.id.tv_khh)).setText("中国农业银行杭州分行营业部");
		commit(settle);
		assertEquals("6228480011223344554", profile.data.get("account_no"));
		// After the settlement commit, only the photo item is left.
		assertEquals("sfzzm.jpg", profile.failedItem);

		back(controller);
		assertFalse(acc.item2);
		acc.findViewById(R.id.layout_item3).performClick();
		AccPhotoActivity photo = next(acc, AccPhotoActivity.class);
		// Commit stays disabled until the rejected photo is replaced.
		assertFalse(photo.findViewById(R.id.btn_commit).isEnabled());
		assertEquals(View.VISIBLE, photo.findViewById(R.id.iv_acc_err1).getVisibility());
		// 先看示例，再从相册选一张新的身份证正面照
		photo.findViewById(R.id.layout_acc1).performClick();
		AccPhotoDemoActivity demo = next(photo, AccPhotoDemoActivity.class);
		demo.findViewById(R.id.btn_next).performClick();
		// Hands the demo's result back to the photo screen as if it had returned; the source
		// dialog that follows is answered with tv_cancel, which picks from the album.
		shadowOf(photo).receiveResult(demo.getIntent(), shadowOf(demo).getResultCode(), shadowOf(demo).getResultIntent());
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
		Intent pick = shadowOf(photo).getNextStartedActivity();
		// The picked file is written to the app cache and returned as a file URI in RESULT_OK
		// data.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new_sfzzm.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		out.write(jpeg(0xFF1E88E5));
		out.close();
		shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// A new picture for the rejected slot hides its error marker.
		assertEquals(View.GONE, photo.findViewById(R.id.iv_acc_err1).getVisibility());
		commit(photo);
		// Once the last rejected item is replaced, failedItem is empty and the merchant's
		// openStatus is back to "2".
		assertEquals("", profile.failedItem);
		assertEquals("2", merchant.openStatus);

		back(controller);
		// After reloading, no review banner remains.
		assertEquals(View.GONE, acc.findViewById(R.id.tv_err).getVisibility());
	}
}
