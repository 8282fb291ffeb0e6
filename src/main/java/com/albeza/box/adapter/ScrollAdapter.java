/*
 * Supplies text rows from a list of strings, inflating one TextView row per position. It has
 * adapter-like methods but extends no adapter class.
 */
package com.albeza.box.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albeza.box.app.cjkxfb.R;

import java.util.ArrayList;
import java.util.List;

public class ScrollAdapter {

	private LayoutInflater mInflater;
	private List<String> list = new ArrayList<String>();

	/**
	 * Keeps the caller's list object itself, so later changes to it show up on the next getView.
	 */
	public ScrollAdapter(Context context, List<String> list) {
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public String getItem(int position) {
		return list.get(position);
	}

	@SuppressLint("ViewHolder")
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new view on every call and ignores convertView.
		View view = mInflater.inflate(R.layout.item_scrollview, parent, false);
		TextView mText = (TextView) view.findViewById(R.id.textview);
		mText.setText(getItem(position));
		return view;
	}

}
