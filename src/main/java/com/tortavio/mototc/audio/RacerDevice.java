package com.tortavio.mototc.audio;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.caltalio.flightsdk.FlightDataUtils;
import com.tortavio.mototc.BaseActivity;
import com.tortavio.mototc.bluetooth.MotoDevice;

public class RacerDevice extends MotoDevice
{
	//Debugging
	protected static final String TAG = "RacerDevice";
	protected static final boolean D = false;
	
	//Member Variables
	private int connectionAccumulator = -1;
	private FlightDataUtils audioDataUtils;
	private byte audioMode = FlightDataUtils.AS_MODE_NOMAL;
	
	//Constructor
	public RacerDevice(Context context, BluetoothDevice device, MotoDeviceListener listener, BaseActivity activity)
	{
		//Calls the super class's constructor, as necessary.
		super(listener);
		
		audioDataUtils = FlightDataUtils.getInstance();
		
		if(activity.getDeviceManager().bOutOfPhase)
		{
			audioMode = FlightDataUtils.AS_MODE_REVERT;
			audioDataUtils.setShouldInvertAudio(true);
		}
	}
	
	//Abstract Methods
	@Override
	public void connect() 
	{
		audioDataUtils.setAudioStatus(audioMode);
		
		audioDataUtils.setMode(FlightDataUtils.AL_MODE_A);
		audioDataUtils.powerOn();
		// 127 is what normalizeDriveValue gives for 0, so both channels start at the zero drive
		// value.
		audioDataUtils.setCh1((byte)127);
		audioDataUtils.setCh3((byte)127);
		
		// Starts at -1, so the first connect leaves it at 0 and sends nothing extra; each later
		// connect goes 1 to 2, 3 to 4 and so on, resending the audio status.
		connectionAccumulator++;
		if(connectionAccumulator % 2 != 0)
		{
			//Makes sure that the device is in the right mode.
			
			audioDataUtils.setAudioStatus(audioMode);
			connectionAccumulator++;
		}
	}
	
	@Override
	public void disconnect() 
	{
		audioDataUtils.powerOff();
	}

	@Override
	public void setThrottle(float newThrottle) 
	{
		audioDataUtils.setCh3(normalizeDriveValue(newThrottle));
	}

	@Override
	public void setHeading(float newHeading) 
	{
		audioDataUtils.setCh1(normalizeDriveValue(newHeading));
	}
	
	/**
	 * Nonzero input skips the band from -15 to 20. For example, 50 becomes 60, then 255*160/200 =
	 * 204, which the byte cast keeps as the same bits (-52).
	 */
	private byte normalizeDriveValue(float driveValue)
	{
		//Convert ranges of heading
		if(driveValue < 0)
		{
			//Map -100..0 onto -100..-15
			//Apply function f(x)=(85/100)x - 15
			driveValue = ((85 * driveValue) / 100) - 15;
		}
		else if(driveValue > 0)
		{
			//Map 0..100 onto 20..100
			//Apply function f(x)=(80/100)x + 20
			driveValue = ((80 * driveValue) / 100) + 20;
		}

		//Convert from the -100:100 range to 0:255 range
		//Apply function f(x) = 255*(x+100)/200
		return (byte)((255 * (driveValue + 100)) / 200);
	}

}
