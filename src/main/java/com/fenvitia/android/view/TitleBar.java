/*
 * A three-part title bar inflated from a layout, whose back, title and right TextViews are
 * configured from XML attributes and later through setters. The bar itself receives clicks on both
 * side buttons and forwards them to the registered listener. When no left listener is set, the
 * back button instead finishes the hosting Activity, which is found by unwrapping the Context
 * chain. The right button's visibility defaults to whether any right text or image was given,
 * unless showRight is set explicitly.
 */
package com.fenvitia.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvitia.android.library_master.R;

/**
 * 标题栏（布局 view_titlebar）：左边返回按钮 tv_back，中间标题 tv_title，右边按钮 tv_right。
 * <p>
 * XML 属性（styleable TitleBar）：showLeft（默认 true）、showRight（默认：给了 rightTitle 或
 * rightDrawable 时 true，否则 false）、centreTitle、leftTitle、rightTitle、leftDrawable（默认返回箭头）、
 * rightDrawable。
 * <p>
 * 左边按钮没有设置监听时，点击关闭所在的 Activity。
 */
public class TitleBar extends RelativeLayout implements View.OnClickListener {

	/**
	 * 左边按钮点击
	 */
	public interface LeftBtnOnClickListener {
		void onLeftClick(View v);
	}

	/**
	 * 右边按钮点击
	 */
	public interface RightBtnOnClickListener {
		void onRightClick(View v);
	}

	private TextView tv_back;
	private TextView tv_title;
	private TextView tv_right;

	private LeftBtnOnClickListener leftListener;
	private RightBtnOnClickListener rightListener;

	public TitleBar(Context context) {
		this(context, null);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attaches the inflated children directly to this RelativeLayout, so the lookups below
		// find them among its own children.
		LayoutInflater.from(context).inflate(R.layout.view_titlebar, this, true);
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_right = (TextView) findViewById(R.id.tv_right);
		// A background from XML or a style takes precedence. The default colour is applied only
		// when no background was set.
		if (getBackground() == null) {
			setBackgroundResource(R.color.titlebar_bg_color);
		}

		boolean showLeft = true;
		boolean showRight = false;
		String centreTitle = null;
		String leftTitle = null;
		String rightTitle = null;
		Drawable leftDrawable = null;
		Drawable rightDrawable = null;
		// Records whether showRight was written, because getBoolean alone cannot tell an explicit
		// false from a missing attribute.
		boolean hasShowRight = false;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
			try {
				showLeft = a.getBoolean(R.styleable.TitleBar_showLeft, true);
				hasShowRight = a.hasValue(R.styleable.TitleBar_showRight);
				showRight = a.getBoolean(R.styleable.TitleBar_showRight, false);
				centreTitle = a.getString(R.styleable.TitleBar_centreTitle);
				leftTitle = a.getString(R.styleable.TitleBar_leftTitle);
				rightTitle = a.getString(R.styleable.TitleBar_rightTitle);
				leftDrawable = a.getDrawable(R.styleable.TitleBar_leftDrawable);
				rightDrawable = a.getDrawable(R.styleable.TitleBar_rightDrawable);
			} finally {
				a.recycle();
			}
		}
		// Example: rightTitle set without showRight shows the button, while showRight="false"
		// hides it even when a title is given.
		if (!hasShowRight) {
			showRight = rightTitle != null || rightDrawable != null;
		}

		tv_title.setText(centreTitle);
		tv_back.setText(leftTitle);
		if (leftDrawable != null) {
			// Without an XML drawable, the drawable set in the layout stays in place.
			tv_back.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
		}
		tv_right.setText(rightTitle);
		if (rightDrawable != null) {
			tv_right.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
		}
		// INVISIBLE rather than GONE keeps the hidden button's space in the layout.
		tv_back.setVisibility(showLeft ? View.VISIBLE : View.INVISIBLE);
		tv_right.setVisibility(showRight ? View.VISIBLE : View.INVISIBLE);

		// The bar is the single listener for both buttons, and onClick tells them apart by
		// comparing the views.
		tv_back.setOnClickListener(this);
		tv_right.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == tv_back) {
			if (leftListener != null) {
				leftListener.onLeftClick(v);
			} else {
				// With no left listener set, the default back behaviour closes the hosting
				// Activity.
				Activity activity = findActivity(getContext());
				if (activity != null) {
					activity.finish();
				}
			}
		} else if (v == tv_right) {
			if (rightListener != null) {
				rightListener.onRightClick(v);
			}
		}
	}

	/**
	 * Walks through ContextWrapper base contexts, since a view's context can be a wrapper around
	 * the Activity. It returns null at the first context that is not a wrapper, or at a wrapper
	 * whose base is itself, which would otherwise loop forever.
	 */
	private static Activity findActivity(Context context) {
		while (context != null) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			if (!(context instanceof ContextWrapper)) {
				return null;
			}
			Context base = ((ContextWrapper) context).getBaseContext();
			if (base == context) {
				return null;
			}
			context = base;
		}
		return null;
	}

	/**
	 * 左边按钮点击（设置后不再自动关闭 Activity；null 恢复默认）
	 */
	public void setLeftOnClickListener(LeftBtnOnClickListener listener) {
		this.leftListener = listener;
	}

	/**
	 * 右边按钮点击
	 */
	public void setRightOnClickListener(RightBtnOnClickListener listener) {
		this.rightListener = listener;
	}

	/**
	 * 右边按钮图片（不改变是否显示）
	 */
	public void setRightResource(int resId) {
		// Passing 0 for the other three slots clears them, so any left, top or bottom drawable on
		// this view is removed.
		tv_right.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
	}

	/**
	 * 左边按钮图片
	 */
	public void setLeftResource(int resId) {
		// Like setRightResource, this also clears the top, right and bottom drawables of the back
		// view.
		tv_back.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}

	/**
	 * @param visibility
	 *            View.VISIBLE / INVISIBLE / GONE
	 */
	public void setShowRight(int visibility) {
		tv_right.setVisibility(visibility);
	}

	/**
	 * @param visibility
	 *            View.VISIBLE / INVISIBLE / GONE
	 */
	public void setShowLeft(int visibility) {
		tv_back.setVisibility(visibility);
	}

	public void setCentreTitle(CharSequence title) {
		tv_title.setText(title);
	}

	public void setCentreTitle(int resId) {
		tv_title.setText(resId);
	}

	public void setLeftTitle(CharSequence title) {
		tv_back.setText(title);
	}

	public void setRightTitle(CharSequence title) {
		tv_right.setText(title);
	}

	public TextView getLeftView() {
		return tv_back;
	}

	public TextView getTitleView() {
		return tv_title;
	}

	public TextView getRightView() {
		return tv_right;
	}
}
