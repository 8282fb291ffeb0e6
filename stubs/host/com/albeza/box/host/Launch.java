/*
 * 启动器（宿主部分，替代真机的桌面）：在本机启动后台替身，然后在 Robolectric 里按清单声明的
 * LAUNCHER 启动应用，跑主线程消息循环走过闪屏，打印屏幕上显示的内容（Activity 和可见文字）。
 * 它不创建任何应用类。系统属性 steps 里可以给出用户操作，用分号隔开：
 *   type <控件id名> <文字>   在输入框里输入
 *   click <控件id名>         点击控件
 *   back                     按返回键
 *   wait <毫秒>              让时间走过
 *   show                     打印当前屏幕
 */
package com.albeza.box.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.albeza.box.stub.Backend;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
	private final List<Activity> stack = new ArrayList<Activity>();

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
			find(cmd[1]).performClick();
		} else if (cmd[0].equals("back")) {
			KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			if (!current.onKeyDown(KeyEvent.KEYCODE_BACK, down)) {
				current.onBackPressed();
			}
		} else if (cmd[0].equals("wait")) {
			settle(Long.parseLong(cmd[1]));
		}
		settle(1000);
		show();
	}

	/** 在当前屏幕（最上面的对话框优先）里按 id 名找控件 */
	private View find(String name) {
		int id = current.getResources().getIdentifier(name, "id", current.getPackageName());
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
		current = Robolectric.buildActivity(type, intent).setup().get();
		stack.add(current);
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
			}
			while (current.isFinishing() && stack.size() > 1) {
				stack.remove(stack.size() - 1);
				current = stack.get(stack.size() - 1);
			}
			Thread.sleep(20);
		}
	}

	private void show() {
		System.out.println("== " + current.getClass().getSimpleName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  [dialog]");
			print(dialog.getWindow().getDecorView(), "    ");
		}
		print(current.getWindow().getDecorView(), "  ");
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
		}
	}

	private void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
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
}
