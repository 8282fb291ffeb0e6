package com.albeza.box.app;

import android.graphics.Bitmap;

import com.fenvitia.android.ui.ABBaseActivity;

/**
 * 拍照页面基类（AccPhotoActivity、NoteSetp3Activity）：selectCamera 拍照，按 width/height 压缩后
 * 保存到 getPhotoPath() 目录下，以 nowPath 命名，再回调 selectPhotoPahtResult。
 */
public abstract class ABPhotoActivity extends ABBaseActivity {

	/**
	 * 图片目标宽高
	 */
	protected int width, height;
	/**
	 * 当前拍摄照片的名称
	 */
	protected String nowPath;

	/**
	 * 照片保存的目录名
	 */
	protected abstract String getPhotoPath();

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
	 * 拍照
	 */
	protected void selectCamera() {
		// pending: Complete the merchant profile
	}
}
