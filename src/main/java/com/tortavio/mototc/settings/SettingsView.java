/*
 * A modal settings panel built from a JSON layout description: a dimming layer, a background
 * panel, a grouping that holds a throttle-on-left checkbox, and help, contact-us and
 * reset-tutorial buttons. The panel fades in when it loads, and a release outside the panel or the
 * reset button fades it out. When the fade-out finishes, the checkbox state is saved through
 * SettingsManager, the view moves off screen and the listener is told. setSettingsViewListener
 * must be called before any fade completes, because both completion callbacks call the listener
 * without a null check.
 */
package com.tortavio.mototc.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.tortavio.gtuitoolkit.GTAlphaTransformer;
import com.tortavio.gtuitoolkit.GTButton;
import com.tortavio.gtuitoolkit.GTCheckbox;
import com.tortavio.gtuitoolkit.GTGrouping;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTTouchEvent;
import com.tortavio.gtuitoolkit.GTView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsView extends GTView {
	
	private SettingsViewListener listener;
	protected GTGrouping grouping;
	private GTImageView background;
	private GTImageView blackTransparentBackground;
	private GTCheckbox throttleOnLeftCheckbox;
	/**
	 * Set when a fade-out starts and cleared only in its completion callback, so repeated dismiss
	 * requests during the fade neither register more transformers nor save preferences twice.
	 */
	private boolean isHidingSettingsView = false;
	private final String [] SUPPORT_EMAIL_ADDRESS = {"support@vendor.example"};

	public SettingsView(Context context, JSONObject desc) throws JSONException {
		super(context, desc);
		
		blackTransparentBackground = new GTImageView(mContext, desc.getJSONObject("settings_black_transparent_background"));
		addChild(blackTransparentBackground);
		
		background = new GTImageView(mContext, desc.getJSONObject("settings_background"));
		background.bPassesAlphaChangesToChildren = true;
		addChild(background);
		
		grouping = new GTGrouping(mContext, desc.getJSONObject("settings_group"));		
		background.addChild(grouping);

		// The grouping's description must hold a checkbox named throttle_left_checkbox; a missing
		// view makes the next line throw, and a view of another type fails this cast.
		throttleOnLeftCheckbox = (GTCheckbox) grouping.findViewByName("throttle_left_checkbox");
		throttleOnLeftCheckbox.setOn(SettingsManager.getInstance(mContext).getThrottleOnLeftPreference());

		//create the support button
		final GTButton supportButton = new GTButton(mContext, desc.getJSONObject("support_button")){
			protected void onRelease() {
               	Intent helpActivity = null;
                try {
					// HelpActivity is looked up by reflection; if the class is absent, the tap
					// logs the error and rethrows it as a RuntimeException.
					helpActivity = new Intent(getBaseActivity(), Class.forName("com.tortavio.mototc.webviews.HelpActivity"));
				} catch (ClassNotFoundException e) {
					Log.e("SettingsView","Any app that is based on MotoTC must have a \"HelpActivity\" class" +
							" in the com.tortavio.mototc.webviews package!");
					e.printStackTrace();
					throw new RuntimeException(e);
				}
            	getBaseActivity().startActivityForResult(helpActivity, 1);				
			}
		};		
		background.addChild(supportButton);
		
		//create the contact us button
		final GTButton contactButton = new GTButton(mContext, desc.getJSONObject("contact_button")){
			protected void onRelease() {						
		           // If no activity can take the send intent, the catch shows a toast and the
		           // analytics event is skipped, because it is only logged after startActivity
		           // returns.
		           Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		           emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, SUPPORT_EMAIL_ADDRESS);
		           emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getSupportEmailSubject());		           
		           emailIntent.setType("message/rfc822");
		           try {
		        	   getBaseActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		        	   Map<String, String> params = new HashMap<String, String>();
		        	   params.put("subject", getSupportEmailSubject());
		        	   FlurryAgent.logEvent("SUPPORT_EMAIL_COMPOSED", params);
		           } catch (ActivityNotFoundException e) {
		        	   Toast.makeText(getBaseActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		           }
			}
		};		
		background.addChild(contactButton);		
		
		//create the reset tutorial button
		final GTButton resetTutorialButton = new GTButton(mContext, desc.getJSONObject("reset_tutorial_button")){
			protected void onRelease() {				
				// Preferences are not saved here; hideSettingsView saves them once its fade-out
				// completes.
				SettingsManager.getInstance(mContext).resetTutorials();
				SettingsView.this.hideSettingsView();
				FlurryAgent.logEvent("TUTORIAL_RESET");
			}
		};
		background.addChild(resetTutorialButton);
		
		setHandlesTouchEvents();
		
	}
	
	public boolean onTouch(GTTouchEvent touchEvent)
	{
		boolean touchHandled = true;		
		// A release outside the background panel dismisses the view and reports the touch as
		// handled without passing it to children; every other touch goes to the superclass.
		if (touchEvent.getAction() == MotionEvent.ACTION_UP) {
			if (!background.contains(touchEvent.getX(), touchEvent.getY())) {
				hideSettingsView();
			} else
				touchHandled = super.onTouch(touchEvent);
		} else 
			touchHandled = super.onTouch(touchEvent);
		return touchHandled;
	}
	
    protected void saveNewPreferences()
    {         
        // While the joystick tutorial is still pending, the checkbox is forced off, so false is
        // saved whatever the user chose.
        if (SettingsManager.getInstance(this.mContext).getShowJoystickTutorial())
        	throttleOnLeftCheckbox.setOn(false);
        SettingsManager.getInstance(this.mContext).setThrottleOnLeftPreference(throttleOnLeftCheckbox.isOn());
               
        if (throttleOnLeftCheckbox.isOn()) {
        	FlurryAgent.logEvent("THROTTLE_ON_LEFT");
        }
    }
    
    /**
     * Builds a subject such as "Name app v1.2 for Android 4.0 (Maker Model product)"; if the
     * package lookup fails, the name falls back to "unknown".
     */
    private String getSupportEmailSubject()
    {
    	ApplicationInfo info = null;
		try {
			info = getBaseActivity().getPackageManager().getApplicationInfo(getBaseActivity().getPackageName(),0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        String name = "unknown";
        if (info != null)
           name = getBaseActivity().getPackageManager().getApplicationLabel(info).toString();
        String appVersion = getBaseActivity().getVersionName();
        String androidVersion = android.os.Build.VERSION.RELEASE;        
        String androidPhone = android.os.Build.MANUFACTURER + " "
                + android.os.Build.MODEL + " "
                + android.os.Build.PRODUCT;        
    	return name + " app v" + appVersion + " for Android " + androidVersion + " (" + androidPhone + ")";    	 	
    }
    
	@Override
	public void onViewLoaded() {
		super.onViewLoaded();
		// Loading the view shows it at once, so no separate show call is needed after creation.
		showSettingsView();
	}

	public void setSettingsViewListener(SettingsViewListener listener)
	{
		this.listener = listener;
	}
	
	public void showSettingsView() {
		// Both layers start fully transparent, and the view is moved back to its base position,
		// because a finished hide leaves it below the screen.
		blackTransparentBackground.setAlpha(0);
		background.setAlpha(0);
		setPosition(mBaseX, mBaseY);
		
		GTAlphaTransformer backgroundFadeIn = new GTAlphaTransformer(background, 255, 0, 0, 0.2f, 0);
		getEngine().registerTransformer(backgroundFadeIn);
		
		// The listener's presented callback fires when the dimming layer's fade completes.
		GTAlphaTransformer blackTransparentBackgroundFadeIn = new GTAlphaTransformer(blackTransparentBackground, 128, 0, 0, 0.2f, 0) {
			public void transformDone() {
				listener.OnSettingsViewPresented();				
			}
		};
		getEngine().registerTransformer(blackTransparentBackgroundFadeIn);

		getEngine().enableTouchEvents();
	}

	public void hideSettingsView()
	{
		if (!isHidingSettingsView) {
			isHidingSettingsView = true;		
			// On completion: preferences are saved, the view moves to y equal to the device's
			// vertical resolution, didGoOffScreen runs, and the listener is told. Only then is the
			// hiding flag cleared.
			GTAlphaTransformer backgroundFadeOut = new GTAlphaTransformer(background, 0, 0, 0, 0.2f, 0) {
				public void transformDone()
				{
					//save the preferences when the settings dismiss after they've transformed			
					saveNewPreferences();
					setPosition(mBaseX, getBaseActivity().getDeviceManager().yRes);	        
					didGoOffScreen();
					listener.OnSettingsViewDismissed();
					isHidingSettingsView = false;
				}
			};
			getEngine().registerTransformer(backgroundFadeOut);
			
			GTAlphaTransformer blackTransparentBackgroundFadeOut = new GTAlphaTransformer(blackTransparentBackground, 0, 0, 0, 0.2f, 0);
			getEngine().registerTransformer(blackTransparentBackgroundFadeOut);
		}
	}
	
	/**
	 * Callbacks fired when the show fade and the hide fade finish.
	 */
	public static interface SettingsViewListener {
		public void OnSettingsViewPresented(); 
		public void OnSettingsViewDismissed();
	}

}
