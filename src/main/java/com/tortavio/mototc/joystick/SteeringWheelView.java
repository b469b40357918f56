/*
 * Turns a single-finger drag on a steering-wheel image into a heading. The pointer that first
 * touches outside the horn is tracked, and each move adds its change in angle around the wheel's
 * center to the wheel's rotation, clamped to ±45 degrees. Each rotation is reported to the
 * listener as a heading from -100 to 100. On release the wheel animates back to 0 through
 * mWheelMover and a heading of 0 is sent, so registerWheelMover must run before the first release.
 */
package com.tortavio.mototc.joystick;

import android.content.Context;
import android.view.MotionEvent;

import com.tortavio.gtuitoolkit.GTButton;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTTouchEvent;
import com.tortavio.gtuitoolkit.GTViewRotateTransformer;
import com.tortavio.mototc.SoundManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SteeringWheelView extends GTImageView {
	
	public interface SteeringWheelListener {
		public void OnHeadingChanged(float newHeadingValue);
	}
	
	/**
	 * Sentinel for no steering finger; pointer ids are compared against it.
	 */
	private int NO_CURRENT_POINTER = -1;
	private int currentPointerID = NO_CURRENT_POINTER;
	
	public static final float kMaximumRotationDegrees = 45.0f;
	public static final float kMinimumRotationDegrees = -45.0f;
	
	private float previousTouchAngle;
	private float previousX;
	private float currentTouchAngle;
	private float currentX;
	private float currentY;
	
	private GTButton mHornButton;
	
	private GTViewRotateTransformer mWheelMover;
	private boolean mWheelMoverRegistered = false;
	
	private SteeringWheelListener listener = null;
	
	public SteeringWheelView(Context context, JSONObject steeringWheelDesc, JSONObject hornDesc) throws JSONException {
		super(context, steeringWheelDesc);
		
		mHornButton = new GTButton(this.mContext, hornDesc) {

			@Override
			protected void onPress() {
				SoundManager.getInstance(mContext).playHornSound();
			}

			@Override
			protected void onRelease() {
				SoundManager.getInstance(mContext).stopHornSound();
			}

			@Override
			protected void onReleaseOutside() {
				SoundManager.getInstance(mContext).stopHornSound();
			}
			
		};
		
		this.addChild(mHornButton);
		this.setHandlesTouchEvents();
	}
	
	@Override
	public boolean onTouch(GTTouchEvent event) {
		
		boolean consumesEvent = true;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			
			// A second finger or a touch on the horn does not take over steering; the event still
			// goes to super.onTouch for its result.
			if (this.currentPointerID == NO_CURRENT_POINTER && !mHornButton.contains(event.getX(), event.getY())) {
				// only set initial pointer ID if we haven't set one yet
				this.computeTouchAngle(event);
				this.previousTouchAngle = this.currentTouchAngle;
				this.previousX = this.currentX;
				this.currentPointerID = event.getPointerID();
			}
			
			consumesEvent = super.onTouch(event);
			
		} else {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				
				if (event.getPointerID() == this.currentPointerID) {
					this.computeTouchAngle(event);
					float theta = 0;
					// Handles crossing the top, where the angle wraps between 360 and 0: 350 to 10
					// gives -340 + 360 = 20, and 10 to 350 gives 340 - 360 = -20.
					if (previousX < 0 && currentX >= 0 && currentY <= 0) {
						theta  = (currentTouchAngle - previousTouchAngle) + 360.0f;
					} else if (previousX >= 0 && currentX < 0 && currentY <= 0) {
						theta  = (currentTouchAngle - previousTouchAngle) - 360.0f;
					} else {
						theta = currentTouchAngle - previousTouchAngle; 
					}
					this.previousTouchAngle = currentTouchAngle;
					this.previousX = currentX;
					
					float newTheta;
					// Rotation 40 plus delta 10 clamps to 45; -40 plus delta -10 clamps to -45.
					if (theta >= 0) {
						newTheta = Math.min(this.getmThetaDegrees()+theta, kMaximumRotationDegrees);
					} else {
						newTheta = Math.max(kMinimumRotationDegrees, this.getmThetaDegrees()+theta);
					}
					
					this.setmThetaDegrees(newTheta);
					
					// The listener is used without a null check, here and on release, so
					// setListener must be called before the wheel is touched.
					listener.OnHeadingChanged(this.headingValueFromSteeringDegrees(newTheta));
				}
				
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) {

				if (event.getPointerID() == this.currentPointerID) {
					this.centerWheel();
					listener.OnHeadingChanged(0.0f);
					currentPointerID = NO_CURRENT_POINTER;
				}

			}
			
			// consumesEvent stays true on this path, so every non-DOWN event is reported as
			// consumed.
			event.setHandler(this);
		}
		
		return consumesEvent;
	}
	
	/**
	 * Screen y grows downward, so adding π/2 to atan2 gives 0 for a touch straight above the
	 * center, 90 to the right, 180 below and 270 to the left, increasing clockwise.
	 */
	private void computeTouchAngle(GTTouchEvent event) {
		// Center is relative to the Center of our width/height
		currentX = event.getX()-(mWidth/2+mX);
		currentY = event.getY()-(mHeight/2+mY);

		// Need to move the 0 degrees to be "up" and 180 degrees "down"
		currentTouchAngle = (float) Math.toDegrees(Math.atan2(currentY, currentX) + Math.PI / 2);

		// An upper-left touch gives atan2 of -135 degrees; adding 90 makes -45, which shifts to
		// 315.
		if (currentTouchAngle < 0)
			currentTouchAngle += 360;
	}
	
	private float headingValueFromSteeringDegrees(float steeringDegrees) {
		// 22.5 degrees gives 50, and -45 gives -100.
		return (steeringDegrees / kMaximumRotationDegrees) * 100.0f;
	}

	public void setListener(SteeringWheelListener listener) {
		this.listener = listener;
	}
	
	public void centerWheel() {
		mWheelMover.setNewTarget(0);
	}
	
	public void registerWheelMover() {
		mWheelMover = new GTViewRotateTransformer(this, 0, 300L);
		mWheelMover.bReuse = true;
		if (!mWheelMoverRegistered) {
			this.getEngine().registerTransformer(mWheelMover);
			mWheelMoverRegistered = true;
		}
	}
}
