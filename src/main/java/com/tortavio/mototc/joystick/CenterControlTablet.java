/*
 * Builds the tablet layout of the centre control. It adds backgrounds, the three drive-plan
 * buttons and a steering wheel with a horn, runs the shared wiring, and then adds a hidden
 * progress bar. As a MovementHandler listener it turns heading values into wheel rotation and
 * passes them on to the steering-wheel listener, and it locks the wheel against touch during
 * playback. setListener must be called before headings arrive or the view goes off-screen.
 */
package com.tortavio.mototc.joystick;

import android.content.Context;

import com.tortavio.gtuitoolkit.GTArrayButton;
import com.tortavio.gtuitoolkit.GTImageProgressBar;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.mototc.MovementHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class CenterControlTablet extends AbstractCenterControl implements MovementHandler.MovementHandlerListener {
	
	private SteeringWheelView.SteeringWheelListener listener = null;
	private SteeringWheelView mSteeringWheel;

	public CenterControlTablet(Context context, JSONObject desc,
			MovementHandler mh) throws JSONException {
		super(context, desc, mh);
		
		GTImageView joystickBackground = new GTImageView(mContext, desc.getJSONObject("joystick_background"));
		addChild(joystickBackground);
		
		GTImageView drivePlansBackground = new GTImageView(mContext, desc.getJSONObject("drive_plans_background"));
		addChild(drivePlansBackground);
		
		GTImageView drivePlansBorder = new GTImageView(mContext, desc.getJSONObject("drive_plans_border"));
		addChild(drivePlansBorder);
		
		// The buttons are added before finishConstructor runs, because it looks them up by name.
		recordButton1 = new GTArrayButton(mContext, desc.getJSONObject("recordbutton1"));
		addChild(recordButton1);
		recordButton2 = new GTArrayButton(mContext, desc.getJSONObject("recordbutton2"));
		addChild(recordButton2);
		recordButton3 = new GTArrayButton(mContext, desc.getJSONObject("recordbutton3"));
		addChild(recordButton3);
		
		mSteeringWheel = new SteeringWheelView(mContext, desc.getJSONObject("steering_wheel"), desc.getJSONObject("horn_button"));
		addChild(mSteeringWheel);
		
		finishConstructor(desc);
		
        // Created after finishConstructor, which does not use it. The countdown that the buttons
        // start later shows it, and until then it stays hidden.
        progressBar = new GTImageProgressBar(mContext, desc.getJSONObject("progressbar"));
        progressBar.setHidden(true);
        addChild(progressBar);
	}

	public void wheelWasMoved() {
		mSteeringWheel.registerWheelMover();
	}
	
	public void setListener(SteeringWheelView.SteeringWheelListener listener) {
		this.listener = listener;
		mSteeringWheel.setListener(listener);
	}
	
	/**
	 * With a 45-degree maximum, a heading of 50 gives 0.5 × 45 = 22.5 degrees and a heading of
	 * -100 gives -45.
	 */
	private float steeringDegreesFromHeadingValue(float heading) {
		// [-100, 100] ==> [-45, 45]
		return (heading / 100.0F) * SteeringWheelView.kMaximumRotationDegrees;
	}
	
	@Override
	public void onThrottleChanged(float newThrottleValue) {
		//not used
	}

	@Override
	public void onHeadingChanged(float newHeadingValue) {
		// A zero heading centres the wheel through its own call instead of a rotation of 0. In
		// either case the listener then receives the raw heading, not the degrees.
		if (newHeadingValue == 0) {
			mSteeringWheel.centerWheel();
		} else {
			mSteeringWheel.setmThetaDegrees(steeringDegreesFromHeadingValue(newHeadingValue));
		}
		listener.OnHeadingChanged(newHeadingValue);
	}

	@Override
	public void playbackStateChanged(boolean isPlayingBack) {
		// The wheel stops taking touches while playback runs, and touch handling comes back when
		// playback ends.
		if (isPlayingBack) {
			mSteeringWheel.clearHandlesTouchEvents();
		} else {
			mSteeringWheel.setHandlesTouchEvents();
		}
	}
	
	public void willGoOffScreen() {
		//when moved off-screen, center the wheel
		mSteeringWheel.cancelPress();
		
		// The wheel's angle is zeroed and heading 0 is reported, so the listener is not left
		// holding the last steering value.
		mSteeringWheel.setmThetaDegrees(0);
		listener.OnHeadingChanged(0);
	}
}
