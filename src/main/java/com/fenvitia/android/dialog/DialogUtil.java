/*
 * Builds preconfigured CustomDialog objects but never shows them, so the caller decides when to
 * call show(). Each builder creates a fresh dialog. The overloads that take resource ids or use
 * the default text resolve strings through the Context and then delegate to the String overload,
 * so each kind of dialog is configured in one place. Progress dialogs set only their loading text
 * and cancel behaviour. Message dialogs set a title when one is given, then the message and one or
 * two buttons.
 */
package com.fenvitia.android.dialog;

import android.content.Context;
import android.view.View;

import com.fenvitia.android.library_master.R;

/**
 * 常用对话框；返回的对话框由调用方 show()。
 */
public class DialogUtil {

	private DialogUtil() {
	}

	/**
	 * 横向加载框，文字为 R.string.loading
	 */
	public static CustomDialog getHorizontalProgressDialog(Context context) {
		// Resolves the default loading text from resources and delegates, so both horizontal
		// overloads configure the dialog in the same way.
		return getHorizontalProgressDialog(context, context.getString(R.string.loading));
	}

	/**
	 * 横向加载框（可按返回键取消，点外面不取消）
	 * 
	 * @param text
	 *            提示文字
	 */
	public static CustomDialog getHorizontalProgressDialog(Context context, String text) {
		CustomDialog dialog = new CustomDialog(context);
		dialog.setHorizontalLoading(text);
		// Back can dismiss the dialog, while the next line stops taps outside the dialog from
		// cancelling it.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * 纵向加载框，文字为 R.string.loading
	 */
	public static CustomDialog getVerticalProgressDialog(Context context) {
		// Same delegation as the horizontal variant: only the source of the default text differs.
		return getVerticalProgressDialog(context, context.getString(R.string.loading));
	}

	/**
	 * 纵向加载框（可按返回键取消，点外面不取消）
	 */
	public static CustomDialog getVerticalProgressDialog(Context context, String text) {
		CustomDialog dialog = new CustomDialog(context);
		dialog.setVerticalLoading(text);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * 单按钮对话框
	 * 
	 * @param title
	 *            标题（null 时不显示）
	 * @param message
	 *            消息
	 * @param btnText
	 *            按钮文字
	 * @param listener
	 *            按钮点击（之后对话框关闭），可为 null
	 */
	public static CustomDialog getSingleCustomDialog(Context context, String title, String message, String btnText,
			View.OnClickListener listener) {
		CustomDialog dialog = new CustomDialog(context);
		// A null title skips setTitles, so the dialog keeps whatever title state CustomDialog
		// starts with.
		if (title != null) {
			dialog.setTitles(title);
		}
		dialog.setMessage(message);
		// The listener is passed to CustomDialog unchanged, including null.
		dialog.setPositiveButton(btnText, listener);
		return dialog;
	}

	/**
	 * 单按钮对话框（字符串资源）
	 */
	public static CustomDialog getSingleCustomDialog(Context context, int titleId, int messageId, int btnTextId,
			View.OnClickListener listener) {
		// Every id is resolved with getString, so titleId must be a real resource; this overload
		// cannot leave the title out, unlike the String overload where null does.
		return getSingleCustomDialog(context, context.getString(titleId), context.getString(messageId),
				context.getString(btnTextId), listener);
	}

	/**
	 * 双按钮对话框：确定（R.string.ok）执行 listener 后关闭，取消（R.string.cancel）只关闭
	 */
	public static CustomDialog getDoubleCustomDialog(Context context, int titleId, int messageId,
			View.OnClickListener listener) {
		return getDoubleCustomDialog(context, context.getString(titleId), context.getString(messageId), listener);
	}

	/**
	 * 双按钮对话框：确定（R.string.ok）执行 listener 后关闭，取消（R.string.cancel）只关闭
	 * 
	 * @param title
	 *            标题（null 时不显示）
	 */
	public static CustomDialog getDoubleCustomDialog(Context context, String title, String message,
			View.OnClickListener listener) {
		CustomDialog dialog = new CustomDialog(context);
		if (title != null) {
			dialog.setTitles(title);
		}
		dialog.setMessage(message);
		dialog.setPositiveButton(context.getString(R.string.ok), listener);
		// The cancel button gets a null listener, so it does only what CustomDialog itself does
		// for a button press.
		dialog.setNegativeButton(context.getString(R.string.cancel), null);
		return dialog;
	}
}
