/*
 * Gets one photo for a subclass from the camera or the gallery, shrinks it and stores it in the
 * subclass's photo directory. selectCamera opens a chooser, takePhoto or selectAlbum starts the
 * system activity, and onActivityResult turns the returned image into a file path, compresses it,
 * saves it and hands it to selectPhotoPahtResult. Subclasses must set width, height and nowPath
 * before a result arrives, and cameraFile links takePhoto to the camera result.
 */
package com.albeza.box.app;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.fenvitia.android.bitmap.Bimp;
import com.fenvitia.android.dialog.CustomDialog;
import com.fenvitia.android.ui.ABBaseActivity;
import com.fenvitia.android.util.ABFileUtil;
import com.albeza.box.app.cjkxfb.R;

import java.io.File;

/**
 * 拍照页面基类（AccPhotoActivity、NoteSetp3Activity）：selectCamera 让用户选择拍照或从相册选图，
 * 按 width/height 压缩后保存到 getPhotoPath() 目录下，以 nowPath 命名，再回调 selectPhotoPahtResult。
 */
public abstract class ABPhotoActivity extends ABBaseActivity {

	/**
	 * 拍照、相册的请求码（与界面跳转的 ScreenSwitch.REQUEST_CODE 不同）
	 */
	private static final int PHOTO_PZ = 10, PHOTO_XC = 20;
	/**
	 * 保存的照片最大 KB 数
	 */
	private static final int PHOTO_MAX_KB = 200;

	/**
	 * 图片目标宽高
	 */
	protected int width, height;
	/**
	 * 当前拍摄照片的名称
	 */
	protected String nowPath;
	/**
	 * 相机写入的临时文件
	 */
	private File cameraFile;

	/**
	 * 照片保存的目录名
	 */
	protected abstract String getPhotoPath();

	/**
	 * onActivityResult reads the nowPath field as the saved file name, so it must hold a value
	 * before a photo comes back.
	 */
	protected abstract void setNowPath(String nowPath);

	/**
	 * 照片处理完成
	 * 
	 * @param bitmap
	 *            压缩后的图片
	 * @param filePath
	 *            保存后的文件路径
	 */
	protected abstract void selectPhotoPahtResult(Bitmap bitmap, String filePath);

	/**
	 * 弹出对话框选择拍照还是从相册中选择
	 */
	protected void selectCamera() {
		CustomDialog dialog = new CustomDialog(mContext);
		dialog.setTitles(getString(R.string.select_photo));
		dialog.setPositiveButton(R.string.select_photo_pz, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		dialog.setNegativeButton(R.string.select_photo_xc, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAlbum();
			}
		});
		dialog.show();
	}

	/**
	 * 拍照：相机把照片写到临时文件
	 */
	private void takePhoto() {
		File dir = new File(ABFileUtil.SD_CARD_PATH, getPhotoPath());
		dir.mkdirs();
		// The timestamp gives each capture its own temporary file.
		cameraFile = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes to cameraFile, so the camera result is read from
		// that file and not from the returned Intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		startActivityForResult(intent, PHOTO_PZ);
	}

	/**
	 * 从相册选图
	 */
	private void selectAlbum() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, PHOTO_XC);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// super runs first so the base class still sees every result. A cancelled result, or any
		// other request code, stops here.
		if (resultCode != RESULT_OK || (requestCode != PHOTO_PZ && requestCode != PHOTO_XC)) {
			return;
		}
		String source = null;
		if (requestCode == PHOTO_PZ) {
			// If cameraFile is null there is no source, and the result is dropped below.
			source = cameraFile != null ? cameraFile.getAbsolutePath() : null;
		} else if (data != null && data.getData() != null) {
			source = getPath(data.getData());
		}
		if (source == null) {
			return;
		}
		// 按显示控件的大小压缩，再存到 getPhotoPath() 目录下的 nowPath.jpg
		Bitmap bitmap = Bimp.compressBitmap(source, width, height);
		if (bitmap == null) {
			return;
		}
		// Saved as nowPath.jpg, capped at PHOTO_MAX_KB.
		String filePath = ABFileUtil.saveBitmap2SDWithCapacity(File.separator + getPhotoPath() + File.separator,
				nowPath + ".jpg", bitmap, PHOTO_MAX_KB);
		if (requestCode == PHOTO_PZ) {
			// The temporary camera file is removed only after the compressed copy is saved.
			cameraFile.delete();
			cameraFile = null;
		}
		selectPhotoPahtResult(bitmap, filePath);
	}

	/**
	 * 相册返回的图片地址转成文件路径
	 */
	private String getPath(Uri uri) {
		// A file URI gives its path directly. A content URI is looked up through the DATA column,
		// and a missing cursor or an empty cursor returns null, which drops the result.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			// Closed in finally, so the cursor is released even when reading throws.
			cursor.close();
		}
	}
}
