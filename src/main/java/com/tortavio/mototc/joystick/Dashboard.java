/*
 * Drives a three-dial gauge from throttle input. The constructor builds the background, gloss and
 * dial images from a JSON description. throttleChanged maps each throttle value to an angle and
 * hands it to a lazily created rotate transformer for each dial. The first change also starts a
 * Timer whose task keeps nudging the dial targets around that angle. throttleChanged and the timer
 * task share lastTargetAngle and the movers, so both lock this Dashboard, and cleanup cancels the
 * timer.
 */
package com.tortavio.mototc.joystick;

import android.content.Context;
import android.graphics.PointF;

import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.gtuitoolkit.GTViewRotateTransformer;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Dashboard extends GTView{

	private static final float kMinimumGaugeDegrees = 0;
	private static final float kMaximumGaugeDegrees = 160;
	
	private static final long kGaugeRotationSpeed = 720L;
	
	/**
	 * Width of the random band around the target; each jitter offset falls in [-3.5, 3.5) degrees.
	 */
	private static final float kJitterDegreesVariance = 7f;
	private static final long kJitterPeriod = 100;
	
	private GTImageView gaugeLeftDial;
	private GTImageView gaugeCenterDial;
	private GTImageView gaugeRightDial;
	
	private GTViewRotateTransformer gaugeLeftDialMover = null;
	private GTViewRotateTransformer gaugeCenterDialMover = null;
	private GTViewRotateTransformer gaugeRightDialMover = null;
	
	private Timer gaugeJitterTimer = null;
	/**
	 * Written by throttleChanged and read by the jitter task; it is also the starting angle of any
	 * mover created later.
	 */
	private float lastTargetAngle = 0;
	
	public Dashboard(Context parent, JSONObject desc)
			throws JSONException {
		super(parent, desc);
		
		// getJSONObject throws JSONException when a key is absent, which aborts construction.
		GTImageView gaugeBackground = new GTImageView(this.mContext, desc.getJSONObject("gauge_background"));
		this.addChild(gaugeBackground);
		
		GTImageView gaugeGlossOverlay = new GTImageView(this.mContext, desc.getJSONObject("gauge_background_gloss"));
		this.addChild(gaugeGlossOverlay);
		
		gaugeLeftDial = new GTImageView(this.mContext, desc.getJSONObject("gauge_left_dial"));
		this.addChild(gaugeLeftDial);
		
		gaugeCenterDial = new GTImageView(this.mContext, desc.getJSONObject("gauge_center_dial"));
		this.addChild(gaugeCenterDial);
		
		gaugeRightDial = new GTImageView(this.mContext, desc.getJSONObject("gauge_right_dial"));
		this.addChild(gaugeRightDial);
	}
	
	/**
	 * Reads each dial's current mX, mY, mWidth and mHeight, so call it after the dials are laid
	 * out; width/1.1 puts the pivot about 91% across, e.g. 100 px into a 110 px wide dial.
	 */
	public void setDashboardGaugeCenters() {
		// rotation pivots are derived from each dial's current position and size
		gaugeLeftDial.mRotateAboutPoint = new PointF(gaugeLeftDial.mX+gaugeLeftDial.mWidth/1.1f, gaugeLeftDial.mY+gaugeLeftDial.mHeight/1.2f);
		gaugeCenterDial.mRotateAboutPoint = new PointF(gaugeCenterDial.mX+gaugeCenterDial.mWidth/1.12f, gaugeCenterDial.mY+gaugeCenterDial.mHeight/1.1f);
		gaugeRightDial.mRotateAboutPoint = new PointF(gaugeRightDial.mX+gaugeRightDial.mWidth/1.1f, gaugeRightDial.mY+gaugeRightDial.mHeight/1.2f);
	}
	
	public synchronized void throttleChanged(float newThrottleValue) {	
		// The sign is dropped: throttle -50 and 50 both give 160*50/100 + 0 = 80 degrees.
		float targetDegrees = gaugeAngleForThrottleValue(newThrottleValue);
		
		this.getGaugeLeftDialMover().setNewTarget(targetDegrees);
		this.getGaugeCenterDialMover().setNewTarget(targetDegrees);
		this.getGaugeRightDialMover().setNewTarget(targetDegrees);
		
		// Only the first call starts the timer; after that the running task reads the newest
		// lastTargetAngle.
		if (gaugeJitterTimer == null) {
			scheduleJitterTask();
		}
		
		// Set after the movers exist, so a mover created on this call starts at the previous angle
		// and rotates toward the new one.
		lastTargetAngle = targetDegrees;
	}
	
	/**
	 * Built on first use with the last target as its start angle and registered once; the center
	 * and right getters follow the same pattern.
	 */
	private GTViewRotateTransformer getGaugeLeftDialMover() {
		if(gaugeLeftDialMover == null) {
			gaugeLeftDialMover = new GTViewRotateTransformer(gaugeLeftDial, lastTargetAngle, kGaugeRotationSpeed);
			this.getEngine().registerTransformer(gaugeLeftDialMover);
			gaugeLeftDialMover.bReuse = true;
		}
		return gaugeLeftDialMover;
	}
	
	private GTViewRotateTransformer getGaugeCenterDialMover() {
		if(gaugeCenterDialMover == null) {
			gaugeCenterDialMover = new GTViewRotateTransformer(gaugeCenterDial, lastTargetAngle, kGaugeRotationSpeed);
			this.getEngine().registerTransformer(gaugeCenterDialMover);
			gaugeCenterDialMover.bReuse = true;
		}
		return gaugeCenterDialMover;
	}
	
	private GTViewRotateTransformer getGaugeRightDialMover() {
		if(gaugeRightDialMover == null) {
			gaugeRightDialMover = new GTViewRotateTransformer(gaugeRightDial, lastTargetAngle, kGaugeRotationSpeed);
			this.getEngine().registerTransformer(gaugeRightDialMover);
			gaugeRightDialMover.bReuse = true;
		}
		return gaugeRightDialMover;
	}
	
	private float gaugeAngleForThrottleValue(float throttleValue) {
		return kMaximumGaugeDegrees*Math.abs(throttleValue)/100.0f + kMinimumGaugeDegrees;
	}
	
	private Timer getGaugeJitterTimer() {
		if (gaugeJitterTimer == null) {
			
			gaugeJitterTimer = new Timer();
		}
		
		return gaugeJitterTimer;
	}
	
	private void scheduleJitterTask() {
		this.getGaugeJitterTimer().schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (Dashboard.this) { // throttleChanged() sets the angle and the targets on another thread
					// Skipped at angle 0, so the dials rest still at zero throttle.
					if (lastTargetAngle > 0) {
						// At 80 degrees the target is 80 + [0, 7) - 3.5, anywhere in [76.5, 83.5);
						// each dial draws its own offset.
						getGaugeLeftDialMover().setNewTarget((float)(lastTargetAngle+((Math.random()*kJitterDegreesVariance))-(kJitterDegreesVariance/2)));
						getGaugeCenterDialMover().setNewTarget((float)(lastTargetAngle+((Math.random()*kJitterDegreesVariance))-(kJitterDegreesVariance/2)));
						getGaugeRightDialMover().setNewTarget((float)(lastTargetAngle+((Math.random()*kJitterDegreesVariance))-(kJitterDegreesVariance/2)));
					}
				}
			}
		}, kJitterPeriod, kJitterPeriod);
	}

	@Override
	public void cleanup() {
		// The field is not cleared, so a later throttleChanged finds it non-null and schedules
		// nothing.
		if (gaugeJitterTimer != null) {
			gaugeJitterTimer.cancel();
		}
		super.cleanup();
	}

}
