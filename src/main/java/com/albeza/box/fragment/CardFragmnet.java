/*
 * Runs the card-swipe payment screen. The user types an amount on the numpad, and the fragment
 * checks it against the withdrawal fee and the reader connection. It then asks the server for an
 * order number and opens the payment step with that order, the amount and the withdrawal card. At
 * start it either prompts the user to complete their profile, warns about merchant status, or
 * searches for and connects the Bluetooth card reader whose name was saved for this phone number,
 * driving the reader through events delivered to a UINotifyListener. A local broadcast can trigger
 * a wallet refresh that updates fee rules, balance and default card in UserData, while the
 * title-bar icon follows the application-wide Bluetooth state callback.
 */
package com.albeza.box.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvitia.android.api.HttpTaskUtil;
import com.fenvitia.android.api.RequestCallBack;
import com.fenvitia.android.api.Task;
import com.fenvitia.android.dialog.CustomDialog;
import com.fenvitia.android.dialog.DialogUtil;
import com.fenvitia.android.log.LogUtils;
import com.fenvitia.android.ui.ABBaseFragment;
import com.fenvitia.android.util.ABPreferenceUtils;
import com.fenvitia.android.view.TitleBar;
import com.albeza.box.alipay.BlueDeviceDialog;
import com.albeza.box.alipay.PayManger;
import com.albeza.box.alipay.PayMangerUtil;
import com.albeza.box.alipay.SwipeConfig;
import com.albeza.box.alipay.T0Dialog;
import com.albeza.box.alipay.UINotifyListener;
import com.albeza.box.api.ApiUtil;
import com.albeza.box.app.AccActivity;
import com.albeza.box.app.CustomApplcation;
import com.albeza.box.app.NoteSetp1Activity;
import com.albeza.box.app.PaySetp1Activity;
import com.albeza.box.app.cjkxfb.R;
import com.albeza.box.receiver.ReceiverListener;
import com.albeza.box.util.ConfigPorperties;
import com.albeza.box.util.MoneyTools;
import com.albeza.box.util.UserData;
import com.albeza.box.util.Util;
import com.albeza.box.view.Numpad;
import com.xml.parse.Datagram;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * @desription 刷卡界面
 */
