/*
 * Shows bank names in a list and narrows them as the user types. The full set is kept apart from
 * the displayed rows, and each filter pass builds a fresh subset from it for the base adapter to
 * show.
 */
package com.albeza.box.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.fenvitia.android.adapter.ABBaseAdapter;
import com.fenvitia.android.adapter.ABViewHolder;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.BankInfo;

import java.util.ArrayList;
import java.util.List;

public class BankAdapter extends ABBaseAdapter<BankInfo> implements Filterable {
	/**
	 * Master copy that filtering reads from. The displayed list is swapped for subsets, but this
	 * one stays whole.
	 */
	List<BankInfo> alllist = new ArrayList<BankInfo>();

	public BankAdapter(Context context) {
		super(context);
	}

	/**
	 * Appends rather than replaces, so calling it twice keeps both batches, duplicates included.
	 */
	public void setAllList(List<BankInfo> list) {
		alllist.addAll(list);
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_city;
	}

	@Override
	public void convert(ABViewHolder holder, BankInfo model) {
		holder.setText(R.id.tv_city, model.getBank_name());
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults filterResults = new FilterResults();
				List<BankInfo> c_list = new ArrayList<BankInfo>();

				// Empty or null text restores every bank.
				if (TextUtils.isEmpty(constraint)) {
					c_list.addAll(alllist);
				} else {
					for (BankInfo p : alllist) {
						String filterType = p.getBank_name();
						// Case-sensitive substring match: "Bank" matches "First Bank" but not
						// "first bank".
						boolean boo = filterType.contains(constraint.toString());
						if (boo) {
							c_list.add(p);
						}

					}
				}
				filterResults.values = c_list;
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				setList((List<BankInfo>) results.values);
				notifyDataSetChanged();

			}
		};
		return filter;
	}

}
