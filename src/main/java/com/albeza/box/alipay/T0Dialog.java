/*
 * Builds a Dialog styled with dialog_custom_style from the dialog_t0 layout. The caller's listener
 * receives the OK button view and must not be null, because the OK handler calls it without a
 * check.
 */
package com.albeza.box.alipay;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.albeza.box.app.cjkxfb.R;

/**
 * T1出款提示框：确认时先关闭自己再回调 listener，取消只关闭
 */
public class T0Dialog extends Dialog {

	public T0Dialog(Context context, final View.OnClickListener listener) {
		super(context, R.style.dialog_custom_style);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_t0, null);
		setContentView(view);
		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onClick(v);
			}
		});
		view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
