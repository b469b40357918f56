package com.tortavio.gtuitoolkit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public class GTSnapshotMoveTransformer extends GTViewTransformer 
{
  private static final String TAG         = "GTSnapshotMoveTransformer";
  private static final boolean D          = false;
  // The destination
  private int mTargetX = 0;
  private int mTargetY = 0;
  private boolean bMoving = false;
  // Set to true if you plan to use this transformer repeatedly.
  public boolean bReuse = false;
  // Travel speed, in pixels per second
  private float mSpeed = 0;
  // The current velocity
  private float mVelocityX = 0;
  private float mVelocityY = 0;
  private Bitmap offScreenBitmap;
  private Canvas offScreenCanvas;
  
  
  public GTSnapshotMoveTransformer(GTView inTargetView, int inTargetX, int inTargetY, float inSeconds)
  {
    super(inTargetView);
    mTargetX = inTargetX;
    mTargetY = inTargetY;
    // Speed spreads the distance over inSeconds, with the length cut to an int: a move from (0,0)
    // to (30,40) over 2 seconds gives 50 / 2 = 25 pixels per second.
    PointF dir = new PointF(mTargetX - mTargetView.mX, mTargetY - mTargetView.mY);
    int length = (int)Math.sqrt(dir.x * dir.x + dir.y * dir.y);
    mSpeed = length / inSeconds;
    reset();
  }
  
  public GTSnapshotMoveTransformer(GTView inTargetView, int inTargetX, int inTargetY, long inSpeed) 
  {
    super(inTargetView);
	  mTargetX = inTargetX;
	  mTargetY = inTargetY;
	  mSpeed = inSpeed;
	  reset();
  }

  /**
   * With zero distance nothing is set up: no velocity, no snapshot, the view is not claimed and
   * bMoving stays false.
   */
  private void reset()
  {
	  PointF dir = new PointF(mTargetX - mTargetView.mX, mTargetY - mTargetView.mY);
	  int length = (int)Math.sqrt(dir.x * dir.x + dir.y * dir.y);
	  if (length != 0) {
      // Dividing by the truncated length gives roughly a unit direction: (30,40) becomes
      // (0.6,0.8), so a speed of 25 gives a velocity of (15,20).
      dir.x /= length;
      dir.y /= length;
      // The generated velocity should be a vector of length mSpeed, in the calculated direction.
      setVelocity(dir.x * mSpeed, dir.y * mSpeed);
      // Save a snapshot of the target view
      offScreenBitmap = Bitmap.createBitmap(mTargetView.mWidth, mTargetView.mHeight, Bitmap.Config.ARGB_8888);
      offScreenCanvas = new Canvas(offScreenBitmap);
	    // Shifting by the view's position makes the view draw at the bitmap's origin, so the
	    // bitmap covers just its own bounds.
	    offScreenCanvas.translate(-mTargetView.mX, -mTargetView.mY);
	    mTargetView.doDraw(offScreenCanvas, true);
	    // Tell the target view that we are managing its position
	    mTargetView.mTransformer = this;
	    bMoving = true;
	  }
  }

	private void setVelocity(float x, float y)
	{
		mVelocityX = x;
		mVelocityY = y;
	}

	public boolean doTransform(float elapsedSeconds)
	{
      boolean bMoved = false;
	    if (bMoving) {
	        // These flags track which axis has managed to reach its target, either with 
	        // actual motion, or by having a velocity of 0
	        boolean bXOnTarget = false;
	        boolean bYOnTarget = false;
	        // These are the base coordinates for the controlled view
	        int x = mTargetView.mX;
	        int y = mTargetView.mY;
	        // if we have a y velocity, we hit the target if we were approaching and would end up past it,
	        // or if we were moving away but are now equal
            if (mVelocityY != 0) {
                float nextY = (float)y + (mVelocityY * elapsedSeconds);
                // An axis already sitting on its target also matches, so it is snapped and stopped
                // on the first frame.
                if (y >= mTargetY && nextY <= mTargetY || y <= mTargetY && nextY >= mTargetY) {
                    // On target
                    mVelocityY = 0;
                    mTargetView.setPosition(x, mTargetY);
                    bMoved = true;
                    bYOnTarget = true;
                }
            } else
                bYOnTarget = true;
            // and the same for x
            if (mVelocityX != 0) {
                float nextX = (float)x + (mVelocityX * elapsedSeconds);
                if (x >= mTargetX && nextX <= mTargetX || x <= mTargetX && nextX >= mTargetX) {
                    // On target
                    mVelocityX = 0;
                    // This writes the pre-frame y and undoes a y snap made above in this frame;
                    // the final setPosition restores it once both axes are done.
                    mTargetView.setPosition(mTargetX, y);
                    bMoved = true;
                    bXOnTarget = true;
                }
            } else
                bXOnTarget = true;
            // if we are on target for both x and y, we are done 
	        if (bXOnTarget && bYOnTarget) {
            bMoving = false;
            mTargetView.setPosition(mTargetX, mTargetY);
	        } else {
	            // Not done yet, so apply the velocity to the controlled view.
	            float velocityX = mVelocityX;
	            float velocityY = mVelocityY;
	            // A snapped axis has zero velocity, so only the other axis moves.
	            if (velocityX != 0 || velocityY != 0) {
	                moveTargetBy(velocityX * elapsedSeconds, velocityY * elapsedSeconds);
                    bMoved = true;
	            }
	        }
	    }
	    // Not moving any more? We are done with the transformation.
	    if (!bMoving) 
	    	mTargetView.mTransformer = null;
	    return bMoved;
	}

	/**
	 * Returns true only while moving, after drawing the snapshot at the view's current position.
	 */
	public boolean doDraw(Canvas c)
	{
		boolean bDone = false;
		if (bMoving) {
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			c.drawBitmap(offScreenBitmap, mTargetView.mX, mTargetView.mY, paint);
			bDone = true;
		}
		return bDone;
	}

  @Override
  public void stopTransform() 
  {
    bMoving = false;    
  }
  
  public boolean shouldRemove()
  {
    return !bReuse && !bMoving;
  }
}
