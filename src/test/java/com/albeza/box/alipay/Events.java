/*
 * Collects every UI notification a PayManger sends to a listener as a { what, obj } pair, in
 * arrival order. Reader tests register it as a listener, then use await to block via Env.until
 * until a given what shows up, and find or count to inspect what arrived. clear empties the log so
 * that a later await only matches new events.
 */
package com.albeza.box.alipay;

import com.albeza.box.Env;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** 读卡器测试用：记下 PayManger 通知界面的每个事件（what 和 obj），等某个事件到来 */
public class Events implements UINotifyListener {

	/**
	 * Each entry is a two-element array: the what code boxed as an Integer, then the obj, which
	 * may be null.
	 */
	private final List<Object[]> events = new ArrayList<Object[]>();

	@Override
	public void onUINotify(int what, Object obj) {
		// Duplicates are kept, so count can tell how often one code was reported.
		events.add(new Object[] { what, obj });
	}

	/** 等 what 到来，返回它带的 obj */
	public Object await(final int what) throws Exception {
		Env.until(new Callable<Boolean>() {
			public Boolean call() {
				return find(what) != null;
			}
		});
		// Returns the obj of the first matching entry, which can be an older event with the same
		// code unless clear was called in between.
		return find(what)[1];
	}

	/** 第一个 what 事件 { what, obj }，没有时为 null */
	public Object[] find(int what) {
		// Loops over a copy, so events added while the list is scanned do not disturb the loop.
		for (Object[] e : new ArrayList<Object[]>(events)) {
			// The unboxed code is compared as an int, so equal codes match even when they are
			// different Integer objects.
			if ((Integer) e[0] == what) {
				return e;
			}
		}
		return null;
	}

	public int count(int what) {
		int n = 0;
		for (Object[] e : new ArrayList<Object[]>(events)) {
			n += (Integer) e[0] == what ? 1 : 0;
		}
		return n;
	}

	public void clear() {
		events.clear();
	}
}
