package com.albeza.box.alipay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * T1出款提示框：确认时先关闭自己再回调 listener，取消只关闭
 */
public class T0Dialog extends Dialog {

	public T0Dialog(Context context, View.OnClickListener listener) {
		super(context);
		// pending: Take a card payment, with the P27 reader
	}
}
