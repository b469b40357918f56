/*
 * Moves a view in a straight line toward a target point at constant speed, one step per
 * doTransform(seconds) call from the engine's update loop. Each axis snaps to the target once the
 * next step would reach or pass it, and the move ends when both axes have arrived. With a loop
 * count above one, the view jumps back to its starting position and repeats. shouldRemove() and
 * transformDone() tell the engine when to drop the transformer and notify the listener.
 */
package com.tortavio.gtuitoolkit;

import android.graphics.PointF;

public class GTViewMoveTransformer extends GTViewTransformer {
	private static final boolean D = false;
	private static final String TAG = "GTViewMoveTransformer";
	private int mTargetX;
	private int mTargetY;
	private boolean bMoving;
	public boolean bReuse;	// If set to true, the engine keeps this transformer registered when it is done.
	public IViewTransformListener listener; // told when the move is done
	private float mSpeed;
	private float mVelocityX;
	private float mVelocityY;
	private int mLoopCount;
	private int mInitialLoopCount;
	private int mInitialX;
	private int mInitialY;
	public GTViewMoveTransformer(GTView inTargetView,
			int inTargetX, int inTargetY, float inSeconds, int inLoopCount) {
		super(inTargetView);
		mTargetX = 0;
		mTargetY = 0;
		bMoving = false;
		bReuse = false;
		mSpeed = 0.0f;
		mVelocityX = 0.0f;
		mVelocityY = 0.0f;
		mTargetX = inTargetX;
		mTargetY = inTargetY;
		mInitialLoopCount = inLoopCount;
		mInitialX = inTargetView.mX;
		mInitialY = inTargetView.mY;
		PointF dir = new PointF((float)(mTargetX - mTargetView.mX),(float)(mTargetY - mTargetView.mY));
		int length = (int)Math.sqrt((dir.x * dir.x) + (dir.y  * dir.y));
		// Speed is distance over time, e.g. from (0,0) to (300,400) in 2 s: length 500, so 250
		// units per second.
		mSpeed = (float)(length)/inSeconds;
		reset();
	}
	public GTViewMoveTransformer(GTView inTargetView,
			int inTargetX, int inTargetY, long inSpeed) {
		super(inTargetView);
		mTargetX = 0;
		mTargetY = 0;
		bMoving = false;
		bReuse = false;
		mSpeed = 0.0f;
		mVelocityX = 0.0f;
		mVelocityY = 0.0f;
		mTargetX = inTargetX;
		mTargetY = inTargetY;
		// Speed is given directly in units per second, and only one pass is made.
		mSpeed = inSpeed;
		mInitialLoopCount = 1;
		reset();
	}
	
	public GTViewMoveTransformer(GTView inTargetView,
			int inTargetX, int inTargetY, float inSeconds) {
		this(inTargetView, inTargetX, inTargetY, inSeconds, 1);
	}
	
	public void setNewTarget(int inTargetX, int inTargetY) {
		mTargetX = inTargetX;
		mTargetY = inTargetY;
		reset();
	}
	
	public void reset() {
		PointF dir = new PointF((float)(mTargetX - mTargetView.mX),(float)(mTargetY - mTargetView.mY));
		int length = (int)Math.sqrt((dir.x * dir.x) + (dir.y  * dir.y));
		// A zero distance leaves bMoving false, so the transformer is finished at once. Otherwise
		// the unit direction is scaled by speed, e.g. (0.6, 0.8) × 250 = (150, 200).
		if (length != 0) {
			
			dir.x /= length;
			dir.y /= length;
			setVelocity(dir.x * mSpeed, dir.y * mSpeed);
			bMoving = true;
		}
	}
	
	private void setVelocity(float x, float y) {
		mVelocityX = x;
		mVelocityY = y;
	}
	
	public boolean doTransform(float seconds) {
		boolean bMoved = false;
		if (bMoving) {
			boolean bXOnTarget = false;
			boolean bYOnTarget = false;
			int x = mTargetView.mX;
			int y = mTargetView.mY;
			// An axis is on target once the next step would reach or cross the target in either
			// direction; an axis whose velocity is already zero counts as arrived.
			if (mVelocityY != 0) {
				float nextY = (float)y + (mVelocityY * seconds);
				if ((y >= mTargetY) && (nextY <= mTargetY)) {
					// Done.
					mVelocityY = 0;
					mTargetView.setPosition(x,mTargetY);
					bMoved = true;
					bYOnTarget = true;
				}
				else if ((y <= mTargetY) && (nextY >= mTargetY)) {
					// Done.
					mVelocityY = 0;
					mTargetView.setPosition(x,mTargetY);
					bMoved = true;
					bYOnTarget = true;
				}
			}
			else {
				bYOnTarget = true;
			}
			if(mVelocityX != 0) {
				float nextX = (float)x + (mVelocityX * seconds);
				if ((x >= mTargetX) && (nextX <= mTargetX)) {
					// Done.
					mVelocityX = 0;
					mTargetView.setPosition(mTargetX,y);
					bMoved = true;
					bXOnTarget = true;
				}
				else if ((x <= mTargetX) && (nextX >= mTargetX)) {
					// Done.
					mVelocityX = 0;
					mTargetView.setPosition(mTargetX,y);
					bMoved = true;
					bXOnTarget = true;
				}
			}
			else {
				bXOnTarget = true;
			}
			// Both axes have arrived: the move ends, the pass is counted and the view is snapped
			// exactly onto the target.
			if (bXOnTarget && bYOnTarget) {
				bMoving = false;
				++mLoopCount;
				mTargetView.setPosition(mTargetX,mTargetY);
			}
			else {
				float velocityX = mVelocityX;
				float velocityY = mVelocityY;
				
				// Steps both axes together; an axis that has already snapped contributes zero.
				if (velocityX != 0f || velocityY != 0f) {
					moveTargetBy(velocityX * seconds, velocityY * seconds);
					bMoved = true;
				}
			}
			// With passes left, e.g. loop count 3 after the first pass, the view returns to its
			// initial position and a new velocity is computed.
			if(!bMoving && (mLoopCount < mInitialLoopCount)) {
				mTargetView.setPosition(mInitialX, mInitialY);
				reset();
			}
		}
		return bMoved;
	}
	
	public void stopTransform() {
		bMoving = false;
	}
	
	public boolean shouldRemove() {
		// A finished transformer is removed unless bReuse keeps it registered for setNewTarget().
		return (!bReuse && !bMoving);
	}
	
	@Override
	public void transformDone() {
		if (listener != null) listener.transformDone(this);
	}
}
