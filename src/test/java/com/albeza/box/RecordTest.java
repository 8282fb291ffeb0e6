/*
 * Exercises the record tab. Each test makes a merchant with one default card, adds payments
 * straight into the stub's list, and opens MainActivity on the tab. The month bar is then driven
 * by label, and the test waits until the list shows the expected number of rows. The fields are
 * shared by the helpers and filled by open() and start(), so tests must call those two first.
 */
package com.albeza.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.albeza.box.app.MainActivity;
import com.albeza.box.app.RecordInfoActivity;
import com.albeza.box.app.RecordOverInfoActivity;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.stub.Backend;
import com.albeza.box.util.UserData;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** 记录页：两个月的交易和到账，月份条、详情、选日期、空月份、刷新广播 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	/**
	 * Filled by open(); start() later fills main, page and rows, which every other helper reads.
	 */
	Backend backend;
	Backend.Merchant m;
	MainActivity main;
	View page;
	ListView rows;

	@Test
	public void monthsAndDetails() throws Exception {
		open("13800000121");
		Calendar now = Calendar.getInstance();
		Calendar last = (Calendar) now.clone();
		last.add(Calendar.MONTH, -1);
		last.set(Calendar.DAY_OF_MONTH, 15);
		// Three payments this month, 2 s, 1 s and 0 s before now. Newest first gives row 1 = 10.50
		// and row 3 = 30.00, and the total is 30 + 20.5 + 10.5 = 61.0.
		pay(new Date(now.getTimeInMillis() - 2000), "30", "6222020000001234", true);
		pay(new Date(now.getTimeInMillis() - 1000), "20.5", "6222020000001234", true);
		pay(now.getTime(), "10.5", "6222020000001234", true);
		pay(last.getTime(), "88", "6225880000005678", true);
		// A failed payment shows as a row with a failed status but is left out of the month total,
		// which stays 88.0.
		pay(last.getTime(), "30", "6225880000005678", false);
		start();
		// 本月 3 笔，新的在前；合计按 double 拼接（整数带 ".0"），每行金额两位小数，当天是“今天”
		assertEquals("本月合计：61.0 元", text(R.id.tv_head));
		assertEquals(3, count());
		assertEquals("￥10.50", cell(1, R.id.tv_amount));
		assertEquals("￥30.00", cell(3, R.id.tv_amount));
		assertEquals("今天", cell(1, R.id.tv_day));
		assertEquals(new SimpleDateFormat("MM-dd").format(now.getTime()), cell(1, R.id.tv_time));
		assertEquals("尾号 1234", cell(1, R.id.tv_card));
		// 月份条上点上个月：88 元成功、30 元失败（不计入合计），那天是星期几
		tap(String.format("%d年%d月", last.get(Calendar.YEAR), last.get(Calendar.MONTH) + 1));
		until(2);
		assertEquals("本月合计：88.0 元", text(R.id.tv_head));
		assertEquals("交易失败", cell(2, R.id.tv_status));
		assertEquals(new SimpleDateFormat("EEEE", java.util.Locale.CHINA).format(last.getTime()), cell(1, R.id.tv_day));
		// The view argument is null because only the adapter position matters to the click
		// listener.
		rows.performItemClick(null, at(1), 0);
		RecordInfoActivity info = Robolectric.buildActivity(RecordInfoActivity.class, next()).setup().get();
		assertEquals("￥88.00", ((TextView) info.findViewById(R.id.tv_title_amount)).getText().toString());
		assertEquals("交易卡号：622588******5678", ((TextView) info.findViewById(R.id.tv_accountNo)).getText().toString());
		assertEquals("商户名称：记录测试店", ((TextView) info.findViewById(R.id.tv_merchantName)).getText().toString());
		// 到账：88 − 刷卡费 0.53 − 提现费 max(1, 0) + 2 = 84.47
		page.findViewById(R.id.rb_dz).performClick();
		until(1);
		assertEquals("本月合计：84.47 元", text(R.id.tv_head));
		rows.performItemClick(null, at(1), 0);
		RecordOverInfoActivity over = Robolectric.buildActivity(RecordOverInfoActivity.class, next()).setup().get();
		assertEquals("提现手续费：3.00 元", ((TextView) over.findViewById(R.id.tv_tsxf)).getText().toString());
		assertEquals("￥84.47", ((TextView) over.findViewById(R.id.tv_title_amount)).getText().toString());
		// 刚收的一笔：收款流程发出刷新广播后出现在列表里
		page.findViewById(R.id.rb_jy).performClick();
		until(2);
		// Adds 66 last month while that month is shown. After the refresh broadcast, the list
		// grows to 3 rows and the total becomes 88 + 66 = 154.0, with the failed 30 still
		// excluded.
		pay(last.getTime(), "66", "6222020000001234", true);
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.cn.albeza.record"));
		until(3);
		assertEquals("本月合计：154.0 元", text(R.id.tv_head));
	}

	@Test
	public void datePickAndEmptyMonth() throws Exception {
		open("13800000122");
		start();
		// 月份条在页顶下面：月份标签从条的顶上排起，和条一样高
		idle();
		View bar = page.findViewById(R.id.scrollView);
		assertEquals(bar.getHeight(), ((android.view.ViewGroup) bar).getChildAt(0).getHeight());
		int year = Calendar.getInstance().get(Calendar.YEAR);
		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		// 点当前月份打开选日期：今年，本月选中；点年份回到上一年，选 3 月
		tap(String.format("%d年%d月", year, month));
		assertEquals(View.VISIBLE, page.findViewById(R.id.layout_fc).getVisibility());
		assertEquals(year + "年", text(R.id.tv_year));
		assertTrue(((CheckedTextView) page.findViewById(R.id.layout_fc).findViewWithTag(String.valueOf(month))).isChecked());
		page.findViewById(R.id.tv_year).performClick();
		idle();
		assertEquals((year - 1) + "年", text(R.id.tv_year));
		page.findViewById(R.id.layout_fc).findViewWithTag("3").performClick();
		// That month has no payments, so the wait is for zero rows.
		until(0);
		// 月份条移到那个月，列表空：显示空页面，合计 0.00
		assertEquals(View.GONE, page.findViewById(R.id.layout_fc).getVisibility());
		// Month label ids are months counted from January 2015: (year − 2015) × 12 + month index.
		// One year after that start, March gets 1 × 12 + 2 = 14.
		TextView march = (TextView) page.findViewById(R.id.scrollView).findViewById((year - 1 - 2015) * 12 + 2);
		assertEquals((year - 1) + "年3月", march.getText().toString());
		assertEquals(main.getResources().getColor(R.color.anhei), march.getCurrentTextColor());
		assertEquals(View.VISIBLE, rows.getEmptyView().getVisibility());
		assertEquals("本月合计：0.0 元", text(R.id.tv_head));
	}

	void open(String phone) throws Exception {
		backend = Env.backend();
		m = backend.addMerchant(phone, "abc123", "记录测试店");
		// Minimum withdrawal fee 1 and fixed fee 2 give the 3.00 withdrawal fee checked in the
		// arrival detail.
		m.extractionMinFee = "1";
		m.fixedFee = "2";
		Map<String, String> card = new HashMap<String, String>();
		card.put("id", "1");
		card.put("isDefault", "1");
		card.put("cardNo", "6217000000009999");
		card.put("bankName", "中国建设银行");
		// One default settlement card; the record flow reads the merchant's cards from the stub.
		m.cards.add(card);
		UserData.getInstance().setPhone(phone);
		UserData.getInstance().saveUserInfo();
	}

	/** 收款流程的 merGather 记下的一笔（这里直接放进替身的状态） */
	void pay(Date time, String amount, String pan, boolean success) {
		Backend.Payment p = new Backend.Payment();
		// nanoTime keeps order ids distinct when several payments are added in the same
		// millisecond.
		p.orderId = String.valueOf(System.nanoTime());
		p.merchantNo = m.merchantNo;
		p.amount = new java.math.BigDecimal(amount).setScale(2).toPlainString();
		// Card fee is 0.6% rounded half-up to cents; for example 88 × 0.006 = 0.528, which becomes
		// 0.53.
		p.fee = new java.math.BigDecimal(amount).multiply(new java.math.BigDecimal("0.006")).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
		p.cardNo = pan;
		p.bankName = "招商银行";
		// Stored in the compact form the stub stores payments in, so the screen does its own date
		// formatting.
		p.time = new SimpleDateFormat("yyyyMMddHHmmss").format(time);
		p.success = success;
		backend.payments.add(p);
	}

	void start() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_btn_jl).performClick();
		Fragment record = main.getSupportFragmentManager().getFragments().get(1);
		page = record.getView();
		rows = ((PullToRefreshListView) page.findViewById(R.id.listview)).getRefreshableView();
		// The head text reads "本月合计" only after the first month's data has loaded.
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return text(R.id.tv_head).startsWith("本月合计");
			}
		});
	}

	void until(final int count) throws Exception {
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				// Visibility is checked too, so a stale count from a list that is still hidden
				// during reload does not count.
				return page.findViewById(R.id.listview).getVisibility() == View.VISIBLE && count() == count;
			}
		});
		// Lets list rendering and month-bar scrolling settle before the caller reads views.
		idle();
	}

	void idle() {
		// A fixed 600 ms of virtual time is enough for the delayed main-thread work these screens
		// post.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	void tap(String label) {
		// The loop has no upper bound, so the label passed in must exist among the bar's children.
		for (int i = 0;; i++) {
			TextView month = (TextView) ((android.view.ViewGroup) page.findViewById(R.id.scrollView)).getChildAt(i);
			if (month.getText().toString().equals(label)) {
				month.performClick();
				idle();
				return;
			}
		}
	}

	String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** 第 row 行（从 1 起）在列表里的位置：前面有下拉头和合计头 */
	int at(int row) {
		// With two headers, row 1 maps to position 2.
		return rows.getHeaderViewsCount() + row - 1;
	}

	int count() {
		// Uses the wrapped adapter so header views are not counted as data rows.
		return ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount();
	}

	String cell(int row, int id) {
		// Builds a fresh row view from the adapter, so the check does not depend on which rows are
		// on screen.
		return ((TextView) rows.getAdapter().getView(at(row), null, rows).findViewById(id)).getText().toString();
	}

	Intent next() {
		// Consumes the queued intent, so each detail screen is built from the click just made.
		return shadowOf(main).getNextStartedActivity();
	}
}
