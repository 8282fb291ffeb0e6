/*
 * Builds a dialog from a fixed layout. Title, message, loading rows and buttons start hidden, and
 * each setter reveals its part and returns this for chaining. Button setters wrap the caller's
 * listener so the dialog dismisses after it runs; updateButtons then recomputes the button row,
 * divider and backgrounds from which buttons are visible. The loading setters turn on loadingMode
 * and a different background, and onStart reads that flag to size the window: wrap-content when
 * loading, otherwise 4/5 of the screen width, with the area behind dimmed.
 */
package com.fenvitia.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvitia.android.library_master.R;

/**
 * 自定义对话框（布局 dialog_custom_layout，样式 dialog_custom_style）。
 * <p>
 * 标题、消息、按钮只有设置过才显示。按钮点击时先执行传入的监听（可为 null），再关闭对话框。
 * 只设置一个按钮时该按钮占满整行。
 */
public class CustomDialog extends Dialog {

	private TextView titleView;
	private View lineTitleView;
	private LinearLayout messageGroup;
	private TextView messageView;
	private View horizontalLoadGroup;
	private TextView horizontalLoadingView;
	private View verticalLoadGroup;
	private TextView verticalLoadingView;
	private View lineButtonView;
	private View btnGroup;
	private TextView cancelView;
	private View lineView;
	private TextView okView;

	/**
	 * Set by either loading setter and never cleared; onStart uses it to choose the window size.
	 */
	private boolean loadingMode;

	public CustomDialog(Context context) {
		this(context, R.style.dialog_custom_style);
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);
		// Must come before setContentView, because requesting a window feature after content has
		// been added throws AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_custom_layout);
		titleView = (TextView) findViewById(R.id.title);
		lineTitleView = findViewById(R.id.line_t_view);
		messageGroup = (LinearLayout) findViewById(R.id.messageGroup);
		messageView = (TextView) findViewById(R.id.message);
		horizontalLoadGroup = findViewById(R.id.horizontal_loadGroup);
		horizontalLoadingView = (TextView) findViewById(R.id.loading);
		verticalLoadGroup = findViewById(R.id.vertical_loadGroup);
		verticalLoadingView = (TextView) findViewById(R.id.Verticalloading);
		lineButtonView = findViewById(R.id.line_b_view);
		btnGroup = findViewById(R.id.btnGroup);
		cancelView = (TextView) findViewById(R.id.tv_cancel);
		lineView = findViewById(R.id.line_view);
		okView = (TextView) findViewById(R.id.tv_ok);

