/*
 * Abstract base activity for a pull-to-refresh list screen: initWidget finds the title bar and
 * list, applies the subclass's refresh mode, attaches any optional header, footer and empty views,
 * then installs the subclass's adapter. eventOnClick registers the activity as click and refresh
 * listener and dereferences listView, so initWidget must have run first; pull-down leads to
 * onRefresh and pull-up to onLoadMore.
 */
package com.fenvitia.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenvitia.android.adapter.ABBaseAdapter;
import com.fenvitia.android.library_master.R;
import com.fenvitia.android.view.TitleBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public abstract class ABBaseRefreshActivity<T> extends ABBaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {
    protected PullToRefreshListView listView;
    protected ABBaseAdapter<T> listAdapter;
    protected TitleBar titleBar;
    protected AbsListView mAbsListView;

    @Override
    protected int getLayoutId() {
        return R.layout.pulltorefresh_activity_listview;
    }

    @Override
    protected void initWidget() {
        titleBar = (TitleBar) getViewById(R.id.titleBar);
        listView = (PullToRefreshListView) getViewById(R.id.listview);
        listView.setMode(getRefreshMode());
        mAbsListView = listView.getRefreshableView();
        View headView = getHeadView();
        View footView = getFootView();
        View emptyView = getEmptyView();
        // With isSelectable false the header gets no item clicks, yet ListView positions still
        // count it, so with one header the first adapter item arrives as position 1.
        if (headView != null) {
            ((ListView) mAbsListView).addHeaderView(headView, null, false);
        }
        if (footView != null) {
            ((ListView) mAbsListView).addFooterView(footView, null, false);
        }

        // Added to the list's parent so it covers the same area; ListView then shows or hides it
        // by whether the adapter is empty.
        if (emptyView != null) {
            emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            emptyView.setVisibility(View.GONE);
            ((ViewGroup) mAbsListView.getParent()).addView(emptyView);
            mAbsListView.setEmptyView(emptyView);
        }
        // Header and footer go in before the adapter is set, an order older ListView versions
        // require.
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
