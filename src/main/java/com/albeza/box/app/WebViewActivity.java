/*
 * Shows the page given by the bundle's url in a WebView with JavaScript enabled, and puts the
 * bundle's title in the title bar.
 */
package com.albeza.box.app;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvitia.android.ui.ABBaseActivity;
import com.fenvitia.android.view.TitleBar;
import com.albeza.box.app.cjkxfb.R;

/**
 * 网页显示（Bundle: url, title）
 */
public class WebViewActivity extends ABBaseActivity {

	WebView webView;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_webview;
	}

	@Override
	protected void initWidget() {
		TitleBar titleBar = getViewById(R.id.titleBar);
		titleBar.setCentreTitle(bundle.getString("title"));
		webView = getViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
	}

	@Override
	protected void eventOnClick() {
		// 页面里的链接在本界面内打开，不跳到浏览器
		webView.setWebViewClient(new WebViewClient());
		// Called after the client is set, so even the first page's links open inside this screen.
		webView.loadUrl(bundle.getString("url"));
	}
}
