/*
 * 启动器（宿主部分，替代真机的桌面）：在本机启动后台替身，然后在 Robolectric 里按清单声明的
 * LAUNCHER 启动应用，跑主线程消息循环走过闪屏，打印屏幕上显示的内容（Activity 和可见文字）。
 * 它不创建任何应用类。系统属性 steps 里可以给出用户操作，用分号隔开：
 *   type <控件id名> <文字>   在输入框里输入
 *   click <控件id名>         点击控件（代码 setId 的控件给数字 id）
 *   back                     按返回键
 *   wait <毫秒>              让时间走过
 *   show                     打印当前屏幕
 *   sms <控件id名> <手机号>  输入短信网关替身最后发给该手机号的验证码
 *   ty63250 [地址]           打开一台模拟 TY63250 读卡器（手机正在搜索时被找到）
 *   wisepad <名字> [地址]    打开一台模拟 M188/M198 读卡器，名字如 M18800000001（手机正在搜索时被找到）
 *   card <卡号> <YYMM> chip|stripe [密码]   向读卡器出示一张卡（芯片卡插卡，磁条卡刷卡）
 *   itron [KSN]              把模拟的音频刷卡器插进耳机口，经公开调用 createPayManger(6) 选用它（没有界面传 tag 6），
 *                            读 KSN，拿到后像连接界面一样签到（未绑定的先绑定）
 *   pick <文字>              点列表（设备列表等）里显示这段文字的那一项
 *   push <文字>              极光推送来一条自定义消息（发给清单里的 MsgBroadcastReceiver；用户已允许悬浮窗）
 *   photo [RRGGBB]           相册/裁剪/相机替身：给 App 刚打开的选图、裁剪或拍照界面交回一张（该颜色的）图
 *   p27 [名字] [地址]        打开一台模拟 P27 读卡器（手机正在搜索时被找到）
 *   me15 [名字] [地址]       打开一台模拟 ME15 读卡器（手机正在搜索时被找到）
 *   sign <控件id名>          用手指在这个签名区（或它里面的第一个子控件）上写三笔
 *   tap <文字>               点显示这段文字的可点控件（如记录页的月份条 2026年11月、收款键盘的键）
 */
