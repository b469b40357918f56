/*
 * Base activity that sets up a fullscreen window, builds the device and asset managers and, when
 * assets load, a GTUIEngine whose surface view fills the content layout. If the content is smaller
 * than the screen, filler views in fillerColorString cover the leftover bars at the top and
 * bottom, at the sides, or only at the top. The protected settings fields are read inside
 * onCreate, so a subclass must set them before calling super.onCreate. Pause, resume and destroy
 * are passed to the engine only when the assets loaded, since no engine exists otherwise.
 */
package com.tortavio.gtuitoolkit;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public abstract class GTBaseActivity extends Activity implements GTUIEngine.IEngineOwner
{
	
	public final static String ORIENTATION = "ORIENTATION";
	public final static String BLOCK = "BLOCK";
	public final static String ROTATION = "ROTATION";
	
	protected GTDeviceManager mDeviceManager;
	protected GTAssetManager mAssetManager;
	protected GTUIEngine mEngine;
	protected RelativeLayout mainLayout;
	
	protected int topfillersize = 0;
	protected int sidefillersize = 0;
	
	/**
	 * -1 means unset; the fixed-size device manager is used only when both width and height are
	 * set.
	 */
	protected int computedWidth = -1;
	protected int computedHeight = -1;
	protected boolean shouldScaleFromSingleLayout = false;
	protected boolean shouldOnlyUseTopFiller = false;
	protected String fillerColorString = "#313234";

	private static final String TAG = "GTBaseActivity";
	private static final boolean D = false;
	
	public int mPixelFormat;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
    	Configuration config = new Configuration(getResources().getConfiguration());
    	config.screenLayout = (config.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) + Configuration.SCREENLAYOUT_SIZE_LARGE; //force Large -- don't force long mode
    	getResources().updateConfiguration(getResources().getConfiguration(), getResources().getDisplayMetrics());
		
		// Must come before setContentView, because requestFeature throws once content has been
		// added.
		requestFullscreen();
		Window window = getWindow();
		// Keeps the window's previous pixel format before it is switched to RGBA_8888.
		mPixelFormat = window.getAttributes().format;
        window.setFormat(PixelFormat.RGBA_8888);
        
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        if (computedWidth != -1 && computedHeight != -1) {
            mDeviceManager = new GTDeviceManager(this, computedWidth, computedHeight);
        } else {
            mDeviceManager = new GTDeviceManager(this);
            // The single-layout scaling setting applies only to the default-sized device manager,
            // not to a fixed computed size.
            mDeviceManager.setShouldScaleFromSingleLayout(shouldScaleFromSingleLayout);
        }
        
        mAssetManager = new GTAssetManager(this, mDeviceManager);
        // When assets fail to load, no engine or layout is created and the content view is never
        // set.
        if (mAssetManager.bAssetsLoaded) {
	        mEngine = new GTUIEngine(this, mAssetManager, mDeviceManager.xRes, mDeviceManager.yRes);
	        mainLayout = new RelativeLayout(this);
	        
	        mainLayout.addView(mEngine.surfaceView);
	        setContentView(mainLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	        
	        if (mAssetManager.needsTopFiller()) {
                if (shouldOnlyUseTopFiller) {
                    // With a 800-pixel screen and 720-pixel content, all 80 spare pixels go to a
                    // top bar and no bottom bar is made.
                    topfillersize = mAssetManager.yResolution - mAssetManager.getContentHeight();
                } else {
                    // Same numbers split evenly: a 40-pixel bar at y 0 and another at y 760; an
                    // odd spare pixel is dropped by the integer division.
                    topfillersize = (mAssetManager.yResolution - mAssetManager.getContentHeight()) / 2;
                    GTView botfiller = new GTView(this,0,mAssetManager.yResolution - topfillersize, mAssetManager.xResolution, topfillersize);
                    botfiller.setBackgroundColor(botfiller.getColorForString(fillerColorString));
                    mEngine.addChild(botfiller);
                }
                GTView topfiller = new GTView(this,0,0, mAssetManager.xResolution, topfillersize);
                topfiller.setBackgroundColor(topfiller.getColorForString(fillerColorString));
                mEngine.addChild(topfiller);
	        }
            if (mAssetManager.needsSideFiller()) {
	        	// With a 1280-pixel screen and 1200-pixel content, each side bar is 40 wide, the
	        	// right one starting at x 1240.
	        	sidefillersize = (mAssetManager.xResolution - mAssetManager.getContentWidth())/2;
	        	GTView leftfiller = new GTView(this,0,0,sidefillersize, mAssetManager.yResolution);
                leftfiller.setBackgroundColor(leftfiller.getColorForString(fillerColorString));
	        	mEngine.addChild(leftfiller);
                
                GTView rightfiller = new GTView(this,mAssetManager.xResolution-sidefillersize,0,sidefillersize, mAssetManager.yResolution);
                rightfiller.setBackgroundColor(rightfiller.getColorForString(fillerColorString));
                mEngine.addChild(rightfiller);
	        }
	        // No window background is drawn, since the layout covers the whole window.
	        window.setBackgroundDrawable(null);
        }
	}
	
	@Override
	protected void onPause()
	{
		// The engine is paused before the activity's own pause runs, and resumed below only after
		// super.onResume.
		if (mAssetManager.bAssetsLoaded) mEngine.pause();
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (mAssetManager.bAssetsLoaded) mEngine.resume();
	}
	
	@Override
	protected void onDestroy() {
		// The engine is cleaned up before the asset manager, and the references are dropped so
		// they are not used after destroy.
		if (mAssetManager.bAssetsLoaded) {
			mEngine.cleanup();
			mEngine = null;
			mDeviceManager = null;
			mAssetManager.cleanup();
			mAssetManager = null;
		}
		super.onDestroy();
	}
	
	@SuppressWarnings("deprecation")
	private void requestFullscreen() {
        Window window = getWindow();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Adds the fullscreen flag to the existing window flags without clearing the others.
        params.flags|=WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.requestFeature(Window.FEATURE_NO_TITLE);
	}
	
	private void getScreenSize() {
		WindowManager mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = mWindowManager.getDefaultDisplay();
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();  // deprecated
	}
	
	/**
	 * Returns an empty string if the package info cannot be found.
	 */
	public String getVersionName() {
		String version = "";
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return version;
	}
	
	public GTDeviceManager getDeviceManager() {
		return mDeviceManager;
	}
	
	public GTAssetManager getAssetManager() {
		return mAssetManager;
	}
	
	@Override
	public GTUIEngine getEngine() {
		return mEngine;
	}
	
}
