/*
 * Renders payment records as rows with amount, status, day label, month-day, masked card number
 * and bank icon.
 */
package com.albeza.box.adapter;

import android.annotation.SuppressLint;
import android.content.Context;

import com.fenvitia.android.adapter.ABBaseAdapter;
import com.fenvitia.android.adapter.ABViewHolder;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.PayRecord;
import com.albeza.box.util.CardTools;
import com.albeza.box.util.TimeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class PayRecordAdapter extends ABBaseAdapter<PayRecord> {

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat dateFormat1 = new SimpleDateFormat("MM-dd");
	@SuppressLint("SimpleDateFormat")
	public PayRecordAdapter(Context context) {
		super(context);
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_payrecord;
	}

	@Override
	public void convert(ABViewHolder holder, PayRecord model) {
		long time=0;
		try {
			// time falls back to 0 when parsing fails, and that value then feeds both the day
			// label and the month-day text.
			time = dateFormat.parse(model.getCreate_time()).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		holder.setText(R.id.tv_amount, "￥" + model.getAmount());
		holder.setText(R.id.tv_status, model.getStatus());
		holder.setText(R.id.tv_day, TimeUtil.getDescriptionTimeFromTimestamp(time));
		holder.setText(R.id.tv_time, dateFormat1.format(new Date(time)));
		// Takes the last four characters of the account number, so it needs at least four. For
		// example, "6222001234" gives "1234", which card_no_wh then formats.
		String card = model.getAccountNo().substring(model.getAccountNo().length() - 4, model.getAccountNo().length());
		holder.setText(R.id.tv_card, String.format(mContext.getString(R.string.card_no_wh), card));
		// CardTools picks the icon from the bank name.
		holder.setImageResource(R.id.iv_head, CardTools.getBankIconId(model.getBank_name()));
	}

}
