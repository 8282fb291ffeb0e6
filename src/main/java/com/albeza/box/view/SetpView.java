/*
 * A three-step progress indicator. The constructor inflates a layout with three checkable step
 * labels, three loading icons and two connector views, then marks progress once from the
 * selectIndex XML attribute. Index 0 checks step 1. Index 1 checks steps 1 and 2 and colours the
 * first connector. Index 2 checks all three steps and colours both connectors. In each case the
 * current step's loading icon is shown; other values leave the layout's defaults. There is no
 * setter, so a different step needs a new view.
 */
package com.albeza.box.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenvitia.android.util.ABPixelUtil;
import com.albeza.box.app.cjkxfb.R;

public class SetpView extends LinearLayout {
    private Context mContext;
    int selectIndex;
    private CheckedTextView tv_setp_1,tv_setp_2,tv_setp_3;
    private ImageView iv_load_1,iv_load_2,iv_load_3 ;
    private View view_1,view_2;

    public SetpView(Context context) {
        this(context, null);
    }

    public SetpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(context.getResources().getColor(R.color.white));
        setPadding(ABPixelUtil.dp2px(30), 0, ABPixelUtil.dp2px(30), 0);

        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.SetpView);
        // Defaults to the first step when the attribute is absent.
        selectIndex = mTypedArray.getInteger(R.styleable.SetpView_selectIndex, 0);
        // 填充布局 R.layout.setpview_item_layout
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.setpview_item_layout, this, true);

        this.view_1=view.findViewById(R.id.view_1);
        this.view_2=view.findViewById(R.id.view_2);
        this.tv_setp_1=(CheckedTextView) view.findViewById(R.id.tv_setp_1);
        this.tv_setp_2=(CheckedTextView) view.findViewById(R.id.tv_setp_2);
        this.tv_setp_3=(CheckedTextView) view.findViewById(R.id.tv_setp_3);
        this.iv_load_1=(ImageView) view.findViewById(R.id.iv_load_1);
        this.iv_load_2=(ImageView) view.findViewById(R.id.iv_load_2);
        this.iv_load_3=(ImageView) view.findViewById(R.id.iv_load_3);
        // selectIndex was already copied out, so the array can be recycled before init runs.
        mTypedArray.recycle();// 释放资源
        init();
    }

    private void init(){
        // Progress is cumulative: every step up to and including the current one is checked, and
        // each connector between reached steps is coloured.
        switch (selectIndex){
            case 0:
                tv_setp_1.setChecked(true);
                iv_load_1.setVisibility(View.VISIBLE);
                break;
            case 1:
                iv_load_2.setVisibility(View.VISIBLE);
                tv_setp_1.setChecked(true);
                tv_setp_2.setChecked(true);
                view_1.setBackgroundColor(mContext.getResources().getColor(R.color.setpview_hold_color));
                break;
            case 2:
                iv_load_3.setVisibility(View.VISIBLE);
                tv_setp_1.setChecked(true);
                tv_setp_2.setChecked(true);
                tv_setp_3.setChecked(true);
                view_1.setBackgroundColor(mContext.getResources().getColor(R.color.setpview_hold_color));
                view_2.setBackgroundColor(mContext.getResources().getColor(R.color.setpview_hold_color));
                break;
        }
    }
}
