/*
 * Shows a list of nearby Bluetooth card readers, lets the user pick one, and drives connection and
 * then sign-in or binding through payment manager events. The constructor registers the shared
 * listener, fills the list as discovery reports devices, and either tears down an existing
 * connection or starts scanning. A tap picks a manager type from the device name and connects.
 * Later events chain device open, getSKN and the task run. dismiss unregisters the listener and
 * clears the device map.
 */
package com.albeza.box.alipay;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fenvitia.android.dialog.CustomDialog;
import com.fenvitia.android.dialog.DialogUtil;
import com.fenvitia.android.log.LogUtils;
import com.albeza.box.adapter.BlueAdapter;
import com.albeza.box.app.CustomApplcation;
import com.albeza.box.app.cjkxfb.R;

public class BlueDeviceDialog extends Dialog {
    /**
     * Inflated once in the constructor and set as content in onCreate.
     */
    private View _view;
    private Context mContext;
    /**
     * Application-wide helper; discovery and listener registration go through it.
     */
    PayMangerUtil payMangerUtil;
    /**
     * Null until a tap creates a manager, or until the constructor finds one while a device is
     * connected.
     */
    PayManger payManger = null;
    /**
     * Devices already listed, keyed by hardware address, so repeated scan reports of one device
     * add a single row. Set to null in dismiss.
     */
    ArrayMap<String, BluetoothDevice> hashMap = null;

