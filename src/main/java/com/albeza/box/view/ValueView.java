package com.albeza.box.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 设置列表项：图标、名称、值、箭头（R.styleable.ValueView）
 */
public class ValueView extends LinearLayout {

	public ValueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// pending: The "me" tab and its pages
	}

	/**
	 * 设置右侧的值
	 */
	public void setTextValue(String value) {
		// pending: The "me" tab and its pages
	}
}
