package com.tortavio.gtuitoolkit;

import android.graphics.Canvas;

/**
 * Base class of every animation that the GTUIEngine runs on its update thread.
 * The engine calls doTransform with the seconds elapsed since the last frame,
 * removes the transformer once shouldRemove is true and then calls transformDone.
 */
public abstract class GTViewTransformer {

	public interface IViewTransformListener {
		void transformDone(GTViewTransformer inTransformer);
	}

	public GTView mTargetView;
	protected boolean bStopped = false;
	private float mStepRemainderX; // the part of a pixel moved but not yet shown
	private float mStepRemainderY;

	public GTViewTransformer(GTView inTargetView) {
		mTargetView = inTargetView;
	}

	/** Advances the animation; returns true if the target view changed. */
	public abstract boolean doTransform(float elapsedSeconds);

	public abstract void stopTransform();

	public boolean shouldRemove() {
		return bStopped;
	}

	/** Moves the target view, keeping the parts of a pixel for the next move. */
	protected void moveTargetBy(float dx, float dy) {
		mStepRemainderX += dx;
		mStepRemainderY += dy;
		// Casting truncates toward zero, so a negative remainder keeps its sign. At 0.4 px a frame
		// the view moves 0, 0, then 1 px, and 0.2 px carries over.
		int stepX = (int)mStepRemainderX;
		int stepY = (int)mStepRemainderY;
		mStepRemainderX -= stepX;
		mStepRemainderY -= stepY;
		// Only whole pixels reach the view; the fraction is kept for the next move, so slow moves
		// still arrive.
		mTargetView.setPosition(mTargetView.mX + stepX, mTargetView.mY + stepY);
	}

	/** Called by the engine once the transformer has been removed. */
	public void transformDone() {
	}

	/** Draws the target view in its place; returns true if it did. */
	public boolean doDraw(Canvas c) {
		return false;
	}
}
