/*
 * Binds province models into the shared city item layout, showing each model's name in the same
 * row layout and text view used by the city and bank lists.
 */
package com.albeza.box.adapter;

import android.content.Context;

import com.fenvitia.android.adapter.ABBaseAdapter;
import com.fenvitia.android.adapter.ABViewHolder;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.ProvinceModel;

public class ProvinceAdapter extends ABBaseAdapter<ProvinceModel> {

	public ProvinceAdapter(Context context) {
		super(context);
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_city;
	}

	@Override
	public void convert(ABViewHolder holder, ProvinceModel model) {
		holder.setText(R.id.tv_city, model.getName());
	}

}
