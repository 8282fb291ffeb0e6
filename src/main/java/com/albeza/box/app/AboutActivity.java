/*
 * Shows the app's version name, formatted into the version_text string, and opens FeedbackActivity
 * when the feedback button is tapped.
 */
package com.albeza.box.app;

import android.view.View;
import android.widget.TextView;

import com.fenvitia.android.ui.ABBaseActivity;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.util.ConfigPorperties;

/**
 * 关于我们界面
 *
 */
public class AboutActivity extends ABBaseActivity implements View.OnClickListener{
	TextView tv_version;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_about;
	}

	@Override
	protected void initWidget() {
		tv_version = (TextView) getViewById(R.id.tv_version);
		tv_version.setText(String.format(getString(R.string.version_text), ConfigPorperties.getInstance().getVersionName()));
	}

	@Override
	protected void eventOnClick() {
		getViewById(R.id.btn_fankui).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// This listener is set only on btn_fankui, so every click goes to feedback without
		// checking the view id.
		goActivity(FeedbackActivity.class);
	}

}
