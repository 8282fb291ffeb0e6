/*
 * Caches the child views of one inflated row so findViewById is not repeated. get reuses the
 * holder stored in a convertView's tag when it was built for the same layout id and updates its
 * position; otherwise it inflates a new row and tags it with the new holder. The set helpers look
 * up a view through the cache, do nothing when the id is not found, and return this so calls can
 * be chained.
 */
package com.fenvitia.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 通用 ViewHolder：缓存一行里按 id 找到的控件，行布局通过 tag 复用。
 */
public class ABViewHolder {

	/**
	 * Maps view id to the view found in the row. A missing id is stored as null, and because get
	 * returns null for it, the next call searches again.
	 */
	private final SparseArray<View> mViews = new SparseArray<View>();
	private final View mConvertView;
	private final int mLayoutId;
	private int mPosition;

	private ABViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
		mLayoutId = layoutId;
		mPosition = position;
		// Inflated with attachToRoot false, so the row is returned unattached and the list adds it
		// itself.
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// The tag is how get later recognises this row as reusable.
		mConvertView.setTag(this);
	}

	/**
	 * 取得一行的 ViewHolder：convertView 能复用时复用，否则加载 layoutId
	 */
	public static ABViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
		if (convertView != null && convertView.getTag() instanceof ABViewHolder) {
			ABViewHolder holder = (ABViewHolder) convertView.getTag();
			// A convertView inflated from a different layout is not reused, since its cached views
			// would not match; a new row is inflated instead.
			if (holder.mLayoutId == layoutId) {
				holder.mPosition = position;
				return holder;
			}
		}
		return new ABViewHolder(context, parent, layoutId, position);
	}

	/**
	 * 根据 id 取控件（带缓存）
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		// The cast is unchecked: asking for the wrong view type throws ClassCastException at the
		// caller's assignment.
		return (T) view;
	}

	public View getConvertView() {
		return mConvertView;
	}

	public int getPosition() {
		return mPosition;
	}

	/**
	 * 设置 TextView 的文字
	 */
	public ABViewHolder setText(int viewId, CharSequence text) {
		TextView view = getView(viewId);
		if (view != null) {
			view.setText(text);
		}
		return this;
	}

	/**
	 * 设置 ImageView 的图片资源
	 */
	public ABViewHolder setImageResource(int viewId, int resId) {
		ImageView view = getView(viewId);
		if (view != null) {
			view.setImageResource(resId);
		}
		return this;
	}

	/**
	 * 设置 ImageView 的图片
	 */
	public ABViewHolder setImageBitmap(int viewId, Bitmap bitmap) {
		ImageView view = getView(viewId);
		if (view != null) {
			view.setImageBitmap(bitmap);
		}
		return this;
	}

	/**
	 * 设置控件是否显示（VISIBLE / GONE）
	 */
	public ABViewHolder setVisible(int viewId, boolean visible) {
		View view = getView(viewId);
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		return this;
	}

	/**
	 * 设置控件点击事件
	 */
	public ABViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
		View view = getView(viewId);
		if (view != null) {
			view.setOnClickListener(listener);
		}
		return this;
	}
}
