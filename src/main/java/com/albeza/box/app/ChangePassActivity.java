/*
 * Lets a logged-in user change the login password. Each of the three fields is checked against one
 * pattern on every keystroke, and the next button is enabled only while all three pass; the eye
 * icons toggle masking per field. On next, the code refuses a new password equal to the old one or
 * a repeat that differs. It then RSA-encrypts the old and new passwords with EncRSA and posts them
 * with the stored phone number. On success both forms of the new password are saved to UserData,
 * MainActivity is brought to the front and this screen finishes.
 */
package com.albeza.box.app;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.ui.ABBaseActivity;
import com.fenvitia.android.util.ABRegUtil;
import com.fenvitia.android.view.ClearEditText;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.ParseResult;
import com.albeza.box.enc.EncRSA;
import com.albeza.box.util.ParseUtil;
import com.albeza.box.util.UserData;

/**
 * 修改密码
 *
 */
public class ChangePassActivity extends ABBaseActivity implements View.OnClickListener{
	ClearEditText et_oldpass,et_newpass,et_renewpass;
	ImageView iv_showoldpass,iv_shownewpass,iv_showrenewpass;
	Button btn_next;
	/**
	 * Validity of the old, new and repeat fields, written by the text watchers and read by
	 * setEnabled; all start false.
	 */
	boolean isOld=false,isNew=false,isReNew=false;
	/**
	 * True while the matching field shows plain text; each eye click switches the field first and
	 * then flips its flag.
	 */
	boolean isShowOldPass=false,isShowNewPass=false,isShowReNewPass=false;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_changerpass;
	}

	@Override
	protected void initWidget() {
		et_oldpass=(ClearEditText) getViewById(R.id.et_oldpass);
		et_newpass=(ClearEditText) getViewById(R.id.et_newpass);
		et_renewpass=(ClearEditText) getViewById(R.id.et_renewpass);
		
		iv_showoldpass=(ImageView) getViewById(R.id.iv_show_old_pass);
		iv_shownewpass=(ImageView) getViewById(R.id.iv_show_new_pass);
		iv_showrenewpass=(ImageView) getViewById(R.id.iv_show_renew_pass);
		btn_next=(Button) getViewById(R.id.btn_next);
	}

	@Override
	protected void eventOnClick() {
		iv_showoldpass.setOnClickListener(this);
		iv_shownewpass.setOnClickListener(this);
		iv_showrenewpass.setOnClickListener(this);
		et_oldpass.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The pattern accepts 4 to 20 letters or digits where some letter sits next to a
				// digit; with only alphanumerics allowed, this means both kinds are present.
				// "abc1" passes, while "abcd", "1234", "ab_1" and any 21-character string fail.
				isOld=ABRegUtil.isRegiest(s, "^(?=[a-zA-Z0-9]*(?:[a-zA-Z][0-9]|[0-9][a-zA-Z]))[a-zA-Z0-9]{4,20}$");
				// The button is re-evaluated on each change so it reflects the latest result for
				// all three fields, not just this one.
				setEnabled();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		et_newpass.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				isNew=ABRegUtil.isRegiest(s, "^(?=[a-zA-Z0-9]*(?:[a-zA-Z][0-9]|[0-9][a-zA-Z]))[a-zA-Z0-9]{4,20}$");
				setEnabled();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		et_renewpass.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				isReNew=ABRegUtil.isRegiest(s, "^(?=[a-zA-Z0-9]*(?:[a-zA-Z][0-9]|[0-9][a-zA-Z]))[a-zA-Z0-9]{4,20}$");
				setEnabled();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		btn_next.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			// Trimmed texts are compared, and a new password equal to the old one is refused
			// before the repeat is checked.
			if (et_oldpass.getText().toString().trim().equals(et_newpass.getText().toString().trim())) {
				showToast("新密码和旧密码不能相同");
			}else {
				if (et_renewpass.getText().toString().trim().equals(et_newpass.getText().toString().trim())) {
					sendHttpRequest(ApiUtil.change_pass_tag);
				}else {
					showToast("两次输入密码不相同，请重新输入");
				}
				
			}
			break;
		case R.id.iv_show_old_pass:
				// A true flag means the text is visible, so this branch masks it again and
				// restores the normal icon; the else branch reveals it.
				if (isShowOldPass) {
					et_oldpass.setTransformationMethod(PasswordTransformationMethod.getInstance());
					iv_showoldpass.setImageResource(com.albeza.box.res.R.drawable.icon_show_pass_normal);
				}else {
					et_oldpass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					iv_showoldpass.setImageResource(com.albeza.box.res.R.drawable.icon_show_pass_hold);
				}
				// The cursor is put back at the end of the text after the transformation change
				// (position 0 when the field is empty).
				et_oldpass.setSelection(TextUtils.isEmpty(et_oldpass.getText().toString())?0:et_oldpass.getText().toString().length());
				isShowOldPass=!isShowOldPass;
			break;
		case R.id.iv_show_new_pass:
			if (isShowNewPass) {
				et_newpass.setTransformationMethod(PasswordTransformationMethod.getInstance());
				iv_shownewpass.setImageResource(com.albeza.box.res.R.drawable.icon_show_pass_normal);
			}else {
				et_newpass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				iv_shownewpass.setImageResource(com.albeza.box.res.R.drawable.icon_show_pass_hold);
			}
			et_newpass.setSelection(TextUtils.isEmpty(et_newpass.getText().toString())?0:et_newpass.getText().toString().length());
			isShowNewPass=!isShowNewPass;
		break;
		case R.id.iv_show_renew_pass:
			if (isShowReNewPass) {
				et_renewpass.setTransformationMethod(PasswordTransformationMethod.getInstance());
				iv_showrenewpass.setImageResource(com.albeza.box.res.R.drawable.icon_show_pass_normal);
			}else {
				et_renewpass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				iv_showrenewpass.setImageResource(com.albeza.box.res.R.drawable.icon_show_pass_hold);
			}
			et_renewpass.setSelection(TextUtils.isEmpty(et_renewpass.getText().toString())?0:et_renewpass.getText().toString().length());
			isShowReNewPass=!isShowReNewPass;
		break;
		}
		
	}
	private void setEnabled(){
		// All three flags must be true. For example, a valid old and new password with a
		// still-invalid repeat leaves the button disabled with the disabled style.
		if (isOld&&isNew&&isReNew) {
			btn_next.setEnabled(true);
			btn_next.setBackgroundResource(R.drawable.btn_lvse_select_bg);
		}else {
			btn_next.setEnabled(false);
			btn_next.setBackgroundResource(R.drawable.btn_enabled_select_bg);
		}
	}
	@Override
	protected void sendHttpRequest(int tag) {
		showProgressDialog();
		Task task = ApiUtil.getTask(ApiUtil.change_pass_url, tag);
		
		String loginPwd = et_oldpass.getText().toString().trim();
		final String newLoginPwd = et_newpass.getText().toString().trim();

		// If encryption or request setup throws, the exception is only printed and no request is
		// dispatched.
		try {
			loginPwd = EncRSA.EncPass(loginPwd);
			// Declared final so the callback below can store this encrypted value after success.
			final String encNewLoginPwd = EncRSA.EncPass(newLoginPwd);
			
			task.addParam("loginPwd", loginPwd);
			task.addParam("newLoginPwd", encNewLoginPwd);
			task.addParam("tradeId", "merUpdateLoginPwd");
			task.addParam("loginMobile", UserData.getInstance().getPhone());

			HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {
				
				@Override
				public void onComplete(String result, int taskId) {
					dismissProgressDialog();
					// This endpoint's reply is read with getDatagramResult, and its failure text
					// comes from getErrMsg rather than getError.
					ParseResult parseResult = ParseUtil.getDatagramResult(result);
					if (parseResult.isSucceed()) {
						showToast("修改成功");
						// UserData keeps both forms: this encrypted value and, on the next line,
						// the plain text read from the field when the reply arrives. saveUserInfo
						// then persists both.
						UserData.getInstance().setPassword(encNewLoginPwd);
						UserData.getInstance().setDecPassword(et_newpass.getText().toString().trim());
						UserData.getInstance().saveUserInfo();
						Intent intent=new Intent(mContext, MainActivity.class);
						// CLEAR_TOP removes any activities above an existing MainActivity, and
						// finish below also closes this screen.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}else {
						showToast(parseResult.getErrMsg());
					}
					
				}
				
				@Override
				public void onException(int taskId) {
					// A network failure only hides the progress dialog; the fields and the button
					// stay as they were, so the user can retry.
					dismissProgressDialog();
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
