/*
 * A password field with a show/hide toggle. The constructor inflates a layout that holds a
 * ClearEditText and an eye icon. Each tap on the icon swaps the field between masked and plain
 * display, with isShowPass tracking which one is active. getClearEditText gives callers the field
 * so they can read or watch its text.
 */
package com.albeza.box.view;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvitia.android.view.ClearEditText;
import com.albeza.box.app.cjkxfb.R;

public class PassWordView extends RelativeLayout implements View.OnClickListener{


	/**
	 * false means masked, so the first tap switches to plain text; this relies on the layout
	 * starting the field masked.
	 */
	boolean isShowPass=false;
	ImageView iv_show_pass;
	ClearEditText et_password;
	public PassWordView(Context context) {
		this(context,null);
	}

	public PassWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater= LayoutInflater.from(context);
		View view= inflater.inflate(R.layout.password_item_layout, this, true);  
		iv_show_pass= (ImageView) view.findViewById(R.id.iv_show_pass);
		et_password= (ClearEditText) view.findViewById(R.id.et_password);
		
		init();
	}

	private void init() {
		iv_show_pass.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		if(isShowPass){// 显示 --> 隐藏
			et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}else{//隐藏 --> 显示
			et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}
		// Swapping the transformation method leaves the cursor elsewhere, so it is put back after
		// the last character: the index is the text length, or 0 when the text is empty.
		int index=TextUtils.isEmpty(et_password.getText().toString())?0:et_password.getText().toString().length();
		et_password.setSelection(index);//设置光标移动到最后
		isShowPass=!isShowPass;
	}
	public ClearEditText getClearEditText() {
		return et_password;
	}

}
