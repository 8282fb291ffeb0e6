/*
 * Template base for fragments. onCreateView inflates the subclass layout once and caches it in
 * rootView; initWidget and eventOnClick run only on that first inflation, so later view
 * recreations return the same tree. The helpers depend on mContext, the host Activity captured in
 * onAttach or, as a fallback, in onCreateView, and they return early without it. Toasts go through
 * one reused instance posted to the main looper, and the progress dialog is created lazily,
 * reused, and dismissed in onDestroy.
 */
package com.fenvitia.android.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvitia.android.dialog.CustomDialog;
import com.fenvitia.android.dialog.DialogUtil;
import com.fenvitia.android.library_master.R;
import com.fenvitia.android.util.ScreenSwitch;

/**
 * 所有 Fragment 的基类。
 * <p>
 * onAttach 设置 mContext（宿主 Activity）；onCreateView 加载 getLayoutId()，保存根布局，
 * 再依次调用 initWidget()、eventOnClick()。根布局只创建一次，之后重复使用。
 */
public abstract class ABBaseFragment extends Fragment {

	/** 宿主 Activity */
	protected Activity mContext;
	/** 等待框，showProgressDialog 时创建，之后重复使用 */
	protected CustomDialog progressDialog;
	/** 根布局 */
	protected View rootView;

	/**
	 * One Toast per fragment; replacing its text keeps rapid calls from stacking toasts.
	 */
	private Toast mToast;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// getActivity is preferred; the instanceof branch covers a host Context that is an
		// Activity while getActivity is still null. mContext is not cleared later, so the helpers
		// keep using it.
		Activity activity = getActivity();
		if (activity != null) {
			mContext = activity;
		} else if (context instanceof Activity) {
			mContext = (Activity) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Fallback for when onAttach left mContext null.
		if (mContext == null) {
			mContext = getActivity();
		}
		// When the view is recreated, the cached tree may still have its old parent. Detaching it
		// first avoids the framework's "child already has a parent" error when it is added again.
		// initWidget and eventOnClick are not rerun on this path.
		if (rootView != null) {
			// 已经初始化过，直接复用
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			return rootView;
		}
		// attachToRoot is false because the framework adds the returned view to container itself.
		rootView = inflater.inflate(getLayoutId(), container, false);
		// rootView is assigned before initWidget, so getViewById works inside it even though
		// getView() is still null at that point.
		initWidget();
		eventOnClick();
		return rootView;
	}

	/**
	 * @return 布局 id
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
	 */
	protected void sendHttpRequest(int tag) {
	}

	// -------------------------------- 公用方法----------------------------------//

	/**
	 * 在根布局中根据控件ID获取控件对象（initWidget 中即可使用）
	 * 
	 * @param id
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getViewById(int id) {
		// Falls back to getView. When both are null, before the first onCreateView, this returns
		// null instead of throwing.
		View root = rootView != null ? rootView : getView();
		if (root == null) {
			return null;
		}
		return (T) root.findViewById(id);
	}

	/**
	 * 给 TextView 设置文字
	 */
	public void setText(int viewId, String text) {
		TextView textView = getViewById(viewId);
		if (textView != null) {
			textView.setText(text);
		}
	}

	/**
	 * 弹出Toast消息（可在任意线程、Fragment 离开之后调用）
	 * 
	 * @param text
	 */
	public void showToast(final String text) {
		// mContext is needed only for its application Context; capturing that instead of the
		// Activity keeps the posted runnable from holding the Activity.
		if (mContext == null) {
			return;
		}
		final Context appContext = mContext.getApplicationContext();
		// A main-looper Handler is used because Fragment has no runOnUiThread and the fragment may
		// already be detached.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mToast == null) {
					mToast = Toast.makeText(appContext, text, Toast.LENGTH_SHORT);
				} else {
					mToast.setText(text);
					mToast.setDuration(Toast.LENGTH_SHORT);
				}
				mToast.show();
			}
		});
	}

	/**
	 * 通过Class跳转界面
	 */
	public void goActivity(Class<?> descClass) {
		goActivity(descClass, null);
	}

	/**
	 * 通过Class跳转界面（由宿主 Activity startActivityForResult）；descClass 为 null 时不跳转
	 */
	public void goActivity(Class<?> descClass, Bundle bundle) {
		// getActivity is null once the fragment is detached, so the cached mContext is used
		// instead.
		Activity activity = getActivity() != null ? getActivity() : mContext;
		if (descClass == null || activity == null) {
			return;
		}
		ScreenSwitch.switchActivity(activity, descClass, bundle);
	}

	/**
	 * 显示进度框
	 */
	public void showProgressDialog() {
		// Without a host Activity there is no window for the dialog, so nothing happens.
		if (mContext == null) {
			return;
		}
		if (progressDialog == null) {
			progressDialog = DialogUtil.getHorizontalProgressDialog(mContext);
		} else {
			progressDialog.setLoadingText(mContext.getString(R.string.loading));
		}
		// Checks the host's finishing state, since the dialog belongs to the host Activity's
		// window.
		if (!mContext.isFinishing()) {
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
		if (mContext == null) {
			return;
		}
		if (progressDialog == null) {
			progressDialog = DialogUtil.getHorizontalProgressDialog(mContext, text);
		} else {
			progressDialog.setLoadingText(text);
		}
		if (!mContext.isFinishing()) {
			progressDialog.show();
		}
	}

	/**
	 * 取消显示进度框（没有显示时什么都不做）
	 */
	public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		// Dismissal happens in onDestroy rather than onDestroyView, so the dialog stays up across
		// view recreation while the fragment itself lives.
		dismissProgressDialog();
		super.onDestroy();
	}
}
