/*
 * Inflates a fixed row layout into itself and fills its key, value, icon and arrow from the
 * ValueView XML attributes once, in the constructor. After that only the value text can change,
 * through setTextValue.
 */
package com.albeza.box.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albeza.box.app.cjkxfb.R;

/**
 * 设置列表项：图标、名称、值、箭头（R.styleable.ValueView）
 * <p>
 * keyText 名称，img_icon 左边图标（不给时隐藏），valueText 右侧的值，showValueText 是否显示值（默认显示），
 * showValueIma 是否显示右边箭头（默认显示）。
 */
public class ValueView extends LinearLayout {

	private TextView tv_value;

	public ValueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clickable so the whole row receives clicks and pressed state, not only its children.
		setClickable(true);
		// attachToRoot true makes the layout's views children of this LinearLayout, so the
		// findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.value_item_layout, this, true);
		ImageView iv_icon = (ImageView) findViewById(R.id.iv_icon);
		TextView tv_key = (TextView) findViewById(R.id.tv_key);
		tv_value = (TextView) findViewById(R.id.tv_value);
		ImageView iv_value = (ImageView) findViewById(R.id.iv_value);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ValueView);
		tv_key.setText(a.getString(R.styleable.ValueView_keyText));
		tv_value.setText(a.getString(R.styleable.ValueView_valueText));
		int icon = a.getResourceId(R.styleable.ValueView_img_icon, 0);
		if (icon != 0) {
			iv_icon.setImageResource(icon);
		} else {
			iv_icon.setVisibility(View.GONE);
		}
		tv_value.setVisibility(a.getBoolean(R.styleable.ValueView_showValueText, true) ? View.VISIBLE : View.GONE);
		iv_value.setVisibility(a.getBoolean(R.styleable.ValueView_showValueIma, true) ? View.VISIBLE : View.GONE);
		// Recycled only after every attribute has been read from it.
		a.recycle();
	}

	/**
	 * 设置右侧的值
	 */
	public void setTextValue(String value) {
		tv_value.setText(value);
	}
}
