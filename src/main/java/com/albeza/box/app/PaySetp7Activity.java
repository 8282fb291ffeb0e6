/*
 * Shows a transaction receipt built from bundle values and the saved signature image, and collects
 * the cardholder's phone number before the user may leave. A press on the button with a valid
 * number first checks whether the receipt is taller than the screen. The first time it is, a
 * one-off warning dialog is shown and the press is dropped. Otherwise the phone upload is fired
 * and the view is scrolled to the top. After two seconds mActRunnable captures the window as an
 * image, clears the bundle, sends local broadcasts and returns to MainActivity.
 */
package com.albeza.box.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.bitmap.Bimp;
import com.fenvitia.android.dialog.CustomDialog;
import com.fenvitia.android.log.LogUtils;
import com.fenvitia.android.util.ABFileUtil;
import com.fenvitia.android.view.ClearEditText;
import com.fenvitia.android.view.TitleBar;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.util.CardTools;
import com.albeza.box.util.MoneyTools;
import com.albeza.box.util.UserData;
import com.xml.parse.Datagram;

/**
 * 小票界面
 */
public class PaySetp7Activity extends DeviceActivity implements View.OnClickListener {
	
	/** 交易内容 */
	TextView tv_merchantname , tv_merchangno , tv_devno , tv_bankno , tv_tradetype , tv_orderid ;
	/**
	 * Receipt fields are filled once in initWidget from bundle keys and are not changed later.
	 */
	TextView tv_trademoney , tv_tradedate ;
	/** 完成按钮 */
	Button btn_next;
	/** 签名显示框 */
	ImageView iv_sign;
	/** 手机号码填写 */
	ClearEditText edtxt_phone;
	/** 签名显示框父框 */
	LinearLayout llayout_signParent;
	/** scrollview */
	ScrollView scr_vew;
	/** 小屏提示框 */
	CustomDialog mCustomDialog;
	
