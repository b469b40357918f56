/*
 * Abstract base for a controllable device: subclasses implement connect, disconnect, heading and
 * throttle commands, and report link and battery events through the listener passed at
 * construction.
 */
package com.tortavio.mototc.bluetooth;

import android.util.Log;

public abstract class MotoDevice {
	protected final String TAG = "MotoDevice";
	protected final boolean D = false;
	
	public static interface MotoDeviceListener {
		public void deviceDidConnect();
		public void deviceConnectionDidFail();
		public void deviceDidLoseConnection();
		public void deviceDidDisconnect();
		public void deviceDidSendLowBatteryWarning();
		public void deviceDidSendBatteryEmptySignal();
	}
	
	protected MotoDeviceListener listener;

	public MotoDevice(MotoDeviceListener controller) {
		super();
		this.listener = controller;
	}
	
	/**
	 * D is a final false, so this emits nothing unless D is changed.
	 */
	protected void log(String msg) {
		if (D) Log.d(TAG, msg);
	}
	
	public abstract void connect();
	public abstract void disconnect();
	public abstract void setHeading(float heading);
	public abstract void setThrottle(float throttle);
}