		// Hiding every part here makes visibility depend only on the setters; the message group
		// itself keeps the visibility the layout gives it.
		titleView.setVisibility(View.GONE);
		lineTitleView.setVisibility(View.GONE);
		messageView.setVisibility(View.GONE);
		horizontalLoadGroup.setVisibility(View.GONE);
		verticalLoadGroup.setVisibility(View.GONE);
		lineButtonView.setVisibility(View.GONE);
		btnGroup.setVisibility(View.GONE);
		cancelView.setVisibility(View.GONE);
		lineView.setVisibility(View.GONE);
		okView.setVisibility(View.GONE);
		// Touching outside does not close the dialog; cancelling with the back key keeps the
		// Dialog default.
		setCanceledOnTouchOutside(false);
	}

	/**
	 * 设置标题（Dialog.setTitle 没有返回值，所以用这个名字）
	 */
	public CustomDialog setTitles(String title) {
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);
		lineTitleView.setVisibility(View.VISIBLE);
		return this;
	}

	@Override
	public void setTitle(CharSequence title) {
		// super.setTitle still sets the window's own title; the text is then copied into the
		// custom title view, which also shows the title and its divider.
		super.setTitle(title);
		// A null title sets empty text but still shows the title row.
		setTitles(title == null ? null : title.toString());
	}

	@Override
	public void setTitle(int titleId) {
		// getText keeps any styling from the resource; setTitle flattens it with toString.
		setTitle(getContext().getText(titleId));
	}

	/**
	 * @return 标题文字（没有设置时为 ""）
	 */
	public String getTitleText() {
		return titleView.getText().toString();
	}

	/**
	 * 设置消息
	 */
	public CustomDialog setMessage(String message) {
		messageView.setText(message);
		messageView.setVisibility(View.VISIBLE);
		return this;
	}

	public CustomDialog setMessage(int messageId) {
		return setMessage(getContext().getString(messageId));
	}

	/**
	 * @return 消息文字（没有设置时为 ""）
	 */
	public String getMessageText() {
		return messageView.getText().toString();
	}

	/**
	 * 在消息下面加入一个自定义 View
	 */
	public CustomDialog setView(View view) {
		if (view != null) {
			// A view that already has a parent is detached first, because adding a child that
			// already has a parent throws IllegalStateException.
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
			// Each call appends another view and keeps the earlier ones, so repeated calls stack
			// views below the message.
			messageGroup.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return this;
	}

	/**
	 * 右边（确定）按钮：执行 listener（可为 null）后关闭对话框
	 */
	public CustomDialog setPositiveButton(String text, View.OnClickListener listener) {
		setButton(okView, text, listener);
		return this;
	}

	public CustomDialog setPositiveButton(int textId, View.OnClickListener listener) {
		return setPositiveButton(getContext().getString(textId), listener);
	}

	/**
	 * 左边（取消）按钮：执行 listener（可为 null）后关闭对话框
	 */
	public CustomDialog setNegativeButton(String text, View.OnClickListener listener) {
		setButton(cancelView, text, listener);
		return this;
	}

	public CustomDialog setNegativeButton(int textId, View.OnClickListener listener) {
		return setNegativeButton(getContext().getString(textId), listener);
	}

	private void setButton(TextView button, String text, final View.OnClickListener listener) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		// The wrapper replaces any listener set on this button before; dismiss runs after the
		// caller's listener, so that listener still sees the dialog showing.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				dismiss();
			}
		});
		// Refreshed on every button change, because the row layout depends on whether one or both
		// buttons are shown.
		updateButtons();
	}

	private void updateButtons() {
		boolean ok = okView.getVisibility() == View.VISIBLE;
		boolean cancel = cancelView.getVisibility() == View.VISIBLE;
		btnGroup.setVisibility(ok || cancel ? View.VISIBLE : View.GONE);
		lineButtonView.setVisibility(ok || cancel ? View.VISIBLE : View.GONE);
		// With both buttons, the divider is shown and they get left and right drawables; a single
		// button gets the full-row drawable.
		lineView.setVisibility(ok && cancel ? View.VISIBLE : View.GONE);
		if (ok && cancel) {
			cancelView.setBackgroundResource(R.drawable.dialog_btn_select_left_bg);
			okView.setBackgroundResource(R.drawable.dialog_btn_select_right_bg);
		} else if (ok) {
			okView.setBackgroundResource(R.drawable.dialog_btn_select_bg);
		} else if (cancel) {
			cancelView.setBackgroundResource(R.drawable.dialog_btn_select_bg);
		}
	}

	/**
	 * 右边（确定）按钮
	 */
	public TextView getPositiveButton() {
		return okView;
	}

	/**
	 * 左边（取消）按钮
	 */
	public TextView getNegativeButton() {
		return cancelView;
	}

	/**
	 * 显示为横向加载框（转圈 + 文字）
	 */
	public CustomDialog setHorizontalLoading(String text) {
		loadingMode = true;
		horizontalLoadingView.setText(text);
		horizontalLoadGroup.setVisibility(View.VISIBLE);
		verticalLoadGroup.setVisibility(View.GONE);
		setLoadingBackground();
		return this;
	}

	/**
	 * 显示为纵向加载框（转圈在上，文字在下）
	 */
	public CustomDialog setVerticalLoading(String text) {
		loadingMode = true;
		verticalLoadingView.setText(text);
		verticalLoadGroup.setVisibility(View.VISIBLE);
		horizontalLoadGroup.setVisibility(View.GONE);
		setLoadingBackground();
		return this;
	}

	private void setLoadingBackground() {
		// The loading background is set on the message group's parent view; if that parent is
		// null, nothing changes.
		View root = (View) messageGroup.getParent();
		if (root != null) {
			root.setBackgroundResource(R.drawable.dialog_progress_bg);
		}
	}

	/**
	 * 修改加载框的文字
	 */
	public CustomDialog setLoadingText(String text) {
		// Both loading labels are updated, so the text is correct whichever style is shown now or
		// later.
		horizontalLoadingView.setText(text);
		verticalLoadingView.setText(text);
		return this;
	}

	/**
	 * @return 加载框的文字
	 */
	public String getLoadingText() {
		// The vertical label is read only when its group is visible; otherwise the horizontal
		// label is read, even if no loading style was set.
		TextView view = verticalLoadGroup.getVisibility() == View.VISIBLE ? verticalLoadingView : horizontalLoadingView;
		return view.getText().toString();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The layout is set in onStart, so each time the dialog is shown it is applied again to
		// its window.
		Window window = getWindow();
		if (window != null) {
			if (loadingMode) {
				window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			} else {
				int width = getContext().getResources().getDisplayMetrics().widthPixels;
				// Example: on a screen 1080 pixels wide, the dialog is 864 pixels wide (1080*4/5).
				window.setLayout(width * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			WindowManager.LayoutParams lp = window.getAttributes();
			// dimAmount is on a 0 to 1 scale; 0.5 sets how dark the area behind the dialog is
			// drawn.
			lp.dimAmount = 0.5f;
			window.setAttributes(lp);
		}
	}
}
