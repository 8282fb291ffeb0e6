/*
 * Shows up to five account photos from the passed Account, marks the ones that are missing or
 * named in the account's failed items, and lets the user retake only those before uploading. The
 * first tap on a flagged slot opens AccPhotoDemoActivity with a tag. When that screen returns
 * result code 100, onActivityResult clears hasIntent and clicks the slot again, so this time
 * selectCamera runs and index records the slot. selectPhotoPahtResult receives the chosen picture,
 * stores its file path, sets the slot's flag and updates the commit button. Commit uploads only
 * the newly chosen files plus the merchant number.
 */
package com.albeza.box.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvitia.android.api.FileItem;
import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.imageloader.ImageLoaderUtils;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.bean.Account;
import com.albeza.box.bean.ParseResult;
import com.albeza.box.util.ParseUtil;
import com.albeza.box.util.UserData;

import java.util.List;
import java.util.Random;

/**
 * 
 * 描述：账户异常拍照页面
 *
 */
public class AccPhotoActivity extends ABPhotoActivity implements View.OnClickListener {

	RelativeLayout layout_acc1, layout_acc2, layout_acc3, layout_acc4, layout_acc5;
	Button btn_commit;
	ImageView iv_acc_err1, iv_acc_err2, iv_acc_err3, iv_acc_err4, iv_acc_err5;//默认的提示错误的PhotoImg
	ImageView iv_acc_photo1, iv_acc_photo2, iv_acc_photo3, iv_acc_photo4, iv_acc_photo5; // 要加载返回的图片或者拍照选择的照片的photoImg；
	Account mAccount;
	/**
	 * Layout id of the slot whose picture is being chosen, or -1 before any; selectPhotoPahtResult
	 * switches on it to know which views and fields to fill.
	 */
	int index = -1;
	/**
	 * setEnabled enables the commit button only when all five of these are true.
	 */
	boolean upload1 = false, upload2 = false, upload3 = false, upload4 = false, upload5 = false; // 是否照片正常
	/**
	 * Local paths of newly chosen pictures; a null path means the slot keeps its server photo and
	 * sendHttpRequest attaches nothing for it.
	 */
	String file1Path, file2Path, file3Path, file4Path, file5Path;
	/**
	 * Gesture name returned by the demo screen for slot five; used both as the setNowPath value
	 * and as the upload field name.
	 */
	String gesture;
	/**
	 * True means the next tap on a slot opens the demo screen. onActivityResult sets it false so
	 * the repeated click goes to the photo picker, and that branch sets it back to true.
	 */
	boolean hasIntent = true;  //是否有demo照片
	/**
	 * Index from 0 to 7 into the demo screen's arrs and ids arrays.
	 */
	int random = -1;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_acc_photo;
	}
	@Override
	protected void onStart() {
		super.onStart();
		// A new value is drawn on every onStart, including when the user comes back from another
		// screen; the demo screen gets the value current at the moment slot five is tapped.
		random = new Random().nextInt(8);
	}

	@Override
	protected void initWidget() {

		// The "list" entry of the base class bundle holds the Account; getAttas gives the photo
		// paths in slot order.
		mAccount = (Account) bundle.getSerializable("list");
		List<String> list = mAccount.getAttas();

		iv_acc_err1 = getViewById(R.id.iv_acc_err1);
		iv_acc_err2 = getViewById(R.id.iv_acc_err2);
		btn_commit = getViewById(R.id.btn_commit);
		iv_acc_err3 = getViewById(R.id.iv_acc_err3);
		iv_acc_err4 = getViewById(R.id.iv_acc_err4);
		iv_acc_err5 = getViewById(R.id.iv_acc_err5);
		//照片的imageView
		iv_acc_photo1 = getViewById(R.id.iv_acc_photo1);
		iv_acc_photo2 = getViewById(R.id.iv_acc_photo2);
		iv_acc_photo3 = getViewById(R.id.iv_acc_photo3);
		iv_acc_photo4 = getViewById(R.id.iv_acc_photo4);
		iv_acc_photo5 = getViewById(R.id.iv_acc_photo5);
		layout_acc1 = getViewById(R.id.layout_acc1);
		layout_acc2 = getViewById(R.id.layout_acc2);
		layout_acc3 = getViewById(R.id.layout_acc3);
		layout_acc4 = getViewById(R.id.layout_acc4);
		layout_acc5 = getViewById(R.id.layout_acc5);
		/**
		 * 设置图片的宽高
		 */
		iv_acc_photo1.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				height = (int) (iv_acc_photo1.getMeasuredHeight() * 1.0);
				width = (int) (iv_acc_photo1.getMeasuredWidth() * 1.0);
				return true;
			}
		});
		// Entry i fills slot i + 1 and entries past the fifth are ignored. If the list is shorter,
		// the remaining slots keep their flag false and get no click listener.
		for (int i = 0; i < list.size(); i++) {    //对图片的错误地方进行筛选
			String path = list.get(i);
			if (i == 0) {
				// An empty path marks the slot as needing a photo: it gets the hold background and
				// error mark, and becomes tappable.
				if (TextUtils.isEmpty(path)) {
					layout_acc1.setBackgroundResource(R.drawable.acc_photo_corner_hold);
					iv_acc_err1.setVisibility(View.VISIBLE);
					layout_acc1.setOnClickListener(this);
					upload1 = false;
				} else {
					ImageLoaderUtils.loadBitmap(path, iv_acc_photo1, R.drawable.icon_sfzzm_bg);
					if (!TextUtils.isEmpty(mAccount.getFailed_item())) {
						// The file name is the text between the last "/" and the last "." of the
						// part cut off at "Expires". For example ".../abc.jpg?Expires=..." gives
						// "abc.jpg?" and then "abc". If that part has no "." after the "/",
						// substring throws.
						String s = path.split("Expires")[0];
						String fileName = s.substring(s.lastIndexOf("/") + 1, s.lastIndexOf("."));
						// This is a plain substring test on the failed item text, so for "abc,xyz"
						// the file "abc" is flagged, and so would be a file named "ab".
						if (mAccount.getFailed_item().contains(fileName)) {
							layout_acc1.setBackgroundResource(R.drawable.acc_photo_corner_hold);
							iv_acc_err1.setVisibility(View.VISIBLE);
							layout_acc1.setOnClickListener(this);
							upload1 = false;
						} else {
							// An accepted slot gets no click listener, so it cannot be retaken.
							iv_acc_err1.setBackgroundResource(R.drawable.acc_photo_corner_normal);
							upload1 = true;
						}
					} else {
						upload1 = true;
						iv_acc_err1.setBackgroundResource(R.drawable.acc_photo_corner_normal);
					}
				}
			} else if (i == 1) {
				// Slots two to five repeat the slot one logic, each with its own layout, error
				// view, flag and placeholder image.
				if (TextUtils.isEmpty(path)) {
					layout_acc2.setBackgroundResource(R.drawable.acc_photo_corner_hold);
					iv_acc_err2.setVisibility(View.VISIBLE);
					layout_acc2.setOnClickListener(this);
					upload2 = false;
				} else {
					ImageLoaderUtils.loadBitmap(path, iv_acc_photo2, R.drawable.icon_sfzfm_bg);
					if (!TextUtils.isEmpty(mAccount.getFailed_item())) {   //获取到失败item
						String s = path.split("Expires")[0];
						String fileName = s.substring(s.lastIndexOf("/") + 1, s.lastIndexOf("."));
						if (mAccount.getFailed_item().contains(fileName)) {
							layout_acc2.setBackgroundResource(R.drawable.acc_photo_corner_hold);
							iv_acc_err2.setVisibility(View.VISIBLE);
							layout_acc2.setOnClickListener(this);
							upload2 = false;
						} else {
							iv_acc_err2.setBackgroundResource(R.drawable.acc_photo_corner_normal);
							upload2 = true;
						}
					} else {
						iv_acc_err2.setBackgroundResource(R.drawable.acc_photo_corner_normal);
						upload2 = true;
					}
				}
			} else if (i == 2) {
				if (TextUtils.isEmpty(path)) {
					layout_acc3.setBackgroundResource(R.drawable.acc_photo_corner_hold);
					iv_acc_err3.setVisibility(View.VISIBLE);
					layout_acc3.setOnClickListener(this);
					upload3 = false;
				} else {
					ImageLoaderUtils.loadBitmap(path, iv_acc_photo3, com.albeza.box.res.R.drawable.icon_scsfz_bg);
					if (!TextUtils.isEmpty(mAccount.getFailed_item())) {
						String s = path.split("Expires")[0];
						String fileName = s.substring(s.lastIndexOf("/") + 1, s.lastIndexOf("."));
						if (mAccount.getFailed_item().contains(fileName)) {
							layout_acc3.setBackgroundResource(R.drawable.acc_photo_corner_hold);
							iv_acc_err3.setVisibility(View.VISIBLE);
							layout_acc3.setOnClickListener(this);
							upload3 = false;
						} else {
							upload3 = true;
							iv_acc_err3.setBackgroundResource(R.drawable.acc_photo_corner_normal);
						}
					} else {
						upload3 = true;
						iv_acc_err3.setBackgroundResource(R.drawable.acc_photo_corner_normal);
					}
				}
			} else if (i == 3) {
				if (TextUtils.isEmpty(path)) {
					layout_acc4.setBackgroundResource(R.drawable.acc_photo_corner_hold);
					iv_acc_err4.setVisibility(View.VISIBLE);
					layout_acc4.setOnClickListener(this);
					upload4 = false;
				} else {
					ImageLoaderUtils.loadBitmap(path, iv_acc_photo4, R.drawable.icon_yhkzm_bg);
					if (!TextUtils.isEmpty(mAccount.getFailed_item())) {
						String s = path.split("Expires")[0];
						String fileName = s.substring(s.lastIndexOf("/") + 1, s.lastIndexOf("."));
						if (mAccount.getFailed_item().contains(fileName)) {
							layout_acc4.setBackgroundResource(R.drawable.acc_photo_corner_hold);
							iv_acc_err4.setVisibility(View.VISIBLE);
							layout_acc4.setOnClickListener(this);
							upload4 = false;
						} else {
							upload4 = true;
							iv_acc_err4.setBackgroundResource(R.drawable.acc_photo_corner_normal);
						}
					} else {
						iv_acc_err4.setBackgroundResource(R.drawable.acc_photo_corner_normal);
						upload4 = true;
					}
				}
			} else if (i == 4) {
				if (TextUtils.isEmpty(path)) {
					layout_acc5.setBackgroundResource(R.drawable.acc_photo_corner_hold);
					iv_acc_err5.setVisibility(View.VISIBLE);
					layout_acc5.setOnClickListener(this);
					upload5 = false;
				} else {
					ImageLoaderUtils.loadBitmap(path, iv_acc_photo5, R.drawable.icon_auth_shoushi0);
					if (!TextUtils.isEmpty(mAccount.getFailed_item())) {
						String s = path.split("Expires")[0];
						String fileName = s.substring(s.lastIndexOf("/") + 1, s.lastIndexOf("."));
						if (mAccount.getFailed_item().contains(fileName)) {
							layout_acc5.setBackgroundResource(R.drawable.acc_photo_corner_hold);
							iv_acc_err5.setVisibility(View.VISIBLE);
							layout_acc5.setOnClickListener(this);
							upload5 = false;
						} else {
							iv_acc_err5.setBackgroundResource(R.drawable.acc_photo_corner_normal);
							upload5 = true;
						}
					} else {
						iv_acc_err5.setBackgroundResource(R.drawable.acc_photo_corner_normal);
						upload5 = true;
					}
				}
			}
		}
	}

	@Override
	protected void eventOnClick() {
		// Slot layouts get their listeners in initWidget, and only when flagged, so only commit is
		// wired here.
		btn_commit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_acc3:
				// First tap shows the example screen; the tap repeated by onActivityResult, with
				// hasIntent false, opens the picker instead.
				if (hasIntent) {
					Bundle bundle = new Bundle();
					bundle.putString("tag", AccPhotoDemoActivity.SCSFZ);
					goActivity(AccPhotoDemoActivity.class, bundle);
				} else {
					hasIntent = true;
					// The label string passed here is the same resource string that
					// sendHttpRequest uses as this photo's field name.
					setNowPath(getString(R.string.select_photo3));
					//用于判断是哪个PhotoView来判断图片
					index = R.id.layout_acc3;
					selectCamera();
				}
				break;
			case R.id.layout_acc1:
				if (hasIntent) {
					Bundle bundle = new Bundle();
					bundle.putString("tag", AccPhotoDemoActivity.SFZZM);
					goActivity(AccPhotoDemoActivity.class, bundle);
				} else {
					hasIntent = true;
					setNowPath(getString(R.string.select_photo1));
					index = R.id.layout_acc1;
					//弹出对话框选择拍照还是从图库中选择
					selectCamera();
				}
				break;
			case R.id.layout_acc2:
				if (hasIntent) {
					Bundle bundle = new Bundle();
					bundle.putString("tag", AccPhotoDemoActivity.SFZFM);
					goActivity(AccPhotoDemoActivity.class, bundle);
				} else {
					hasIntent = true;
					setNowPath(getString(R.string.select_photo2));
					index = R.id.layout_acc2;
					selectCamera();
				}
				break;
			case R.id.layout_acc4:
				if (hasIntent) {
					Bundle bundle = new Bundle();
					bundle.putString("tag", AccPhotoDemoActivity.YHKZM);
					goActivity(AccPhotoDemoActivity.class, bundle);
				} else {
					hasIntent = true;
					setNowPath(getString(R.string.select_photo4));
					index = R.id.layout_acc4;
					selectCamera();
				}
				break;
			case R.id.layout_acc5:
				if (hasIntent) {
					Bundle bundle = new Bundle();
					bundle.putString("tag", AccPhotoDemoActivity.GESTURE_X);
					// Passing random lets the demo screen show the gesture picture that matches
					// the name it sends back.
					bundle.putInt("random",random);
					goActivity(AccPhotoDemoActivity.class, bundle);
				} else {
					hasIntent = true;
					// Slot five's label is the gesture name from the demo result rather than a
					// fixed string.
					setNowPath(gesture);
					index = R.id.layout_acc5;
					selectCamera();
				}
				break;
			case R.id.btn_commit:
				sendHttpRequest(ApiUtil.updata_acc_info_tag);
				break;
			default:
				break;
		}
	}

	@Override
	protected String getPhotoPath() {
		return "albeza";
	}

	@Override
	protected void setNowPath(String nowPath) {
		this.nowPath = nowPath;
	}

	@Override
	protected void selectPhotoPahtResult(Bitmap bitmap, String filepath) {
		//判断哪个id来对图片进行操作
		switch (index) {
			// Fills the slot chosen by index, hides its error mark and then re-checks the commit
			// button; an index of -1 changes no slot.
			case R.id.layout_acc1:
				upload1 = true;
				file1Path = filepath;
				iv_acc_photo1.setImageBitmap(bitmap);
				iv_acc_err1.setVisibility(View.GONE);
				break;
			case R.id.layout_acc2:
				upload2 = true;
				file2Path = filepath;
				iv_acc_photo2.setImageBitmap(bitmap);
				iv_acc_err2.setVisibility(View.GONE);
				break;
			case R.id.layout_acc3:
				upload3 = true;
				file3Path = filepath;
				iv_acc_photo3.setImageBitmap(bitmap);
				iv_acc_err3.setVisibility(View.GONE);
				break;
			case R.id.layout_acc4:
				upload4 = true;
				file4Path = filepath;
				iv_acc_photo4.setImageBitmap(bitmap);
				iv_acc_err4.setVisibility(View.GONE);
				break;
			case R.id.layout_acc5:
				upload5 = true;
				file5Path = filepath;
				iv_acc_photo5.setImageBitmap(bitmap);
				iv_acc_err5.setVisibility(View.GONE);
				break;
			default:
				break;
		}
		//如果有五张图片就可以进行确认
		setEnabled();
	}

	/**
	 * 上传到服务器
	 */
	@Override
	protected void sendHttpRequest(int taskId) {
		// Every path out of this method later dismisses this dialog, whether through the catch
		// block or either callback.
		showProgressDialog();
		Task task = ApiUtil.getTask(ApiUtil.updata_acc_info_url, taskId, true);
		try {
			if (file1Path != null) {
				task.addAttachment(getString(R.string.select_photo1), new FileItem(file1Path, getString(R.string.select_photo1) + ".jpg"));
			}
			if (file2Path != null) {
				task.addAttachment(getString(R.string.select_photo2), new FileItem(file2Path, getString(R.string.select_photo2) + ".jpg"));
			}
			if (file3Path != null) {
				task.addAttachment(getString(R.string.select_photo3), new FileItem(file3Path, getString(R.string.select_photo3) + ".jpg"));
			}
			if (file4Path != null) {
				task.addAttachment(getString(R.string.select_photo4), new FileItem(file4Path, getString(R.string.select_photo4) + ".jpg"));
			}
			if (file5Path != null) {
				// Slot five uses the gesture name as both field name and file name base, e.g.
				// "gesture_3" gives "gesture_3.jpg".
				task.addAttachment(gesture, new FileItem(file5Path, gesture + ".jpg"));
			}
		} catch (Exception e) {
			// If building the attachments fails, the request is not sent at all.
			e.printStackTrace();
			showToast("上传图片异常");
			dismissProgressDialog();
			return;
		}
		task.addParam("merchant_no", UserData.getInstance().getMerchantNo());
		HttpTaskUtil.getInstance().doHttpTask(task, new RequestCallBack() {

			@Override
			public void onComplete(String response, int tag) {
				dismissProgressDialog();
				ParseResult result = ParseUtil.getParseResult(response);
				// On success the button is disabled, the screen closes and the server's message
				// from getError is still shown.
				if (result.isSucceed()) {
					btn_commit.setBackgroundResource(R.drawable.btn_enabled_select_bg);
					btn_commit.setEnabled(false);
					finish();
					showToast(result.getError());
				} else {
					showToast(result.getError());
				}
			}

			@Override
			public void onException(int tag) {
				// A transport failure only closes the dialog; the button stays enabled, so commit
				// can be pressed again.
				dismissProgressDialog();
			}
		});
	}

	/**
	 * 对按钮颜色进行设置
	 */
	private void setEnabled() {
		if (upload1 && upload2 && upload3 && upload4 && upload5) {
			btn_commit.setEnabled(true);
			btn_commit.setBackgroundResource(R.drawable.btn_lvse_select_bg);
		} else {
			btn_commit.setEnabled(false);
			btn_commit.setBackgroundResource(R.drawable.btn_enabled_select_bg);
		}
	}

	/**
	 * 
	 * 请求code来进行对应的操作
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 100 is the code AccPhotoDemoActivity sets on Next; any other code only reaches the base
		// class.
		if (resultCode == 100) {
			hasIntent = false;
			// The returned tag selects which slot is clicked again, now with hasIntent false.
			String flag = data.getStringExtra("tag");
			if (AccPhotoDemoActivity.SFZZM.equals(flag)) {
				layout_acc1.performClick();
			} else if (AccPhotoDemoActivity.SFZFM.equals(flag)) {
				layout_acc2.performClick();
			} else if (AccPhotoDemoActivity.SCSFZ.equals(flag)) {
				layout_acc3.performClick();
			} else if (AccPhotoDemoActivity.YHKZM.equals(flag)) {
				layout_acc4.performClick();
			} else if (AccPhotoDemoActivity.GESTURE_X.equals(flag)) {
				// Read before the click, because the slot five branch of onClick passes gesture to
				// setNowPath.
				gesture = data.getStringExtra("text");
				layout_acc5.performClick();
			}
		}
	}
}
