/*
 * A two-state button that flips motion on or off each time it is released. It swaps the shown
 * image between the go and stop indices, switches between the rev and squeal sounds, and reports
 * the new state to the listener. setMotionToggleOn calls the listener without a null check, so the
 * listener must be set before the first toggle or call.
 */
package com.tortavio.mototc.motion;

import android.content.Context;

import com.tortavio.gtuitoolkit.GTArrayButton;
import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.mototc.SoundManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MotionToggleControl extends GTView {

	/**
	 * The go image is shown while motion is off, and the stop image while it is on.
	 */
	private static final int GO_INDEX = 0;
	private static final int STOP_INDEX = 1;
	
	private GTArrayButton toggleButton;
	private boolean isMotionOn = false;
	
	public MotionToggleControl(Context context, JSONObject jo)
			throws JSONException {
		super(context, jo);
		
		toggleButton = new GTArrayButton(mContext, jo.getJSONObject("motion_toggle_button")) {
			@Override
			protected void onRelease() {
				toggleMotionControl();
			}
		};
		addChild(toggleButton);
	}

	//////////////////////
	// Event Listener   //
	//////////////////////
	
	private MotionToggleListener listener = null;
	
	public interface MotionToggleListener {
		void onMotionToggle(boolean motionOn);
	}
	
	public void setMotionToggleListener(MotionToggleListener listener) {
		this.listener = listener;
	}
	
	private void toggleMotionControl() {
		setMotionToggleOn(!isMotionOn);
	}

	/**
	 * The image and sounds change only when the shown index differs, so setting the same state
	 * again plays no sound, but the listener is still told on every call.
	 */
	public void setMotionToggleOn(boolean toggleOn) {
		isMotionOn = toggleOn;
		
		if (isMotionOn) {
			if (toggleButton.mShownIndex != STOP_INDEX) {
				toggleButton.setShownIndex(STOP_INDEX);
				SoundManager.getInstance(mContext).stopSquealSound();
				SoundManager.getInstance(mContext).playRevSound();
			}
		} else {
			if (toggleButton.mShownIndex != GO_INDEX){
				toggleButton.setShownIndex(GO_INDEX);
				SoundManager.getInstance(mContext).stopRevSound();
				SoundManager.getInstance(mContext).playSquealSound();
			}
		}
		
		listener.onMotionToggle(isMotionOn);
	}

	public boolean getMotionToggleOn() {
		return isMotionOn;
	}
	
}
