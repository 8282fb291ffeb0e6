/*
 * Adds a clear icon in the right compound-drawable slot, shown only while the field has focus and
 * holds text. A touch released over the icon empties the text. Focus changes and text changes both
 * recompute visibility through updateClearIcon. Visibility is detected by comparing the right slot
 * with the stored drawable.
 */
package com.fenvitia.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.fenvitia.android.library_master.R;

/**
 * 带清除按钮的输入框：有焦点且有内容时右边显示清除图标（lib_view_search_clear，或 XML 中的
 * drawableRight），点击图标清空内容。
 */
public class ClearEditText extends EditText {

	private Drawable mClearDrawable;
	private boolean hasFocus;

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Index 2 is the right slot in the left, top, right, bottom array. A drawableRight given
		// in XML takes the place of the default icon.
		Drawable right = getCompoundDrawables()[2];
		if (right == null) {
			right = getResources().getDrawable(R.drawable.lib_view_search_clear);
		}
		mClearDrawable = right;
		// Drawables passed to setCompoundDrawables need bounds, so an icon with empty bounds gets
		// its intrinsic size.
		if (mClearDrawable.getBounds().isEmpty()) {
			mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
		}
		hasFocus = hasFocus();
		updateClearIcon();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && isClearIconVisible()) {
			int width = mClearDrawable.getBounds().width();
			int right = getWidth() - getPaddingRight();
			// The hit area runs from the icon's left edge to the view's right edge, so the right
			// padding also counts as part of the icon. Example: with width 300, right padding 10
			// and a 40px icon, any x between 250 and 300 clears the text.
			boolean touchable = event.getX() > right - width && event.getX() < getWidth();
			if (touchable) {
				setText("");
			}
		}
		// The event is still handed to EditText after clearing, so its normal touch handling runs
		// as well.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		hasFocus = focused;
		updateClearIcon();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// 父类构造方法中也会调用，此时还没初始化
		if (mClearDrawable != null) {
			updateClearIcon();
		}
	}

	private void updateClearIcon() {
		setClearIconVisible(hasFocus && getText() != null && getText().length() > 0);
	}

	/**
	 * 显示或隐藏清除图标
	 */
	public void setClearIconVisible(boolean visible) {
		Drawable[] drawables = getCompoundDrawables();
		Drawable right = visible ? mClearDrawable : null;
		// Drawables are only replaced when the visibility actually changes, which avoids a
		// needless relayout and redraw on every keystroke.
		if (drawables[2] != right) {
			setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
		}
	}

	/**
	 * @return 清除图标是否显示
	 */
	public boolean isClearIconVisible() {
		return mClearDrawable != null && getCompoundDrawables()[2] == mClearDrawable;
	}
}
