/*
 * Final screen of the profile steps: the next button, the title bar's left button and the back key
 * each mark the user as improved, save the user info and open MainActivity, and the latter two
 * also finish this screen. It also finishes on the local "com.cn.albeza.exit" broadcast,
 * registered in initWidget and unregistered in onDestroy.
 */
package com.albeza.box.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.fenvitia.android.ui.ABBaseActivity;
import com.fenvitia.android.view.TitleBar;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.util.UserData;

/**
 * 完善信息完成
 */
public class NoteSetp4Activity extends ABBaseActivity implements View.OnClickListener {
    Button btn_next;
    TitleBar titleBar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notesetp4;
    }
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void initWidget() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cn.albeza.exit");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, filter);
        titleBar = (TitleBar) getViewById(R.id.titleBar);
        btn_next = (Button) getViewById(R.id.btn_next);
        // Starts enabled, unlike step 3's button, because nothing remains to fill in.
        btn_next.setBackgroundResource(R.drawable.btn_lvse_select_bg);
        btn_next.setEnabled(true);
    }

    @Override
    protected void eventOnClick() {
        btn_next.setOnClickListener(this);
        // tv_info is routed to onClick but falls into the default case, so tapping it does
        // nothing.
        getViewById(R.id.tv_info).setOnClickListener(this);
        titleBar.setLeftOnClickListener(new TitleBar.LeftBtnOnClickListener() {

            @Override
            public void onLeftClick(View v) {
                // performClick runs onClick's btn_next branch, so the improve flag is saved and
                // MainActivity opened before this screen finishes.
                btn_next.performClick();
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                UserData.getInstance().setImprove(true);
                UserData.getInstance().saveUserInfo();
                goActivity(MainActivity.class);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                btn_next.performClick();
                finish();
                // Returning true consumes the back key, so the default back handling does not run
                // after the same save and navigation.
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
    }
}
