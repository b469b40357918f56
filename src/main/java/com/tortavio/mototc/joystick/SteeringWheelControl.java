/*
 * Builds a steering-wheel control from a JSON description, adding a background image and then a
 * SteeringWheelView as children. It takes heading updates from a movement source, turns them into
 * wheel rotation, and passes each value on to a listener. setListener must be called before any
 * heading change or going off screen, because the listener starts out null. Playback turns the
 * wheel's touch handling off, and it is turned back on afterwards.
 */
package com.tortavio.mototc.joystick;

import android.content.Context;

import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.mototc.MovementHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class SteeringWheelControl extends GTView implements MovementHandler.MovementHandlerListener {
	
	private SteeringWheelView mSteeringWheel;
	private SteeringWheelView.SteeringWheelListener listener = null;
	
	public SteeringWheelControl(Context context, JSONObject desc)
			throws JSONException {
		super(context, desc);
		
		GTImageView steeringBackground = new GTImageView(mContext, desc.getJSONObject("wheel_background"));
		this.addChild(steeringBackground);
		
		mSteeringWheel = new SteeringWheelView(this.mContext, desc.getJSONObject("steering_wheel"), desc.getJSONObject("horn_button"));
		this.addChild(mSteeringWheel);
	}
	
	public void wheelWasMoved() {
		this.mSteeringWheel.registerWheelMover();
	}
	
	public void setListener(SteeringWheelView.SteeringWheelListener listener) {
		this.listener = listener;
		mSteeringWheel.setListener(listener);
	}
	
	private float steeringDegreesFromHeadingValue(float headingValue) {
		// Scales the heading as a percentage of the maximum rotation: a heading of 50 gives half
		// of kMaximumRotationDegrees, and negative headings give negative angles.
		return (headingValue / 100.0f) * SteeringWheelView.kMaximumRotationDegrees;
	}

	@Override
	public void onThrottleChanged(float newThrottleValue) {
	}

	@Override
	public void onHeadingChanged(float newHeadingValue) {
		// Zero goes through centerWheel instead of setting 0 degrees directly.
		if (newHeadingValue == 0) {
			mSteeringWheel.centerWheel();
		} else {
			mSteeringWheel.setmThetaDegrees(steeringDegreesFromHeadingValue(newHeadingValue));
		}
		
		listener.OnHeadingChanged(newHeadingValue);
	}

	@Override
	public void playbackStateChanged(boolean isPlayingBack) {
		if (isPlayingBack) {
			// During playback the wheel stops taking touches, so user input cannot fight the
			// replayed headings.
			mSteeringWheel.clearHandlesTouchEvents();
		} else {
			mSteeringWheel.setHandlesTouchEvents();
		}
	}
	
	/**
	 * Cancels any press in progress, straightens the wheel and reports heading 0, so the listener
	 * never keeps a stale turn.
	 */
	public void willGoOffScreen() {
		mSteeringWheel.cancelPress();
		mSteeringWheel.setmThetaDegrees(0);
		listener.OnHeadingChanged(0);
	}
}
