/*
 * Shows a settlement account received in the launch bundle under "list" and lets the user correct
 * only the fields the server flagged. The account's failed-item text is searched for each key of a
 * fixed key-to-layout map. Each matching layout gets a red outline and its input is enabled, and
 * the commit button is enabled only if something matched. Commit sends the edited name, ID card,
 * account number and bank name with the merchant number and an hmac signature, and the screen
 * closes on success.
 */
package com.albeza.box.app;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.dialog.CustomDialog;
import com.fenvitia.android.dialog.DialogUtil;
import com.fenvitia.android.ui.ABBaseActivity;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.Account;
import com.albeza.box.bean.ParseResult;
import com.albeza.box.util.ParseUtil;
import com.albeza.box.util.UserData;

import java.util.Map;
import java.util.Set;

public class AccSettleActivity extends ABBaseActivity{
	EditText tv_jszh,tv_khh,tv_khm,tv_id_card,tv_khss;
	ImageView ivew_fee_hint;	//费率,回弹
	Button btn_commit;
	Account mAccount;
	CustomDialog mCustomDialog;
	// 用于判断哪些地方有错误项
	ArrayMap<String,View> map = new ArrayMap<String,View>();
	/**
	 * Set true when at least one map key occurs in the failed-item text; at the end of initWidget
	 * it alone decides whether commit is enabled.
	 */
	boolean isRedError = false;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_settle;
	}
	@Override
	protected void initWidget() {
		// The caller must put an Account under "list"; if none is there, getSerializable returns
		// null and the setText calls below throw.
		mAccount = (Account) bundle.getSerializable("list");
		
		tv_khm = (EditText) getViewById(R.id.tv_khm);
		tv_id_card = (EditText) getViewById(R.id.tv_id_card);
		tv_jszh = (EditText) getViewById(R.id.tv_jszh);
		tv_khss = (EditText) getViewById(R.id.tv_khss);
		tv_khh = (EditText) getViewById(R.id.tv_khh);
		ivew_fee_hint = (ImageView) getViewById(R.id.account_ivew_fee_hint);
		
		tv_khm.setText(mAccount.getAccount_name());
		tv_id_card.setText(mAccount.getId_card_no());
		tv_jszh.setText(mAccount.getAccount_no());
		tv_khss.setText(mAccount.getAccount_province()+mAccount.getAccount_city());
		// Removes every literal "null" substring from the bank name, so a stored value of "null"
		// displays as an empty field.
		tv_khh.setText(mAccount.getBank_name().replace("null", ""));
		
		btn_commit = (Button)getViewById(R.id.btn_commit);
		setText(R.id.tv_ed, mAccount.getEd_max_amount());
		setText(R.id.tv_kl, mAccount.getFee_rate());
		
		map.put("account_name", getViewById(R.id.layout_khm));
		map.put("id_card_no", getViewById(R.id.layout_id_card));
		map.put("account_no", getViewById(R.id.layout_jszh));
		map.put("account_province", getViewById(R.id.layout_khss));
		map.put("bank_name", getViewById(R.id.layout_khh));
		map.put("ed_max_amount", getViewById(R.id.layout_ed));
		map.put("fee_rate", getViewById(R.id.layout_kl));
		if (!TextUtils.isEmpty(mAccount.getFailed_item())) {
			Set<Map.Entry<String, View>> sets = map.entrySet();
			for (Map.Entry<String, View> entry : sets) {
				// This is a plain substring test. With failed-item text such as
				// "account_no,bank_name", only the account-number and bank-name layouts match.
				if (mAccount.getFailed_item().contains(entry.getKey())) {
					View view = entry.getValue();
					view.setBackgroundResource(R.drawable.err_red_corner_normal);
					// Each flagged layout must be a ViewGroup whose child at index 1 is an
					// EditText; any other structure throws ClassCastException here.
					EditText et = (EditText) ((ViewGroup) view).getChildAt(1);
					// 光标定位到文本最后
					et.setSelection(TextUtils.isEmpty(et.getText().toString()) ? 0
							: et.getText().toString().length());
					// 有错误项才可编辑
					et.setEnabled(true);
					isRedError = true;
				}
			}
		} 
		// With no failed-item text, or text matching no key, the button keeps the disabled style
		// and cannot be pressed.
		if (isRedError) {
			btn_commit.setBackgroundResource(R.drawable.btn_lvse_select_bg);
			btn_commit.setEnabled(true);
		}else {
			btn_commit.setBackgroundResource(R.drawable.btn_enabled_select_bg);
			btn_commit.setEnabled(false);
		}
	}
	@Override
	protected void eventOnClick() {
		btn_commit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendHttpRequest(ApiUtil.updata_acc_info_tag);
				
			}
		});
		ivew_fee_hint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The message is formatted with the minimum extraction fee and the fixed fee from
				// UserData. The dialog button's listener is empty, so the button adds no action of
				// its own.
				mCustomDialog = DialogUtil.getSingleCustomDialog(mContext, getResources().getString(R.string.dialog_fee_title), getResources().getString(R.string.dialog_fee_msg,UserData.getInstance().getExtractionMinFee(),UserData.getInstance().getFixedFee()),
						getResources().getString(R.string.dialog_btn5),
						new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
							}
						});
				mCustomDialog.show();
				
			}
		});
		
	}
	@Override
	protected void sendHttpRequest(int tag) {
		showProgressDialog();
		Task task = ApiUtil.getTask(ApiUtil.updata_acc_info_url,tag,true);
		task.addParam("merchant_no", UserData.getInstance().getMerchantNo());
		task.addParam("account_name", tv_khm.getText().toString().trim());
		// A lower-case x in the ID card number is upper-cased, so a number ending "123x" is sent
		// ending "123X".
		task.addParam("id_card_no", tv_id_card.getText().toString().trim().replace("x", "X"));
		task.addParam("account_no", tv_jszh.getText().toString().trim());
		task.addParam("bank_name", tv_khh.getText().toString().trim());
		// The hmac is computed over the parameters added so far and is appended last, so any
		// parameter that must be signed has to be added above this line.
		String hmac = task.getHMACM("API", "ACCOUNTCLIENT", task.getParams());
		task.addParam("hmac", hmac);
		
		HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {
			
			@Override
			public void onComplete(String result, int taskId) {
				dismissProgressDialog();
				ParseResult parseResult = ParseUtil.getParseResult(result);
				if (parseResult.isSucceed()) {
					// Both branches toast the result's error text; only success also closes the
					// screen.
					showToast(parseResult.getError());
					finish();
				} else {
					showToast(parseResult.getError());
				}
			}
			
			@Override
			public void onException(int taskId) {
				// On a transport failure only the progress dialog is dismissed; the user sees no
				// message and stays on the screen.
				dismissProgressDialog();
				
			}
		});
		
	}
	

}
