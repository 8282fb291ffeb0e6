/*
 * Collects the first step of a multi-step form whose values live in the shared NoteBean instance.
 * initWidget restores earlier values, and eventOnClick wires the clicks, loads the province list
 * and starts locating. Picker clicks open SelectAddActivity, and the chosen values come back
 * through onActivityResult. The next button stays disabled until a terminal number is known,
 * either from UserData or from the Bluetooth binding dialog through onUINotify. onStop writes the
 * name and address back into NoteBean, so the draft survives leaving the screen.
 */
package com.albeza.box.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.fenvitia.android.log.LogUtils;
import com.fenvitia.android.ui.ABBaseActivity;
import com.fenvitia.android.view.ClearEditText;
import com.albeza.box.alipay.BlueDeviceDialog;
import com.albeza.box.alipay.SwipeConfig;
import com.albeza.box.alipay.UINotifyListener;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.NoteBean;
import com.albeza.box.bean.ProvinceModel;
import com.albeza.box.util.LocationService;
import com.albeza.box.util.ParseUtil;
import com.albeza.box.util.UserData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteSetp1Activity extends ABBaseActivity implements View.OnClickListener, BDLocationListener,UINotifyListener {

	TextView tv_ProvinceModel, tv_Citys, tv_key_hy,tv_bind, tv_key_jjbh;
	ClearEditText et_shmc, et_adds;
	Button btn_next;
	TextView tv_lock;
	/**
	 * Holds the latest location text. It starts as the locating placeholder and mHandler replaces
	 * it with an address or the failure text; the tv_lock click copies it into the address field.
	 */
	String adds = "定位中...";
	private LocationService locationService;
	NoteBean noteBean;
	List<ProvinceModel> lists;
	BlueDeviceDialog mBlueDeviceDialog;
	/**
	 * Counts location callbacks that arrived without an address; the second such callback ends
	 * locating.
	 */
	private int count = 0;
	int province_id = -1;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_notesetp1;
	}

	@Override
	protected void initWidget() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.cn.albeza.exit");
		// The "com.cn.albeza.exit" local broadcast closes this screen; it is unregistered in
		// onDestroy.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, intentFilter);
		noteBean = NoteBean.getInstance();
		tv_ProvinceModel = getViewById(R.id.tv_ProvinceModel);
		et_shmc = getViewById(R.id.et_shmc);
		tv_Citys = getViewById(R.id.tv_Citys);
		btn_next = getViewById(R.id.btn_next);
		tv_lock = getViewById(R.id.tv_lock);
		tv_key_hy = getViewById(R.id.tv_key_hy);
		tv_key_jjbh=getViewById(R.id.tv_key_jjbh);
		et_adds = getViewById(R.id.et_adds);
		tv_bind=getViewById(R.id.tv_bind);

		if (!TextUtils.isEmpty(noteBean.getShmc())) et_shmc.setText(noteBean.getShmc());
		if (!TextUtils.isEmpty(noteBean.getProvince())) tv_ProvinceModel.setText(noteBean.getProvince());
		// The stored id is the province's index in lists, -1 while none was chosen.
		province_id = noteBean.getProvince_id();
		if (!TextUtils.isEmpty(noteBean.getCitys())) tv_Citys.setText(noteBean.getCitys());
		if (!TextUtils.isEmpty(noteBean.getAdds())) et_adds.setText(noteBean.getAdds());
		// The industry and terminal labels use format strings, so the restored value appears
		// inside the resource text rather than on its own.
		if (!TextUtils.isEmpty(noteBean.getSshy())) tv_key_hy.setText(String.format(getString(R.string.select_hy_text),noteBean.getSshy()));
		if(!TextUtils.isEmpty(noteBean.getJjbh()))tv_key_jjbh.setText(String.format(getString(R.string.select_jjbh_text),noteBean.getJjbh()));
	}

	@Override
	protected void eventOnClick() {
		btn_next.setOnClickListener(this);
		tv_ProvinceModel.setOnClickListener(this);
		tv_Citys.setOnClickListener(this);
		tv_lock.setOnClickListener(this);
		getViewById(R.id.layout_ht).setOnClickListener(this);
		tv_bind.setOnClickListener(this);
		// lists must be loaded before any province or city click, because both of those click
		// cases read it.
		lists = ParseUtil.getProvinceModel(mContext);
		// A terminal that UserData marks with the string "true" fills the terminal label and
		// enables next. Otherwise next stays disabled and binding stays possible until onUINotify
		// delivers a number.
		if ("true".equals(UserData.getInstance().getTerminal_Status())) {
			tv_key_jjbh.setText(String.format(getString(R.string.select_jjbh_text),UserData.getInstance().getTerminal_no()));
			noteBean.setJjbh(UserData.getInstance().getTerminal_no());
			btn_next.setBackgroundResource(R.drawable.btn_lvse_select_bg);
			btn_next.setEnabled(true);
			tv_bind.setEnabled(false);
		}else{
			tv_key_jjbh.setText(R.string.select_getdeviceno_text);
			btn_next.setBackgroundResource(R.drawable.btn_enabled_select_bg);
			btn_next.setEnabled(false);
			tv_bind.setEnabled(true);
		}
		
		tv_bind.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		// -----------location config ------------
		locationService = new LocationService(getApplicationContext());
		locationService.registerListener(this);
		locationService.setLocationOption(locationService.getDefaultLocationClientOption());
		// Once started, the service reports to onReceiveLocation. onStop stops it, and so does a
		// second empty result.
		locationService.start();
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
       	 finish();
        }
    };

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			// The address saved on success is read from the located text in tv_lock, while
			// checkWidget tests et_adds for emptiness.
			String mAdds = tv_lock.getText().toString().toString();
			if (checkWidget()) {
				noteBean.setAdds(mAdds);
				goActivity(NoteSetp2Activity.class);
			}
			break;
		case R.id.tv_ProvinceModel:
			Bundle mBundle = new Bundle();
			// The "tag" value tells SelectAddActivity which list it is showing: 0 for provinces
			// here, 1 for cities and 2 for industries below.
			mBundle.putInt("tag", 0);
			mBundle.putString("title", getString(R.string.text_select_p));
			mBundle.putSerializable("list", (Serializable) lists);
			goActivity(SelectAddActivity.class, mBundle);
			break;
		case R.id.tv_Citys:
			if (province_id == -1) {
				showToast(getString(R.string.select_pro));
				return;
			}
			mBundle = new Bundle();
			mBundle.putInt("tag", 1);
			mBundle.putString("title", getString(R.string.text_select_c));
			// Relies on province_id still indexing lists; the guard above only rejects -1.
			mBundle.putSerializable("list", (Serializable) lists.get(province_id).getCitys());
			goActivity(SelectAddActivity.class, mBundle);
			break;
		case R.id.tv_lock:
			et_adds.setText(adds);
			noteBean.setAdds(adds);
			break;
		case R.id.layout_ht:
			String[] arr = getResources().getStringArray(R.array.hangye);
			List<String> mlist = Arrays.asList(arr);
			mBundle = new Bundle();
			mBundle.putInt("tag", 2);
			mBundle.putString("title", getString(R.string.select_hy));
			mBundle.putSerializable("list", (Serializable) mlist);
			goActivity(SelectAddActivity.class, mBundle);
			break;
		case R.id.tv_bind://蓝牙绑定终端
			// A new dialog is created only when none is showing, so repeated taps do not stack
			// dialogs. This activity registers as its listener and implements onUINotify.
			if(mBlueDeviceDialog==null||(mBlueDeviceDialog!=null&&!mBlueDeviceDialog.isShowing())){
				mBlueDeviceDialog = new BlueDeviceDialog(mContext);
				mBlueDeviceDialog.show();
				mBlueDeviceDialog.setListenerBind(this);
			}
		}
	}

	/**
	 * Returns true only when every check passes; the first failure shows one toast and stops. The
	 * name must be non-empty and hold no character from reg1, which covers ASCII and full-width
	 * punctuation. It also must not be made only of digits or only of ASCII letters: "123" and
	 * "abc" fail, while "abc123" passes. After that, province, city and address must be non-empty
	 * and an industry must be chosen.
	 */
	private boolean checkWidget() {

		boolean b = false;
		String str = et_shmc.getText().toString();
		String reg1 = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
		// reg2 uses * with matches(), so it would also match an empty name, but the empty case is
		// rejected before this pattern is used.
		String reg2 = "[0-9]*";
		String reg3 = "[a-zA-Z]+";
		if (TextUtils.isEmpty(str)) {
			showToast(getString(R.string.note_step1_merchantname));
		} else {
			Pattern p = Pattern.compile(reg1);
			Matcher m = p.matcher(str);
			Pattern p1 = Pattern.compile(reg2);
			Matcher m1 = p1.matcher(str);
			Pattern p2 = Pattern.compile(reg3);
			Matcher m2 = p2.matcher(str);
			if (m.find()) {
				showToast(getString(R.string.note_step1_merchantname1));
			} else if (m1.matches()) {
				showToast(getString(R.string.note_step1_merchantname1));
			} else if (m2.matches()) {
				showToast(getString(R.string.note_step1_merchantname1));
			} else if (TextUtils.isEmpty(tv_ProvinceModel.getText().toString())) {
				showToast(getString(R.string.note_step1_province));
			} else if (TextUtils.isEmpty(tv_Citys.getText().toString())) {
				showToast(getString(R.string.note_step1_city));
			} else if (TextUtils.isEmpty(et_adds.getText().toString())) {
				showToast(getString(R.string.note_step1_address));
			} else if("所属行业:".equals(tv_key_hy.getText().toString())){
				showToast(getString(R.string.note_step1_hangye));
			}else {
				b = true;
			}
		}
		return b;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes 100, 101 and 102 mean province, city and industry chosen. A new province
		// clears the city label (its hint prompts for a city) and the stored city in noteBean.
		if (resultCode == 100) {
			// If the "tag" extra is missing, province_id falls back to -1, which the city click
			// then rejects with a toast.
			province_id = data.getIntExtra("tag", -1);
			String province = data.getStringExtra("text");
			noteBean.setProvince(province);
			noteBean.setProvince_id(province_id);
			tv_ProvinceModel.setText(province);
			tv_Citys.setText("");
			noteBean.setCitys("");
		} else if (resultCode == 101) {
			String city = data.getStringExtra("text");
			noteBean.setCitys(city);
			tv_Citys.setText(city);
		} else if (resultCode == 102) {
			tv_key_hy.setText(String.format(getString(R.string.select_hy_text),data.getStringExtra("text")));
			noteBean.setSshy(data.getStringExtra("text"));
		}
	}

	/**
	 * 定位SDK监听函数
	 */
	@Override
	public void onReceiveLocation(BDLocation location) {

		// Views are never touched here; every update is posted to mHandler. Empty addresses are
		// only counted: the first is ignored, and the second posts the failure text through obj
		// and stops locating. Later empty results do nothing, because count has passed 2.
		if (location != null) {
			String addr = location.getAddrStr();
			if (TextUtils.isEmpty(addr)) {
				count++;
				if (count == 2) {
					Message message = mHandler.obtainMessage();
					message.obj = "定位失败...";
					message.what = 1;
					mHandler.sendMessage(message);
					locationService.stop();
				}
			} else {
				LogUtils.d("adds=" + addr);

				// Success carries the address in the message bundle and leaves obj null, which
				// tells the handler to read the bundle.
				Message message = mHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("adds", addr);
				message.setData(bundle);
				message.what = 1;
				mHandler.sendMessage(message);

			}
		}
	}

	/**
	 * A Handler created without a Looper binds to the thread that builds the activity, so
	 * handleMessage updates the views on that thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				Bundle bundle = msg.getData();
				// the failure message carries its text in obj, not in the bundle
				adds = msg.obj != null ? (String) msg.obj : bundle.getString("adds");
				tv_lock.setText(adds);
				et_adds.setText(adds);
			}
		};
	};

	@Override
	protected void onStop() {
		super.onStop();
		// Spaces are removed from the whole name, while the address is only trimmed; save is
		// called after both are set.
		locationService.stop();
		noteBean.setShmc(et_shmc.getText().toString().trim().replace(" ", ""));
		noteBean.setAdds(et_adds.getText().toString().trim());
		noteBean.save();
	}

	@Override
	public void onUINotify(int what, Object object) {
		switch (what) {
		// Only SwipeConfig.getksn is handled. Its object is taken as the terminal number string:
		// it is stored in noteBean, enables next and disables further binding.
		case SwipeConfig.getksn:
			tv_key_jjbh.setText(String.format(getString(R.string.select_jjbh_text),(String)object));
			noteBean.setJjbh((String)object);
			tv_bind.setEnabled(false);
			btn_next.setBackgroundResource(R.drawable.btn_lvse_select_bg);
			btn_next.setEnabled(true);
			break;
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initWidget so the receiver does not outlive the activity.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
	}
	
	
	
	
}
