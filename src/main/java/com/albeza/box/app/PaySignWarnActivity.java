/*
 * Shows a signature warning page whose single button closes it with finish().
 */
package com.albeza.box.app;

import android.view.View;
import android.widget.Button;

import com.fenvitia.android.ui.ABBaseActivity;
import com.albeza.box.app.cjkxfb.R;

/**
 * 签名警示界面
 */
public class PaySignWarnActivity extends ABBaseActivity implements View.OnClickListener{

	/** 我知道了 */
	Button btn_know;
	@Override
	protected int getLayoutId() {
		// 关联布局
		return R.layout.activity_swip_sign_warm_act;
	}

	@Override
	protected void initWidget() {
		// 查找行为
		btn_know = (Button) getViewById(R.id.sign_warm_know);

	}

	@Override
	protected void eventOnClick() {
		// 点击事件
		btn_know.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the button's id is handled, and clicks from any other view are ignored.
		switch(v.getId()){
		
		case R.id.sign_warm_know:
			finish();
			break;
		}
		
	}

}
