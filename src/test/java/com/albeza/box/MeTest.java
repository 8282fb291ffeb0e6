/*
 * Covers screens reached from the "me" tab and some app-wide flows. These include the rows and
 * avatar crop, the more/about/WeChat/help pages, feedback, the push-message notice, the update
 * download after login, and the hidden server-address screen. Tests chain screens with open(),
 * which takes the intent the last activity queued and builds its target. The update tests change
 * the shared stub's settings and restore them in finally blocks, so later logins are not offered
 * an update.
 */
package com.albeza.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.albeza.box.app.AboutActivity;
import com.albeza.box.app.AboutWeixinActivity;
import com.albeza.box.app.CustomApplcation;
import com.albeza.box.app.FeedbackActivity;
import com.albeza.box.app.LoginActivity;
import com.albeza.box.app.MainActivity;
import com.albeza.box.app.MoreActivity;
import com.albeza.box.app.NoteSetp1Activity;
import com.albeza.box.app.SettingActivity;
import com.albeza.box.app.TestUpdateIPAct;
import com.albeza.box.app.WebViewActivity;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.stub.Backend;
import com.albeza.box.util.ConfigPorperties;
import com.albeza.box.util.UserData;
import com.fenvitia.android.util.ABFileUtil;
import com.fenvitia.android.view.TitleBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** “我”页面：头像和各行、更多/关于/微信/帮助、意见反馈、推送通知、版本更新下载、隐藏的服务器地址设置 */
@RunWith(RobolectricTestRunner.class)
public class MeTest {

	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = Env.backend();
		CustomApplcation.publicKey = "";
	}

	/** 打开 activity 刚启动的下一个界面 */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Activity from, Class<T> type) {
		// Consumes the queued intent, so each call checks the next started screen in order.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		// Building with the real intent lets the new activity read the extras the caller put in.
		return (T) Robolectric.buildActivity(type, next).setup().get();
	}

	private static String value(Activity activity, int row) {
		// Each row layout has its own tv_value, so the lookup goes through the row view first.
		return ((TextView) activity.findViewById(row).findViewById(R.id.tv_value)).getText().toString();
	}

	@Test
	public void meTabShowsMerchantOpensRowsAndCropsAvatar() throws Exception {
		UserData.getInstance().setPhone("13800000131");
		UserData.getInstance().setOpenStatus("3");
		UserData.getInstance().saveUserInfo();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_btn_wo).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		// The middle four digits of the stored phone are masked.
		assertEquals("138****0131", ((TextView) main.findViewById(R.id.tv_phone)).getText().toString());
		assertEquals("审核失败", value(main, R.id.value_zhzl));

		main.findViewById(R.id.value_zhzl).performClick();
		open(main, NoteSetp1Activity.class);
		main.findViewById(R.id.value_setting).performClick();
		open(main, SettingActivity.class);
		main.findViewById(R.id.value_more).performClick();
		open(main, MoreActivity.class);

		// 点头像：相册选图 → 裁剪成 120×120 → 存成 <手机号>.jpg 并显示
		main.findViewById(R.id.iv_head).performClick();
		// Taking the pick intent here also clears it, so the next queued intent is the crop
		// request.
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picture = new File(main.getCacheDir(), "picked.jpg");
		Bitmap picked = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(picture);
		picked.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Returning the picked file's URI makes the activity start the crop step on that same URI.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(picture), crop.getData());
		assertEquals(120, crop.getIntExtra("outputX", 0));
		// The crop result carries the bitmap in the "data" extra. The activity writes it to a file
		// named after the phone number and shows it.
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createScaledBitmap(picked, 120, 120, true)));
		File avatar = new File(ABFileUtil.SD_CARD_PATH, "albeza/13800000131.jpg");
		assertTrue(avatar.length() > 0);
		BitmapDrawable head = (BitmapDrawable) ((android.widget.ImageView) main.findViewById(R.id.iv_head)).getDrawable();
		assertEquals(120, head.getBitmap().getWidth());
	}

	@Test
	public void moreOpensAboutWeixinAndHelp() throws Exception {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.value_about).performClick();
		AboutActivity about = open(more, AboutActivity.class);
		assertEquals("当前版本：V" + ConfigPorperties.getInstance().getVersionName(),
				((TextView) about.findViewById(R.id.tv_version)).getText().toString());

		more.findViewById(R.id.value_weixin).performClick();
		AboutWeixinActivity weixin = open(more, AboutWeixinActivity.class);
		weixin.findViewById(R.id.tv_look).performClick();
		// The popup is tracked by the application shadow, not the activity, so it is read from
		// there.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		more.findViewById(R.id.value_help).performClick();
		WebViewActivity web = open(more, WebViewActivity.class);
		assertEquals("帮助中心", ((TitleBar) web.findViewById(R.id.titleBar)).getTitleView().getText().toString());
		assertEquals("http://m.help-portal.example/question.html",
				shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void feedbackIsKeptAndEmptyCannotBeSent() throws Exception {
		Backend.Merchant merchant = backend.addMerchant("13800000132", "abc123", "反馈店");
		UserData.getInstance().setPhone("13800000132");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.btn_fankui).performClick();
		final FeedbackActivity feedback = open(about, FeedbackActivity.class);
		EditText text = (EditText) feedback.findViewById(R.id.et_feedback);
		// The send button is disabled while the text is empty; setting and then clearing the text
		// checks that it gets disabled again.
		assertFalse(feedback.findViewById(R.id.btn_feedback).isEnabled());
		text.setText("到账 能再快些吗");
		text.setText("");
		assertFalse(feedback.findViewById(R.id.btn_feedback).isEnabled());
		text.setText("到账 能再快些吗");
		feedback.findViewById(R.id.btn_feedback).performClick();
		// Sending is asynchronous; the activity finishes once the stub has answered.
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return feedback.isFinishing();
			}
		});
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
		// The stub keeps each submitted advice on the merchant, so the stored text can be compared
		// directly.
		assertEquals("到账 能再快些吗", merchant.advices.get(0));
	}

	@Test
	public void pushedMessageShowsNotice() {
		ShadowSettings.setCanDrawOverlays(true);
		Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		push.addCategory(RuntimeEnvironment.getApplication().getPackageName());
		push.putExtra(JPushInterface.EXTRA_MESSAGE, "系统今晚维护");
		// Delivered as a normal broadcast; idling the main looper runs the receiver and the dialog
		// it shows.
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertEquals("系统今晚维护", ((TextView) notice.findViewById(R.id.message)).getText().toString());
	}

	/** 登录时 merPubData 说有新版本：更新对话框，确定后下载并打开安装 */
	private LoginActivity updateOffered(String phone) throws Exception {
		// Callers must first set downFlag and verDesc on the stub settings; the merPubData reply
		// is built from them.
		backend.addMerchant(phone, "abc123", "");
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_phone)).setText(phone);
		((EditText) login.findViewById(R.id.et_password)).setText("abc123");
		login.findViewById(R.id.btn_login).performClick();
		// Other dialogs, such as login progress, come first, so the test waits for one whose title
		// matches the update title.
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title) != null
						&& login.getString(R.string.update_title).equals(((TextView) dialog.findViewById(R.id.title)).getText().toString());
			}
		});
		assertEquals("修复了已知问题", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		// Confirming starts the download. The latest dialog after this is the download progress
		// dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		return login;
	}

	@Test
	public void updateDownloadsPackageAndOpensInstaller() throws Exception {
		// Reset to 0 in finally because every later login against the shared stub would otherwise
		// be offered this update.
		backend.settings.setProperty("downFlag", "1");
		backend.settings.setProperty("verDesc", "修复了已知问题");
		try {
			final LoginActivity login = updateOffered("13800000133");
			final Dialog progress = ShadowDialog.getLatestDialog();
			// The install intent is started only after the download completes.
			Env.until(new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(login).peekNextStartedActivity() != null;
				}
			});
			assertEquals("100%", ((TextView) progress.findViewById(R.id.tv_progress)).getText().toString());
			assertFalse(progress.isShowing());
			Intent install = shadowOf(login).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			// Reads the same URL again to get the expected bytes, then compares them with the file
			// the install intent points at.
			InputStream served = new URL(backend.settings.getProperty("downloadUrl")).openStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b; (b = served.read()) != -1;) {
				bytes.write(b);
			}
			assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		} finally {
			backend.settings.setProperty("downFlag", "0");
		}
	}

	@Test
	public void failedDownloadClosesProgress() throws Exception {
		String url = backend.settings.getProperty("downloadUrl");
		backend.settings.setProperty("downFlag", "2");
		backend.settings.setProperty("verDesc", "修复了已知问题");
		// Points the download at a local port nothing serves, so the request fails.
		backend.settings.setProperty("downloadUrl", "http://127.0.0.1:1/albeza.apk");
		try {
			LoginActivity login = updateOffered("13800000134");
			final Dialog progress = ShadowDialog.getLatestDialog();
			Env.until(new Callable<Boolean>() {
				public Boolean call() {
					// On failure the progress dialog must close without starting an installer,
					// which is checked next.
					return !progress.isShowing();
				}
			});
			assertNull(shadowOf(login).peekNextStartedActivity());
		} finally {
			backend.settings.setProperty("downFlag", "0");
			// Both values are put back because the stub settings outlive this test.
			backend.settings.setProperty("downloadUrl", url);
		}
	}

	@Test
	public void hiddenServerSettingsAreReadAtNextStart() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_password)).setText("#*apptype*#");
		TestUpdateIPAct settings = open(login, TestUpdateIPAct.class);
		assertTrue(((TextView) settings.findViewById(R.id.msg)).getText().toString().contains("core=http://127.0.0.1:18080/"));
		((EditText) settings.findViewById(R.id.ip)).setText("http://10.0.0.5:8080/");
		((EditText) settings.findViewById(R.id.ip2)).setText("http://10.0.0.6:8080/");
		((EditText) settings.findViewById(R.id.ip3)).setText("http://10.0.0.7:8080/bag/");
		settings.findViewById(R.id.ip_sure).performClick();
		assertTrue(settings.isFinishing());
		// A fresh ConfigPorperties reads what was saved, which stands for the values read at the
		// next app start.
		ConfigPorperties next = new ConfigPorperties(RuntimeEnvironment.getApplication());
		assertEquals("http://10.0.0.5:8080/", next.getCoreUrl());
		assertEquals("http://10.0.0.6:8080/", next.getClientUrl());
		assertEquals("http://10.0.0.7:8080/bag/", next.getWalletUrl());
		// 只填一个地址时，别的地址不变
		settings = Robolectric.buildActivity(TestUpdateIPAct.class).setup().get();
		((EditText) settings.findViewById(R.id.ip2)).setText("http://10.0.0.8:8080/");
		// Only the client address is filled this time, so the core address from the first save
		// must be unchanged.
		settings.findViewById(R.id.ip_sure).performClick();
		next = new ConfigPorperties(RuntimeEnvironment.getApplication());
		assertEquals("http://10.0.0.5:8080/", next.getCoreUrl());
		assertEquals("http://10.0.0.8:8080/", next.getClientUrl());
	}
}
