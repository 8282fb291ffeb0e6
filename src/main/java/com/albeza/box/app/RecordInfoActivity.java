/*
 * Shows the details of one payment record passed in the bundle under "list" as a serialized
 * PayRecord, putting each field into its text view through a format string resource. Terminal
 * number, reference number and authorization number lines are hidden when their values are empty.
 */
package com.albeza.box.app;

import android.text.TextUtils;
import android.view.View;

import com.fenvitia.android.ui.ABBaseActivity;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.PayRecord;

public class RecordInfoActivity extends ABBaseActivity {

	PayRecord payRecord;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_recordinfo;
	}

	@Override
	protected void initWidget() {
		// The record is read here and used later by eventOnClick, so it must be a PayRecord stored
		// under "list". That method relies on this one having run first.
		payRecord = (PayRecord) bundle.getSerializable("list");
	}

	@Override
	protected void eventOnClick() {
		setText(R.id.tv_merchantName, String.format(getString(R.string.record_merchantName), payRecord.getMerchantName()));
		setText(R.id.tv_merchantNo, String.format(getString(R.string.record_merchantNo), payRecord.getMerchantNo()));
		String terminal_no = payRecord.getTerminal_no();
		// An empty or null terminal number hides its line instead of showing the format with no
		// value.
		if (TextUtils.isEmpty(terminal_no)) {
			getViewById(R.id.tv_terminal_no).setVisibility(View.GONE);
		} else {
			setText(R.id.tv_terminal_no, String.format(getString(R.string.record_terminal_no), terminal_no));
		}
		setText(R.id.tv_accountNo, String.format(getString(R.string.record_accountNo), payRecord.getAccountNo()));
		setText(R.id.tv_create_time, String.format(getString(R.string.record_create_time), payRecord.getCreate_time()));
		setText(R.id.tv_status, String.format(getString(R.string.record_status), payRecord.getStatus()));
		setText(R.id.tv_amount, String.format(getString(R.string.record_amount), payRecord.getAmount()));
		// The same amount fills both the title and the detail line, each through its own format
		// string.
		setText(R.id.tv_title_amount, String.format(getString(R.string.record_title_amount), payRecord.getAmount()));
		String acq_reference_no = payRecord.getAcq_reference_no();
		if (TextUtils.isEmpty(acq_reference_no)) {
			getViewById(R.id.tv_acq_reference_no).setVisibility(View.GONE);
		} else {
			setText(R.id.tv_acq_reference_no, String.format(getString(R.string.record_acq_reference_no), payRecord.getAcq_reference_no()));
		}
		
		String acq_auth_no = payRecord.getAcq_auth_no();
		// The auth number is also hidden when it is the literal text "null" in any letter case,
		// for example "Null" or "NULL", as well as when it is empty.
		if (TextUtils.isEmpty(acq_auth_no) || "NULL".equals(acq_auth_no.toUpperCase())) {
			getViewById(R.id.tv_acq_auth_no).setVisibility(View.GONE);
		} else {
			setText(R.id.tv_acq_auth_no, String.format(getString(R.string.record_acq_auth_no), acq_auth_no));
		}
	}

}
