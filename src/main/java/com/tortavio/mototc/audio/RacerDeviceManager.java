package com.tortavio.mototc.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.flurry.android.FlurryAgent;
import com.tortavio.mototc.BaseActivity;
import com.tortavio.mototc.bluetooth.MotoDevice;
import com.tortavio.mototc.bluetooth.MotoDeviceManager;

public class RacerDeviceManager extends MotoDeviceManager implements MotoDevice.MotoDeviceListener
{
	//Member Variables
	private BroadcastReceiver headsetIntentReceiver;
	
	//Debugging
	protected final String TAG = "RacerDeviceManager";
	protected final boolean D = true;
	
	//Constructor
	public RacerDeviceManager(MotoDeviceManagerListener listener)
	{
		super(listener);
		currentDevice = new RacerDevice(mContext, null, this, (BaseActivity) mContext);
	}
	
	//Device status callbacks are ignored.
	@Override
	public void deviceDidConnect() {}

	@Override
	public void deviceDidDisconnect() {}

	@Override
	public void deviceConnectionDidFail() {}

	@Override
	public void deviceDidSendLowBatteryWarning() {}

	@Override
	public void deviceDidSendBatteryEmptySignal() {}
	
	@Override
	public void deviceDidLoseConnection() {}
	
	/*
	 * Overridden methods
	 * 
	 * connect(), disconnect(), setThrottle() and setHeading()
	 * all reroute to the current device.
	 * 
	 */
	@Override
	public void discoverDevices() 
	{
		//Reconnect if a wired headset is plugged in
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		
		if(audioManager.isWiredHeadsetOn())
		{
			disconnect();
			connect();
		}
	}

	@Override
	public void connect() 
	{
		currentDevice.connect();
	}

	@Override
	public void disconnect() 
	{
		currentDevice.disconnect();
	}

	@Override
	public void setThrottle(float newThrottleValue) 
	{
		currentDevice.setThrottle(newThrottleValue);
	}

	@Override
	public void setHeading(float newHeadingValue) 
	{
		currentDevice.setHeading(newHeadingValue);
	}

	/**
	 * Called when exiting any device mode.
	 */
	@Override
	public void cleanup() 
	{
		mContext.unregisterReceiver(headsetIntentReceiver);
		disconnect();
	}
	
	/**
	 * This method sets up the headsetIntentReceiver and registers it for headset
	 * plug and audio-becoming-noisy broadcasts.
	 * 
	 * @param context - the context to register the receiver with
	 */
	public void setupHeadsetIntentReceiver(Context context)
	{
		headsetIntentReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
				{
					int state = intent.getIntExtra("state", -1);
					
					switch (state)
					{
					case 0:
						//Device is unplugged
						disconnect();
						FlurryAgent.logEvent("HEADSET_DISCONNECTED");
						
						break;
						
					case 1:
						//Device is plugged in
						connect();
						FlurryAgent.logEvent("HEADSET_CONNECTED");
						
						break;
						
					default:
						//Unknown or missing state
						connect();
						FlurryAgent.logEvent("HEADSET_CONNECTED");
						
						break;
					}
					
				}
				else if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
				{
					//Device is unplugged
					disconnect();
					FlurryAgent.logEvent("HEADSET_DISCONNECTED");
				}
			}
		};
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		context.registerReceiver(headsetIntentReceiver, filter);
		
		filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		context.registerReceiver(headsetIntentReceiver, filter);
	}

}
