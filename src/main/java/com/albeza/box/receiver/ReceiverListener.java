/*
 * Registers one receiver for network, Wi-Fi state, headset plug and the app's Bluetooth device
 * broadcasts, and passes each event to the matching listener list. A caller adds listeners, calls
 * startListening with a context and later calls stopListening on the same instance; events are
 * delivered only between those two calls. Network changes deliver the status computed by
 * ABAppUtil.getNetWorkStatus. Headset plugs deliver whether an earphone is present, and the
 * Bluetooth broadcast delivers its boolean state extra. The three lists are independent and keep
 * their listeners across start and stop cycles.
 */
package com.albeza.box.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenvitia.android.log.LogUtils;
import com.fenvitia.android.util.ABAppUtil;
import com.albeza.box.util.BaseCons;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReceiverListener {
    
    private ConnectivityBroadcastReceiver receiver_;
    /**
     * Prevents registering or unregistering the receiver twice; the synchronized start and stop
     * methods read and write it.
     */
    private boolean isListening_;
    /**
     * The context used for registration, kept so stopListening unregisters on the same one; null
     * while not listening.
     */
    private Context context_;
    /**
     * Duplicates are allowed: a listener registered twice is called twice per event, and
     * unregistering it removes every copy.
     */
    private List<NetTypeListener> net_listeners = new ArrayList<NetTypeListener>();
    private List<DeviceStateListener> device_listeners = new ArrayList<DeviceStateListener>();
    private List<DeviceBlueStateListener> deviceblue_listeners = new ArrayList<DeviceBlueStateListener>();
    
    public ReceiverListener() {
        receiver_ = new ConnectivityBroadcastReceiver();
    }
    
    public static interface NetTypeListener {
        public abstract void getNetType(int iNetType);
    }
    public static interface DeviceStateListener {
        public abstract void getDeviceState(boolean hasEarphone);

    }
    public static interface DeviceBlueStateListener{
        public abstract void getDeviceBlueState(boolean isConnect);
    }
    
    /**
     * Calls every network listener in registration order; the do/while with an explicit hasNext
     * break behaves like a plain while loop.
     */
    private void NotifyEvent(int iNetType) {
        Iterator<NetTypeListener> iterator = net_listeners.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            NetTypeListener netTypeListener = iterator.next();
            netTypeListener.getNetType(iNetType);
        } while (true);
    }
    /**
     * This boolean overload is used only for headset state; Bluetooth state goes through
     * NotifyBlueEvent, so the two boolean events reach different lists.
     */
    private void NotifyEvent(boolean hasEarphone) {
        Iterator<DeviceStateListener> iterator = device_listeners.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            DeviceStateListener stateListener = iterator.next();
            stateListener.getDeviceState(hasEarphone);
        } while (true);
    }
    //蓝牙广播
    private void NotifyBlueEvent(boolean isConnect) {
    	Iterator<DeviceBlueStateListener> iterator = deviceblue_listeners.iterator();
    	do {
    		if (!iterator.hasNext()) {
    			break;
    		}
    		DeviceBlueStateListener stateListener = iterator.next();
    		stateListener.getDeviceBlueState(isConnect);
    	} while (true);
    }
    public synchronized void startListening(Context context) {
        // A second call while already listening is ignored, even if it passes a different context.
        if (!isListening_) {
            context_ = context;
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentfilter.addAction("android.net.wifi.STATE_CHANGE");
            // Same string as BaseCons.BROADCAST_DEVICE_BLUE, which onReceive compares against; if
            // only one of them changes, Bluetooth events stop arriving.
            intentfilter.addAction("com.cn.albeza.device.blue");
            intentfilter.addAction("android.intent.action.HEADSET_PLUG");
            // No handler is given, so onReceive runs on the main thread of the registering
            // process.
            context.registerReceiver(receiver_, intentfilter);
            isListening_ = true;
        }
    }
    
    public synchronized void stopListening() {
        if (isListening_) {
            // Unregisters on the same context used to register, then clears it so this instance no
            // longer holds the context.
            context_.unregisterReceiver(receiver_);
            context_ = null;
            isListening_ = false;
        }
    }
    
    public void registerNetTypeListener(NetTypeListener netTypeListener) {
        net_listeners.add(netTypeListener);
    }
    
    /**
     * Matches by reference rather than equals and removes every occurrence; a listener that is not
     * registered leaves the list unchanged.
     */
    public void unregisterNetTypeListener(NetTypeListener netTypeListener) {
        Iterator<ReceiverListener.NetTypeListener> iterator = net_listeners.iterator();
        while (iterator.hasNext()) {
            NetTypeListener net_listener = iterator.next();
            if (netTypeListener == net_listener) {
                iterator.remove();
            }
            
        }
    }
    public void registerDeviceStateListener(DeviceStateListener deviceStateListener) {
        device_listeners.add(deviceStateListener);
    }
    
    public void unregisterDeviceStateListener(DeviceStateListener deviceStateListener) {
        Iterator<ReceiverListener.DeviceStateListener> iterator = device_listeners.iterator();
        while (iterator.hasNext()) {
            DeviceStateListener device_listener = iterator.next();
            if (deviceStateListener == device_listener) {
                iterator.remove();
            }
            
        }
    }
  //蓝牙广播
    public void registerDeviceBlueStateListener(DeviceBlueStateListener deviceStateListener) {
    	deviceblue_listeners.add(deviceStateListener);
    }
    
    public void unregisterDeviceBlueStateListener(DeviceBlueStateListener deviceStateListener) {
    	Iterator<ReceiverListener.DeviceBlueStateListener> iterator = deviceblue_listeners.iterator();
    	while (iterator.hasNext()) {
    		DeviceBlueStateListener device_listener = iterator.next();
    		if (deviceStateListener == device_listener) {
    			iterator.remove();
    		}
    		
    	}
    }
    
    /**
     * An inner, non-static class, so it can read isListening_ and call the outer notify methods.
     */
    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts still queued when stopListening runs are discarded by this check.
            if (isListening_) {
                if (action.equals("android.net.conn.CONNECTIVITY_CHANGE") || action.equals("android.net.wifi.STATE_CHANGE")) {
                    // Both actions recompute the status from the context rather than reading the
                    // intent, so listeners may receive the same value more than once.
                    int iNetType = ABAppUtil.getNetWorkStatus(context);
                    NotifyEvent(iNetType);
                }
                else if(action.equals("android.intent.action.HEADSET_PLUG")){
                	// HEADSET_PLUG's state extra is 1 when plugged in and 0 when unplugged; a
                	// missing extra counts as unplugged.
                	NotifyEvent(intent.getIntExtra("state", 0) == 1 ? true : false);
                }
                else if(action.equals(BaseCons.BROADCAST_DEVICE_BLUE)){
                	// A broadcast without the state extra reports disconnected, because the
                	// default is false.
                	NotifyBlueEvent(intent.getBooleanExtra("state", false));
                	LogUtils.d("收到蓝牙连接状态改变广播="+intent.getBooleanExtra("state", false));
                }
                
            }
           
        }
    }
    
}
