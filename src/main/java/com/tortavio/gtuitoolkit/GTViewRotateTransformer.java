package com.tortavio.gtuitoolkit;

/**
 * Turns a view's mThetaDegrees toward a target angle at a fixed speed,
 * in degrees per second.
 */
public class GTViewRotateTransformer extends GTViewTransformer {
	private float mTargetDegrees;
	private float mSpeed;
	private boolean bRotating;
	public boolean bReuse = false; // If set to true, the engine keeps this transformer registered when it is done.

	public GTViewRotateTransformer(GTView inTargetView, float inTargetDegrees, long inSpeed) {
		super(inTargetView);
		mSpeed = inSpeed;
		setNewTarget(inTargetDegrees);
	}

	public void setNewTarget(float inTargetDegrees) {
		mTargetDegrees = inTargetDegrees;
		bRotating = true;
	}

	@Override
	public boolean doTransform(float elapsedSeconds) {
		if (!bRotating) return false;
		float current = mTargetView.getmThetaDegrees();
		float step = mSpeed * elapsedSeconds;
		float remaining = mTargetDegrees - current;
		if (Math.abs(remaining) <= step) {
			mTargetView.setmThetaDegrees(mTargetDegrees);
			bRotating = false;
		} else {
			mTargetView.setmThetaDegrees(current + Math.signum(remaining) * step);
		}
		return true;
	}

	@Override
	public void stopTransform() {
		bRotating = false;
	}

	@Override
	public boolean shouldRemove() {
		return !bReuse && !bRotating;
	}
}
