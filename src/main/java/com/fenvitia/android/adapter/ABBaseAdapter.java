/*
 * Generic list adapter backed by a List. getView gets a recycled or newly inflated ABViewHolder
 * for the subclass's layout and passes it, with that row's item, to convert. Each mutator changes
 * mList and then calls notifyDataSetChanged so the attached list redraws. getList exposes the live
 * list, so edits made through it skip that refresh.
 */
package com.fenvitia.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 通用列表 Adapter：子类给出行布局 getLayoutId() 并在 convert() 中填充一行。
 * 修改数据的方法（setList、addAll、add、remove、removeAll）都会刷新列表。
 * 
 * @param <T>
 *            行数据类型
 */
public abstract class ABBaseAdapter<T> extends BaseAdapter {

	protected Context mContext;
	/** 数据 */
	protected List<T> mList = new ArrayList<T>();

	public ABBaseAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * @return 行布局 id
	 */
	public abstract int getLayoutId();

	/**
	 * 填充一行
	 * 
	 * @param holder
	 *            行的 ViewHolder
	 * @param model
	 *            行数据
	 */
	public abstract void convert(ABViewHolder holder, T model);

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		// An out-of-range position returns null instead of throwing, so convert can receive a null
		// model.
		if (position < 0 || position >= mList.size()) {
			return null;
		}
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when items are inserted or
		// removed before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ABViewHolder holder = ABViewHolder.get(mContext, convertView, parent, getLayoutId(), position);
		convert(holder, getItem(position));
		return holder.getConvertView();
	}

	/**
	 * @return 当前数据（不要直接修改）
	 */
	public List<T> getList() {
		return mList;
	}

	/**
	 * 替换全部数据并刷新（保存的是副本）
	 */
	public void setList(List<T> list) {
		// A fresh list is always created, so a null argument leaves the adapter empty rather than
		// null.
		mList = new ArrayList<T>();
		if (list != null) {
			mList.addAll(list);
		}
		notifyDataSetChanged();
	}

	/**
	 * 在末尾追加数据并刷新
	 */
	public void addAll(Collection<? extends T> list) {
		if (list != null) {
			mList.addAll(list);
		}
		notifyDataSetChanged();
	}

	/**
	 * 追加一条数据并刷新
	 */
	public void add(T model) {
		mList.add(model);
		notifyDataSetChanged();
	}

	/**
	 * 删除一条数据并刷新
	 */
	public void remove(T model) {
		mList.remove(model);
		notifyDataSetChanged();
	}

	/**
	 * 清空数据并刷新
	 */
	public void removeAll() {
		mList.clear();
		notifyDataSetChanged();
	}
}
