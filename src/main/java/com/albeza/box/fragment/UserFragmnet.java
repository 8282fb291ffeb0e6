/*
 * Shows the user's profile page: a masked phone number, an avatar, an account-review status, and
 * links to other screens. The avatar is stored as <phone>.jpg in an "albeza" folder under the SD
 * card path, and onStart reads it again each time. Tapping the avatar opens the gallery
 * (PHOTO_XC). That result goes to a 120x120 crop (PHOTO_CJ), which returns the bitmap inline, and
 * the bitmap is saved over the avatar file. The camera route (selectCamera, PHOTO_PZ) writes to a
 * timestamped file, then compresses it to 120x120 and saves it as the avatar.
 */
package com.albeza.box.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.fenvitia.android.bitmap.Bimp;
import com.fenvitia.android.dialog.CustomDialog;
import com.fenvitia.android.ui.ABBaseFragment;
import com.fenvitia.android.util.ABFileUtil;
import com.fenvitia.android.view.CircleImageView;
import com.albeza.box.app.AccActivity;
import com.albeza.box.app.MoreActivity;
import com.albeza.box.app.NoteSetp1Activity;
import com.albeza.box.app.SettingActivity;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.util.CardTools;
import com.albeza.box.util.UserData;
import com.albeza.box.view.ValueView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class UserFragmnet extends ABBaseFragment implements View.OnClickListener {

	ValueView tv_view_zhzl;
	CircleImageView iv_head;

	/**
	 * Request codes that onActivityResult uses to tell the three results apart.
	 */
	private final int PHOTO_PZ = 10;// 拍照
	private final int PHOTO_XC = 20;// 相册
	private final int PHOTO_CJ = 30;// 裁剪

	/**
	 * fileCamera is the avatar folder; file is the temporary capture target set by selectCamera.
	 */
	File fileCamera;
	File file;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_user;
	}

	@Override
	protected void initWidget() {
		tv_view_zhzl = (ValueView) getViewById(R.id.value_zhzl);
		iv_head = (CircleImageView) getViewById(R.id.iv_head);
		getViewById(R.id.value_xx).setOnClickListener(this);
		getViewById(R.id.value_setting).setOnClickListener(this);
		getViewById(R.id.value_more).setOnClickListener(this);
		getViewById(R.id.value_lxwm).setOnClickListener(this);
		// Creates the folder up front so later writes of the avatar file have a directory to go
		// into.
		fileCamera = new File(ABFileUtil.SD_CARD_PATH, "albeza");
		fileCamera.mkdirs();
	}

	@Override
	protected void eventOnClick() {
		tv_view_zhzl.setOnClickListener(this);
		iv_head.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_head:
			selectAlbum();
			break;
		case R.id.value_zhzl:
			// A completed profile opens AccActivity; otherwise the user is sent to
			// NoteSetp1Activity.
			if (UserData.getInstance().getImprove()) {
				goActivity(AccActivity.class);
			} else {
				goActivity(NoteSetp1Activity.class);
			}
			break;
		case R.id.value_xx:
			showToast(getString(R.string.text_wait));
			break;
		case R.id.value_setting:
			goActivity(SettingActivity.class);
			break;
		case R.id.value_more:
			goActivity(MoreActivity.class);
			break;
		case R.id.value_lxwm:
			CustomDialog mCustomDialog = new CustomDialog(mContext);
			mCustomDialog.setTitles("客服热线");
			mCustomDialog.setMessage(getString(com.albeza.box.res.R.string.lib_telephone));
			mCustomDialog.setPositiveButton("拨打", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ACTION_CALL dials directly without a confirm screen, which needs the
					// CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + getString(com.albeza.box.res.R.string.lib_telephone)));
					mContext.startActivity(intent);
				}
			}).setNegativeButton("取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			}).show();
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs in onStart, so the phone, avatar and status are refreshed whenever the page comes
		// back into view.
		setText(R.id.tv_phone, CardTools.hidePhoneNumWithStar(UserData.getInstance().getPhone()));
		String head_url = fileCamera.getAbsolutePath() + File.separator + UserData.getInstance().getPhone() + ".jpg";
		Bitmap bitmap = BitmapFactory.decodeFile(head_url);
		if (bitmap != null) {
			iv_head.setImageBitmap(bitmap);
		} else {
			iv_head.setImageResource(R.drawable.default_head_bg);
		}
		// "1" together with a completed profile shows success and "3" shows failure. Every other
		// case, including "1" without a completed profile, shows pending.
		if ("1".equals(UserData.getInstance().getOpenStatus()) && UserData.getInstance().getImprove()) {
			tv_view_zhzl.setTextValue("审核成功");
		} else if ("3".equals(UserData.getInstance().getOpenStatus())) {
			tv_view_zhzl.setTextValue("审核失败");
		} else {
			tv_view_zhzl.setTextValue("审核中");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// resultCode is not checked. The temporary capture file from selectCamera does not exist if
		// the camera was cancelled, and then the saved avatar is left as it is.
		case PHOTO_PZ:
			if (file != null && file.exists()) {
				try {
					// 文件转BITMAP
					Bitmap bitmap = Bimp.compressBitmap(file.getAbsolutePath(), 120, 120);
					// 获取文件路径
					File file = new File(fileCamera, UserData.getInstance().getPhone() + ".jpg");
					// This local file shadows the field: the compressed image goes to the avatar
					// path, and the capture file is not touched here.
					FileOutputStream fos = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
					fos.close();
					selectPhotoPahtResult(bitmap, file.getPath());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case PHOTO_XC:
			if (data != null) {
				 // A picked image is not saved directly; it goes through the crop step first.
				 startPhotoZoom(data.getData(), 120, 120);
			}
			break;
		case PHOTO_CJ:
			if (data != null) {
				Bitmap bitmap = null;
				File file = null;
				Bundle bundle = data.getExtras();
				// The cropped bitmap comes inline through "return-data" rather than as a file; without
				// it the saved avatar is left as it is.
				if (bundle != null && bundle.getParcelable("data") != null) {
					bitmap = bundle.getParcelable("data");
					file = new File(fileCamera, UserData.getInstance().getPhone() + ".jpg");
					try {
						file.createNewFile();
						FileOutputStream fos = new FileOutputStream(file);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.flush();
						fos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Deletes the field's camera capture file if there is one; in the gallery-only
				// flow the field is null unless an earlier capture set it.
				if (this.file != null && this.file.exists()) {
					this.file.delete();
				}
				// With no bitmap, the default image is shown even when an avatar file is already
				// saved. If the save fails, the bitmap is still shown.
				selectPhotoPahtResult(bitmap, file != null ? file.getPath() : null);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void selectCamera() {
		file = new File(fileCamera, new Date().getTime() + ".jpg");
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes the image to this file instead of returning it,
		// which is why PHOTO_PZ reads the file.
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(captureIntent, PHOTO_PZ);
	}

	protected void selectAlbum() {
		Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
		pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(pickIntent, PHOTO_XC);
	}

	/**
	 * Only the bitmap is used; filepath is ignored.
	 */
	protected void selectPhotoPahtResult(Bitmap bitmap, String filepath) {
		if (bitmap != null) {
			iv_head.setImageBitmap(bitmap);
		} else {
			iv_head.setImageResource(R.drawable.default_head_bg);
		}
	}

	/**
	 * Equal aspect values give a square crop, and outputX and outputY set its pixel size.
	 * "return-data" puts the result in the extras under "data", which is where PHOTO_CJ reads it.
	 */
	private void startPhotoZoom(Uri uri, int width, int height) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", width);
		intent.putExtra("aspectY", height);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("return-data", true);
		intent.putExtra("scale", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, PHOTO_CJ);
	}

}
