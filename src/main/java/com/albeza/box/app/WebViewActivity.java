package com.albeza.box.app;

import com.fenvitia.android.ui.ABBaseActivity;
import com.albeza.box.app.cjkxfb.R;

/**
 * 网页显示（Bundle: url, title）
 */
public class WebViewActivity extends ABBaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_webview;
	}

	@Override
	protected void initWidget() {
		// pending: The "me" tab and its pages
	}

	@Override
	protected void eventOnClick() {
		// pending: The "me" tab and its pages
	}
}
