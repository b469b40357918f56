/*
 * Base class for managers that discover, connect to and drive a device. Subclasses share the
 * device list, the current device and one listener, implement discovery, connection, heading,
 * throttle and cleanup, and report results through the listener's callbacks.
 */
package com.tortavio.mototc.bluetooth;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public abstract class MotoDeviceManager {
	protected final String TAG = "MotoDeviceManager";
	/**
	 * Because D is always true, log writes every message to the debug log under TAG.
	 */
	protected final boolean D = true;
	
	protected Context mContext;
    protected ArrayList<MotoDevice> devices;
    protected MotoDevice currentDevice;
    
    public static interface MotoDeviceManagerListener {
		public void deviceDiscoveryDidFinish(boolean didFindDevices);
		public void deviceDidConnect();
		public void deviceDidLoseConnection();
		public void deviceDidDisconnect();
		public void deviceDidSendLowBatteryWarning();
		public void deviceDidSendBatteryEmptySignal();
		public void connectionAttemptDidSucceed();
		public void connectionAttemptDidFail();
		public void connectionAttemptDidStart();
	}
	
	protected MotoDeviceManagerListener listener;
    
    public MotoDeviceManager(MotoDeviceManagerListener listener) {
        super();
        devices = new ArrayList<MotoDevice>();
        // The listener is cast to Context, so it must also be a Context, such as an Activity, or
        // this constructor throws ClassCastException.
        mContext = (Context) listener;
        this.listener = listener;
    }

    protected void log(String msg) {
    	if (D) Log.d(TAG, msg);
    }
    
    public abstract void discoverDevices();
    public abstract void connect();
    public abstract void disconnect();
    public abstract void setHeading(float heading);
    public abstract void setThrottle(float throttle);
    public abstract void cleanup();
}
