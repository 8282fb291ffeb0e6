/*
 * Application subclass that holds process-wide state and starts the app's background listeners
 * when the process starts. onCreate stores the instance in a static field and installs a crash
 * handler. It then starts a ReceiverListener and registers three listeners that copy network type,
 * device-plugged state and Bluetooth state into fields. Finally it sets up a local receiver for
 * the login.upload action, the TCAgent agent and the payment manager. Screens read that state
 * through the getters and the static deviceBluestate, and can attach their own listeners through
 * the add and remove methods.
 */
package com.albeza.box.app;

import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvitia.android.application.ABApplication;
import com.fenvitia.android.util.ABAppUtil;
import com.fenvitia.android.util.AppException;
import com.albeza.box.alipay.PayMangerUtil;
import com.albeza.box.receiver.LoginBackReceiver;
import com.albeza.box.receiver.ReceiverListener;
import com.tendcloud.tenddata.TCAgent;

public class CustomApplcation extends ABApplication {
    public static String publicKey = "";
    // 上下文
    public static CustomApplcation mContext;
    private PayMangerUtil payMangerUtil;

    /**
     * 实例化全局
     */
    public static ABApplication getInstance() {
        return getCustomApplcation();
    }

    public static CustomApplcation getCustomApplcation() {
        return mContext;
    }
    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getCustomApplcation works for anything started later in this method.
        mContext = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        // Setup handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(AppException.getAppExceptionHandler(getApplicationContext()));
        // 打开广播监听
        mReceiverListener = new ReceiverListener();
        // The listener object has to exist before the add calls below, because each of them
        // delegates to it.
        mReceiverListener.startListening(mContext);
        addNetTypeListener(netTypeListener);
        // 检测
        addDeviceStateListener(deviceStateListener);
        // 检查蓝牙是否连接
        addDeviceBlueStateListener(deviceBlueStateListener);

        // Seeds netType with the current type; after this, netTypeListener keeps it updated.
        netType = ABAppUtil.getNetworkType(mContext);
        // 服务器退出的流
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albeza.box.login.upload");
        // Registered on the local broadcast manager, so only broadcasts sent within this process
        // reach it.
        localBroadcastManager.registerReceiver(new LoginBackReceiver(), intentFilter);

        TCAgent.setReportUncaughtExceptions(true);
        TCAgent.init(getApplicationContext());

        payMangerUtil = PayMangerUtil.getInstance();
        payMangerUtil.enable();
        payMangerUtil.startListening();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android does not call onTerminate on real devices, so this cleanup runs only in emulated
        // processes.
        removeNetTypeListener(netTypeListener);
        removeDeviceStateListener(deviceStateListener);
        mReceiverListener.stopListening();
        payMangerUtil.stopListening();
    }

    private ReceiverListener mReceiverListener;

    // 网络监听
    public void addNetTypeListener(ReceiverListener.NetTypeListener netTypeListener) {
        mReceiverListener.registerNetTypeListener(netTypeListener);
    }

    // 网络注销
    public void removeNetTypeListener(ReceiverListener.NetTypeListener netTypeListener) {
        mReceiverListener.unregisterNetTypeListener(netTypeListener);
    }

    // 设备连接监听
    public void addDeviceStateListener(ReceiverListener.DeviceStateListener deviceStateListener) {
        mReceiverListener.registerDeviceStateListener(deviceStateListener);
    }

    // 设备连接注销
    public void removeDeviceStateListener(ReceiverListener.DeviceStateListener deviceStateListener) {
        mReceiverListener.unregisterDeviceStateListener(deviceStateListener);
    }

    // 设备连接蓝牙监听
    public void addDeviceBlueStateListener(ReceiverListener.DeviceBlueStateListener deviceBlueStateListener) {
        mReceiverListener.registerDeviceBlueStateListener(deviceBlueStateListener);
    }

    // 设备连接蓝牙注销
    public void removeDeviceBlueStateListener(ReceiverListener.DeviceBlueStateListener deviceBlueStateListener) {
        mReceiverListener.unregisterDeviceBlueStateListener(deviceBlueStateListener);
    }

    /********************************** 全局参数 **********************************/
    /**
     * 蓝牙检测连接
     */
    public static boolean deviceBluestate = false;

    /**
     * 网络
     */
    private int netType = 0;
    /**
     * 网络设备插入
     */
    private boolean devocestate = false;

    /**
     * Starts from the value read in onCreate, then follows netTypeListener callbacks.
     */
    public int getNetType() {
        return netType;
    }

    public boolean isDevocestate() {
        return devocestate;
    }

    /**
     * Field initializers run when the object is built, before onCreate, so these listeners are
     * already non-null when onCreate registers them.
     */
    private ReceiverListener.NetTypeListener netTypeListener = new ReceiverListener.NetTypeListener() {
        @Override
        public void getNetType(int netType) {
            setNetType(netType);
        }
    };

    public void setNetType(int netType) {
        this.netType = netType;
    }

    private ReceiverListener.DeviceStateListener deviceStateListener = new ReceiverListener.DeviceStateListener() {
        @Override
        public void getDeviceState(boolean devostate) {
            devocestate = devostate;
        }
    };
    /**
     * Writes the static flag that DeviceActivity reads to set its icon on start.
     */
    private ReceiverListener.DeviceBlueStateListener deviceBlueStateListener = new ReceiverListener.DeviceBlueStateListener() {
        @Override
        public void getDeviceBlueState(boolean bluestate) {
            deviceBluestate = bluestate;
        }
    };

    // 获支付取类
    public PayMangerUtil getPayMangerUtil() {
        return payMangerUtil;
    }
}
