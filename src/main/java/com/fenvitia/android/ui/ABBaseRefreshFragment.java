/*
 * Abstract base fragment with the same pull-to-refresh list setup as the activity variant, minus
 * the title bar: initWidget applies the subclass's refresh mode, attaches optional header, footer
 * and empty views to the inner ListView, then sets the adapter. eventOnClick uses listView, so it
 * needs initWidget first; the refresh callbacks forward pull-down to onRefresh and pull-up to
 * onLoadMore.
 */
package com.fenvitia.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenvitia.android.adapter.ABBaseAdapter;
import com.fenvitia.android.library_master.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public abstract class ABBaseRefreshFragment<T> extends ABBaseFragment implements PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {
    protected PullToRefreshListView listView;
    protected ABBaseAdapter<T> listAdapter;
    protected AbsListView mAbsListView;

    @Override
    protected int getLayoutId() {
        return R.layout.pulltorefresh_fragment_listview;
    }

    @Override
    protected void initWidget() {
        listView = (PullToRefreshListView) getViewById(R.id.listview);
        listView.setMode(getRefreshMode());
        // Header, footer and empty-view calls act on this inner list rather than on the
        // pull-to-refresh wrapper.
        mAbsListView = listView.getRefreshableView();
        View headView = getHeadView();
        View footView = getFootView();
        View emptyView = getEmptyView();
        if (headView != null) {
            ((ListView) mAbsListView).addHeaderView(headView, null, false);
        }
        // The footer is likewise unselectable, so it never reaches onItemClick as an item.
        if (footView != null) {
            ((ListView) mAbsListView).addFooterView(footView, null, false);
        }
        if (emptyView != null) {
            emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            emptyView.setVisibility(View.GONE);
            ((ViewGroup) mAbsListView.getParent()).addView(emptyView);
            mAbsListView.setEmptyView(emptyView);
        }
        // Set after the header and footer are attached, as older ListView versions require.
        listAdapter = getListAdapter();
        listView.setAdapter(listAdapter);
    }

    @Override
    protected void eventOnClick() {
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        onLoadMore();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        onRefresh();
    }

    /**
     * Only reached when getRefreshMode allows pull-down.
     */
    public abstract void onRefresh();

    public abstract void onLoadMore();

    /**
     * 设置上拉刷新或者下拉刷新
     *
     * @return
     */
    public abstract PullToRefreshBase.Mode getRefreshMode();

    /**
     * 设置adapter
     *
     * @return
     */
    public abstract ABBaseAdapter<T> getListAdapter();

    public View getHeadView() {
        return null;
    }

    public View getFootView() {
        return null;
    }

    public View getEmptyView() {
        return null;
    }
}
