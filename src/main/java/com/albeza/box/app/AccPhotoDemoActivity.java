/*
 * Shows an example picture and instruction text for the photo slot named by the "tag" extra. On
 * Next it returns that tag with result code 100, and for the gesture slot also the gesture name.
 * The "random" index picks the same position in arrs and ids, so the returned name matches the
 * picture shown.
 */
package com.albeza.box.app;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvitia.android.ui.ABBaseActivity;
import com.albeza.box.app.cjkxfb.R;

public class AccPhotoDemoActivity extends ABBaseActivity{
	/**
	 * Tag values shared with AccPhotoActivity, which sends them in and compares them on return.
	 */
	public static String SFZZM = "sfzzm",SFZFM = "sfzfm",SCSFZ = "scsfz",YHKZM = "yhkzm",GESTURE_X = "gesture_x";
	TextView tv_msg;
	ImageView iv_photo;
	/**
	 * Parallel to ids: position i gives the name returned for the picture ids[i].
	 */
	String[] arrs = {"gesture_0", "gesture_1", "gesture_2", "gesture_3", "gesture_4", "gesture_5","gesture_6", "gesture_8"};
	int[] ids = {R.drawable.icon_auth_shoushi0, R.drawable.icon_auth_shoushi1, R.drawable.icon_auth_shoushi2, R.drawable.icon_auth_shoushi3, R.drawable.icon_auth_shoushi4, R.drawable.icon_auth_shoushi5, R.drawable.icon_auth_shoushi6, R.drawable.icon_auth_shoushi7};
	/**
	 * For tags other than the gesture tag, gesture stays null and so does the returned "text"
	 * extra.
	 */
	String tempIntentTag = "",gesture;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_acc_demo;
	}

	@Override
	protected void initWidget() {
		iv_photo = getViewById(R.id.iv_photo);
		tv_msg = getViewById(R.id.acc_photo_demo_msg);
		// An unknown tag leaves the layout's default text and image, and is still returned
		// unchanged on Next.
		tempIntentTag = bundle.getString("tag");
		if(SFZZM.equals(tempIntentTag)){
			tv_msg.setText(getResources().getString(R.string.auth_exam_1));
			iv_photo.setImageResource(R.drawable.icon_sfzzm_bg);
		}else if(SFZFM.equals(tempIntentTag)){
			tv_msg.setText(getResources().getString(R.string.auth_exam_1));
			iv_photo.setImageResource(R.drawable.icon_sfzfm_bg);
		}else if(SCSFZ.equals(tempIntentTag)){
			tv_msg.setText(getResources().getString(R.string.auth_exam_2));
			iv_photo.setImageResource(com.albeza.box.res.R.drawable.icon_scsfz_bg);
		}else if(YHKZM.equals(tempIntentTag)){
			tv_msg.setText(getResources().getString(R.string.auth_exam_4));
			iv_photo.setImageResource(R.drawable.icon_yhkzm_bg);
		}else if(GESTURE_X.equals(tempIntentTag)){
			tv_msg.setText(getResources().getString(R.string.auth_exam_3));
			int random = bundle.getInt("random");
			// random must be within 0 to 7, the length of both arrays; bundle.getInt gives 0 when
			// the key is absent.
			gesture = arrs[random];
			iv_photo.setImageResource(ids[random]);
		}
		
	}

	@Override
	protected void eventOnClick() {
		
		getViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("tag", tempIntentTag);
				intent.putExtra("text", gesture);
				setResult(100, intent);
				finish();
			}
		});
		
	}

}
