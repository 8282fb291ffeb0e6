/*
 * Hosts the three main tabs as fragments that are all added at startup and then switched by hiding
 * and showing them. Local broadcasts let other screens close this activity or jump to the third
 * tab. On each resume it broadcasts the exit action that closes LoginActivity. The back key asks
 * for confirmation, then clears user data and ends the process.
 */
package com.albeza.box.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.fenvitia.android.dialog.CustomDialog;
import com.fenvitia.android.dialog.DialogUtil;
import com.fenvitia.android.ui.ABBaseActivity;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.fragment.CardFragmnet;
import com.albeza.box.fragment.RecordFragmnet;
import com.albeza.box.fragment.UserFragmnet;
import com.albeza.box.util.UserData;

/**
 * @描述： 主界面
 */
public class MainActivity extends ABBaseActivity {

	/**
	 * fragments and mTabs share indexes: 0 is the card tab, 1 the record tab and 2 the user tab.
	 */
	private Fragment[] fragments;
	private Button[] mTabs;
	private int index;
	private int currentTabIndex;

	private LocalBroadcastManager broadcastManager;
	private CardFragmnet cardFragmnet;
	private RecordFragmnet recordFragmnet;
	private UserFragmnet userFragmnet;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	@Override
	protected void initWidget() {
		
		// 注册广播
		broadcastManager = LocalBroadcastManager.getInstance(mContext);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.cn.albeza.exit_app");
		intentFilter.addAction("com.cn.albeza.record");
		intentFilter.addAction("com.albeza.box.fragment.UserFragmnet");
		// localReceiver is a field initializer, so it already exists when this runs; it is
		// unregistered in onDestroy.
		broadcastManager.registerReceiver(localReceiver, intentFilter);
		
	    mTabs = new Button[3];
        mTabs[0] = (Button) getViewById(R.id.tab_btn_sk);
        mTabs[1] = (Button) getViewById(R.id.tab_btn_jl);
        mTabs[2] = (Button) getViewById(R.id.tab_btn_wo);
        // 设置第一个Tab被选中
        mTabs[0].setSelected(true);

        cardFragmnet = new CardFragmnet();
        recordFragmnet = new RecordFragmnet();
		userFragmnet = new UserFragmnet();
		

		
        fragments = new Fragment[] {cardFragmnet, recordFragmnet,userFragmnet};
        // 添加显示第一个fragment
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, cardFragmnet).add(R.id.fragment_container, recordFragmnet).add(R.id.fragment_container, userFragmnet)
            .hide(recordFragmnet).hide(userFragmnet).show(cardFragmnet).commit();
		
	}

	@Override
	protected void eventOnClick() {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sent on every resume, so a login screen still on the stack finishes whenever this
		// activity comes to the front.
		broadcastManager.sendBroadcast(new Intent("com.cn.albeza.exit"));
	}

	public void onTabSelect(View view) {
		switch (view.getId()) {
		case R.id.tab_btn_sk:
			index = 0;
			break;
		case R.id.tab_btn_jl:
			index = 1;
			break;
		case R.id.tab_btn_wo:
			index = 2;
			break;
		}
		// Example: on tab 0, tapping tab_btn_wo sets index 2, hides the card fragment and shows
		// the user fragment. Tapping the current tab again skips the transaction but still
		// reapplies the selected state.
		if (currentTabIndex != index) {
			FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
			trx.hide(fragments[currentTabIndex]);
			if (!fragments[index].isAdded()) {
				trx.add(R.id.fragment_container, fragments[index]);
			}
			// commitAllowingStateLoss lets the switch go through even after state has been saved,
			// for example when a broadcast arrives in the background.
			trx.show(fragments[index]).commitAllowingStateLoss();
		}
		mTabs[currentTabIndex].setSelected(false);
		mTabs[index].setSelected(true);
		currentTabIndex = index;
	}
	
	
	/**
	 * 本地广播接收：退出程序或切换到第三个Tab
	 */
	BroadcastReceiver localReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cn.albeza.exit_app".equals(action)) {
				finish();
			}else if ("com.albeza.box.fragment.UserFragmnet".equals(action)){
				// Reuses the tap path, so fragment visibility and button selection stay in step.
				onTabSelect(mTabs[2]);
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		broadcastManager.unregisterReceiver(localReceiver);
	}

	/**
	 * 按返回键弹出退出确认框
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so the default back behaviour never runs and the
		// confirm dialog decides instead.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			CustomDialog dialog = DialogUtil.getDoubleCustomDialog(mContext, R.string.albeza_dialog_exit, R.string.app_dialog_exit_message, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// User data is cleared before the process is killed.
					UserData.getInstance().clear();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
					finish();
				}
			});
			dialog.show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