public class CardFragmnet extends ABBaseFragment implements ReceiverListener.DeviceBlueStateListener {
	TitleBar titleBar;
	TextView tv_blue_state;
	TextView et_money;
	Numpad numpad;
	/**
	 * Holds the most recent CustomDialog; each create...Dialog method replaces it with a new one.
	 */
	CustomDialog mCustomDialog;
	/**
	 * Device picker, kept so showDeviceDialog can tell whether one is already on screen.
	 */
	BlueDeviceDialog mBlueDeviceDialog;
	private LocalBroadcastManager localBroadcastManager;
	private LocalReceiver localReceiver;
	/**
	 * Order number parsed from the bill-number reply (task 101) and passed on as text to
	 * PaySetp1Activity.
	 */
	long orderIdKeyBefore = 0;
	/**
	 * Set once a discovered device matches the saved name; it stops a second match from starting
	 * another connection and tells the discovery-finished and disconnected events that matching
	 * succeeded.
	 */
	boolean isFoundDev = false;
	PayManger payManger = null;
	/**
	 * Devices reported during the current search; cleared at the start of each automatic search.
	 */
	public List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Saved reader name, compared by exact match with each discovered device name.
	 */
	String tempBluename;
	/**
	 * Reader helper taken from the application object rather than created here.
	 */
	PayMangerUtil payMangerUtil;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_card;
	}

	@Override
	protected void initWidget() {
		// Fetched first because the listener, auto-connect and payment checks all go through
		// payMangerUtil.
		payMangerUtil = CustomApplcation.getCustomApplcation().getPayMangerUtil();
		titleBar = (TitleBar) getViewById(R.id.titleBar);
		tv_blue_state = (TextView) getViewById(R.id.tv_blue_state);
		et_money = (TextView) getViewById(R.id.et_money);
		numpad = (Numpad) getViewById(R.id.numpad);

		// The numpad writes into et_money, and clickListener is handed to it as its pay action.
		numpad.setTextView(et_money);
		numpad.setPayCardListener(clickListener);
		// Bluetooth state changes then arrive in getDeviceBlueState; onDestroy removes this
		// registration.
		CustomApplcation.getCustomApplcation().addDeviceBlueStateListener(this);
		// Shows the last known connection state right away instead of waiting for the next change.
		setStateIcon(CustomApplcation.deviceBluestate);
		localReceiver = new LocalReceiver();
		localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		IntentFilter intentFilter = new IntentFilter();
		// The same action string is checked again in LocalReceiver.onReceive.
		intentFilter.addAction("com.albeza.box.fragment.cardfragmnet");
		localBroadcastManager.registerReceiver(localReceiver, intentFilter);
		// Runs the start-up prompt or auto-connect once the views exist.
		showDialog();
	}

	@Override
	protected void eventOnClick() {
		// The right title-bar icon shows the connection state and also opens the device picker for
		// manual selection.
		titleBar.setRightOnClickListener(new TitleBar.RightBtnOnClickListener() {

			@Override
			public void onRightClick(View v) {
				showDeviceDialog();
			}
		});
	}

	/**
	 * 只做简单的转账提交过滤，之后上传数据到服务器，获取当前订单号再跳转界面
	 */
	private void checkNextAct() {
		// Only text accepted by MoneyTools.isAmount goes on; anything else asks the user for a
		// correct amount.
		if (MoneyTools.isAmount(et_money.getText().toString().trim())) {
			double swiperAmount = MoneyTools.string2Double(et_money.getText().toString().trim());
			double doubleSwiperAmount = MoneyTools.getSwiperAmount(swiperAmount);
			double remainder = swiperAmount - doubleSwiperAmount;
			double doubleTiXianFee = MoneyTools.getTixianFee(doubleSwiperAmount);// 提现手续费
			// The amount after MoneyTools.getSwiperAmount must stay above the withdrawal fee; if
			// the fee equals or exceeds it, the minimum swipe amount is shown instead.
			if (doubleSwiperAmount - doubleTiXianFee > 0) {
				payManger = payMangerUtil.getPayManger();
				// A missing manager and a disconnected one both give the same "not connected"
				// toast.
				if (payManger != null) {
					if (payManger.isDeviceConnected()) {
						// The progress dialog stays up until the 101 reply or a network error
						// dismisses it.
						showProgressDialog();
						sendHttpRequest(101);
					} else {
						showToast("设备未连接");
					}
				} else {
					showToast("设备未连接");
				}
			} else {
				showToast("最低刷卡金额为" + MoneyTools.getMinSwiper());
			}
		} else {
			showToast("请输入正确金额");
		}
	}

	/**
	 * 弹提示框
	 */
	private void showDialog() {
		// The profile prompt wins: when it is shown, neither the merchant-status dialog nor
		// auto-connect runs.
		if (!isShowImproveDialog()) {
			// Open status "3" shows the merchant-status dialog instead of connecting to the
			// reader.
			if ("3".equals(UserData.getInstance().getOpenStatus())) {// 判断商户审核状态
				createMerchantStatusDialog();
			} else {
				autoConnect();
			}
		}
	}

	/**
	 * 创建弹框之前先判断是否显示完善信息弹框还是删选机具弹框
	 * 
	 * @return true 弹完善信息弹框 false 弹筛选机具
	 */
	private boolean isShowImproveDialog() {
		// Returns true and shows the prompt only when the profile is incomplete and the wallet
		// balance is above zero; it is also re-run after each wallet refresh (task 102).
		boolean flag = false;
		if (!UserData.getInstance().getImprove() && MoneyTools.string2Double(UserData.getInstance().getWalletBalance()) > 0) {// 如果不是信息完善（要提现，如果钱小于0也不弹框）
			createHintUserImproveDialog();
			flag = true;
		}
		return flag;
	}

	/**
	 * 自动连接设备
	 */
	private void autoConnect() {
		String terminal_Status = UserData.getInstance().getTerminal_Status();
		String terminal_no = UserData.getInstance().getTerminal_no();
		// The saved terminal serial is stored per phone number under phone + "_ksn", with "0" when
		// none was saved.
		String temp_ksn = String.valueOf(UserData.getInstance().getPhone()) + "_ksn";
		String savedKsn = ABPreferenceUtils.getStringParam(temp_ksn, "0");
		// Auto search runs only when the terminal status is "true" and the saved serial equals the
		// bound terminal number; every other case falls back to the T1 dialog or the manual device
		// picker.
		if ("true".equals(terminal_Status)) {
			if (savedKsn.equals(terminal_no)) {
				searchAndConnectDevice();
			} else {
				if (ConfigPorperties.getInstance().getApptype() == 81) {
					// For app type 81 with the extraction switch at "0", the T1 dialog opens with
					// isFirst true, which only informs the user and connects no reader.
					if ("0".equals(UserData.getInstance().getCjkExtractionSwitch())) {// t1出款处理
						createT1Dialog(true);
					} else {
						showDeviceDialog();
					}
				} else {
					showDeviceDialog();
				}
			}
		} else {
			if (ConfigPorperties.getInstance().getApptype() == 81) {
				if ("0".equals(UserData.getInstance().getCjkExtractionSwitch())) {// t1出款处理
					createT1Dialog(true);
				} else {
					showDeviceDialog();
				}
			} else {
				showDeviceDialog();
			}
		}

	}

	private void showDeviceDialog() {
		// A new dialog is built each time unless the current one is still showing, so repeated
		// taps never stack two pickers.
		if (mBlueDeviceDialog == null) {
			mBlueDeviceDialog = new BlueDeviceDialog(mContext);
			mBlueDeviceDialog.show();
		} else {
			if (!mBlueDeviceDialog.isShowing()) {
				mBlueDeviceDialog = new BlueDeviceDialog(mContext);
				mBlueDeviceDialog.show();
			}
		}
	}

	/**
	 * 搜索并连接设备的接口
	 */
	private void searchAndConnectDevice() {
		tempBluename = String.valueOf(UserData.getInstance().getPhone()) + "_bluename";
		// The key built above is replaced by the value stored under it, or "0" when nothing is
		// saved.
		tempBluename = ABPreferenceUtils.getStringParam(tempBluename, "0");
		showProgressDialog("匹配设备中");
		// Attached after the progress dialog is shown, so any later dismissal of it also cancels
		// Bluetooth discovery.
		dialogOnDismissListener();
		// Each search starts with an empty list, so devices from an earlier search are not matched
		// again.
		foundDevices.clear();
		// Reader and discovery events flow to listener from here until connect_ok or onDestroy
		// unregisters it.
		payMangerUtil.registerListener(listener);
		LogUtils.write("auto device connect state:" + payMangerUtil.isDeviceConnected());
		// An existing connection is torn down instead of reused, and discovery is not started on
		// this path; the disconnect notification (206) starts it again while matching goes on.
		if (payMangerUtil.isDeviceConnected()) {
			payManger = payMangerUtil.getPayManger();
			if (payManger != null) {
				payManger.stopConnectionDevice();
				payMangerUtil.setDeviceConnected(false);
			}
		} else {
			payMangerUtil.startDiscovery();
		}
	}

	@Override
	protected void sendHttpRequest(final int taskId) {
		Task mTask = null;
		switch (taskId) {
		// Task 101 asks the server for a new bill (order) number for this merchant before a swipe.
		case 101:
			mTask = ApiUtil.getTask(ApiUtil.BILLNO_CODE, taskId);
			mTask.addParam("userName", UserData.getInstance().getPhone());// 手机号用做账号
			mTask.addParam("merchantNo", UserData.getInstance().getMerchantNo());// 商户号
			break;
		// Task 102 logs in to the wallet to fetch the balance, withdrawal cards and fee
		// parameters.
		case 102:
			mTask = ApiUtil.getTask(ApiUtil.WALLET_LOGIN_CODE, taskId);
			mTask.addParam("mobileNo", UserData.getInstance().getPhone());// 手机号用做账号
			mTask.addParam("loginPwd", UserData.getInstance().getPassword());// 密码
			break;
		}
		HttpTaskUtil.getInstance().doHttpTask(mTask, new RequestCallBack() {

			@Override
			public void onException(int taskId) {
				dismissProgressDialog();
				showToast(getString(R.string.network_err));

			}

			@Override
			public void onComplete(String ret, int taskId) {
				switch (taskId) {
				case 101:
					dismissProgressDialog();
					Datagram dataParam = new Datagram(ret);
					// A reply whose succeed header is neither "true" nor "false" only closes the
					// progress dialog.
					if ("true".equals(dataParam.getHeader("succeed"))) {
						String orderId = dataParam.get("orderId");
						if (TextUtils.isEmpty(orderId)) {
							showToast("获取数据异常");
						} else {
							// 判断商户是否在黑名单内
							String merchantGoBlackList = dataParam.get("merchantGoBlackList");
							// A blacklisted merchant gets the hotline dialog, and the payment step
							// is not opened.
							if ("true".equals(merchantGoBlackList)) {
								String showMsg = dataParam.get("merchantGoBlackListMsg");// 提示消息内容
								createBlackDialog(showMsg);
								return;
							}

							try {
								// If the order id is not a valid long, the toast is shown and the
								// flow stops here, so no payment starts without an order id.
								orderIdKeyBefore = Long.parseLong(dataParam.get("orderId"));
								LogUtils.d("获取到的orderIdKey=" + orderIdKeyBefore);
							} catch (Exception e) {
								LogUtils.d("计算orderIdKey异常");
								showToast("获取订单号异常");
								return;
							}
							// preMerchantGoBlackListTip
							// 设备是否开启本机上一次刷卡已达到黑名单,第一次弹一次就好，以后就不弹了
							String preMerchantGoBlackListTip = dataParam.get("preMerchantGoBlackListTip");
							// The pre-blacklist warning is recorded under phone + "_blacklist";
							// the first time, the flow stops after the dialog, so the user must
							// press pay again, and later replies with the same flag go straight
							// through.
							if ("true".equals(preMerchantGoBlackListTip)) {
								String blacklist = String.valueOf(UserData.getInstance().getPhone())
										+ "_blacklist";
								boolean tipShown = ABPreferenceUtils.getBooleanParam(blacklist);
								if (!tipShown) {
									createBlackListStatusDialog();
									ABPreferenceUtils.saveParam(blacklist, true);
									return;
								}
							}

							// 跳转界面并传值
							Bundle tempBundle = new Bundle();
							tempBundle.putString("orderIdKeyBefore", orderIdKeyBefore + "");
							// The amount passed on is the raw numpad text, not the value adjusted
							// by getSwiperAmount.
							tempBundle.putString("money", et_money.getText().toString().trim());
							tempBundle.putString("bankId", UserData.getInstance().getBankId());// 传递是提现卡的id
							goActivity(PaySetp1Activity.class, tempBundle);
							numpad.Restart();
						}
					} else if ("false".equals(dataParam.getHeader("succeed"))) {
						String errMsg = dataParam.getHeader("errMsg");
						showToast(errMsg);
					}
					break;
				case 102:
					dismissProgressDialog();
					Datagram walletData = new Datagram(ret);
					String success = walletData.getNOBody("success");
					String msg = walletData.getNOBody("msg");
					if (success.equals("true")) {
						String isAuth = walletData.getNOBody("isAuth");
						String balance = walletData.getNOBody("balance");
						String bankId = "";//用来记录默认银行卡的id
						List<Map<String, String>> listCards = walletData.getItemsItem("list");
						// Picks the card whose isDefault is "1"; if several are marked, the last
						// one wins, and if none is, the first card is used; with no cards the bank
						// id stays empty.
						if (listCards.size() != 0) {
									int tempsize=listCards.size();
									for(int i=0;i<tempsize;i++){
										if (listCards.get(i).get("isDefault").equals("1")) {
											bankId = listCards.get(i).get("id");
										} 
									}
									if(TextUtils.isEmpty(bankId)){
										bankId=listCards.get(0).get("id");
									}					
						} else {
							LogUtils.d("无提现银行卡>>>>>>>>>>>>>>>>>>>>>>>");
						}
						//手续费规则
		               String mapStr = Util.getNodeText(ret, "paramsMap");
		               // paramsMap entries become key/value pairs; each missing or empty fee value
		               // is stored as "0".
		               Map<String,String> map =  Util.getAllMap(mapStr, "<entry>(.+?)</entry>");
		               if(map != null) {
		            	   UserData.getInstance().setExtractionRate(TextUtils.isEmpty(map.get("extractionRate")) ? "0" : map.get("extractionRate"));
		            	   UserData.getInstance().setFixedFee(TextUtils.isEmpty(map.get("fixedFee")) ? "0" : map.get("fixedFee"));
		            	   UserData.getInstance().setExtractionMinFee(TextUtils.isEmpty(map.get("extractionMinFee")) ? "0" : map.get("extractionMinFee"));
		            	   // Only app type 81 takes the switch from the server, defaulting to "0",
		            	   // which routes payments through the T1 dialog; other app types always
		            	   // get "1".
		            	   if(ConfigPorperties.getInstance().getApptype() == 81) {
		            		   UserData.getInstance().setCjkExtractionSwitch(TextUtils.isEmpty(map.get("cjkExtractionSwitch")) ? "0" : map.get("cjkExtractionSwitch"));
		            	   } else {
		            		   UserData.getInstance().setCjkExtractionSwitch("1");//其他应用类型默认开通
		            	   }
		               } else {
		            	   UserData.getInstance().setExtractionRate("0");
		            	   UserData.getInstance().setFixedFee("0");
		            	   UserData.getInstance().setExtractionMinFee("0");
		            	   UserData.getInstance().setCjkExtractionSwitch("0");
		               }
						UserData.getInstance().setWalletBalance(TextUtils.isEmpty(balance) ? "0" : balance);
						UserData.getInstance().setBankId(bankId);//初始化默认银行卡id作为默认提现银行卡
						// Persists balance, card and fee rules before re-checking the profile
						// prompt against the new balance.
						UserData.getInstance().saveUserInfo();
						isShowImproveDialog();
					} else {
						showToast("获取钱包数据异常");
					}

					break;
				}
			}

		});
	}

	/**
	 * 黑名单弹窗
	 * 
	 * @param message
	 */
	private void createBlackDialog(String message) {
		mCustomDialog = new CustomDialog(mContext);
		mCustomDialog.setTitles(getResources().getString(R.string.dialog_title));
		// The hotline number is appended to the server message and is also the number the call
		// button dials.
		mCustomDialog
				.setMessage(
						message + getResources().getString(com.albeza.box.res.R.string.lib_telephone))
				.setPositiveButton(getResources().getString(R.string.dialog_btn1), new View.OnClickListener() {
					public void onClick(View v) {
						// ACTION_CALL places the call directly instead of opening the dialer,
						// which on Android requires the CALL_PHONE permission.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
								+ getResources().getString(com.albeza.box.res.R.string.lib_telephone)));
						startActivity(intent);
					}
				})
				.setNegativeButton(getResources().getString(R.string.dialog_btn2), new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				}).show();
	}

	/**
	 * 黑名单预警提示框
	 */
	private void createBlackListStatusDialog() {
		mCustomDialog = DialogUtil.getSingleCustomDialog(mContext, R.string.dialog_title,
				R.string.dialog_device_trade_more, R.string.dialog_btn1, new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});
		// Not cancelable, so only its single button closes it.
		mCustomDialog.setCancelable(false);
		mCustomDialog.show();
	}

	/**
	 * 提示商户状态异常
	 */
	private void createMerchantStatusDialog() {
		mCustomDialog = DialogUtil.getDoubleCustomDialog(mContext, R.string.dialog_title, R.string.dialog_userinfo_error,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The confirm button leads to AccActivity to deal with the merchant
						// status.
						goActivity(AccActivity.class);
					}
				});
		mCustomDialog.setCancelable(true);
		mCustomDialog.show();
	}

	/**
	 * 弹框提示用户完善信息dialog
	 */
	private void createHintUserImproveDialog() {
		mCustomDialog = DialogUtil.getSingleCustomDialog(mContext, R.string.dialog_title, R.string.dialog_improve_msg,
				R.string.dialog_btn4, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 跳转至完善信息填写页面
						goActivity(NoteSetp1Activity.class);
					}
				});
		mCustomDialog.setCancelable(true);
		mCustomDialog.show();
	}

	/**
	 * 处理点击事件转换
	 */
	T0Dialog t0Dialog;
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// While the extraction switch is "0", the pay key opens the T1 dialog instead of going
			// to checkNextAct.
			if ("0".equals(UserData.getInstance().getCjkExtractionSwitch())) {// t1出款处理
				createT1Dialog(false);
			} else {
				checkNextAct();
			}
		}
	};

	/**
	 * t1弹框
	 */
	private void createT1Dialog(final boolean isFirst) {
		t0Dialog = new T0Dialog(mContext, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming clears the switch and saves it, so later pay presses no longer match
				// "0" and go straight to checkNextAct.
				UserData.getInstance().setCjkExtractionSwitch("");
				UserData.getInstance().saveUserInfo();
				// From autoConnect (isFirst true) no amount has been entered yet, so only a toast
				// is shown.
				if (isFirst) {
					showToast("输入金额必须大于0");
				} else {
					// This path checks only that the text is an amount and that a reader is
					// connected, then requests the order number; it does not compare the amount
					// with the withdrawal fee.
					if (MoneyTools.isAmount(et_money.getText().toString().trim())) {
						payManger = payMangerUtil.getPayManger();
						if (payManger != null) {
							if (payManger.isDeviceConnected()) {
								showProgressDialog();
								sendHttpRequest(101);
							} else {
								showToast("设备未连接");
							}
						} else {
							showToast("设备未连接");
						}
					} else {
						showToast("请输入正确金额");
					}
				}
			}
		});
		t0Dialog.setCancelable(true);
		t0Dialog.show();
	}

	// 处理进度条消失后的情况
	private void dialogOnDismissListener() {
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Cancels discovery whenever the matching progress closes, whether after a result
				// or an error.
				if (payMangerUtil != null) {
					payMangerUtil.cancelDiscovery();
				}
			}
		});
	}

	/**
	 * 处理设备返回的消息
	 */
	UINotifyListener listener = new UINotifyListener() {

		@Override
		public void onUINotify(int what, Object obj) {
			// 读卡结果（事件 8）带卡号、磁道密文和有效期，不写进日志
			LogUtils.d("what=" + what + (what == SwipeConfig.swiper_ok ? "" : "obj=" + obj));
			// The reader handshake runs as a chain: open_device_ok asks for the serial, getksn
			// then starts signing, and the sign or bind results end the progress dialog.
			switch (what) {
			case SwipeConfig.getksn:
				payManger.doTask(SwipeConfig.do_task_sign);
				break;
			case SwipeConfig.device_error:// 带提示文字
				dismissProgressDialog();
				// device_error carries its message text as the event object.
				Toast.makeText(mContext, (String) obj, Toast.LENGTH_SHORT).show();
				break;
			case SwipeConfig.open_device_ok:
				payManger.getSKN();
				break;
			case SwipeConfig.device_sign_fail:// 签到失败
				dismissProgressDialog();
				showToast("签到失败");
				break;
			case SwipeConfig.bind_device_succ:// 绑定机具成功
				dismissProgressDialog();
				showToast("绑定机具成功 ");
				break;
			case SwipeConfig.bind_device_err:// 绑定机具失败
				dismissProgressDialog();
				showToast("绑定机具失败");
				break;
			// After a successful connection the fragment stops listening to both the reader and
			// the helper; the next automatic search registers again.
			case SwipeConfig.connect_ok:// 设备连接成功
				dismissProgressDialog();
				showToast("设备连接成功");
				if (payManger != null) {
					payManger.removeUINotifyListener(listener);
				}
				if (payMangerUtil != null) {
					payMangerUtil.unregisterListener(listener);
				}
				break;
			case SwipeConfig.blue_discovery_finished:// 搜索停止了
				// The not-found toast appears only when nothing matched; after a match, the
				// progress stays up until the connection result arrives.
				if (!isFoundDev) {
					showToast("未搜索到设备");
					dismissProgressDialog();
				}
				LogUtils.d("搜索结束");
				break;
			case SwipeConfig.blue_device_disconnected:// 蓝牙已断开连接，可以重新搜索、连接
				LogUtils.d("蓝牙断开");
				// 自动连接先断开了已连的设备：还在匹配（未找到设备、进度框还在）时重新搜索
				if (!isFoundDev && progressDialog.isShowing()) {
					payMangerUtil.startDiscovery();
				} else {
					dismissProgressDialog();
				}
				break;
			case SwipeConfig.blue_device_found:// 处理发现设备事件
				// The new device is added before the scan, so the whole list is checked against
				// the saved name, not just this device.
				foundDevices.add((BluetoothDevice) obj);
				for (Iterator<BluetoothDevice> iterator = foundDevices.iterator(); iterator.hasNext();) {
					BluetoothDevice device = iterator.next();
					LogUtils.d("foundDevices.get(i).getName()=" + device.getName());
					// Calling equals on the saved name means a device without a name simply
					// doesn't match.
					if (tempBluename.equals(device.getName()) && !isFoundDev) {
						isFoundDev = true;
						// Prefixes decide the PayManger kind: M188 maps to 3 and M198 to 8, as in BlueDeviceDialog. A
						// matching name that hits none of these branches leaves whatever PayManger
						// payMangerUtil already held, which is then used for the connection.
						if (device.getName().startsWith("M188")) {
							payMangerUtil.createPayManger(3);
						} else if (device.getName().startsWith("TY63250")) {
							payMangerUtil.createPayManger(4);
						} else if (device.getName().contains("ME15")) {
							payMangerUtil.createPayManger(5);
						} else if (device.getName().contains("P27")) {
							payMangerUtil.createPayManger(7);
						} else if (device.getName().contains("M198")) {
							payMangerUtil.createPayManger(8);
						}

						// payManger becomes whatever payMangerUtil now holds, and this fragment
						// listens to it before connecting.
						payManger = payMangerUtil.getPayManger();
						payManger.addUINotifyListener(listener);
						payManger.connectionDevice(device);
					}
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters what initWidget and searchAndConnectDevice registered, so broadcasts, Bluetooth
		// state callbacks and reader events stop reaching this destroyed fragment.
		localBroadcastManager.unregisterReceiver(localReceiver);
		CustomApplcation.getCustomApplcation().removeDeviceBlueStateListener(this);
		payMangerUtil.unregisterListener(listener);
		if (payManger != null) {
			payManger.removeUINotifyListener(listener);
		}
	}

	public class LocalReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.albeza.box.fragment.cardfragmnet".equals(action)) {
				String tag = intent.getStringExtra("tag");
				// Only the "checkInproveDialog" tag is handled; it refreshes wallet data (task
				// 102), which ends by re-checking the profile prompt.
				if ("checkInproveDialog".equals(tag)) {
					showProgressDialog("获取数据中..");
					sendHttpRequest(102);
				}
			}
		}
	}

	protected void setStateIcon(boolean state) {
		// true shows the connected icon and text, false the failure ones.
		if (state) {// 已连接
			titleBar.setRightResource(com.albeza.box.res.R.drawable.icon_device_connect_suss);
			tv_blue_state.setText(getString(R.string.connect_ok));
		} else {
			titleBar.setRightResource(com.albeza.box.res.R.drawable.icon_device_connect_fail);
			tv_blue_state.setText(getString(R.string.connect_err));
		}
	}

	@Override
	public void getDeviceBlueState(boolean state) {
		setStateIcon(state);
	}

}
