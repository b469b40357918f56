/*
 * Scrolls a RoadView vertically. setScrollYVelocity sets a speed, and each doTransform call
 * advances the view's currentYTranslation, kept within [0, height).
 */
package com.tortavio.mototc.views;

import com.tortavio.gtuitoolkit.GTViewTransformer;

public class RoadViewTransformer extends GTViewTransformer {

	protected float mVelocityY = 0;

	public RoadViewTransformer(RoadView inTargetView) {
		super(inTargetView);
	}

	public void setScrollYVelocity(float inScrollVelocity) {
		mVelocityY = inScrollVelocity;
	}

	@Override
	public boolean doTransform(float elapsedSeconds) {
		boolean bMoved = false;

		float nextYTranslation = getRoadView().currentYTranslation;
		if (mVelocityY != 0) {
			// For example, with height 100, offset 90, velocity 50 and 0.4 s, the offset becomes
			// 110 % 100 = 10.
			nextYTranslation = (getRoadView().currentYTranslation + (mVelocityY * elapsedSeconds)) % mTargetView.mHeight;
			// Java's % keeps the sign of the dividend, so a negative velocity can give -5, which
			// adding the height turns into 95.
			if (nextYTranslation < 0) {
				nextYTranslation += mTargetView.mHeight;
			}
			bMoved = true;
		}

		if (bMoved) {
			getRoadView().currentYTranslation = nextYTranslation;
		}

		return bMoved;
	}

	private RoadView getRoadView() {
		return (RoadView)mTargetView;
	}

	@Override
	public void stopTransform() {
	}
}
