/*
 * Startup screen that sends one request for public merchant data and, 1.5 seconds later, moves to
 * the login screen. A successful response fills static update fields in AppUpdateUtil and the
 * login public key in CustomApplcation. The timer does not wait for the request, so login can open
 * before those values arrive.
 */
package com.albeza.box.app;

import android.widget.LinearLayout;

import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.ui.ABBaseActivity;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.ParseResult;
import com.albeza.box.util.AppUpdateUtil;
import com.albeza.box.util.ParseUtil;

/**
 * 启动页面
 */
public class SplashActivity extends ABBaseActivity {

	LinearLayout main_layout;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_splash;
	}

	@Override
	protected void initWidget() {
		main_layout = (LinearLayout) getViewById(R.id.main_layout);
	}

	@Override
	protected void eventOnClick() {
		sendHttpRequest(ApiUtil.siss_tag);
		// The Runnable runs on the UI thread after 1500 ms, whatever the state of the request.
		main_layout.postDelayed(new Runnable() {
			@Override
			public void run() {
				goActivity(LoginActivity.class);
				finish();
			}
		}, 1500);
	}

	@Override
	protected void sendHttpRequest(int tag) {
		Task task = ApiUtil.getTask(ApiUtil.siss_url, tag);
		// Sets "tradeId" to "merPubData", which picks the public data query.
		task.addParam("tradeId", "merPubData");
		HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {

			@Override
			public void onException(int tag) {
			}

			@Override
			public void onComplete(String response, int tag) {
				ParseResult result = ParseUtil.getDatagramResult(response);
				// The fields are copied only when the parsed result reports success, each one read
				// by its key from the datagram map.
				if (result.isSucceed()) {
					AppUpdateUtil.downFlag = result.getDatagram().get("downFlag");
					AppUpdateUtil.downloadUrl = result.getDatagram().get("downloadUrl");
					AppUpdateUtil.verDesc = result.getDatagram().get("verDesc");
					CustomApplcation.publicKey = result.getDatagram().get("loginPubkey");
				}
			}
		});
	}

}
