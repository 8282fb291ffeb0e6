/*
 * Defines the common base for card-reader managers. Subclasses implement the device operations and
 * report results through callback, which posts a Message to a handler bound to the main looper, so
 * each registered UINotifyListener receives onUINotify on the UI thread. The listener list and the
 * lazily built handler are shared by callback and showToast. deviceConnected is a plain flag that
 * PayMangerUtil also sets from Bluetooth connection broadcasts.
 */
package com.albeza.box.alipay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.albeza.box.app.CustomApplcation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 *
 *  具体刷卡逻辑管理类的基类
 *
 */
public abstract class PayManger {
	protected Context mContext;
	protected boolean deviceConnected = false;
	public static final String TAG = "Pay";
	private List<UINotifyListener> listeners = new ArrayList<UINotifyListener>();
	
	public abstract void init();
	public abstract void destroy();
	public abstract void stopConnectionDevice();
	public abstract void connectionDevice(Object obj);
	public abstract void swiperCard(HashMap<String, String> params);
	public abstract void cancelswiperCard();
	public abstract void getSKN();
	public abstract void sign();
	/**
	 * Non-abstract with an empty body, so a subclass may leave it out.
	 */
	public void requestMacDataEnc(HashMap<String,Object> params) {};
	public abstract void doTask(int taskCode);
	
	
	public void addUINotifyListener(UINotifyListener listener) {
		// Duplicates are refused by contains (equals), so a listener added here is held at most
		// once.
		if (!this.listeners.contains(listener))
			this.listeners.add(listener);
	}

	/**
	 * Matches by reference identity rather than equals, and drops every matching entry.
	 */
	public void removeUINotifyListener(UINotifyListener listener) {
		Iterator<UINotifyListener> iterator = listeners.iterator();
		while (iterator.hasNext()) {
			UINotifyListener lis = iterator.next();
			if (listener == lis) {
				iterator.remove();
			}
		}
	}


	public boolean isDeviceConnected() {
		return deviceConnected;
	}

	public void setDeviceConnected(boolean deviceConnected) {
		this.deviceConnected = deviceConnected;
	}


	protected void callback(int what, Object object) {
		// With no listeners the event is dropped and no handler is created.
		if (!listeners.isEmpty()) {
			initHandle();
			Message msg = new Message();
			msg.what = what;
			msg.obj = object;
			mainHandler.sendMessage(msg);
		}
	}


	
	/**
	 * 
	 * 回调在主线程执行
	 * 						
	 */
	private MainHandler mainHandler;
	/**
	 * Safe to build from any thread on first use, because the constructor names the main looper
	 * instead of the calling thread's looper.
	 */
	private void initHandle() {
		if (mainHandler == null) {
			mainHandler = new MainHandler();
		}
	}
	
	@SuppressLint("HandlerLeak")
	private class MainHandler extends Handler {

		public MainHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			Object object = msg.obj;
			int what = msg.what;
			// A copy is iterated, so a listener may add or remove listeners from inside onUINotify.
			Iterator<UINotifyListener> iterator = new ArrayList<UINotifyListener>(listeners).iterator();
			while (iterator.hasNext()) {
				UINotifyListener listener = iterator.next();
				if (listener != null) {
					listener.onUINotify(what, object);
				}
			}
		}
	}
	
	/**
	 * Posting to the main thread lets this be called from a device callback thread; the toast uses
	 * the application context, not mContext.
	 */
	public void showToast(final String msg){
		 initHandle();
		 mainHandler.post(new Runnable() {
			
			 @Override
			 public void run() {
				 Toast.makeText(CustomApplcation.getCustomApplcation(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	

}