    /**
     * Set from outside. When present, it switches the flow from sign-in to binding and stops
     * rediscovery after a disconnect.
     */
    UINotifyListener listenerBind;
    /**
     * The same instance is registered with both the helper and the manager, so every event below
     * lands here, whichever of the two reports it.
     */
    UINotifyListener listener = new UINotifyListener() {

        @Override
        public void onUINotify(int what, final Object object) {
            // 读卡结果（事件 8）带卡号、磁道密文和有效期，不写进日志
            LogUtils.d("what=" + what + (what == SwipeConfig.swiper_ok ? "" : "obj=" + object));
            switch (what) {
                case SwipeConfig.blue_device_found:
                    // The adapter is created after the listener is registered, so this guard skips
                    // any device reported before it exists.
                    if (arrayAdapter != null) {
                        BluetoothDevice device = (BluetoothDevice) object;
                        if (!hashMap.containsKey(device
                                .getAddress())) {
                            arrayAdapter.add(device);
                            hashMap.put(device.getAddress(),
                                    device);
                        }
                    }
                    break;
                case SwipeConfig.blue_discovery_finished:
                    // 204 搜索结束
                    LogUtils.d("搜索结束");
                    break;
                case SwipeConfig.blue_device_disconnected:// 蓝牙断开

                    LogUtils.d("蓝牙断开");
                    dismissProgressDialog();
                    // In bind mode the dialog does not restart scanning after a disconnect.
                    if (listenerBind == null) {
                        payMangerUtil.startDiscovery();
                    }
                    break;
                case SwipeConfig.getksn:
                    // without a bind listener run task 100, otherwise task 101
                    if (listenerBind == null) {
                        payManger.doTask(SwipeConfig.do_task_sign);
                    } else {
                        payManger.doTask(SwipeConfig.do_task_bind_device);
                    }
                    break;

                case SwipeConfig.bind_device_succ:
                    dismissProgressDialog();
                    dismiss();
                    showToast("绑定机具成功 ");
                    // The bind listener is told through the getksn event code, with the payload
                    // that came with success.
                    if (listenerBind != null) {
                        listenerBind.onUINotify(SwipeConfig.getksn, object);
                    }

                    break;

                case SwipeConfig.bind_device_err:
                    dismissProgressDialog();
                    dismiss();
                    showToast("绑定机具失败");
                    break;
                case SwipeConfig.connect_ok:
                    dismissProgressDialog();
                    dismiss();
                    showToast("设备连接成功");
                    break;
                case SwipeConfig.device_error:
                    dismissProgressDialog();
                    // Here the payload is expected to be a String message.
                    Toast.makeText(mContext, (String) object, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case SwipeConfig.open_device_ok:
                    // Opening the device starts the chain: getSKN leads to the getksn event, which
                    // then runs sign-in or binding.
                    payManger.getSKN();
                    break;
                case SwipeConfig.blue_stop_search:
                    dismissProgressDialog();
                    break;
                case SwipeConfig.device_sign_fail:// 签到失败
                    dismissProgressDialog();
                    showToast("签到失败");
                    break;

                default:
                    break;
            }

        }
    };
    protected BlueAdapter arrayAdapter;
    protected CustomDialog progressDialog;

    public BlueDeviceDialog(Context context) {
        super(context, R.style.dialog_custom_style);
        this.mContext = context;
        _view = LayoutInflater.from(context).inflate(R.layout.bluetooth_device_list_dialog, null);
        hashMap = new ArrayMap<String, BluetoothDevice>();
        payMangerUtil = CustomApplcation.getCustomApplcation().getPayMangerUtil();
        payMangerUtil.registerListener(listener);
        arrayAdapter = new BlueAdapter(context);

        ListView listView = (ListView) _view.findViewById(R.id.discoveredDeviceList);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The progress dialog is shown before the reader type is resolved. A name that
                // matches no prefix (or no name at all) creates no manager and connects nothing, so
                // neither null nor a previously created manager of another type is used.
                showProgressDialog("打开设备中");
                BluetoothDevice device = (BluetoothDevice) parent.getItemAtPosition(position);
                String name = device.getName() == null ? "" : device.getName();
                // pick the SDK type from the device name prefix
                if (name.startsWith("M188")) {

                    // Branch order matters: a name starting with M188 that also contains P27 gets
                    // the first type.
                    payMangerUtil.createPayManger(3);
                } else  if(name.startsWith("M198")) {

                    payMangerUtil.createPayManger(8);
                }else  if(name.startsWith("TY63250")) {

                    payMangerUtil.createPayManger(4);

                } else  if(name.contains("ME15")){

                    payMangerUtil.createPayManger(5);
                } else  if(name.contains("P27")){

                    payMangerUtil.createPayManger(7);
                } else {
                    dismissProgressDialog();
                    return;
                }
                // The helper owns the manager it just created. Adding the listener lets the open
                // and bind events reach this dialog.
                payManger = payMangerUtil.getPayManger();
                payManger.addUINotifyListener(listener);

                // The progress dialog stays up until one of the event handlers dismisses it.
                payManger.connectionDevice(device);
            }
        });
        _view.findViewById(R.id.cancelButton).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Cancel goes through the overridden dismiss, so discovery stops and the
                        // listeners are removed.
                        dismiss();
                    }
                });
        LogUtils.write("device connect state:" + payMangerUtil.isDeviceConnected());
        // A live connection is torn down first, and a broadcast with state false tells receivers
        // it is gone. With a manager at hand, rescanning is left to the disconnect handler;
        // otherwise scanning starts here at once.
        if (payMangerUtil.isDeviceConnected()) {
            mContext.sendBroadcast(new Intent("com.cn.albeza.device.blue").putExtra("state", false));
            payManger = payMangerUtil.getPayManger();
            if (payManger != null) {

                payManger.stopConnectionDevice();
                payMangerUtil.setDeviceConnected(false);
            } else {

                payMangerUtil.setDeviceConnected(false);
                payMangerUtil.startDiscovery();
            }
        } else {
            payMangerUtil.startDiscovery();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(_view);
        // 点击对话框外部，对话框是否消失
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        DisplayMetrics metric = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Sizes the dialog to 90% of screen width, for example 972 px on a 1080 px wide display.
        lp.width = (int) (0.9f * width);
        getWindow().setAttributes(lp);

    }

    @Override
    public void dismiss() {
        // Discovery is cancelled and the listener removed from both sources before closing, so
        // events stop reaching this dialog's handler.
        payMangerUtil.cancelDiscovery();
        if (payManger != null) {
            payManger.removeUINotifyListener(listener);
        }
        if (payMangerUtil != null) {
            payMangerUtil.unregisterListener(listener);
        }
        if (hashMap != null) {
            hashMap.clear();
            hashMap = null;
        }
        super.dismiss();
    }


    /**
     * Null means sign-in mode.
     */
    public UINotifyListener getListenerBind() {
        return listenerBind;
    }

    public void setListenerBind(UINotifyListener listenerBind) {
        this.listenerBind = listenerBind;
    }

    public void showProgressDialog(String content) {
        // Built once with the first content; later calls show the same dialog without changing its
        // text.
        if (progressDialog == null) {
            progressDialog = DialogUtil.getHorizontalProgressDialog(mContext, content);
        }
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        // Does nothing if the progress dialog was never built or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showToast(String content) {
        Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
    }
}
