/*
 * Walks a new merchant through the four profile-completion screens, NoteSetp1 to NoteSetp4, with
 * Robolectric and the Env.backend() backend, and checks each step's validation. open builds a
 * screen and keeps its controller in controllers. next opens the screen the previous one launched
 * and replays the pause and stop a covered screen gets. choose drives SelectAddActivity and
 * returns its result with restart and resume. photo answers camera or album intents with generated
 * JPEGs, and popupList finds the branch dropdown through WindowManagerGlobal by reflection.
 */
package com.albeza.box.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.albeza.box.Env;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.stub.Backend;
import com.albeza.box.stub.ProfileApis;
import com.albeza.box.stub.reader.Bluetooth;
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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** 完善资料：商户信息和绑定机具、结算卡和实名认证、照片上传、提交完成；以及各步的检查 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * Card and ID numbers typed in step two and expected unchanged in the stored profile.
	 */
	private static final String CARD = "6222020200112233446";
	private static final String ID = "330106198506124024";

	private Backend backend;
	private Backend.Merchant merchant;

	@Before
	public void setUp() throws Exception {
		backend = Env.backend();
		// The phone ends in the merchant count, so each new merchant gets a distinct phone.
		String phone = "1360000" + String.format("%04d", backend.merchants.size());
		// The empty name means the merchant starts with no profile.
		merchant = backend.addMerchant(phone, "abc123", "");
		UserData user = UserData.getInstance();
		user.setPhone(phone);
		user.setMerchantNo(merchant.merchantNo);
		// Not improved and no bound terminal: the state step one starts from.
		user.setImprove(false);
		user.setTerminal_Status("false");
		user.saveUserInfo();
		// Step one's location text is expected to show this address; the full-flow test waits for
		// it and finds it stored as the profile address.
		System.setProperty("baidu.location.addr", "浙江省杭州市西湖区文三路90号");
	}

	/**
	 * Maps each opened screen to its controller, so lifecycle calls can be made on a screen known
	 * only as an Activity.
	 */
	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** from 打开的下一个界面（取走它的 Intent） */
	private static <T extends Activity> T next(final Activity from, Class<T> type) throws Exception {
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		// Removes the intent, so the next call sees the following launch.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// 像系统一样：新界面盖住的界面暂停并停下
		controllers.get(from).pause();
		T opened = open(type, intent);
		// stop comes after the new screen is set up, in the order the system uses when one screen
		// opens another.
		controllers.get(from).stop();
		return opened;
	}

	/** 在 from 打开的选择列表里点 text 那一项，把结果交回 from */
	private static void choose(Activity from, String text) throws Exception {
		// Peeked before next removes it, because receiveResult needs the original request intent.
		Intent intent = shadowOf(from).peekNextStartedActivity();
		SelectAddActivity select = next(from, SelectAddActivity.class);
		// Restart brings the covered screen back before the result is delivered and it resumes.
		controllers.get(from).restart();
		ListView list = select.findViewById(R.id.listview);
		for (int i = 0; i < list.getCount(); i++) {
			// Items match by toString or, for ProvinceModel entries, by name; if no item matches,
			// nothing is clicked and the finish assertion fails.
			if (list.getItemAtPosition(i).toString().equals(text) || (list.getItemAtPosition(i) instanceof com.albeza.box.bean.ProvinceModel
					&& ((com.albeza.box.bean.ProvinceModel) list.getItemAtPosition(i)).getName().equals(text))) {
				list.performItemClick(null, i, i);
				break;
			}
		}
		assertTrue(select.isFinishing());
		// Delivers the list's result code and data to the screen that asked.
		shadowOf(from).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		controllers.get(from).resume();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 正在显示的弹出窗口（开户支行下拉）里的列表，没有时为 null */
	private static ListView popupList() throws Exception {
		// Reads the private mViews list of root views from WindowManagerGlobal by reflection,
		// since the popup is not part of any activity's layout.
		Class<?> type = Class.forName("android.view.WindowManagerGlobal");
		Field views = type.getDeclaredField("mViews");
		views.setAccessible(true);
		for (Object root : (List<?>) views.get(type.getMethod("getInstance").invoke(null))) {
			View view = (View) root;
			// A shown PopupDecorView is a popup window's root; the first one found is used.
			if (view.getClass().getName().contains("PopupDecorView") && view.isShown()) {
				return view.findViewById(R.id.listview);
			}
		}
		return null;
	}

	/** 做一张纯色的小图片 */
	private static File picture(String name, int color) throws Exception {
		// Files are named name.jpg in the cache dir, so a second call with the same name
		// overwrites the file.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** 点照片位，在对话框里选拍照（相机写入图片）或相册（选中图片） */
	private static void photo(NoteSetp3Activity step3, int id, boolean camera, int color) throws Exception {
		step3.findViewById(id).performClick();
		// In the source dialog, tv_ok means camera and tv_cancel means album.
		ShadowDialog.getLatestDialog().findViewById(camera ? R.id.tv_ok : R.id.tv_cancel).performClick();
		Intent intent = shadowOf(step3).getNextStartedActivity();
		Intent data = new Intent();
		if (camera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
			// The camera intent names the output file in EXTRA_OUTPUT; the test moves a fresh
			// picture there and leaves the result data empty.
			File shot = new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			assertTrue(picture("shot", color).renameTo(shot));
		} else {
			assertEquals(Intent.ACTION_PICK, intent.getAction());
			// An album pick returns the picture's file URI as the result data.
			data.setData(Uri.fromFile(picture("album", color)));
		}
		shadowOf(step3).receiveResult(intent, Activity.RESULT_OK, data);
	}

	/** 点省份选浙江省，再点城市选杭州市（第一步和第二步的控件 id 相同） */
	private static void chooseHangzhou(Activity screen) throws Exception {
		screen.findViewById(R.id.tv_ProvinceModel).performClick();
		choose(screen, "浙江省");
		screen.findViewById(R.id.tv_Citys).performClick();
		choose(screen, "杭州市");
	}

	/** 第二步填身份证号、开户名和卡号，选浙江省杭州市，等查出发卡行 */
	private static void fillCardInHangzhou(final NoteSetp2Activity step2) throws Exception {
		type(step2, R.id.et_sfzh, ID);
		type(step2, R.id.et_khm, "张三");
		type(step2, R.id.et_kh, CARD);
		chooseHangzhou(step2);
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				// The bank name for CARD appears in tv_khh once province and city are chosen, and
				// the wait ends on it.
				return text(step2, R.id.tv_khh).equals("中国工商银行");
			}
		});
	}

	@Test
	public void newMerchantCompletesProfileFromStep1ToStep4() throws Exception {
		final NoteSetp1Activity step1 = open(NoteSetp1Activity.class, null);
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return text(step1, R.id.tv_lock).equals("浙江省杭州市西湖区文三路90号");
			}
		});
		assertFalse(step1.findViewById(R.id.btn_next).isEnabled());
		// Typed with an inner space; the stored merchant name is checked later without it.
		type(step1, R.id.et_shmc, "西湖 便利店");
		chooseHangzhou(step1);
		step1.findViewById(R.id.layout_ht).performClick();
		choose(step1, "超市便利");
		assertEquals("所属行业:超市便利", text(step1, R.id.tv_key_hy));
		// 绑定机具：搜到模拟的 P27 读卡器，连上后绑定到本商户
		step1.findViewById(R.id.tv_bind).performClick();
		final ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.discoveredDeviceList);
		// The address begins 00:27:01:00 here, unlike in PaymentTest.
		Bluetooth.discoverable(RuntimeEnvironment.getApplication(), "P27-" + merchant.merchantNo.substring(11),
				"00:27:01:00:" + merchant.merchantNo.substring(11, 13) + ":" + merchant.merchantNo.substring(13));
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return devices.getCount() == 1;
			}
		});
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		// btn_next becomes enabled once binding is done, and the backend's bound map then links
		// the terminal number to this merchant.
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return step1.findViewById(R.id.btn_next).isEnabled();
			}
		});
		assertEquals(merchant.merchantNo, backend.terminals.bound.get(merchant.terminalNo));
		assertEquals("机具编号:" + merchant.terminalNo, text(step1, R.id.tv_key_jjbh));
		step1.findViewById(R.id.btn_next).performClick();

		final NoteSetp2Activity step2 = next(step1, NoteSetp2Activity.class);
		fillCardInHangzhou(step2);
		// 开户支行：输入关键字，在下拉列表里选（支行列表和发卡行分开请求，等列表到了下拉框才弹出）
		Env.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Retyping on each poll starts the search again until the dropdown appears.
				type(step2, R.id.et_zh, "文三");
				return popupList() != null;
			}
		});
		// Narrowing the keyword leaves a single branch in the same popup's list.
		type(step2, R.id.et_zh, "人民路");
		final ListView branches = popupList();
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return branches.getCount() == 1;
			}
		});
		branches.performItemClick(null, 0, 0);
		// The chosen branch name fills et_zh; the stored bank_name joins the bank and the branch.
		assertEquals("杭州人民路支行", text(step2, R.id.et_zh));
		step2.findViewById(R.id.btn_next).performClick();

		NoteSetp3Activity step3 = next(step2, NoteSetp3Activity.class);
		assertFalse(step3.findViewById(R.id.btn_next).isEnabled());
		photo(step3, R.id.iv_sfzzm, true, 0xFF90CAF9);
		photo(step3, R.id.iv_sfzfm, false, 0xFFA5D6A7);
		photo(step3, R.id.iv_scffzzp, true, 0xFFFFCC80);
		photo(step3, R.id.iv_yhkzm, false, 0xFFCE93D8);
		// Four photos are not enough; filling the fifth slot enables the button.
		assertFalse(step3.findViewById(R.id.btn_next).isEnabled());
		photo(step3, R.id.iv_bryzz, false, 0xFF80CBC4);
		assertTrue(step3.findViewById(R.id.btn_next).isEnabled());
		step3.findViewById(R.id.btn_next).performClick();

		NoteSetp4Activity step4 = next(step3, NoteSetp4Activity.class);
		// Reaching step four means the profile was submitted: improve is set, openStatus is "2"
		// and the name has no space.
		assertTrue(merchant.improve);
		assertEquals("2", merchant.openStatus);
		assertEquals("西湖便利店", merchant.name);
		ProfileApis.Profile profile = backend.profiles.profiles.get(merchant.merchantNo);
		assertEquals("浙江省", profile.data.get("province"));
		assertEquals("杭州市", profile.data.get("city"));
		assertEquals("浙江省杭州市西湖区文三路90号", profile.data.get("address"));
		assertEquals(ID, profile.data.get("id_card_no"));
		assertEquals(CARD, profile.data.get("account_no"));
		assertEquals("中国工商银行杭州人民路支行", profile.data.get("bank_name"));
		// cnaps_no is column 1 of the second branch listed under 杭州|中国工商银行, the one the 人民路
		// keyword left.
		assertEquals(backend.profiles.branches.get("杭州|中国工商银行").get(1)[1], profile.data.get("cnaps_no"));
		assertEquals(5, profile.photos.size());
		// Among the five stored photos is the one whose name step three drew at random from arrs.
		assertTrue(profile.photos.containsKey(step3.arrs[step3.random]));

		step4.findViewById(R.id.btn_next).performClick();
		// The last button marks the user improved in UserData and goes to MainActivity.
		assertTrue(UserData.getInstance().getImprove());
		assertEquals(MainActivity.class.getName(), shadowOf(step4).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void step1ChecksMerchantNameAndRequiredFields() throws Exception {
		// Terminal status and number are set, so binding is already done here.
		UserData.getInstance().setTerminal_Status("true");
		UserData.getInstance().setTerminal_no("P27000001");
		NoteSetp1Activity step1 = open(NoteSetp1Activity.class, null);
		// Each pair is a typed name and the expected toast; the last name is valid, so the check
		// moves on to the missing province.
		String[][] cases = { { "", "请输入商户名称" }, { "123456", "商户名称不能含特殊符号，也不能全是数字或字母" },
				{ "abc", "商户名称不能含特殊符号，也不能全是数字或字母" }, { "小店!", "商户名称不能含特殊符号，也不能全是数字或字母" },
				{ "西湖小店", "请选择省份" } };
		for (String[] c : cases) {
			type(step1, R.id.et_shmc, c[0]);
			step1.findViewById(R.id.btn_next).performClick();
			// Toasts are flushed before being read.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		// No case opens step two.
		assertNull(shadowOf(step1).peekNextStartedActivity());
	}

	@Test
	public void anotherAccountDoesNotSeeTheFirstAccountsRecord() throws Exception {
		NoteSetp1Activity step1 = open(NoteSetp1Activity.class, null);
		type(step1, R.id.et_shmc, "西湖便利店");
		// The first screen is paused and stopped with a name typed; after the phone is switched, a
		// new step one must start with an empty name.
		controllers.get(step1).pause().stop();
		UserData.getInstance().setPhone("13600009999");
		assertEquals("", text(open(NoteSetp1Activity.class, null), R.id.et_shmc));
	}

	@Test
	public void newProvinceAsksForItsCityAndClearedIdIsRejected() throws Exception {
		UserData.getInstance().setTerminal_Status("true");
		UserData.getInstance().setTerminal_no("P27000001");
		NoteSetp1Activity step1 = open(NoteSetp1Activity.class, null);
		type(step1, R.id.et_shmc, "西湖便利店");
		step1.findViewById(R.id.layout_ht).performClick();
		choose(step1, "超市便利");
		chooseHangzhou(step1);
		step1.findViewById(R.id.tv_ProvinceModel).performClick();
		// Switching province after a city was chosen requires picking a city again.
		choose(step1, "江苏省");
		step1.findViewById(R.id.btn_next).performClick();
		assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(step1).peekNextStartedActivity());

		// Step two is opened on its own here, with no intent.
		final NoteSetp2Activity step2 = open(NoteSetp2Activity.class, null);
		fillCardInHangzhou(step2);
		step2.findViewById(R.id.tv_ProvinceModel).performClick();
		choose(step2, "江苏省");
		step2.findViewById(R.id.btn_next).performClick();
		assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());
		// Clearing the ID is checked next and is rejected with its own toast.
		type(step2, R.id.et_sfzh, "");
		step2.findViewById(R.id.btn_next).performClick();
		assertEquals("请输入正确的身份证号", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cardWhoseBinIsUnknownFindsNoBankAndFailsRealNameCheck() throws Exception {
		final NoteSetp2Activity step2 = open(NoteSetp2Activity.class, null);
		type(step2, R.id.et_sfzh, ID);
		type(step2, R.id.et_khm, "张三");
		// 16 位里夹着空格：不是卡号，选省份时提示
		type(step2, R.id.et_kh, "6222 02020011223");
		step2.findViewById(R.id.tv_ProvinceModel).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("请输入正确银行卡号", ShadowToast.getTextOfLatestToast());
		// A 19-digit number whose BIN the backend doesn't know.
		type(step2, R.id.et_kh, "6210001234567890127");
		chooseHangzhou(step2);
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return "不支持该银行卡".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// No bank is shown, and typing a branch keyword opens no dropdown.
		assertEquals("", text(step2, R.id.tv_khh));
		type(step2, R.id.et_zh, "杭州分行");
		assertNull(popupList());
		// Next then fails the real-name check, and nothing is started.
		step2.findViewById(R.id.btn_next).performClick();
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return "银行卡号有误或不支持该银行".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertNull(shadowOf(step2).peekNextStartedActivity());
	}
}
