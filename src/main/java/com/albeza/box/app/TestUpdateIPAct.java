/*
 * Test screen that shows the app type, POS type and the current core, client and wallet addresses
 * from ConfigPorperties. It lets the user type new addresses into up to three fields. Pressing the
 * button saves the filled fields to preferences and closes the screen.
 */
package com.albeza.box.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvitia.android.util.ABPreferenceUtils;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.util.ConfigPorperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class TestUpdateIPAct extends Activity {
	TextView msg;
	EditText core, client, wallet;
	Button btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_update_ip);
		msg = (TextView) findViewById(R.id.msg);
		core = (EditText) findViewById(R.id.ip);
		client = (EditText) findViewById(R.id.ip2);
		wallet = (EditText) findViewById(R.id.ip3);
		btn = (Button) findViewById(R.id.ip_sure);
		// The positional specifiers %1$s to %5$s match the five getter arguments in order.
		msg.setText(String.format(
				"appType=%1$s"+
			    "\nposType=%2$s"+
				"\n------当前ip地址信息------" +
				"\ncore=%3$s" +
				"\nclient=%4$s" +
				"\nwallet=%5$s",
				ConfigPorperties.getInstance().getApptype(),
				ConfigPorperties.getInstance().getPostype(),
				ConfigPorperties.getInstance().getCoreUrl(),
				ConfigPorperties.getInstance().getClientUrl(),
				ConfigPorperties.getInstance().getWalletUrl()
				));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The entered text is saved without any check, and the screen closes at once.
				setConfigPorperties();
				finish();
			}
		});
	}

	/**
	 * The asset file cannot be written, so the values are saved under the same keys in the
	 * preferences, which ConfigPorperties reads before config.properties (from the next start).
	 * A field left empty keeps its address.
	 */
	public void setConfigPorperties() {
		Properties props = new Properties();
		try {
			InputStream in = CustomApplcation.getCustomApplcation().getAssets().open("config.properties");
			props.load(in);
			if (in != null) {
				in.close();
			}
			if (core.length() > 0)
				ABPreferenceUtils.saveParam("coreurl", core.getText().toString());
			if (client.length() > 0)
				ABPreferenceUtils.saveParam("clienturl", client.getText().toString());
			// The wallet address goes under the key "wallet", while the other two use keys ending
			// in "url".
			if (wallet.length() > 0)
				ABPreferenceUtils.saveParam("wallet", wallet.getText().toString());
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			props.clear();
		}
	}
}
