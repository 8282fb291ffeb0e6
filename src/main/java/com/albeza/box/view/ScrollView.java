/*
 * A horizontal strip of month labels, each a third of the screen wide, that scrolls with a
 * Scroller so the selected label sits in the middle. initDatas builds the children from a
 * ScrollAdapter, using each position as the view id, and colours the selected label dark and the
 * rest grey. A tap parses year and month from the item text. A tap on the current item reports
 * OnClick. A tap on another item, when enabled, selects it, reports OnSelectClick and animates the
 * strip. computeScroll advances that animation frame by frame.
 */
package com.albeza.box.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.fenvitia.android.util.ABPixelUtil;
import com.albeza.box.adapter.ScrollAdapter;
import com.albeza.box.app.cjkxfb.R;

import java.util.regex.Pattern;

/**
 * 自定义控件
 */
public class ScrollView extends LinearLayout implements View.OnClickListener{
	
	ScrollOnClickListener onScrollListener;// 点击监听
	/**
	 * Index of the selected child, which is also its view id.
	 */
	int curr=0;
	/**
	 * When false, taps on other items are ignored; a tap on the current item is still reported.
	 */
	boolean isEnable=true;
	int tabWidth;
	Scroller mScroller;
	ScrollAdapter mAdapter;
	Context mContext;
	
	public ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Three tabs fill the screen width, so scrolling to (index-1)*tabWidth puts index in the
        // middle slot; for example, tabWidth 360 and index 5 give scrollX 1440, showing children
        // 4, 5 and 6.
        tabWidth=outMetrics.widthPixels/3;
		mScroller=new Scroller(context);
	}
	
	public void setEnable(boolean isEnable){
		this.isEnable=isEnable;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int childWidthSpec  = MeasureSpec.makeMeasureSpec(tabWidth, MeasureSpec.EXACTLY);
			// Every tab gets the same fixed size: tabWidth wide and 48dp high.
			int childHeightSpec  = MeasureSpec.makeMeasureSpec(ABPixelUtil.dp2px(48), MeasureSpec.EXACTLY);
			child.measure(childWidthSpec, childHeightSpec);
		}
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Children are laid side by side at tabWidth steps along the row, from this view's own
			// top (0, as child positions are relative to it) down to the child height.
			child.layout(child.getMeasuredWidth()*i, 0,(i+1)*child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}

	/**
	 * item点击事件监听器---自定义
	 */
	public interface ScrollOnClickListener{
		/**点击当前选中月份时*/
	    void OnClick(int year,int month);
	    /**点击其他月份时*/
	    void OnSelectClick(int year,int month);
	}
	
	public void setScrollOnClickListener(ScrollOnClickListener onScrollListener){
		this.onScrollListener=onScrollListener;
	}
	
	public void initDatas(ScrollAdapter mAdapter,int curr){
		this.mAdapter=mAdapter;
		this.curr=curr;
        for (int i = 0; i < mAdapter.getCount(); i++) {
        	View view=mAdapter.getView(i, null, this);
        	// The position becomes the id, so onClick can map the tapped view back to its adapter
        	// item.
        	view.setId(i);
        	// 点击监听事件
        	view.setOnClickListener(this);
        	if(i==curr){
        		((TextView)view).setTextColor(mContext.getResources().getColor(R.color.anhei));
        	}else{
        		((TextView)view).setTextColor(mContext.getResources().getColor(R.color.huise));
        	}
			addView(view);
        }
        requestLayout();
        // Jumps with no animation; with curr 0 the scroll is negative and the left slot stays
        // empty.
        scrollTo((curr-1)*tabWidth, 0);
	}

	@Override
	public void onClick(View v) {
		int index=v.getId();
		String str=mAdapter.getItem(index);
		
		Pattern p =  Pattern.compile("([\u4e00-\u9fa5]+)");
	    String cooString =p.matcher(str).replaceAll(",");
	 
	    String[] cooStrings = cooString.split(",");
		int year=Integer.valueOf(cooStrings[0]);
		int month=Integer.valueOf(cooStrings[1]);

		if(index==curr){
			if(onScrollListener!=null){
				onScrollListener.OnClick(year,month);
			}
		}else{
			if(isEnable){
				curr=index;
				if(onScrollListener!=null){
					onScrollListener.OnSelectClick(year,month);
				}
				smoothScrollTo((index-1)*tabWidth, 0);
			}
		}
	}
	
	public void setMoothScrollTo(int index){
		// 跳过几个月时旧的选中项不在新位置两旁，先把它改回未选中色
		((TextView) getChildAt(curr)).setTextColor(mContext.getResources().getColor(R.color.huise));
		curr=index;
		smoothScrollTo((index-1)*tabWidth, 0);
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns false once the animation ends, which stops the loop;
		// postInvalidate asks for another draw, and that draw calls computeScroll again.
		if(mScroller.computeScrollOffset()){
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
	private void smoothScrollTo(int destX,int destY){
		 int scrollX = getScrollX();  
	     int delta = destX - scrollX;  
	     // Animates only x, over 500 ms, from the current offset to destX.
	     mScroller.startScroll(scrollX, 0, delta, 0,500);  
	     invalidate(); 
	     // Only the neighbours of curr are recoloured here; setMoothScrollTo recolours the old
	     // item itself when curr jumps. getChildAt returns null beyond the ends, which is why the
	     // side labels are null-checked.
	     TextView tv_1=(TextView) getChildAt(this.curr-1);
		 TextView tv_2=(TextView) getChildAt(this.curr);
		 TextView tv_3=(TextView)getChildAt(this.curr+1);
		if(tv_1!=null){
			tv_1.setTextColor(mContext.getResources().getColor(R.color.huise));
		}
		if(tv_3!=null){
			tv_3.setTextColor(mContext.getResources().getColor(R.color.huise));
		}
		// tv_2 is not null-checked, so curr must be a valid child index.
		tv_2.setTextColor(mContext.getResources().getColor(R.color.anhei));
	}
}
