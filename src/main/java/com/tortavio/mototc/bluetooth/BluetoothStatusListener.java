/*
 * Callbacks reporting that a Bluetooth link came up or went down.
 */
package com.tortavio.mototc.bluetooth;

public interface BluetoothStatusListener {
	public void BluetoothDidConnect();
	public void BluetoothDidDisconnect();
}
