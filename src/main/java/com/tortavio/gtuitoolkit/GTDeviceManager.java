/*
 * Gathers display, sensor and build information once at construction into public fields that other
 * code reads directly. The screen is stored in landscape order, with the larger side as xRes and
 * the smaller as yRes. configureDeviceSpecificSettings then sets per-model flags and screen
 * adjustments, and it must run after resolution and density are known because it reads them.
 * Screen orientation, unlike the stored resolution, is measured again on each call.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

public class GTDeviceManager
{
	private static final boolean D = false;
	private static final String TAG = "GTDeviceManager";

	public static final int DENSITY_LOW = 120;
	public static final int DENSITY_MEDIUM = 160;
	public static final int DENSITY_HIGH = 240;
	public static final int DENSITY_XHIGH = 320;
	
	/**
	 * This flag and the model flags below start false and are set only by model checks in
	 * configureDeviceSpecificSettings.
	 */
	public boolean bHasBeatsAudio;

	public boolean bSupportsMotion;
	public boolean bHasAudioEffects;
	public int mSensorType;
	public String mManufacturer, mModel, mProduct;
	public int xRes, yRes, mDensityDPI;
	public boolean bOutOfPhase;
	public String mJSONBase;
	public boolean bJumpyDevice;
	public boolean bBadMultitouch;
	public boolean isTablet;

	private Context mContext;
	private WindowManager mWindowManager;

	private boolean bShouldScaleFromSingleLayout = false;
	
	public GTDeviceManager(Context context)
	{
		mContext = context;

		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = mWindowManager.getDefaultDisplay();
		int width = d.getWidth();
		int height = d.getHeight();

		// A portrait 800x1280 display gives xRes 1280 and yRes 800, the same as in landscape.
		xRes = Math.max(width, height);
		yRes = Math.min(width, height);

		bSupportsMotion = false;
		bHasAudioEffects = false;
		mSensorType = 0;

		SensorManager mgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// An orientation sensor is preferred; the accelerometer is chosen only when a magnetic
		// field sensor also exists, and mSensorType stays 0 when neither case holds.
		List<Sensor> orientationList = mgr.getSensorList(Sensor.TYPE_ORIENTATION);
		if (orientationList.size() > 0)
		{
			mSensorType = Sensor.TYPE_ORIENTATION;
			bSupportsMotion = true;
		}
		if (!bSupportsMotion)
		{
			List<Sensor> accelList = mgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
			List<Sensor> compassList = mgr.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
			if (accelList.size() > 0 && compassList.size() > 0)
			{
				mSensorType = Sensor.TYPE_ACCELEROMETER;
				bSupportsMotion = true;
			}
		}

		try
		{
			Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		}
		catch (Settings.SettingNotFoundException e)
		{
			e.printStackTrace();
		}

		bOutOfPhase = false;
		mJSONBase = null;

		bJumpyDevice = false;
		bBadMultitouch = false;

		DisplayMetrics metrics = new DisplayMetrics();
		d.getMetrics(metrics);
		mDensityDPI = metrics.densityDpi;

		mManufacturer = Build.MANUFACTURER;
		mModel = Build.MODEL;
		mProduct = Build.PRODUCT;

		configureDeviceSpecificSettings();

		// Screen size buckets increase in value, so this is true for xlarge and any larger bucket.
		isTablet = ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}
	
	/**
	 * Given sizes replace the measured ones after this(context) runs, including any per-model yRes
	 * adjustment.
	 */
	public GTDeviceManager(Context context, int width, int height)
	{
		this(context);
		
		bShouldScaleFromSingleLayout = true;
		
		xRes = width;
		yRes = height;
	}
	
	public boolean getShouldScaleFromSingleLayout()
	{
		return bShouldScaleFromSingleLayout;
	}
	
	public void setShouldScaleFromSingleLayout(boolean shouldSet)
	{
		bShouldScaleFromSingleLayout = shouldSet;
	}
	
	private void configureDeviceSpecificSettings()
	{
		if (Build.MANUFACTURER.equals("HTC"))
		{
			if (Build.MODEL.equals("HTC6435LVW"))
			{
				bOutOfPhase = true;
			}

			if (Build.MODEL.equals("ADR6400L") || Build.MODEL.equals("ADR6350") || Build.MODEL.equals("PG86100") || Build.MODEL.equals("HTC Wildfire S A510e"))
			{
				bOutOfPhase = true;
			}
		}

		if (Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire"))
		{
			bOutOfPhase = true;
			// For this one manufacturer and model the measured height is replaced by a fixed value
			// and an alternate JSON base name is chosen.
			yRes = 580;
			mJSONBase = "fire";
		}

		// A 1280x800 screen at 240 dpi ends with yRes 752; at 320 dpi it keeps 800.
		if (xRes == 1280 && yRes == 800 && mDensityDPI != DENSITY_XHIGH)
		{
			// Leave room for the system bar.
			yRes -= 48;
		}

		if (Build.MANUFACTURER.equalsIgnoreCase("motorola") && !Build.MODEL.equals("Xoom"))
		{
			// Implement Motorola specific hacks/fixes here.
			bHasAudioEffects = true;
		}

		if (Build.MODEL.equals("HTC6435LVW"))
		{
			bHasBeatsAudio = true;
		}

		if (Build.MODEL.contains("ADR6410"))
		{
			bHasBeatsAudio = true;
		}

		if (Build.MANUFACTURER.equals("Samsung") && Build.MODEL.equals("SCH-I510"))
		{
			bJumpyDevice = true;
		}

		if (Build.MANUFACTURER.equals("HTC") && Build.MODEL.equals("ADR6400L"))
		{
			bJumpyDevice = true;
		}

		if (Build.MANUFACTURER.equals("HTC") && Build.MODEL.equals("HTC Wildfire S A510e"))
		{
			bBadMultitouch = true;
		}
	}

	public String getScreenOrientationAsString()
	{
		String s = "Unknown";

		switch (getScreenOrientation())
		{
			case Configuration.ORIENTATION_LANDSCAPE:
				s = "Landscape";
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				s = "Portrait";
				break;
			case Configuration.ORIENTATION_SQUARE:
				s = "Square";
				break;
			case Configuration.ORIENTATION_UNDEFINED:
				s = "Undefined";
				break;
		}

		return s;
	}

	/**
	 * Reads the current display each call, so it follows rotation; equal sides count as square.
	 */
	public int getScreenOrientation()
	{
		Display getOrient = mWindowManager.getDefaultDisplay();
		int orientation = Configuration.ORIENTATION_UNDEFINED;

		if (getOrient.getWidth() == getOrient.getHeight())
		{
			orientation = Configuration.ORIENTATION_SQUARE;
		}
		else
		{
			if (getOrient.getWidth() < getOrient.getHeight())
			{
				orientation = Configuration.ORIENTATION_PORTRAIT;
			}
			else
			{
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}
}
