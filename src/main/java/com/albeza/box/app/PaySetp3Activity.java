/*
 * Shows the amount from the bundle over a screen-sized drawing view where the user signs, and on
 * Next checks the signature, saves the view as a PNG and opens the next step with the file name in
 * the bundle. The check runs in order: a signature must exist, intNum must not be 1 or 2, and
 * checkSign must count enough black pixels. Clearing swaps in a new drawing view, and a warning
 * screen opens on entry.
 */
package com.albeza.box.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvitia.android.util.ABFileUtil;
import com.fenvitia.android.view.TitleBar;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.view.ElectronWriteName;

import java.util.HashMap;
import java.util.Map;

/**
 * 签名
 */
public class PaySetp3Activity extends DeviceActivity implements
		View.OnClickListener {
	private int screenWidth, screenHeight;
	private ElectronWriteName drawname = null;
	private RelativeLayout WriteUserName = null;
	private TextView tv_del, tv_amount;
	private Button btn_next;
	/**
	 * Directory handed to ABFileUtil for saved signatures; each file is named tempOrderId plus
	 * ".png".
	 */
	public static String signPic = "/SfastBox/";
	/**
	 * Millisecond timestamp used as the image name and passed on in the bundle as tempOrderId.
	 */
	private String tempOrderId;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_paysetp3;
	}

	@Override
	protected void initWidget() {
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		drawname = new ElectronWriteName(mContext, screenWidth, screenHeight);
		titleBar = (TitleBar) getViewById(R.id.titleBar);
		tv_del = (TextView) getViewById(R.id.tv_sign_del);
		tv_amount = (TextView) getViewById(R.id.tv_amount);
		WriteUserName = (RelativeLayout) getViewById(R.id.write_user_name_space);
		btn_next = (Button) getViewById(R.id.btn_next);
		WriteUserName.addView(drawname, 0);
		tv_amount.setText("金额：" + bundle.getString("money")+"元");
		goActivity(PaySignWarnActivity.class);

	}

	@Override
	protected void eventOnClick() {
		super.eventOnClick();
		titleBar.setShowRight(View.INVISIBLE);
		tv_del.setOnClickListener(this);
		btn_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 重写签名
		case R.id.tv_sign_del:
			// The old drawing view is replaced, then its flags reset, so the next Next tap finds
			// no signature.
			invalidateLayoout();
			drawname.setSignature(false);
			drawname.intNum = 0;
			break;
		// btn下一步
		case R.id.btn_next:
			showToast("正在检测签名合法性，请稍候...");
			try {
				if (drawname.isSignature()) {
					// intNum of 1 or 2 is rejected here; 0 and 3 or more go on to the pixel check.
					if (drawname.intNum>0&&drawname.intNum<3) {
						showToast("签名不合法");						
						return;
					}
					// Next stays unclickable while the image is checked; checkSign makes it
					// clickable again whatever the result.
					btn_next.setClickable(false);
					takeScreenShot(drawname);

				} else {
					btn_next.setClickable(true);
					showToast("请签名");
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast("签名保存失败，请重试");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 将控件保存到sd卡
	 * 
	 * @param view
	 * @throws Exception
	 */
	public void takeScreenShot(View view) throws Exception {
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		if (checkSign(bitmap)) {
			tempOrderId=System.currentTimeMillis()+"";
			ABFileUtil.saveBitmap2SDWithCapacity(signPic, tempOrderId + ".png", bitmap,
					200);
			bundle.putString("tempOrderId",tempOrderId);
			goActivity(PaySetp4Activity.class, bundle);
		} else {
			showToast("签名不符合规则，请重新签名");
		}
	}

	private boolean checkSign(Bitmap bitmap) {
		boolean flag = true;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		int blaCont = 0;
		int whiteCont = 0;
		// Every pixel is visited; one with red, green and blue all zero counts as black.
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				int color = bitmap.getPixel(x, y);
				int r = Color.red(color);
				int b = Color.blue(color);
				int g = Color.green(color);
				// 黑色
				if (r == 0 && b == 0 && g == 0) {
					blaCont++;
				}
				// 白色
				if (r == b && b == g && r != 0) {
					whiteCont++;
				}
			}
		}
		// The signature passes only when black pixels exceed twice width plus height, e.g. a 1080
		// by 800 view needs more than 3760.
		int totalMax = width + height;
		btn_next.setClickable(true);
		if (blaCont <= totalMax*2) {
			flag = false;
		}
		return flag;
	}

	// 画面发生变化 重新填充页面
	private void invalidateLayoout() {
		if (drawname != null) {
			drawname = null;
			WriteUserName.removeViewAt(0);
			drawname = new ElectronWriteName(mContext, screenWidth, screenHeight);
			WriteUserName.addView(drawname, 0);
			WriteUserName.invalidate();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		drawname.recyBitp();
	}
}
