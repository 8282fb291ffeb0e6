/*
 * Month picker laid out as a pager of years, one page per year from 2015 up to the current year,
 * each page holding twelve checkable months. Callers call Builder(Context), then Builder(year,
 * month) for the preselected date, then createCustomFullDialog on an inflated view. A month click
 * reports the year, the month and a running index to the DateDialogBack set through
 * setDateDialogBack. pager_selectindex is shared by the pager listener, the title click and every
 * month item, and page p maps to year 2015 + p.
 */
package com.albeza.box.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.albeza.box.app.cjkxfb.R;

import java.util.Calendar;

public class DateDialog {
	Context mContext;
	int year, month, select_year, select_month;
	DateDialogBack dateDialogBack;
	DialogPagerAdapter adapter;
	int pager_selectindex;
	

	public DateDialog Builder(Context context) {
		mContext = context;
		Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so one is added to store 1 to 12.
		month = cal.get(Calendar.MONTH) + 1;
		return this;
	}
	
	public DateDialog Builder(int select_year, int select_month){
		this.select_month = select_month;
		this.select_year = select_year;
		return this;
	}

	public void createCustomFullDialog(View view) {
		final TextView tv_year = (TextView) view.findViewById(R.id.tv_year);
		tv_year.setText(String.format(
				mContext.getString(R.string.zhanghu_dialog_title),
				select_year));
		// When year is 2020, count is 6, and pages 0 to 5 show 2015 to 2020.
		final int count = year - 2014;
		for(int j = 0; j < count; j++){
			// Finds j = year - select_year and opens on page count-1-j, so 2018 in 2020 gives page
			// 3; a year outside the range leaves pager_selectindex unchanged, which is 0 on a new
			// object.
			if(select_year + j == year){
				pager_selectindex = count - 1 - j;
				break;
			}
		}
		final ViewPager mViewPager = (ViewPager) view.findViewById(R.id.mViewPager);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				pager_selectindex = position;
				tv_year.setText(String.format(
						mContext.getString(R.string.zhanghu_dialog_title),
						year - (count - pager_selectindex) + 1));
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		tv_year.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the title steps back one year, stopping at page 0.
				if (pager_selectindex > 0)
					mViewPager.setCurrentItem(pager_selectindex - 1);
			}
		});
		// select_month goes to the adapter, so the same month is checked on every year's page.
		adapter = new DialogPagerAdapter(mContext, count, select_month);
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(pager_selectindex);
	}

	class DialogPagerAdapter extends PagerAdapter {
		Context context;
		int count, select;
		LayoutInflater inflater;
		/**
		 * Each instantiateItem call refills this array, so it holds the items of the page built
		 * last; the click listeners read the clicked view, not this array.
		 */
		CheckedTextView[] views = new CheckedTextView[12];

		public DialogPagerAdapter(Context context, int count, int select) {
			this.context = context;
			this.count = count;
			this.select = select;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View view = inflater.inflate(R.layout.dialogdate_chend_item, null);
			views[0] = (CheckedTextView) view.findViewById(R.id.ct_item_1);
			views[1] = (CheckedTextView) view.findViewById(R.id.ct_item_2);
			views[2] = (CheckedTextView) view.findViewById(R.id.ct_item_3);
			views[3] = (CheckedTextView) view.findViewById(R.id.ct_item_4);
			views[4] = (CheckedTextView) view.findViewById(R.id.ct_item_5);
			views[5] = (CheckedTextView) view.findViewById(R.id.ct_item_6);
			views[6] = (CheckedTextView) view.findViewById(R.id.ct_item_7);
			views[7] = (CheckedTextView) view.findViewById(R.id.ct_item_8);
			views[8] = (CheckedTextView) view.findViewById(R.id.ct_item_9);
			views[9] = (CheckedTextView) view.findViewById(R.id.ct_item_10);
			views[10] = (CheckedTextView) view.findViewById(R.id.ct_item_11);
			views[11] = (CheckedTextView) view.findViewById(R.id.ct_item_12);
			for (int i = 0; i < views.length; i++) {
				// select is 1-based; a value outside 1 to 12 leaves every item unchecked.
				if(i == select - 1)
					views[i].setChecked(true);
				else
					views[i].setChecked(false);
				views[i].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (null != dateDialogBack) {
							// The year comes from the currently selected page, not from the
							// position this page was built for.
							int y = year
									- (count - pager_selectindex) + 1;
							// 月份取自被点击项的 tag
							int m = Integer.valueOf(v.getTag().toString());
							// Counts months from January of page 0, e.g. page 3 and month 5 give
							// 3*12+5-1 = 40.
							int index = pager_selectindex * 12 + m - 1;
							dateDialogBack.onDateBack(y, m, index);
						}
					}
				});
			}
			((ViewPager) container).addView(view);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Removes the page's view from the pager when the pager discards that page.
			View view = (View) object;
			((ViewPager) container).removeView(view);
		}
	}

	public void setDateDialogBack(DateDialogBack dateDialogBack) {
		this.dateDialogBack = dateDialogBack;
	}

	public interface DateDialogBack {
		void onDateBack(final int year, final int month, final int index);
	}
}