	/** 宽 */
	private int Width;
	/** 高 */
	private int Height;
	/** signPic父框的高度 */
	private int LlayoutHeight;
	/** 是否弹过小屏提示 */
	private boolean isScreen = false;
	/** Handler */
	private Handler mHandler = new Handler();
	/** 小票截图 */
	private Bitmap signBitmap;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_paysetp7;
	}

	@Override
	protected void initWidget() {
		titleBar = (TitleBar) getViewById(R.id.titleBar);
		tv_merchantname = (TextView)getViewById(R.id.swip_trade_success_txt_merchantname);
		tv_merchangno = (TextView)getViewById(R.id.swip_trade_success_txt_merchant_id);
		tv_devno = (TextView)getViewById(R.id.swip_trade_success_txt_deviceno);
		tv_bankno = (TextView)getViewById(R.id.swip_trade_success_txt_cardNo);
		tv_tradetype = (TextView)getViewById(R.id.swip_trade_success_txt_transtype);
		tv_orderid = (TextView)getViewById(R.id.swip_trade_success_txt_orderid);
		tv_trademoney = (TextView)getViewById(R.id.swip_trade_success_txt_trade_money);
		tv_tradedate = (TextView)getViewById(R.id.swip_trade_success_txt_tradedate);
		iv_sign = (ImageView) getViewById(R.id.swip_trade_success_ivew_signature);
		edtxt_phone = (ClearEditText) getViewById(R.id.et_phone);
		llayout_signParent = (LinearLayout) getViewById(R.id.swip_trade_llayout_orderinfo);
		scr_vew = (ScrollView)getViewById(R.id.swip_trade_svew);
		btn_next = (Button) getViewById(R.id.btn_next);

		// 显示交易内容
		
		tv_merchantname.setText(bundle.getString("acqMerchantName"));
		tv_merchangno.setText(bundle.getString("posMid"));
		tv_devno.setText(bundle.getString("terminalNo"));
		tv_bankno.setText(CardTools.hideCardNumWithStar(bundle.getString("cardNo")));
		tv_tradetype.setText(bundle.getString("transType"));
		tv_orderid.setText(bundle.getString("orderId")); // 订单号
		// The amount goes through MoneyTools.changeY2F and then changeF2Y before "元" is appended.
		// A missing "amount" key falls back to "0.00".
		tv_trademoney.setText(MoneyTools.changeF2Y(MoneyTools.changeY2F(bundle.getString("amount", "0.00")))+"元");
		tv_tradedate.setText(bundle.getString("transTime")); // 交易时间
		
		// The signature is loaded from the file path in "signPicPath" and set as the ImageView
		// background, not as its image.
		Bitmap bitmap = Bimp.decodeFile(bundle.getString("signPicPath"),240);
    	Drawable d = new BitmapDrawable(bitmap);
		iv_sign.setBackgroundDrawable(d);
		

	}

	@Override
	protected void eventOnClick() {

		super.eventOnClick();
		titleBar.setShowRight(View.INVISIBLE);
		titleBar.setShowLeft(View.GONE);
		btn_next.setOnClickListener(this);

		
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			// The trimmed phone text must pass CardTools.mobile. Otherwise only the hint_phone
			// toast is shown, and no dialog or request is started.
			if(CardTools.mobile(edtxt_phone.getText().toString().trim())){	
				showProgressDialog();
				// If the height check fails, the warning dialog has just been shown, so the
				// progress dialog is dismissed and the user must press again. isScreen is now
				// true, so the second press passes.
				if(checkPhoneHeight()){
					// The upload is sent once, on the press that leaves, without waiting for its
					// result; success and failure are only logged.
					sendHttpRequest(ApiUtil.favcardholder_tag);
					// Scrolling to the top before the delayed capture puts the start of the
					// receipt on screen, because getXiaoPiao captures only the visible window.
					scr_vew.scrollTo(0, 0);
					mHandler.postDelayed(mActRunnable, 2000);
				}else{
					dismissProgressDialog();
				}				
			}else {
				showToast(this.getResources().getString(R.string.hint_phone));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is swallowed entirely, so the button is the only way out of the receipt.
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void sendHttpRequest(int taskId) {
		// Only favcardholder_tag builds a request. It sends the trimmed phone number, the
		// "orderId" value and the merchant number from UserData.
		Task task = null;
		switch (taskId) {
		case ApiUtil.favcardholder_tag: // 手机号上传
			task = ApiUtil.getTask(ApiUtil.FAVCARDHOLDER_CODE, taskId);
			task.addParam("mobile", edtxt_phone.getText().toString().trim());
			task.addParam("id", bundle.getString("orderId"));
			task.addParam("merchantNo",UserData.getInstance().getMerchantNo());
			break;
		default:
			break;
		}
		HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {
			@Override
			public void onException(int taskId) {
			}

			@Override
			public void onComplete(String responseDatas, int taskId) {
				switch (taskId) {
				case ApiUtil.favcardholder_tag: // 手机号上传
					Datagram favDataParam = new Datagram(responseDatas);
					// The response header "succeed" is compared with the strings "true" and
					// "false". Any other value produces no log, and onException does nothing.
					if ("true".equals(favDataParam.getHeader("succeed"))) {
						LogUtils.d("手机号上传成功"); 
					}
					if ("false".equals(favDataParam.getHeader("succeed"))) {
						LogUtils.d("手机号上传失败");
					}
					break;
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * 检测小票是否超出高度
	 */
	private boolean checkPhoneHeight(){
		// Returns false only when the receipt layout is taller than the display and the warning
		// has not yet been shown. For example, with a 1800 px layout on a 1280 px screen the first
		// call shows the dialog and returns false, and a second call returns true.
		boolean flag = true;
		WindowManager mm = getWindowManager();
		Display display = mm.getDefaultDisplay();
		Width = display.getWidth();
		Height = display.getHeight();
		LlayoutHeight = llayout_signParent.getHeight() ;
		if (LlayoutHeight>Height&&!isScreen) {
			createHintDialog();
			flag = false;
		}else{
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 手机小屏时弹出提示框
	 */
	private void createHintDialog(){
		// The positive button's listener does no work of its own. Setting isScreen means the
		// warning appears at most once for this activity instance.
		mCustomDialog = new CustomDialog(mContext);
		mCustomDialog
				.setMessage("您的小屏幕手机已经容纳不下小票信息咯，请手动截屏保存小票信息！")
				.setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {	
					}
				}).show();
		mCustomDialog.setCancelable(true);
		isScreen = true;
	}
	
	/**
	 * The capture runs before bundle.clear() because the saved file name uses "tempOrderId" from
	 * the bundle. The two broadcasts are sent before MainActivity is started; the second one
	 * carries the tag "checkInproveDialog".
	 */
	private Runnable mActRunnable = new Runnable() {
		public void run() {
			dismissProgressDialog();
			getXiaoPiao();
			bundle.clear();
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.cn.albeza.record"));
			Intent intentCard = new Intent("com.albeza.box.fragment.cardfragmnet");
			intentCard.putExtra("tag", "checkInproveDialog");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentCard);
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}

	};
	
	/** 获取小票 */
	private void getXiaoPiao() {
		//获取当前的View的Window的DecorView
		View decorview = getWindow().getDecorView();
		//可以修改当前DecorView中缓存绘图的状态
		decorview.setDrawingCacheEnabled(true);
		//通知View组件绘制缓存视图
		decorview.buildDrawingCache();
		//获取DecorView的绘图缓存图形
		Bitmap drawingCache = decorview.getDrawingCache();
		
		// 获取屏幕大小
		WindowManager mm = getWindowManager();
		Display display = mm.getDefaultDisplay();
		// The drawing cache is cropped from (0,0) to the display's width and height. The layout
		// height is only logged, so any part of the receipt below the screen is not saved.
		int w = display.getWidth();
		int h = display.getHeight();
		int llayoutH = llayout_signParent.getHeight();
		LogUtils.d("getXiaoPiao w="+w+",h="+h+",llayoutH="+llayoutH);
		if (null != drawingCache) {
			signBitmap = Bitmap.createBitmap(drawingCache, 0, 0, w, h);
			// The image is written into PaySetp3Activity.signPic with a name built from
			// "xiaopiao", the "tempOrderId" value and ".png". Nothing is saved when the drawing
			// cache is null.
			ABFileUtil.saveBitmap2SDWithCapacity(PaySetp3Activity.signPic, "xiaopiao" + bundle.getString("tempOrderId") + ".png", signBitmap, 400);
		}
		//切记将当前的DecorView的绘图缓存关闭
		decorview.destroyDrawingCache();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The captured bitmap is kept in a field, so it is recycled here once the activity is
		// destroyed.
		if (signBitmap != null && !signBitmap.isRecycled()) {
			signBitmap.recycle();
			signBitmap = null;
		}
	}
}
