/*
 * Builds a dashboard view tree from JSON config (dashboard, steering wheel with horn, three gauge
 * dials, home button) and drives it from MotionListener callbacks. A throttle change becomes one
 * gauge angle that is sent as the new target of all three dial rotators. A heading change is
 * clamped and sent to both the dashboard and steering wheel rotators. Rotators are registered with
 * the engine once each, mostly on first use, and a Timer thread repeatedly nudges the dial targets
 * around the last throttle angle, locking on this instance as onThrottleChanged does; cleanup
 * cancels that timer.
 */
package com.tortavio.mototc.motion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Region;

import com.tortavio.gtuitoolkit.GTButton;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.gtuitoolkit.GTViewRotateTransformer;
import com.tortavio.mototc.MotionListener;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MotionCockpit extends GTView implements MotionListener {
	
	// Model
	
	private static final float kMaximumGaugeDegrees = 160;
	/**
	 * With kMaximumGaugeDegrees this fixes the dial sweep: throttle 0 maps to 0 degrees and
	 * throttle 100 maps to 160 degrees.
	 */
	private static final float kMinimumGaugeDegrees = 0;
	private static final long kGaugeRotationSpeed = 720L;
	/**
	 * Full width of the random offset, so each jitter target lands in [-3.5, +3.5) degrees around
	 * lastTargetAngle.
	 */
	private static final float kJitterDegreesVariance = 7;
	/**
	 * Milliseconds, used by Timer.schedule as both the initial delay and the repeat period.
	 */
	private static final long kJitterPeriod = 100;
	private GTViewRotateTransformer mCockpitMover;
	/**
	 * Guards registerCockpitMover so the dashboard rotator is handed to the engine at most once.
	 */
	private boolean mCockpitMoverRegistered = false;
	
	private GTViewRotateTransformer gaugeLeftDialMover = null;
	private GTViewRotateTransformer gaugeCenterDialMover = null;
	private GTViewRotateTransformer gaugeRightDialMover = null;
	private Timer gaugeJitterTimer = null;
	/**
	 * Latest throttle-derived angle. It is written by onThrottleChanged and read on the timer
	 * thread, and it is the starting angle for dial rotators created later.
	 */
	private float lastTargetAngle = 0;	
	
	private GTViewRotateTransformer mSteeringWheelMover = null;
	
	// The set of views
	protected GTImageView mDashboardView;	
	private GTImageView mSteeringWheelView;	
	private GTImageView mHornView;
	
	private GTImageView mGaugeLeftDialView;
	private GTImageView mGaugeCenterDialView;
	private GTImageView mGaugeRightDialView;
	
	private GTButton mHomeButton;	

	public MotionCockpit(Context context, JSONObject jo) throws JSONException {	
		super(context, jo);
		
		mDashboardView = new GTImageView(mContext, jo.getJSONObject("motion_dashboard"));
		mDashboardView.mClipToParent = true;
		addChild(mDashboardView);
		
		mSteeringWheelView = new GTImageView(mContext, jo.getJSONObject("steering_wheel"));
		mDashboardView.addChild(mSteeringWheelView);
		
		mHornView = new GTImageView(mContext, jo.getJSONObject("horn"));
		mSteeringWheelView.addChild(mHornView);
		
		// Gauge dials rotate about a point near their lower right corner.
		mGaugeLeftDialView = new GTImageView(mContext, jo.getJSONObject("gauge_left_dial"));
		mDashboardView.addChild(mGaugeLeftDialView);
		// Pivot is offset inside the dial from its mX/mY; e.g. width 110 and height 120 give (mX +
		// 100, mY + 100).
		mGaugeLeftDialView.mRotateAboutPoint = new PointF(mGaugeLeftDialView.mX + mGaugeLeftDialView.mWidth/1.1f, mGaugeLeftDialView.mY + mGaugeLeftDialView.mHeight/1.2f);
		
		mGaugeCenterDialView = new GTImageView(mContext, jo.getJSONObject("gauge_center_dial"));
		mDashboardView.addChild(mGaugeCenterDialView);
		// Divisors differ from the side dials; e.g. width 112 and height 110 give (mX + 100, mY +
		// 100).
		mGaugeCenterDialView.mRotateAboutPoint = new PointF(mGaugeCenterDialView.mX + mGaugeCenterDialView.mWidth/1.12f, mGaugeCenterDialView.mY + mGaugeCenterDialView.mHeight/1.1f);
		
		mGaugeRightDialView = new GTImageView(mContext, jo.getJSONObject("gauge_right_dial"));
		mDashboardView.addChild(mGaugeRightDialView);
		mGaugeRightDialView.mRotateAboutPoint = new PointF(mGaugeRightDialView.mX + mGaugeRightDialView.mWidth/1.1f, mGaugeRightDialView.mY + mGaugeRightDialView.mHeight/1.2f);
		
		mHomeButton = new GTButton(mContext, jo.getJSONObject("home_button")) {				
			@Override
			protected void onRelease() {
				// Relies on a listener having been set with setMotionCockpitListener before the
				// button is released.
				MotionCockpit.this.listener.onHomeButtonPressed();
			}
		};

		mDashboardView.addChild(mHomeButton);
		
		// The dashboard rotator is created and registered eagerly, whereas the wheel and dial
		// rotators wait for their first callback.
		registerCockpitMover();
	}
	
	// Clip all children to this view's bounds.
	
	@Override
	public void doDraw(Canvas c, boolean bAll)
	{		
		c.save();
		// Clips in base (absolute) coordinates, and the save/restore pair keeps this clip from
		// applying to anything drawn after this view.
		c.clipRegion(new Region(mBaseX, mBaseY, mBaseX + mWidth, mBaseY + mHeight));
		super.doDraw(c,bAll);
		c.restore();
	}
	
	
	//////////////////////
	// Event Listener   //
	//////////////////////
	
	private MotionCockpitListener listener = null;
	
	public interface MotionCockpitListener {
		void onHomeButtonPressed();
	}
	
	public void setMotionCockpitListener(MotionCockpitListener listener) {
		this.listener = listener;
	}
	
	
	//////////////////////////////
	// MotionListener Callbacks //
	//////////////////////////////	
	
	@Override
	public synchronized void onThrottleChanged(float newThrottleValue) {
		// Throttle sign is dropped, so -50 and 50 both give 80 degrees.
		float targetDegrees = gaugeAngleForThrottleValue(newThrottleValue);
		
		// Each getter creates and registers its rotator on first call, starting at
		// lastTargetAngle, which is 0 on the very first throttle change.
		this.getGaugeLeftDialMover().setNewTarget(targetDegrees);
		this.getGaugeCenterDialMover().setNewTarget(targetDegrees);
		this.getGaugeRightDialMover().setNewTarget(targetDegrees);
		
		// Only the first throttle change schedules jitter; getGaugeJitterTimer assigns the field,
		// so later calls skip this, including after cleanup.
		if (gaugeJitterTimer == null) {
			scheduleJitterTask();
		}
		
		// Updated after the new targets are set, so the next jitter tick centres on this angle.
		lastTargetAngle = targetDegrees;
	}
	
	private final float kMinimumRotationDegrees = -11.5f;
	private final float kMaximumRotationDegrees = 11.5f;
	
	@Override
	public void onHeadingChanged(float newHeadingValue) {
		// Clamps to [-11.5, 11.5]; e.g. 30 becomes 11.5 and -4 stays -4.
		float clippedHeadingValue = Math.max(kMinimumRotationDegrees, Math.min(kMaximumRotationDegrees, newHeadingValue));
		mCockpitMover.setNewTarget(clippedHeadingValue);
		// The dashboard and wheel get the same clamped target, so both turn together.
		this.getSteeringWheelMover().setNewTarget(clippedHeadingValue);
	}
	
	
	/////////////////////////////////////
	// Respond to Throttle/Heading     //
	////////////////////////////////////
	
	private void registerCockpitMover() {
		mCockpitMover = new GTViewRotateTransformer(mDashboardView, 0, 70L);
		mCockpitMover.bReuse = true;
		if (!mCockpitMoverRegistered) {
			this.getEngine().registerTransformer(mCockpitMover);
			mCockpitMoverRegistered = true;
		}
	}
	
	private GTViewRotateTransformer getSteeringWheelMover() {
		if (mSteeringWheelMover == null) {
			mSteeringWheelMover = new GTViewRotateTransformer(mSteeringWheelView, 0, 70L);
			getEngine().registerTransformer(mSteeringWheelMover);
			mSteeringWheelMover.bReuse = true;
		}
		return mSteeringWheelMover;
	}
	
	private GTViewRotateTransformer getGaugeLeftDialMover() {
		if (gaugeLeftDialMover == null) {
			gaugeLeftDialMover = new GTViewRotateTransformer(mGaugeLeftDialView, lastTargetAngle, kGaugeRotationSpeed);
			getEngine().registerTransformer(gaugeLeftDialMover);
			gaugeLeftDialMover.bReuse = true;
		}
		return gaugeLeftDialMover;
	}	
	
	private GTViewRotateTransformer getGaugeCenterDialMover() {
		if (gaugeCenterDialMover == null) {
			gaugeCenterDialMover = new GTViewRotateTransformer(mGaugeCenterDialView, lastTargetAngle, kGaugeRotationSpeed);		
			getEngine().registerTransformer(gaugeCenterDialMover);
			gaugeCenterDialMover.bReuse = true;
		}
		return gaugeCenterDialMover;
	}	
	
	private GTViewRotateTransformer getGaugeRightDialMover() {
		if (gaugeRightDialMover == null) {
			gaugeRightDialMover = new GTViewRotateTransformer(mGaugeRightDialView, lastTargetAngle, kGaugeRotationSpeed);		
			getEngine().registerTransformer(gaugeRightDialMover);
			gaugeRightDialMover.bReuse = true;
		}
		return gaugeRightDialMover;
	}
	
	private float gaugeAngleForThrottleValue(float throttleValue) {
		float gaugeDegrees = kMinimumGaugeDegrees;
		// Linear map, e.g. 25 gives 0 + 25 * 160 / 100 = 40 degrees; nothing clamps inputs above
		// 100, so 150 gives 240.
		gaugeDegrees += Math.abs(throttleValue) * (kMaximumGaugeDegrees - kMinimumGaugeDegrees) / 100;
		return gaugeDegrees;
	}
	
	/**
	 * Sets the dial views' angles directly rather than through the rotators, leaving any rotator
	 * target unchanged.
	 */
	public void resetGaugeAngles() {
		mGaugeLeftDialView.setmThetaDegrees(kMinimumGaugeDegrees);
		mGaugeCenterDialView.setmThetaDegrees(kMinimumGaugeDegrees);
		mGaugeRightDialView.setmThetaDegrees(kMinimumGaugeDegrees);
	}
	
	// Same as resetGaugeAngles().
	
	public void initializeGaugeAngles() {
		mGaugeLeftDialView.setmThetaDegrees(kMinimumGaugeDegrees);
		mGaugeCenterDialView.setmThetaDegrees(kMinimumGaugeDegrees);
		mGaugeRightDialView.setmThetaDegrees(kMinimumGaugeDegrees);
	
	}
	
	private Timer getGaugeJitterTimer() {
		if (gaugeJitterTimer == null) {
			// The Timer's tasks run on their own background thread, not the UI thread.
			gaugeJitterTimer = new Timer();
		}
		return gaugeJitterTimer;
	}
	
	private void scheduleJitterTask() {
		getGaugeJitterTimer().schedule(new TimerTask() {

			@Override
			public void run() {
				synchronized (MotionCockpit.this) { // onThrottleChanged() sets the angle and the targets on another thread
					// No jitter at zero throttle, so idle dials stay still; each dial draws its
					// own random offset, e.g. angle 80 with Math.random() 0 gives 76.5.
					if (lastTargetAngle > 0) {
						// Adjust +/- half the variance
						getGaugeLeftDialMover().setNewTarget((float)(lastTargetAngle + Math.random() * kJitterDegreesVariance - kJitterDegreesVariance/2));
						getGaugeCenterDialMover().setNewTarget((float)(lastTargetAngle + Math.random() * kJitterDegreesVariance - kJitterDegreesVariance/2));
						getGaugeRightDialMover().setNewTarget((float)(lastTargetAngle + Math.random() * kJitterDegreesVariance - kJitterDegreesVariance/2));
					}
				}
			}
			
		}, kJitterPeriod, kJitterPeriod);
	}

	@Override
	public void cleanup() {
		if (gaugeJitterTimer != null) {
			// Cancelling stops further ticks; the field stays non-null, so later throttle changes
			// do not schedule again.
			gaugeJitterTimer.cancel();
		}
		super.cleanup();
	}
}
