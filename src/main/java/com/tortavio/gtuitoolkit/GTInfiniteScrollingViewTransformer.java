/*
 * Moves the target view each tick by its velocity times the elapsed time, keeping its offset from
 * the base position within one width horizontally and one height vertically, so the view cycles
 * over that band forever. Velocities are set through the two setters and start at zero. An axis
 * with zero velocity is left untouched, and the tick reports whether anything moved.
 */
package com.tortavio.gtuitoolkit;

/**
 * Transformer which scrolls an object forever, wrapping around when it hits the edges
 */
public class GTInfiniteScrollingViewTransformer extends GTViewTransformer {
	@SuppressWarnings("unused")
	private static final String TAG = "GTInfiniteScrollingViewTransformer";
	@SuppressWarnings("unused")
	private static final boolean D = false;

	protected float mVelocityX = 0.0f;
	protected float mVelocityY = 0.0f;


	public GTInfiniteScrollingViewTransformer(GTView inTargetView) {
		super(inTargetView);
	}
	
	public void setScrollXVelocity(float scrollXVelocity) {
		mVelocityX = scrollXVelocity;
	}
	
	public void setScrollYVelocity(float scrollYVelocity) {
		mVelocityY = scrollYVelocity;
	}

	
	
	@Override
	public boolean doTransform(float elapsedSeconds) {	
		boolean bMoved = false;
		float nextX = mTargetView.mX;
		float nextY = mTargetView.mY;
		if (mVelocityX != 0) {
			// Java's % keeps the sign of the dividend, so the checks below fold negative results
			// back in. With base 0 and width 100: x 90, velocity 50, 0.4 s gives 110 % 100 = 10; x
			// 5, velocity -50, 0.2 s gives -5, which becomes 95.
			nextX = mTargetView.mBaseX + (mTargetView.mX - mTargetView.mBaseX + mVelocityX * elapsedSeconds) % mTargetView.mWidth; // wraps within a width of the base
			if (nextX < mTargetView.mBaseX)
				nextX = nextX + mTargetView.mWidth;
			else if (nextX > mTargetView.mBaseX + mTargetView.mWidth)
				nextX = nextX - mTargetView.mWidth;
			
			bMoved = true;

		}
		if (mVelocityY != 0) {
			nextY = mTargetView.mBaseY + (mTargetView.mY - mTargetView.mBaseY + mVelocityY * elapsedSeconds) % mTargetView.mHeight;
			if (nextY < mTargetView.mBaseY)
				nextY = nextY + mTargetView.mHeight;
			else if (nextY > mTargetView.mBaseY + mTargetView.mHeight)
				nextY = nextY - mTargetView.mHeight;
			
			bMoved = true;

		}
		// setPosition takes ints, so the new coordinates are truncated toward zero here.
		if (bMoved)
			mTargetView.setPosition((int)nextX, (int)nextY);
		
		// Returns false when both velocities are zero.
		return bMoved;
	}

	@Override
	public void stopTransform() {
		
	}

}
