/*
 * Template base for screens. onCreate fixes the setup order, and subclasses supply the layout id,
 * widget setup and click wiring through abstract hooks. Shared helpers keep per-activity state:
 * one reused Toast and a lazily created progress dialog. Navigation goes through ScreenSwitch.
 * onDestroy dismisses the progress dialog so a showing dialog does not outlive the window, and
 * finish replaces the exit transition with the push_right_in/push_right_out animations.
 */
package com.fenvitia.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvitia.android.dialog.CustomDialog;
import com.fenvitia.android.dialog.DialogUtil;
import com.fenvitia.android.library_master.R;
import com.fenvitia.android.util.ScreenSwitch;

/**
 * 所有界面的基类。
 * <p>
 * onCreate 的顺序：去标题栏 → mContext → bundle（Intent 的 extras，没有时为空 Bundle）→
 * setContentView(getLayoutId())（只调用一次）→ initWidget() → eventOnClick()。
 * sendHttpRequest 由子类自己调用，基类从不调用。
 */
public abstract class ABBaseActivity extends FragmentActivity {

	/** 当前 Activity 本身 */
	protected Activity mContext;
	/** 启动本界面时传入的 extras，只取一次，子类可以修改后再转发 */
	protected Bundle bundle;
	/** 等待框，showProgressDialog 时才创建，之后重复使用 */
	protected CustomDialog progressDialog;

	/**
	 * One Toast is reused across calls, so repeated showToast calls replace its text instead of
	 * queuing several toasts.
	 */
	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before content is set, or Android throws; this is why it
		// comes before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去标题栏
		mContext = this;
		// getExtras may return null; replacing it with an empty Bundle lets subclasses read and
		// put values without null checks.
		bundle = getIntent() != null ? getIntent().getExtras() : null;
		if (bundle == null) {
			bundle = new Bundle();
		}
		// The layout is set before initWidget, so getViewById calls inside initWidget find the
		// inflated views.
		setContentView(getLayoutId());
		initWidget(); // 初始化控件
		eventOnClick(); // 控件事件
	}

	/**
	 * @return 界面布局 id
	 */
	protected abstract int getLayoutId();

	/**
	 * 初始化控件
	 */
	protected abstract void initWidget();

	/**
	 * 设置控件事件
	 */
	protected abstract void eventOnClick();

	/**
	 * 联网请求，默认什么都不做；子类按需覆盖并自己调用
	 * 
	 * @param tag
	 *            请求标签
	 */
	protected void sendHttpRequest(int tag) {
	}

	// -------------------------------- 公用方法----------------------------------//

	/**
	 * 根据控件ID获取控件对象
	 * 
	 * @param id
	 *            控件id
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getViewById(int id) {
		// Unchecked cast: the caller's target type decides T, so a wrong type shows up as a
		// ClassCastException at the caller's assignment, not here.
		return (T) findViewById(id);
	}

	/**
	 * 给 TextView 设置文字
	 * 
	 * @param viewId
	 *            TextView 的 id
	 * @param text
	 *            文字
	 */
	public void setText(int viewId, String text) {
		TextView textView = getViewById(viewId);
		if (textView != null) {
			textView.setText(text);
		}
	}

	/**
	 * 弹出Toast消息（可在任意线程调用）
	 * 
	 * @param text
	 */
	public void showToast(final String text) {
		// Posted to the UI thread because a Toast must be created and shown there.
		runOnUiThread(new Runnable() {
			public void run() {
				if (mToast == null) {
					// The application Context is used so the Toast holds no reference to this
					// Activity.
					mToast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
				} else {
					mToast.setText(text);
					mToast.setDuration(Toast.LENGTH_SHORT);
				}
				mToast.show();
			}
		});
	}

	/**
	 * 关闭Toast消息
	 */
	public void cancelToast() {
		// Cancels the current toast if one was ever created; mToast stays non-null, so the next
		// showToast reuses it.
		if (mToast != null) {
			mToast.cancel();
		}
	}

	/**
	 * 通过Class跳转界面
	 * 
	 * @param descClass
	 */
	public void goActivity(Class<?> descClass) {
		goActivity(descClass, null);
	}

	/**
	 * 通过Class跳转界面（startActivityForResult，结果回到 onActivityResult）；descClass 为 null 时不跳转
	 * 
	 * @param descClass
	 * @param bundle
	 */
	public void goActivity(Class<?> descClass, Bundle bundle) {
		if (descClass == null) {
			return;
		}
		// The one-argument overload reaches this line with a null bundle, which is forwarded
		// unchanged.
		ScreenSwitch.switchActivity(this, descClass, bundle);
	}

	/**
	 * 显示进度框
	 */
	public void showProgressDialog() {
		// The dialog is created once with the default text. Later calls reset it to the default,
		// because an earlier showProgressDialog(text) may have changed it.
		if (progressDialog == null) {
			progressDialog = DialogUtil.getHorizontalProgressDialog(mContext);
		} else {
			progressDialog.setLoadingText(getString(R.string.loading));
		}
		// show is skipped while the Activity is finishing, since showing a dialog on a finishing
		// window can throw.
		if (!isFinishing()) {
			progressDialog.show();
		}
	}

	/**
	 * 显示进度框
	 * 
	 * @param text
	 *            进度框内容
	 */
	public void showProgressDialog(String text) {
		// Same reuse pattern as the no-argument version, except that the caller's text replaces
		// whatever was shown last.
		if (progressDialog == null) {
			progressDialog = DialogUtil.getHorizontalProgressDialog(mContext, text);
		} else {
			progressDialog.setLoadingText(text);
		}
		if (!isFinishing()) {
			progressDialog.show();
		}
	}

	/**
	 * 取消显示进度框（没有显示时什么都不做）
	 */
	public void dismissProgressDialog() {
		// The isShowing check means onDestroy and callers can invoke this any number of times
		// without touching an unshown dialog.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Applied right after super.finish so it replaces the default exit animation.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onDestroy() {
		// 避免窗口泄漏
		dismissProgressDialog();
		super.onDestroy();
	}
}
