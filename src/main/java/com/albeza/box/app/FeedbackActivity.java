/*
 * Feedback screen whose send button is enabled only while the text box is non-empty. Tapping the
 * button posts the text as a merAdvice request behind a progress dialog. On success the screen
 * closes with a thank-you message; otherwise it shows the server's error.
 */
package com.albeza.box.app;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.ui.ABBaseActivity;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.ParseResult;
import com.albeza.box.util.ParseUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FeedbackActivity extends ABBaseActivity implements View.OnClickListener {
	EditText et_feedback;
	Button btn_feedback;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_feedback;
	}

	@Override
	protected void initWidget() {
		et_feedback = (EditText) getViewById(R.id.et_feedback);
		btn_feedback = (Button) getViewById(R.id.btn_feedback);
	}

	@Override
	protected void eventOnClick() {
		btn_feedback.setOnClickListener(this);
		et_feedback.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit, so clearing the box disables the button again.
				if (TextUtils.isEmpty(s)) {
					btn_feedback.setEnabled(false);
					btn_feedback.setBackgroundResource(R.drawable.btn_enabled_select_bg);
				} else {
					btn_feedback.setEnabled(true);
					btn_feedback.setBackgroundResource(R.drawable.btn_lvse_select_bg);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_feedback:
			sendHttpRequest(ApiUtil.user_advice_tag);
			break;
		}

	}

	@Override
	protected void sendHttpRequest(int taskId) {
		showProgressDialog(getString(R.string.feedback_ing));
		Task task = ApiUtil.getTask(ApiUtil.USER_ADVICE_CODE, taskId);
		// tradeId is fixed to merAdvice, and linkNo is always sent empty.
		task.addParam("tradeId", "merAdvice");
		try {
			// The text is sent untrimmed and URL-encoded as UTF-8.
			task.addParam("adviceMsg", URLEncoder.encode(et_feedback.getText().toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			dismissProgressDialog();
			e.printStackTrace();
		}
		task.addParam("linkNo", "");
		HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {
			@Override
			public void onException(int taskId) {
				// A network failure only closes the dialog: no message is shown and the screen
				// stays open.
				dismissProgressDialog();
			}

			@Override
			public void onComplete(String str, int taskId) {
				dismissProgressDialog();
				// Parsed with getDatagramResult, with errors read from getErrMsg, a different pair
				// from the one the phone-change screen uses.
				ParseResult parseResult = ParseUtil.getDatagramResult(str);
				if (parseResult.isSucceed()) {
					finish();
					showToast("感谢您的反馈");
				} else {
					showToast(parseResult.getErrMsg());
				}
			}
		});
	}
}
