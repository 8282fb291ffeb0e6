package com.albeza.box.view;

import android.content.Context;
import android.view.View;

/**
 * 电子签名板：白色背景上用黑色笔画签名
 */
public class ElectronWriteName extends View {

	/**
	 * 笔画数
	 */
	public int intNum = 0;

	public ElectronWriteName(Context context, int screenWidth, int screenHeight) {
		super(context);
		// pending: Take a card payment, with the P27 reader
	}

	/**
	 * 是否已签名
	 */
	public boolean isSignature() {
		return false; // pending: Take a card payment, with the P27 reader
	}

	public void setSignature(boolean signature) {
		// pending: Take a card payment, with the P27 reader
	}

	/**
	 * 回收画布
	 */
	public void recyBitp() {
		// pending: Take a card payment, with the P27 reader
	}
}
