/*
 * Supplies the exam layout to the base activity; widget setup, event binding and the click handler
 * are all empty, so nothing responds.
 */
package com.albeza.box.app;

import android.view.View;

import com.fenvitia.android.ui.ABBaseActivity;
import com.albeza.box.app.cjkxfb.R;

public class AuthExamActivity extends ABBaseActivity implements View.OnClickListener {
	
	@Override
    protected int getLayoutId() {
        return R.layout.activity_auth_exam;
    }
	
	@Override
	protected void initWidget() {

	}

	@Override
	protected void eventOnClick() {
		
	}

	@Override
	public void onClick(View v) {
	}
	
}
