/*
 * Renders payment records as rows showing the amount, the status and a time line built from the
 * record's creation date.
 */
package com.albeza.box.adapter;

import android.annotation.SuppressLint;
import android.content.Context;

import com.fenvitia.android.adapter.ABBaseAdapter;
import com.fenvitia.android.adapter.ABViewHolder;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.PayRecord;
import com.albeza.box.util.TimeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class PayOverRecordAdapter extends ABBaseAdapter<PayRecord> {

	/**
	 * Reads the day-precision creation date; dateFormat1 prints the same instant as month-day
	 * only.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat dateFormat1 = new SimpleDateFormat("MM-dd");
	@SuppressLint("SimpleDateFormat")
	public PayOverRecordAdapter(Context context) {
		super(context);
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_payoverrecord;
	}

	@Override
	public void convert(ABViewHolder holder, PayRecord model) {
		// If the date does not parse, time stays 0, so the row describes timestamp 0 instead of
		// the record's day.
		long time=0;
		try {
			time = dateFormat.parse(model.getCreate_time()).getTime();
		} catch (ParseException e) {
		e.printStackTrace();
		}
		holder.setText(R.id.tv_amount, "￥" + model.getAmount());
		holder.setText(R.id.tv_status, model.getStatus());
		// The relative description from TimeUtil is followed by three spaces and the month-day
		// form of the same timestamp.
		holder.setText(R.id.tv_time, TimeUtil.getDescriptionTimeFromTimestamp(time)+"   "+dateFormat1.format(new Date(time)));
	}

}
