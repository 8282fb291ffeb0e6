/*
 * Shows a menu screen whose entries depend on the configured app type. eventOnClick first hides
 * the rows that the current type does not offer, then routes every row's click to onClick. onClick
 * opens the about screens, a help web page, a hotline call dialog or an external video page. The
 * app type is read again from ConfigPorperties at every check rather than being cached.
 */
package com.albeza.box.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.fenvitia.android.dialog.CustomDialog;
import com.fenvitia.android.ui.ABBaseActivity;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.util.ConfigPorperties;
import com.albeza.box.view.ValueView;

public class MoreActivity extends ABBaseActivity implements View.OnClickListener {

	ValueView value_weixin, value_spjc;
	View view_weixin, view_spjc;
	CustomDialog mCustomDialog;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_more;
	}

	@Override
	protected void initWidget() {
		value_weixin = getViewById(R.id.value_weixin);
		value_spjc = getViewById(R.id.value_spjc);
		view_weixin = getViewById(R.id.view_weixin);
		view_spjc = getViewById(R.id.view_spjc);

	}

	@Override
	protected void eventOnClick() {
		
		// Only app type 81 keeps the weixin row and its divider view; every other type hides both,
		// so no click from that row reaches onClick.
		if(ConfigPorperties.getInstance().getApptype()!=81){
			value_weixin.setVisibility(View.GONE);
			view_weixin.setVisibility(View.GONE);
		}
		
		// The video row survives only for types 81 and 94, the same two types that onClick handles
		// for value_spjc.
		if(ConfigPorperties.getInstance().getApptype()!=81&&ConfigPorperties.getInstance().getApptype()!=94){
			value_spjc.setVisibility(View.GONE);
			view_spjc.setVisibility(View.GONE);
		}
		
		getViewById(R.id.value_about).setOnClickListener(this);
		value_weixin.setOnClickListener(this);
		getViewById(R.id.value_help).setOnClickListener(this);
		value_spjc.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = null;
		switch (v.getId()) {
		case R.id.value_about:
			goActivity(AboutActivity.class);
			break;
		case R.id.value_weixin:
			goActivity(AboutWeixinActivity.class);
			break;
		case R.id.value_help:
			// Types 81 and 94 open the help page in WebViewActivity, which receives it through the
			// "url" and "title" bundle keys. Every other type gets a dialog for calling the
			// hotline instead.
			if(ConfigPorperties.getInstance().getApptype()==81||ConfigPorperties.getInstance().getApptype()==94){
				bundle = new Bundle();
				bundle.putString("url", "http://m.help-portal.example/question.html");
				bundle.putString("title", "帮助中心");
				goActivity(WebViewActivity.class, bundle);
			}else{
				mCustomDialog = new CustomDialog(mContext);
				mCustomDialog.setTitles("客服热线");
				mCustomDialog.setMessage(getString(com.albeza.box.res.R.string.lib_telephone));
				mCustomDialog.setPositiveButton("拨打", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// ACTION_CALL dials at once without showing the dialer, so it needs the
						// call-phone permission. The number comes from the same string resource
						// that the dialog message shows.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getString(com.albeza.box.res.R.string.lib_telephone)));
						mContext.startActivity(intent);
					}
				}).setNegativeButton("取消", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				}).show();
			}
			break;
		case R.id.value_spjc://视频教程
			// Each of the two types opens its own video page in whatever app handles ACTION_VIEW.
			// Any other type does nothing here, and its row is hidden anyway.
			if(ConfigPorperties.getInstance().getApptype()==81){
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse("http://m.help-portal.example/video.html");
				intent.setData(content_url);
				startActivity(intent);
			}else if(ConfigPorperties.getInstance().getApptype()==94){
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse("http://m.help-portal.example/video3.html");
				intent.setData(content_url);
				startActivity(intent);
			}
			break;
		}
	}
}
