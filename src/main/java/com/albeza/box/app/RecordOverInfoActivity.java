/*
 * Shows the fee and amount of a PayRecord read from the bundle's "list" key, each formatted
 * through a string resource.
 */
package com.albeza.box.app;

import com.fenvitia.android.ui.ABBaseActivity;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.PayRecord;

public class RecordOverInfoActivity extends ABBaseActivity {

	PayRecord payRecord;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_recordoverinfo;
	}

	@Override
	protected void initWidget() {
		payRecord = (PayRecord) bundle.getSerializable("list");
	}

	@Override
	protected void eventOnClick() {
		// The fee is turned into a string by concatenating it with "" before it is formatted, so
		// whatever type getFee returns is shown as text.
		setText(R.id.tv_tsxf, String.format(getString(R.string.record_sxf), payRecord.getFee()+""));
		setText(R.id.tv_title_amount, String.format(getString(R.string.record_title_amount), payRecord.getAmount()));
	}

}
