/*
 * Shows the current user's payment records for one month at a time, split into two kinds
 * ("recharge" and "extraction") that a radio group switches between. A horizontal month strip and
 * a DateDialog panel both set `year` and `month`. Choosing a month or a kind hides the list, shows
 * a progress dialog and asks the same endpoint again with mobileNo, searchType, year and month.
 * The response's allAmount fills the header and orderMapList fills whichever adapter is current. A
 * local broadcast with action "com.cn.albeza.record" also reloads; its receiver is registered in
 * initWidget and unregistered in onDestroy.
 */
package com.albeza.box.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvitia.android.adapter.ABBaseAdapter;
import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.ui.ABBaseRefreshFragment;
import com.albeza.box.adapter.PayOverRecordAdapter;
import com.albeza.box.adapter.PayRecordAdapter;
import com.albeza.box.adapter.ScrollAdapter;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.RecordInfoActivity;
import com.albeza.box.app.RecordOverInfoActivity;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.PayRecord;
import com.albeza.box.util.ParseUtil;
import com.albeza.box.util.UserData;
import com.albeza.box.view.DateDialog;
import com.albeza.box.view.ScrollView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordFragmnet extends ABBaseRefreshFragment<PayRecord> implements
		RadioGroup.OnCheckedChangeListener,ScrollView.ScrollOnClickListener,DateDialog.DateDialogBack {

	/**
	 * Container the DateDialog is built into; whether it is GONE or VISIBLE decides if OnClick
	 * opens or closes the picker.
	 */
	LinearLayout layout_fc;

	/**
	 * Index of the current month in the strip's label list; loadData sets it and initDatas uses it
	 * as the starting position.
	 */
	int curr = 0;

	RadioGroup radio_group;
	RadioButton rb_jy, rb_dz;

	/**
	 * Either "recharge" or "extraction", kept in step with the checked radio button and sent as a
	 * request parameter.
	 */
	String searchType;

	/**
	 * Both adapters are created in getListAdapter, and onCheckedChanged points listAdapter at one
	 * of them.
	 */
	PayRecordAdapter payAdapter;
	PayOverRecordAdapter payOverAdapter;

	ScrollView scrollView;
	ScrollAdapter scrollAdapter;

	/**
	 * Month is 1-based (1..12), matching the labels built by loadData.
	 */
	int month;
	int year;
	/**
	 * Assigned in getHeadView and written to when a response arrives.
	 */
	TextView tv_head;

	private LocalReceiver localReceiver;
	private LocalBroadcastManager localBroadcastManager;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_record;
	}

	@Override
	protected void initWidget() {
		super.initWidget();
		localReceiver = new LocalReceiver();
		localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		IntentFilter intentFilter = new IntentFilter();
		// Must match the action LocalReceiver checks, or broadcasts will not reload the list.
		intentFilter.addAction("com.cn.albeza.record");
		localBroadcastManager.registerReceiver(localReceiver, intentFilter);
		
		// Hidden until the first response; both request callbacks make it visible again.
		listView.setVisibility(View.INVISIBLE);
		Calendar cal = Calendar.getInstance();
		month = cal.get(Calendar.MONTH) + 1;
		year = cal.get(Calendar.YEAR);

		layout_fc = (LinearLayout) getViewById(R.id.layout_fc);
		scrollView = (ScrollView) getViewById(R.id.scrollView);
		radio_group = (RadioGroup) getViewById(R.id.radio_group);
		rb_jy = (RadioButton) getViewById(R.id.rb_jy);
		rb_dz = (RadioButton) getViewById(R.id.rb_dz);

		// loadData has to run before initDatas because it is what sets curr.
		scrollAdapter = new ScrollAdapter(mContext, loadData());
		scrollView.initDatas(scrollAdapter, curr);

	}

	/**
	 * Builds labels for all twelve months of each of the (current year - 2014) years ending with
	 * this year, future months included. In 2016 that gives 24 labels from 2015/1 to 2016/12, and
	 * March 2016 gets index 12 + 2 = 14 in curr. For a year of 2014 or earlier, the list is empty
	 * and curr stays 0.
	 */
	private ArrayList<String> loadData() {
		ArrayList<String> list = new ArrayList<String>();
		Calendar cal = Calendar.getInstance();
		int _year = cal.get(Calendar.YEAR);
		int _month = cal.get(Calendar.MONTH) + 1;
		int index = -1;
		for (int i = 0, count = _year - 2014; i < count; i++) {
			for (int j = 1; j < 13; j++) {
				index++;
				// i = 0 gives the earliest year and i = count - 1 gives the current year.
				int y = _year - (count - i - 1);
				int m = j;
				list.add(String.format(getString(R.string.year_month), y, m));
				if (_year == y && _month == m) {
					curr = index;
				}
			}
		}
		return list;
	}

	@Override
	protected void eventOnClick() {
		super.eventOnClick();
		// Checked before the listener is attached below, so this does not reach onCheckedChanged;
		// the first request is sent explicitly instead.
		rb_jy.setChecked(true);
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		searchType = "recharge";
		sendHttpRequest(11);
		radio_group.setOnCheckedChangeListener(this);
		scrollView.setScrollOnClickListener(RecordFragmnet.this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taken from the parent rather than by index into the adapter, so the header row's offset
		// is already applied.
		PayRecord payRecord = (PayRecord)parent.getItemAtPosition(position);
		Bundle bundle = new Bundle();
		bundle.putSerializable("list",payRecord);
		// The checked button chooses the detail screen; both screens get the record under the key
		// "list".
		if(rb_jy.isChecked()){
			goActivity(RecordInfoActivity.class, bundle);
		}else{
			goActivity(RecordOverInfoActivity.class,bundle);
		}
	}

	@Override
	public PullToRefreshBase.Mode getRefreshMode() {
		return PullToRefreshBase.Mode.DISABLED;
	}

	@Override
	public ABBaseAdapter<PayRecord> getListAdapter() {
		// payAdapter is returned first to match rb_jy being checked in eventOnClick.
		payAdapter = new PayRecordAdapter(mContext);
		payOverAdapter = new PayOverRecordAdapter(mContext);
		return payAdapter;
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	protected void sendHttpRequest(int taskId) {
		Task task = ApiUtil.getTask(ApiUtil.get_record_url, taskId);
		task.addParam("mobileNo", UserData.getInstance().getPhone());
		task.addParam("searchType", searchType);
		task.addParam("year", String.valueOf(year));
		task.addParam("month", String.valueOf(month));
		HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {
			@Override
			public void onComplete(String response, int tag) {
				// Both callbacks end the refresh, show the list and dismiss the progress dialog.
				// This keeps a failed or malformed response from leaving the list hidden.
				listView.onRefreshComplete();
				listView.setVisibility(View.VISIBLE);
				dismissProgressDialog();
				try {
					JSONObject jsonObject = new JSONObject(response);
					// getDouble followed by concatenation, so 12.5 gives "12.5" and 100 gives
					// "100.0".
					String allAmount = jsonObject.getDouble("allAmount") + "";
					List<PayRecord> mList = ParseUtil.getPayRecordList(jsonObject
							.getString("orderMapList"));
					listAdapter.setList(mList);
					// getString needs an attached fragment, and the response can arrive after the
					// fragment is detached.
					if (isAdded()) {
						tv_head.setText(String.format(
								getString(R.string.tv_head_text), allAmount));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(int tag) {
				dismissProgressDialog();
				listView.onRefreshComplete();
				listView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public View getEmptyView() {
		return View.inflate(mContext, R.layout.empty_item_record, null);
	}

	@Override
	public View getHeadView() {
		View view = View.inflate(mContext, R.layout.head_item_record, null);
		tv_head = (TextView) view.findViewById(R.id.tv_head);
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initWidget.
		localBroadcastManager.unregisterReceiver(localReceiver);
	}

	/**
	 * 选择日期的点击
	 */
	@Override
	public void OnClick(int y, int m) {
		// The first click opens the picker preset to this month and freezes the strip; the next
		// click closes it. Neither click reloads.
		year = y;
		month = m;
		if (layout_fc.getVisibility() == View.GONE) {
			DateDialog dateDialog = new DateDialog();
			dateDialog.Builder(mContext);
			dateDialog.Builder(year, month);
			dateDialog.setDateDialogBack(this);
			dateDialog.createCustomFullDialog(layout_fc);
			layout_fc.setVisibility(View.VISIBLE);
			scrollView.setEnable(false);
		} else {
			layout_fc.setVisibility(View.GONE);
			scrollView.setEnable(true);
		}
	}
	
	/**
	 * 每个月选择的点击事件
	 */
	@Override
	public void OnSelectClick(int y, int m) {
		// Clears the old month's rows before loading, so they never show under the new month.
		year = y;
		month = m;
		listAdapter.removeAll();
		showProgressDialog();
		listView.setVisibility(View.GONE);
		sendHttpRequest(11);
	}
	
	/**
	 * date dialog 返回监听
	 */
	@Override
	public void onDateBack(int y, int m, int index) {
		// The dialog also gives the strip index, so the strip scrolls to match the picked month
		// before the reload.
		year = y;
		month = m;
		layout_fc.setVisibility(View.GONE);
		scrollView.setMoothScrollTo(index);
		scrollView.setEnable(true);
		listAdapter.removeAll();
		showProgressDialog();
		listView.setVisibility(View.GONE);
		sendHttpRequest(11);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rb_jy:
			// Clears the adapter being left, so switching back does not briefly show stale rows.
			// The new adapter is then set on the list.
			payOverAdapter.removeAll();
			listAdapter = payAdapter;
			searchType = "recharge";
			break;
		case R.id.rb_dz:
			payAdapter.removeAll();
			listAdapter = payOverAdapter;
			searchType = "extraction";
			break;
		}
		listView.setAdapter(listAdapter);
		showProgressDialog();
		listView.setVisibility(View.GONE);
		sendHttpRequest(11);
	}
	
	public class LocalReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Reloads with the current year, month and kind, without clearing the list or showing
			// the progress dialog.
			if("com.cn.albeza.record".equals(action)){
				sendHttpRequest(11);
			}
		}
	}

}
