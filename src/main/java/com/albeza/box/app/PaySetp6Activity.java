/*
 * Shows the outcome of a card payment from the bundle's "success" value: "yes" fills the success
 * layout with order id, amount and an optional profile prompt, and "no" fills the failure layout
 * with the error detail and a retry label. Any other value, or none, leaves the widgets as the
 * layout defines them. Every exit path (the back key, the main button and the second link in the
 * failure case) clears the shared bundle and brings MainActivity to the top before finishing. In
 * the success case the "查看记录" link also sends a local "com.cn.albeza.record" broadcast first. The
 * profile link opens NoteSetp1Activity.
 */
package com.albeza.box.app;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvitia.android.view.TitleBar;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.util.UserData;

/**
 * 刷卡支付结果界面
 */
public class PaySetp6Activity extends DeviceActivity implements View.OnClickListener {
	
	/** 返回结果,成功 */
	String success;
	/** 状态图标 */
	ImageView iv_status;
	
	/** 状态 */
	TextView tv_status;
	/** 交易号 */
	TextView tv_tradeId;
	/** 金额 */
	TextView tv_money;
	/** 提示是否需要先填写用户资料才能查看交易记录 */
	TextView tv_hint_needuserinfo;
	/** 查看交易记录 */
	TextView tv_check_trade;
	
	/** 错误信息显示框 */
	RelativeLayout rlayout_errmsg;
	
	/** 错误信息 */
	TextView tv_errMsg;
	/** 填写用户信息 */
	TextView tv_writeuserinfo;
	/** 完成按钮 */
	Button btn_next;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_paysetp6;
	}

	@Override
	protected void initWidget() {
		titleBar = (TitleBar) getViewById(R.id.titleBar);
		iv_status = (ImageView) getViewById(R.id.iv_status);
		tv_status = (TextView) getViewById(R.id.tv_tradestatus);
		tv_tradeId = (TextView) getViewById(R.id.tv_tradeid);
		tv_money = (TextView) getViewById(R.id.tv_money);
		
		tv_hint_needuserinfo = (TextView) getViewById(R.id.tv_hint_need_moreuserinfo);
		tv_check_trade = (TextView) getViewById(R.id.tv_check_trade);
		tv_writeuserinfo = (TextView) getViewById(R.id.tv_write_userinfo);
	
		tv_errMsg = (TextView) getViewById(R.id.tv_errmsg);
		rlayout_errmsg = (RelativeLayout) getViewById(R.id.rlayout_errmsg);
		
		btn_next = (Button) getViewById(R.id.btn_next);
		
		// The result flag is stored in a field because onClick checks it again to decide what
		// tv_check_trade does. Calling equals on the literal keeps a missing key from throwing.
		success = bundle.getString("success");
		titleBar.setShowLeft(View.GONE);
		if ("yes".equals(success)) {
			iv_status.setImageResource(com.albeza.box.res.R.drawable.dealsuccess);
			tv_status.setText("刷卡成功");
			tv_tradeId.setText(bundle.getString("orderId"));
			tv_money.setText(bundle.getString("money") + "元");
			rlayout_errmsg.setVisibility(View.GONE);
			btn_next.setText("完    成");
			tv_check_trade.setText("查看记录");
			// When UserData reports getImprove() as true, the profile hint and link stay hidden.
			// Otherwise both are shown, and the link is routed through onClick to
			// NoteSetp1Activity.
			if(UserData.getInstance().getImprove()){
				tv_hint_needuserinfo.setVisibility(View.GONE);
				tv_writeuserinfo.setVisibility(View.GONE);
			}else{
				tv_hint_needuserinfo.setVisibility(View.VISIBLE);
				tv_writeuserinfo.setVisibility(View.VISIBLE);
				tv_writeuserinfo.setText("完善资料");
				tv_writeuserinfo.setOnClickListener(this);
			}
		} else if ("no".equals(success)) {
			iv_status.setImageResource(com.albeza.box.res.R.drawable.dealfailed);
			tv_status.setText("刷卡失败");
			// The failure screen reads its order id from "orderIdKeyBefore" rather than "orderId",
			// so the caller must set that key for the failure case.
			tv_tradeId.setText(bundle.getString("orderIdKeyBefore"));
			tv_money.setText(bundle.getString("money") + "元");
			rlayout_errmsg.setVisibility(View.VISIBLE);
			tv_hint_needuserinfo.setVisibility(View.GONE);
			tv_errMsg.setText("失败详情：" + bundle.getString("errMsg"));
			btn_next.setText("重  新  刷  卡");
			tv_check_trade.setText("取消");
			tv_writeuserinfo.setVisibility(View.GONE);
		}
	}

	@Override
	protected void eventOnClick() {
		super.eventOnClick();
		// Listeners are attached here for all three clickable views. In the failure case
		// tv_writeuserinfo is GONE, so it cannot receive clicks there.
		titleBar.setShowRight(View.INVISIBLE);
		btn_next.setOnClickListener(this);
		tv_check_trade.setOnClickListener(this);
		tv_writeuserinfo.setOnClickListener(this);
	}

	/**
	 * 按键监听，主要是返回键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back is consumed and leads to the home screen, so the user cannot step back into the
			// finished payment flow.
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				intentMain();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
			}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			intentMain();
			break;
		case R.id.tv_check_trade:
			// In the success case this acts like intentMain but sends the record broadcast before
			// MainActivity is started. In the failure case the same view is labelled as a cancel
			// action and only returns home.
			if ("yes".equals(success)) {
				bundle.clear();
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.cn.albeza.record"));
				Intent intent = new Intent(mContext, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else if ("no".equals(success)) {
				intentMain();
			}
			break;
		case R.id.tv_write_userinfo:
			goActivity(NoteSetp1Activity.class);
			break;	
		default:
			break;
		}
	}
	
	/** 返回至首页 */
	private void intentMain(){
		// The bundle is cleared before leaving so payment values do not carry over. CLEAR_TOP
		// together with finish() drops this screen and any activities stacked above MainActivity.
		bundle.clear();
		Intent intent = new Intent(mContext, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
