/*
 * Loads the merchant's account review record and shows which of three sections failed review:
 * basic info, settlement and photos. Tapping a section opens its edit screen. The request is sent
 * once when listeners are set up, and again on every onRestart after the three flags are cleared,
 * so returning from an edit screen refreshes the marks. A successful response fills mAccount;
 * until then, taps on the sections do nothing. When the user's open status is "3", leaving by the
 * back key or the title bar asks for confirmation first.
 */
package com.albeza.box.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.dialog.CustomDialog;
import com.fenvitia.android.ui.ABBaseActivity;
import com.fenvitia.android.view.TitleBar;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.Account;
import com.albeza.box.bean.ParseResult;
import com.albeza.box.util.ParseUtil;
import com.albeza.box.util.UserData;

import java.util.List;

public class AccActivity extends ABBaseActivity implements View.OnClickListener{
	TitleBar titleBar;
	TextView tv_err;
	LinearLayout layout_item1, layout_item2, layout_item3;
	/**
	 * setViewBackGroud only ever sets these to true, and only onRestart resets them. They are also
	 * passed to AccErrActivity.
	 */
	boolean item1 = false, item2 = false, item3 = false;
	/**
	 * Stays null until the first successful response, and onClick ignores taps while it is null.
	 */
	Account mAccount;
	CustomDialog mCustomDialog;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_acc;
	}

	@Override
	protected void initWidget() {
		titleBar = (TitleBar) getViewById(R.id.titleBar);
		tv_err = (TextView) getViewById(R.id.tv_err);
		layout_item1 = (LinearLayout) getViewById(R.id.layout_item1);
		layout_item2 = (LinearLayout) getViewById(R.id.layout_item2);
		layout_item3 = (LinearLayout) getViewById(R.id.layout_item3);
	}

	@Override
	protected void eventOnClick() {
		// The first load starts here, while listeners are being wired, so the progress dialog
		// shows as soon as the screen opens.
		showProgressDialog();
		sendHttpRequest(ApiUtil.get_accinfo_tag);
		layout_item1.setOnClickListener(this);
		layout_item2.setOnClickListener(this);
		layout_item3.setOnClickListener(this);
		tv_err.setOnClickListener(this);
		titleBar.setLeftOnClickListener(new TitleBar.LeftBtnOnClickListener() {
			@Override
			public void onLeftClick(View view) {
				if("3".equals(UserData.getInstance().getOpenStatus())){
					createMerchantStatusDialog();
				}else{
					finish();
				}
			}
		});
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The flags must be cleared before re-requesting. Otherwise a section that failed earlier
		// would stay red after it was fixed.
		item1 = false;
		item2 = false;
		item3 = false;
		showProgressDialog();
		sendHttpRequest(ApiUtil.get_accinfo_tag);
	}

	@Override
	public void onClick(View v) {
		if(mAccount != null){
			Bundle mBundle = new Bundle();
			// Every target screen receives the whole Account under the key "list".
			mBundle.putSerializable("list", mAccount);
			switch (v.getId()) {
				case R.id.tv_err:
					// Only the error screen gets the three flags and the review opinions.
					mBundle.putBoolean("item1", item1);
					mBundle.putBoolean("item2", item2);
					mBundle.putBoolean("item3", item3);
					mBundle.putString("examination_opinions", mAccount.getExamination_opinions());
					goActivity(AccErrActivity.class, mBundle);
					break;
				case R.id.layout_item1:
					goActivity(AccBasicActivity.class, mBundle);
					break;
				case R.id.layout_item2:
					goActivity(AccSettleActivity.class, mBundle);
					break;
				case R.id.layout_item3:
					goActivity(AccPhotoActivity.class, mBundle);
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if("3".equals(UserData.getInstance().getOpenStatus())){
				createMerchantStatusDialog();
			}else{
				finish();
			}
			// The back key is consumed in both branches, and any other key goes to the default
			// handling.
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void sendHttpRequest(int tag) {
		// Whatever tag is passed, the URL is always get_accinfo_url and the signing suffix is
		// always get_accinfo_suffix.
		Task task = ApiUtil.getTask(ApiUtil.get_accinfo_url, tag);
		task.addParam("mobile", UserData.getInstance().getPhone());
		task.addParam("merchant_no", UserData.getInstance().getMerchantNo());
		// The hmac covers the params present at this point, the common ones plus mobile and
		// merchant_no. A param added after this line would be left out of the signed set.
		String hmac = task.getHMACM(ApiUtil.API_HMAC, ApiUtil.get_accinfo_suffix,task.getParams());
		task.addParam("hmac",hmac);
		HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {

			@Override
			public void onComplete(String response, int requestCode) {
				dismissProgressDialog();
				ParseResult parseResult = ParseUtil.getParseResult(response);
				if (parseResult.isSucceed()) {
					mAccount = ParseUtil.getAccount(parseResult.getBody());
					// An empty failed_item means nothing failed review. The error view is hidden
					// and, unless the status is "1", the status is saved as "2". For example, a
					// status of "3" becomes "2", so leaving the screen no longer asks for
					// confirmation.
					if(TextUtils.isEmpty(mAccount.getFailed_item())){
						tv_err.setVisibility(View.GONE);
						if(!"1".equals(UserData.getInstance().getOpenStatus())){
							UserData.getInstance().setOpenStatus("2");
							UserData.getInstance().saveUserInfo();
						}
					}else{
						tv_err.setVisibility(View.VISIBLE);
					}
					// Runs after every successful response, so each section's background is set
					// from the new record.
					setViewBackGroud();
				} else {
					// On failure, mAccount keeps its previous value, so taps still open screens
					// with the old record.
					showToast(parseResult.getError());
				}
			}

			@Override
			public void onException(int requestCode) {
				dismissProgressDialog();
				showToast(getResources().getString(R.string.toast_acc_error));
			}
		});
	}

	/***
	 * 描述：如果item没审核通过，将其背景标红
	 */
	private void setViewBackGroud(){
		
		// The failed-item list is matched with substring checks. Any listed field name marks the
		// basic-info section; the else-if chain stops at the first match. "account_province" is
		// taken out before the "province" test, since it belongs to the settlement section.
		if(mAccount.getFailed_item().contains("merchant_name")){
			item1 = true;
		}else if(mAccount.getFailed_item().contains("merchant_no")){
			item1 = true;
		}else if(mAccount.getFailed_item().replace("account_province", "").contains("province")){
			item1 = true;
		}else if(mAccount.getFailed_item().contains("address")){
			item1 = true;
		}else if(mAccount.getFailed_item().contains("terminal_no")){
			item1 = true;
		}else if(mAccount.getFailed_item().contains("mobile_username")) {
			item1 = true;
		}
		// A flag set earlier stays true until onRestart, so a red background cannot return to
		// normal within one load.
		if(item1){
			layout_item1.setBackgroundResource(R.drawable.err_red_corner_normal);
		}else{
			layout_item1.setBackgroundResource(R.drawable.item_list_select_bg);
		}
		
		// Same pattern as the basic-info chain: the first matching settlement field sets item2.
		if(mAccount.getFailed_item().contains("account_name")){
			item2 = true;
		}else if(mAccount.getFailed_item().contains("id_card_no")){
			item2 = true;
		}else if(mAccount.getFailed_item().contains("account_no")){
			item2 = true;
		}else if(mAccount.getFailed_item().contains("account_province")){
			item2 = true;
		}else if(mAccount.getFailed_item().contains("bank_name")){
			item2 = true;
		}else if(mAccount.getFailed_item().contains("ed_max_amount")){
			item2 = true;
		}else if(mAccount.getFailed_item().contains("fee_rate")){
			item2 = true;
		}
		if(item2){
			layout_item2.setBackgroundResource(R.drawable.err_red_corner_normal);
		}else{
			layout_item2.setBackgroundResource(R.drawable.item_list_select_bg);
		}
		
		// Each attachment URL is cut before "Expires". The last path segment up to its last ".",
		// the extension and query mark dropped, is taken as the field name. For example,
		// ".../id_front.jpg?Expires=..." gives "id_front". A segment without "." makes substring throw.
		List<String> list = mAccount.getAttas();
		for (int i = 0; i < list.size(); i++) {
			String attachment = list.get(i);
			// Empty attachment entries are skipped. The first attachment whose name appears in
			// failed_item marks the photo section and ends the loop.
			if(!TextUtils.isEmpty(attachment)){
				String urlAddress = attachment.split("Expires")[0];
				String fileName = urlAddress.substring(urlAddress.lastIndexOf("/")+1, urlAddress.lastIndexOf("."));
				if(mAccount.getFailed_item().contains(fileName)){
					item3 = true;
					break;
				}
			}
		}
		if(item3){
			layout_item3.setBackgroundResource(R.drawable.err_red_corner_normal);
		}else{
			layout_item3.setBackgroundResource(R.drawable.item_list_select_bg);
		}
	}
	
	/***
	 * 温馨提示弹出
	 */
	private void createMerchantStatusDialog() {

		// A new dialog is built on each call. Confirming finishes the screen, and the cancel
		// handler does nothing.
		mCustomDialog = new CustomDialog(mContext);
		mCustomDialog.setTitles("温馨提示");
		mCustomDialog.setMessage("您确认放弃修改？")
				.setPositiveButton("确认", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				})
				.setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				})
				.show();
		mCustomDialog.setCancelable(true);
	}
}
