package com.tortavio.mototc;

/**
 * Receives the throttle and heading that the motion (tilt) controller computes
 * from the phone's sensors, each in the range -100 to 100.
 */
public interface MotionListener {
	public void onThrottleChanged(float newThrottleValue);
	public void onHeadingChanged(float newHeadingValue);
}
