/*
 * Declares the callbacks a card reader controller uses to tell its client about Bluetooth
 * scanning, connection state, waiting prompts, device and card data, and errors or timeouts.
 */
package com.zaldalia.p27.lib.inter;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;

import java.util.List;
import java.util.Map;

/**
 * All fourteen methods are abstract, so an implementer must define each one, even callbacks it
 * ignores. Data arrives as string maps or a device list.
 */
public interface DCSwiperControllerListener {

    /**
     * 搜索蓝牙设备结束
     */
    public abstract void onDeviceScanStopped();

    /**
     * 搜索蓝牙设备开始
     */
    public abstract void onDeviceScanning();

    /**
     * 搜索到的蓝牙设备
     */
    public abstract void onDeviceListRefresh(List<DcBleDevice> result);

    /**
     * 连接设备成功
     */
    public abstract void onDeviceConnected();

    /**
     * 连接设备失败
     */
    public abstract void onDeviceConnectedFailed();

    /**
     * 设备已断开
     */
    public abstract void onDeviceDisconnected();

    /**
     * 提示等待刷卡中
     */
    public abstract void onWaitingForCardSwipe();

    /**
     * 提示等待连接设备中
     */
    public abstract void onWaitingForDevice();

    /**
     * 获取设备信息
     */
    public abstract void onReturnDeviceInfo(Map<String, String> info);

    /**
     * 错误信息
     */
    public abstract void onError(int er);

    /**
     * 超时
     */
    public abstract void onTimeout();

    /**
     * 获取卡信息
     */
    public abstract void onReturnCardInfo(Map<String, String> result);

    /**
     * 检测到IC卡
     */
    public abstract void onDetectedCard();

    /**
     * 通知插入IC卡
     */
    public abstract void onNeedInsertICCard();
}
