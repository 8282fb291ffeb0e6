/*
 * Starts activities for a result with one fixed request code and a left-slide transition, and
 * finishes activities, with every entry point ignoring null arguments. The Class overloads build
 * an Intent, copy any extras into it and pass it to the Intent overload, so the request code and
 * the animations are applied in one place.
 */
package com.fenvitia.android.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvitia.android.library_master.R;

/**
 * 界面跳转：startActivityForResult（请求码 {@link #REQUEST_CODE}，结果回到来源界面的
 * onActivityResult），进入动画 push_left_in / push_left_out。
 */
public class ScreenSwitch {

	/** 跳转使用的请求码 */
	public static final int REQUEST_CODE = 1000;

	/**
	 * Private constructor, because the class only offers static methods.
	 */
	private ScreenSwitch() {
	}

	/**
	 * @param from
	 *            来源界面
	 * @param to
	 *            目标界面（null 时不跳转）
	 * @param extras
	 *            传入目标界面的 extras，可为 null
	 */
	public static void switchActivity(Activity from, Class<?> to, Bundle extras) {
		if (from == null || to == null) {
			return;
		}
		Intent intent = new Intent(from, to);
		if (extras != null) {
			intent.putExtras(extras);
		}
		switchActivity(from, intent);
	}

	public static void switchActivity(Activity from, Class<?> to) {
		switchActivity(from, to, null);
	}

	public static void switchActivity(Activity from, Intent intent) {
		if (from == null || intent == null) {
			return;
		}
		from.startActivityForResult(intent, REQUEST_CODE);
		// Called right after the start call so this pair of animations replaces the default
		// transition for this switch.
		from.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * 关闭界面（ABBaseActivity.finish 已带退出动画）
	 */
	public static void finishActivity(Activity activity) {
		if (activity != null) {
			activity.finish();
		}
	}
}