package com.albeza.box.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.albeza.box.alipay.PayManger;
import com.albeza.box.alipay.PayMangerUtil;
import com.albeza.box.alipay.UINotifyListener;
import com.albeza.box.app.CustomApplcation;
import com.albeza.box.stub.Backend;
import com.itron.cswiper4.CSwiper;
import com.albeza.box.stub.reader.Bluetooth;
import com.albeza.box.stub.reader.Card;
import com.albeza.box.stub.reader.Ty63250;
import com.albeza.box.stub.reader.WisePadReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class Launch {

	public static void main(String[] args) throws Exception {
		Backend backend = Backend.start();
		Result result = JUnitCore.runClasses(Launch.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		backend.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private Activity current;
	/** App 最后打开的外部界面（没有组件名的 Intent：相册、裁剪、拨号、浏览器…） */
	private Intent outside;
	private final List<Activity> stack = new ArrayList<Activity>();
	private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		open(launcher);
		settle(2000);
		show();
		for (String line : System.getProperty("steps", "").split(";")) {
			line = line.trim();
			if (!line.isEmpty()) {
				System.out.println("> " + line);
				step(line.split(" ", 3));
			}
		}
	}

	private void step(String[] cmd) throws Exception {
		if (cmd[0].equals("type")) {
			EditText edit = (EditText) find(cmd[1]);
			edit.setText(cmd.length > 2 ? cmd[2] : "");
		} else if (cmd[0].equals("click")) {
			View view = find(cmd[1]);
			if (view.isEnabled()) {
				view.performClick();
			} else {
				System.out.println("  [disabled] " + cmd[1]);
			}
		} else if (cmd[0].equals("back")) {
			KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			// 按下再抬起，像系统一样经过窗口分发（Activity 默认在抬起时才 onBackPressed）；
			// 可获得焦点的弹出窗口在最上面时由它接收（关掉它）
			View popup = popups().isEmpty() ? null : popups().get(0);
			// A showing Dialog is not checked here, so with a dialog open the key goes to the
			// activity. On a device the dialog's focused window would receive Back and cancel the
			// dialog if it is cancelable.
			if (popup != null && (((android.view.WindowManager.LayoutParams) popup.getLayoutParams()).flags
					& android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
				popup.dispatchKeyEvent(down);
				popup.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
			} else {
				current.dispatchKeyEvent(down);
				current.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
			}
		} else if (cmd[0].equals("sms")) {
			URL url = new URL("http://127.0.0.1:" + Backend.configuredPort() + "/stub/lastSms?mobile=" + cmd[2]);
			Scanner in = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");
			((EditText) find(cmd[1])).setText(in.hasNext() ? in.next() : "");
			in.close();
		} else if (cmd[0].equals("wait")) {
			settle(Long.parseLong(cmd[1]));
		} else if (cmd[0].equals("wisepad")) {
			WisePadReader reader = WisePadReader.place(current.getApplicationContext(), cmd[1],
					cmd.length > 2 ? cmd[2] : "00:0B:" + cmd[1].substring(2, 4) + ":00:00:01");
			System.out.println("  [reader] " + reader.name + " " + reader.address + " KSN " + reader.ksn);
		} else if (cmd[0].equals("ty63250")) {
			Ty63250 reader = Ty63250.switchOn(current.getApplicationContext(), cmd.length > 1 ? cmd[1] : Ty63250.DEFAULT_ADDRESS);
			System.out.println("  [reader] " + reader.name + " " + reader.address + " KSN " + reader.serial);
		} else if (cmd[0].equals("itron")) {
			System.setProperty("reader.itron.ksn", cmd.length > 1 ? cmd[1] : CSwiper.DEFAULT_KSN);
			// Only the state extra is set. The system's own headset broadcast also carries name
			// and microphone, so a receiver reading those gets its default here.
			current.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
			PayMangerUtil util = CustomApplcation.getCustomApplcation().getPayMangerUtil();
			util.createPayManger(6);
			final PayManger itron = util.getPayManger();
			itron.addUINotifyListener(new UINotifyListener() {
				public void onUINotify(int what, Object obj) {
					System.out.println("  [reader] " + what + " " + obj);
					if (what == 6) {
						itron.doTask(100);
					}
				}
			});
			itron.getSKN();
		} else if (cmd[0].equals("card")) {
			String[] card = (cmd[1] + " " + cmd[2]).split(" ");
			Card.present(new Card(card[0], card[1], card[2].equals("chip"), card.length > 3 ? card[3] : null));
		} else if (cmd[0].equals("pick")) {
			pick(current.getWindow().getDecorView(), cmd.length > 2 ? cmd[1] + " " + cmd[2] : cmd[1]);
		} else if (cmd[0].equals("push")) {
			ShadowSettings.setCanDrawOverlays(true); // 用户已在系统设置里允许本应用显示在其他应用上层
			Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
			push.addCategory(current.getPackageName());
			push.putExtra(JPushInterface.EXTRA_MESSAGE, cmd.length > 2 ? cmd[1] + " " + cmd[2] : cmd[1]);
			current.sendBroadcast(push);
		} else if (cmd[0].equals("photo")) {
			photo(cmd.length > 1 ? (int) Long.parseLong("FF" + cmd[1], 16) : 0xFF3F51B5);
		} else if (cmd[0].equals("p27")) {
			String name = cmd.length > 1 ? cmd[1] : "P27-0001";
			Bluetooth.discoverable(current.getApplicationContext(), name, cmd.length > 2 ? cmd[2] : "00:27:00:00:00:01");
			System.out.println("  [reader] " + name);
		} else if (cmd[0].equals("me15")) {
			String name = cmd.length > 1 ? cmd[1] : "ME15-0001";
			Bluetooth.discoverable(current.getApplicationContext(), name, cmd.length > 2 ? cmd[2] : "00:15:00:00:00:01");
			System.out.println("  [reader] " + name);
		} else if (cmd[0].equals("sign")) {
			View pad = find(cmd[1]);
			if (pad instanceof ViewGroup && ((ViewGroup) pad).getChildCount() > 0) {
				pad = ((ViewGroup) pad).getChildAt(0);
			}
			long t = SystemClock.uptimeMillis();
			for (int stroke = 0; stroke < 3; stroke++) {
				float y = 100 + stroke * 60;
				// Every event uses t as both down time and event time, so each stroke takes no
				// time. A real finger's move and up events carry later event times, which code
				// measuring speed or duration would see.
				pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, y, 0));
				for (int x = 60; x <= 400; x += 20) {
					pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + (x % 40), 0));
				}
				pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 400, y, 0));
			}
		} else if (cmd[0].equals("tap")) {
			tap(cmd.length > 2 ? cmd[1] + " " + cmd[2] : cmd[1]);
		}
		settle(1000);
		show();
	}

	/** 相册和裁剪的替身：选图交回一张图片文件，裁剪把所选的图缩放到 outputX × outputY 随 "data" 交回 */
	private void photo(int color) throws Exception {
		Intent data = new Intent();
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(outside.getAction())) {
			// 相机：把拍到的照片写进 App 给的 EXTRA_OUTPUT 文件
			Bitmap shot = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
			shot.eraseColor(color);
			FileOutputStream out = new FileOutputStream(((Uri) outside.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} else if (Intent.ACTION_PICK.equals(outside.getAction())) {
			File picture = new File(current.getCacheDir(), "gallery.jpg");
			Bitmap bitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(color);
			FileOutputStream out = new FileOutputStream(picture);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			// A file: URI is handed back. Gallery apps answering ACTION_PICK on a device return a
			// content: URI from MediaStore instead.
			data.setData(Uri.fromFile(picture));
		} else {
			Bitmap picked = BitmapFactory.decodeFile(outside.getData().getPath());
			data.putExtra("data", Bitmap.createScaledBitmap(picked, outside.getIntExtra("outputX", 120),
					outside.getIntExtra("outputY", 120), true));
		}
		System.out.println("  [result] " + outside.getAction() + " -> " + (data.getData() != null ? data.getData() : "data"));
		shadowOf(current).receiveResult(outside, Activity.RESULT_OK, data);
	}

	/** 点列表里显示 text 的那一项（最上面的对话框优先） */
	private void pick(View screen, String text) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && pickIn(dialog.getWindow().getDecorView(), text)) {
			return;
		}
		for (View popup : popups()) {
			if (pickIn(popup, text)) {
				return;
			}
		}
		if (!pickIn(screen, text)) {
			throw new IllegalArgumentException("no list item " + text + " on " + current.getClass().getSimpleName());
		}
	}

	/** 正在显示的弹出窗口（PopupWindow，如开户支行的下拉列表），最上面的在前 */
	private List<View> popups() throws Exception {
		java.lang.reflect.Field field = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("mViews");
		field.setAccessible(true);
		Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
		List<View> found = new ArrayList<View>();
		for (Object root : new ArrayList<Object>((List<?>) field.get(global))) {
			View view = (View) root;
			if (view.getClass().getName().contains("PopupDecorView") && view.isShown()) {
				found.add(0, view);
			}
		}
		return found;
	}

	private boolean pickIn(View view, String text) {
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				if (shows(list.getChildAt(i), text)) {
					int position = list.getFirstVisiblePosition() + i;
					list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
					return true;
				}
			}
			// 滚出屏幕的项（如省份列表下面的省）
			for (int position = 0; list.getAdapter() != null && position < list.getCount(); position++) {
				View item = list.getAdapter().getView(position, null, (ViewGroup) list);
				if (shows(item, text)) {
					list.performItemClick(item, position, list.getItemIdAtPosition(position));
					return true;
				}
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (pickIn(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** 在当前屏幕（最上面的对话框优先）里按 id 名找控件 */
	private View find(String name) {
		// 代码里 setId 给的数字 id（如金额键盘的键）直接用数字
		int id = name.matches("\\d+") ? Integer.parseInt(name) : current.getResources().getIdentifier(name, "id", current.getPackageName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
			return dialog.findViewById(id);
		}
		View view = current.findViewById(id);
		if (view == null) {
			throw new IllegalArgumentException("no view " + name + " on " + current.getClass().getSimpleName());
		}
		return view;
	}

	private void open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// 像系统一样：被盖住的界面先 onPause，新界面显示后再 onStop
		Activity below = current;
		if (below != null) {
			controllers.get(below).pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		current = controller.get();
		controllers.put(current, controller);
		// Intent flags and launch modes are not applied, so each start pushes a new instance.
		// Android could instead reuse an existing activity or clear the ones above it, for example
		// with FLAG_ACTIVITY_CLEAR_TOP or singleTask.
		stack.add(current);
		if (below != null) {
			controllers.get(below).stop();
		}
	}

	/** 让主线程消息循环和后台的网络请求走完，跟随新打开的 Activity */
	private void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				open(next);
				end = Math.max(end, System.currentTimeMillis() + 500);
			} else if (next != null) {
				// An intent without a component is neither resolved nor opened here; it is only
				// kept so that photo can answer it. On a device the system would start the
				// matching app, or throw ActivityNotFoundException if none matches.
				outside = next;
				System.out.println("  [opens] " + next.getAction() + (next.getData() != null ? " " + next.getData() : ""));
			}
			while (current.isFinishing() && stack.size() > 1) {
				// The finished activity is only dropped from the stack. It gets no onPause, onStop
				// or onDestroy, which the system would deliver to it.
				Activity done = stack.remove(stack.size() - 1);
				current = stack.get(stack.size() - 1);
				controllers.get(current).restart();
				// 像系统一样把结束界面设置的结果交回下面的界面（onActivityResult），再回到前台
				if (shadowOf(done).getResultCode() != Activity.RESULT_CANCELED) {
					// Only a result other than RESULT_CANCELED is passed down. Android also calls
					// onActivityResult with RESULT_CANCELED when an activity that was started for
					// a result finishes without setting one.
					shadowOf(current).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
							shadowOf(done).getResultIntent());
				}
				// 回到前台的界面重新可见（系统 handleResumeActivity 的 makeVisible），停止时它被设为不可见
				controllers.get(current).resume().visible();
			}
			Thread.sleep(20);
		}
	}

	private void show() throws Exception {
		System.out.println("== " + current.getClass().getSimpleName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  [dialog]");
			print(dialog.getWindow().getDecorView(), "    ");
		}
		for (View popup : popups()) {
			System.out.println("  [popup]");
			print(popup, "    ");
		}
		print(current.getWindow().getDecorView(), "  ");
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
		}
	}

	private void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE || besideScreen(view)) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String name = (view.getId() >>> 24) == 0x7f ? nameOf(view) : "";
			String shown = text.getText().toString();
			if (shown.isEmpty() && text.getHint() != null) {
				shown = "(" + text.getHint() + ")";
			}
			if (!shown.isEmpty()) {
				System.out.println(indent + (name.isEmpty() ? "" : name + ": ") + shown);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}

	private String nameOf(View view) {
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** 控件被横向滚出了屏幕（如月份条两边的月份），看不见 */
	private static boolean besideScreen(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return view.getWidth() > 0 && (at[0] + view.getWidth() <= 0 || at[0] >= view.getRootView().getWidth());
	}

	/** 点显示 text 的控件（最上面的对话框优先） */
	private void tap(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog != null && dialog.isShowing() ? withText(dialog.getWindow().getDecorView(), text) : null;
		if (view == null) {
			view = withText(current.getWindow().getDecorView(), text);
		}
		if (view == null) {
			throw new IllegalArgumentException("no text " + text + " on " + current.getClass().getSimpleName());
		}
		// performClick runs the click listener even when the view is disabled, which a finger's
		// tap would not; unlike the click step, isEnabled is not checked before tapping.
		view.performClick();
	}

	private static View withText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && view.isClickable() && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = withText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
