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

	public GTViewTransformer(GTView inTargetView) {
		mTargetView = inTargetView;
	}

	/** Advances the animation; returns true if the target view changed. */
	public abstract boolean doTransform(float elapsedSeconds);

	public abstract void stopTransform();

	public boolean shouldRemove() {
		return bStopped;
	}

	/** Called by the engine once the transformer has been removed. */
	public void transformDone() {
	}

	/** Draws the target view in its place; returns true if it did. */
	public boolean doDraw(Canvas c) {
		return false;
	}
}
