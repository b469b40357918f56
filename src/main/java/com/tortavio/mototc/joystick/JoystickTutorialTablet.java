/*
 * Shows a single-screen joystick tutorial on the Tutorial base class. One overlay image carries
 * every label, and one tap on the dismiss area fades it out using the base class's overlayImage
 * and kFadeDuration. It reports presentation and dismissal through the same listener interface as
 * JoystickTutorial. It records that the tutorial need not be shown again as soon as it is
 * dismissed.
 */
package com.tortavio.mototc.joystick;

import android.content.Context;
import android.view.MotionEvent;

import com.tortavio.gtuitoolkit.GTAlphaTransformer;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTLabel;
import com.tortavio.gtuitoolkit.GTTouchEvent;
import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.mototc.settings.SettingsManager;
import com.tortavio.mototc.views.Tutorial;

import org.json.JSONException;
import org.json.JSONObject;

public class JoystickTutorialTablet extends Tutorial {

	/**
	 * Must be set before the view loads and before dismissal, since both callbacks use it without
	 * a null check.
	 */
	private JoystickTutorial.JoystickTutorialListener listener;
	
	public JoystickTutorialTablet(Context context, JSONObject desc) throws JSONException {
		super(context, desc);
		
		this.overlayImage = new GTImageView(mContext, desc.getJSONObject("joystick_tutorial_image"));
		this.overlayImage.bCacheImage = false;
		this.overlayImage.bPassesAlphaChangesToChildren = true;
		this.addChild(overlayImage);
		
		// The labels are kept only as locals; once added as children of overlayImage they are not
		// referenced again.
		GTLabel leftOrRightLabel = new GTLabel(mContext, desc.getJSONObject("left_or_right_label"));
		this.overlayImage.addChild(leftOrRightLabel);
		
		GTLabel forwardLabel = new GTLabel(mContext, desc.getJSONObject("forward_label"));
		this.overlayImage.addChild(forwardLabel);
		
		GTLabel andReverseLabel = new GTLabel(mContext, desc.getJSONObject("and_reverse_label"));
		this.overlayImage.addChild(andReverseLabel);
		
		GTLabel drivePlansLabel = new GTLabel(mContext, desc.getJSONObject("drive_plans_label"));
		this.overlayImage.addChild(drivePlansLabel);
		
		GTLabel drivePlans11Label = new GTLabel(mContext, desc.getJSONObject("drive_plans_11_label"));
		this.overlayImage.addChild(drivePlans11Label);

		GTLabel drivePlans12Label = new GTLabel(mContext, desc.getJSONObject("drive_plans_12_label"));
		this.overlayImage.addChild(drivePlans12Label);
		
		GTLabel drivePlans21Label = new GTLabel(mContext, desc.getJSONObject("drive_plans_21_label"));
		this.overlayImage.addChild(drivePlans21Label);
		
		GTLabel drivePlans22Label = new GTLabel(mContext, desc.getJSONObject("drive_plans_22_label"));
		this.overlayImage.addChild(drivePlans22Label);
		
		// Reacts only to ACTION_UP; every other action returns false and is not consumed.
		GTView dismissView = new GTView(mContext, desc.getJSONObject("dismiss_touch_view")) {
			@Override
			public boolean onTouch(GTTouchEvent event) {
				boolean consumesEvent = true;
				
				if (event.getAction() == MotionEvent.ACTION_UP) {
					dismissView();
				} else {
					consumesEvent = false;
				}
				
				return consumesEvent;
			}
		};
		
		dismissView.setHandlesTouchEvents();
		this.addChild(dismissView);
		
	}
	
	public void setJoystickTutorialListener(JoystickTutorial.JoystickTutorialListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onViewLoaded() {
		listener.OnViewPresented();
		super.onViewLoaded();
	}
	
	public void dismissView() {
		moveViewOutOfSight();
		// Written as soon as the fade starts, not when it ends.
		SettingsManager.getInstance(mContext).setShowJoystickTutorial(false);
	}
	
	@Override
	protected void moveViewOutOfSight() {
		GTAlphaTransformer iat = new GTAlphaTransformer(overlayImage, 0, 0, 0, kFadeDuration, 0) {
			
			@Override
			public void transformDone() {
				setPosition(getBaseActivity().getDeviceManager().xRes, mBaseY);
				didGoOffScreen();
				listener.OnViewDismissed();
				// super here is GTAlphaTransformer's transformDone, not the Tutorial's, and it
				// runs after the view is parked at x = xRes and the listener is notified.
				super.transformDone();
			}
		};
		this.getEngine().registerTransformer(iat);
	}

}
