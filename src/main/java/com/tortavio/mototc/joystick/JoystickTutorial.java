/*
 * Shows a two-screen joystick tutorial. The first overlay image holds the left-or-right, forward
 * and reverse labels, and the second holds the drive-plans labels. Both fade through alpha
 * transformers registered with the engine. Touch is off from willComeOnScreen until onViewLoaded,
 * which notifies the listener, fades in overlay one and turns touch back on. Each tap on the
 * dismiss area advances dismissTutorial: the first fades screen one out and then screen two in.
 * The second closes the tutorial and records that it need not be shown again.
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

import org.json.JSONException;
import org.json.JSONObject;

public class JoystickTutorial extends GTView {

	public interface JoystickTutorialListener {
		public void OnViewPresented();
		
		public void OnViewDismissed();
	}
	
	/**
	 * Static, so every instance shares the step; it goes back to false only when the closing fade
	 * completes.
	 */
	private static boolean hasShownSecondTutorial = false;
	
	private GTLabel leftOrRightLabel;
	private GTLabel forwardLabel;
	private GTLabel andReverseLabel;
	private GTLabel drivePlansLabel;
	private GTLabel drivePlans11Label;
	private GTLabel drivePlans12Label;
	private GTLabel drivePlans21Label;
	private GTLabel drivePlans22Label;
	private GTLabel drivePlans23Label;
	private GTLabel drivePlans24Label;
	private GTImageView joystickOverlayOne;
	private GTImageView joystickOverlayTwo;
	
	private JoystickTutorialListener listener;

	public JoystickTutorial(Context context, JSONObject desc) throws JSONException {
		super(context, desc);

		this.joystickOverlayOne = new GTImageView(mContext, desc.getJSONObject("joystick_tutorial_image_one"));
		this.joystickOverlayOne.bCacheImage = false;
		this.joystickOverlayOne.bPassesAlphaChangesToChildren = true;
		this.addChild(joystickOverlayOne);
		
		this.joystickOverlayTwo = new GTImageView(mContext, desc.getJSONObject("joystick_tutorial_image_two"));
		this.joystickOverlayTwo.bCacheImage = false;
		this.joystickOverlayTwo.bPassesAlphaChangesToChildren = true;
		this.addChild(joystickOverlayTwo);
		
		this.leftOrRightLabel = new GTLabel(mContext, desc.getJSONObject("left_or_right_label"));
		// The first three labels go on overlay one and the drive-plans labels on overlay two, so
		// each screen's text hangs from its own image.
		this.joystickOverlayOne.addChild(leftOrRightLabel);
		
		this.forwardLabel = new GTLabel(mContext, desc.getJSONObject("forward_label"));
		this.joystickOverlayOne.addChild(forwardLabel);
		
		this.andReverseLabel = new GTLabel(mContext, desc.getJSONObject("and_reverse_label"));
		this.joystickOverlayOne.addChild(andReverseLabel);
		
		this.drivePlansLabel = new GTLabel(mContext, desc.getJSONObject("drive_plans_label"));
		this.joystickOverlayTwo.addChild(drivePlansLabel);
		
		this.drivePlans11Label = new GTLabel(mContext, desc.getJSONObject("drive_plans_11_label"));
		this.joystickOverlayTwo.addChild(drivePlans11Label);

		this.drivePlans12Label = new GTLabel(mContext, desc.getJSONObject("drive_plans_12_label"));
		this.joystickOverlayTwo.addChild(drivePlans12Label);
		
		this.drivePlans21Label = new GTLabel(mContext, desc.getJSONObject("drive_plans_21_label"));
		this.joystickOverlayTwo.addChild(drivePlans21Label);
		
		this.drivePlans22Label = new GTLabel(mContext, desc.getJSONObject("drive_plans_22_label"));
		this.joystickOverlayTwo.addChild(drivePlans22Label);
		
		this.drivePlans23Label = new GTLabel(mContext, desc.getJSONObject("drive_plans_23_label"));
		this.joystickOverlayTwo.addChild(drivePlans23Label);
		
		this.drivePlans24Label = new GTLabel(mContext, desc.getJSONObject("drive_plans_24_label"));
		this.joystickOverlayTwo.addChild(drivePlans24Label);

		// Only ACTION_UP counts as a tap; every other action returns false, so those events are
		// not consumed here.
		GTView dismissView = new GTView(mContext, desc.getJSONObject("dismiss_touch_view")) {
			@Override
			public boolean onTouch(GTTouchEvent event) {
				boolean consumesEvent = true;
				
				if (event.getAction() == MotionEvent.ACTION_UP) {
					dismissTutorial();
				} else {
					consumesEvent = false;
				}
				
				return consumesEvent;
			}
		};
		
		dismissView.setHandlesTouchEvents();
		this.addChild(dismissView);
		
	}
	
	public void dismissTutorial() {
		if (!hasShownSecondTutorial) {
			hasShownSecondTutorial = true;
			hideFirstTutorialScreenAndShowSecond();
		} else {
			// The setting on the next line is written at once, before this fade has finished.
			moveViewOutOfSight();
			SettingsManager.getInstance(mContext).setShowJoystickTutorial(false);
		}
	}
	
	private void moveViewOutOfSight() {
		// Mirrors the fade-ins that pass 255, so 0 fades overlay two out; 0.2f sits where the
		// tablet tutorial passes kFadeDuration.
		GTAlphaTransformer iat = new GTAlphaTransformer(joystickOverlayTwo, 0, 0, 0, 0.2f, 0) {
			
			@Override
			public void transformDone() {
				// Parks the view at x = xRes, the device's horizontal resolution, keeping its base
				// y.
				setPosition(getBaseActivity().getDeviceManager().xRes, mBaseY);
				didGoOffScreen();
				// Resetting the shared step here makes the next presentation begin at screen one.
				hasShownSecondTutorial = false;
				
				listener.OnViewDismissed();
				
				getEngine().removeAnimationsForView(joystickOverlayOne);
				getEngine().removeAnimationsForView(joystickOverlayTwo);
			}
		};
		this.getEngine().registerTransformer(iat);
	}
	
	private void hideFirstTutorialScreenAndShowSecond() {
		GTAlphaTransformer iat = new GTAlphaTransformer(joystickOverlayOne, 0, 0, 0, 0.2f, 0) {
			
			@Override
			public void transformDone() {
				
				// Screen two starts fading in only after screen one's fade-out completes, so the
				// two never fade at once.
				GTAlphaTransformer iat2 = new GTAlphaTransformer(joystickOverlayTwo, 255, 0, 0, 0.2f, 0);
				getEngine().registerTransformer(iat2);
			}
		};
		this.getEngine().registerTransformer(iat);
	}
	
	private void showFirstTutorialScreen() {
		// Both start at alpha 0, so only overlay one becomes visible even if a previous run left
		// overlay two shown.
		joystickOverlayOne.setAlpha(0);
		joystickOverlayTwo.setAlpha(0);
		
		GTAlphaTransformer iat2 = new GTAlphaTransformer(joystickOverlayOne, 255, 0, 0, 0.2f, 0);
		this.getEngine().registerTransformer(iat2);
	}
	
	@Override
	public void willComeOnScreen() {
		// touch events stay disabled until the view has loaded
		getEngine().disableTouchEvents();
		super.willComeOnScreen();
	}
	
	@Override
	public void onViewLoaded() {
		// The listener is called without a null check, here and on dismissal, so it must be set
		// before the view loads.
		listener.OnViewPresented();
		showFirstTutorialScreen();
		// Undoes the off-screen x set when the view was last dismissed.
		setPosition(mBaseX, mBaseY);
		getEngine().enableTouchEvents();
		super.onViewLoaded();
	}
	
	public void setJoystickTutorialListener(JoystickTutorialListener listener) {
		this.listener = listener;
	}
}
