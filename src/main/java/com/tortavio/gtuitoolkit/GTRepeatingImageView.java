/*
 * Draws one bitmap tiled across a grid of xrepeats by yrepeats cells, each the size of the view's
 * own width and height, optionally clipped to the parent's rectangle and rotated as a whole. Hit
 * testing and the visibility check both use the full grid extent rather than a single tile, and
 * when a parent exists visibility is taken from it.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

public class GTRepeatingImageView extends GTImageView {
	private static final String TAG = GTRepeatingImageView.class.getSimpleName();
	private static final boolean D = false;
	
	/**
	 * These defaults are replaced by the values read in the constructor.
	 */
	public int mXRepeats = 1;
	public int mYRepeats = 1;
	public int mTileHeight;
	public int mTileWidth;

	public GTRepeatingImageView(Context context, JSONObject desc) throws JSONException {
		super(context, desc);
		mXRepeats = GTAssetManager.getIntIgnoreIntScale(desc, "xrepeats");
		mYRepeats = GTAssetManager.getIntIgnoreIntScale(desc, "yrepeats");
		// tiled, so the container width is always the tile width.
		mTileHeight = mHeight;
		mTileWidth = mWidth;
	}
	
	@Override
    public void doDraw(Canvas c,  boolean bAll)
    {       
        boolean onScreen = isOnScreen();
        
        int alpha = getAlpha();
		// The image is loaded lazily here, only when it is missing and a filename is set; a failed
		// load skips drawing.
		if (!onScreen || mHidden || (alpha == 0) || (image == null && onScreen && this.filename != null && !loadImage(c, bAll)))
			return; // no point in doing any more work.
        
		boolean bClippedToParent = false;
		boolean bRotated = false;
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAlpha(alpha);
        
		if (mClipToParent) {
			bClippedToParent = true;
			int clipWidth = m_Parent.mWidth;
			int clipHeight = m_Parent.mHeight;
	        Rect clip = new Rect(m_Parent.mX, m_Parent.mY, m_Parent.mX + clipWidth, m_Parent.mY + clipHeight);
	        // The clip save comes first so that its restore below runs last, after the rotation's
	        // restore.
	        c.save();
	        c.clipRect(clip);
		}
		
		// rotation
        if (getmThetaDegrees() != 0) {
        	c.save();
            if (mRotateAboutPoint != null) {
            	c.rotate(getmThetaDegrees(), mRotateAboutPoint.x, mRotateAboutPoint.y);
            } else {
            	// Without a pivot point, rotation is about the grid's centre: 3 tiles of width 50
            	// put the centre at mX + 75.
            	c.rotate(getmThetaDegrees(), mX + (mTileWidth * mXRepeats) / 2, mY + (mTileHeight * mYRepeats) / 2);
            }
            bRotated = true;
        }
        
        Rect destination = new Rect();
        
        // span
		for (int i=0; i < mXRepeats; i++) {
			int left = mX + (mTileWidth * i);
			int right = left + mTileWidth;
			for (int j=0; j < mYRepeats; j++) {
				int top = mY + (mTileHeight * j);
				int bottom = top + mTileHeight;
				destination.set(left, top, right, bottom);
				c.drawBitmap(image, null, destination, paint);
	        }
		}
        
		// Restores undo the saves in reverse order: rotation first, then clip.
		if (bRotated) {
			c.restore();
		}
		if (bClippedToParent) {
	        c.restore();
		}
        
        clearDirty();
    }
	
	@Override
    public boolean contains(float pX, float pY) {
		// The hit area covers every tile, so a point in the last column still counts.
		return (pX >= mX) && (pX <= mX + (mWidth * mXRepeats)) && (pY >= mY) && (pY <= mY + (mHeight * mYRepeats));
    }
    
    @Override
    public boolean isOnScreen() {
    	boolean onScreen = false;
    	if (m_Parent != null) {
    		onScreen = m_Parent.isOnScreen();
    	} else {
	    	GTDeviceManager deviceManager = getBaseActivity().getDeviceManager();
	    	Rect screenRect = new Rect(0, 0, deviceManager.xRes-1, deviceManager.yRes-1);
	    	Rect myRect = new Rect(mX, mY, mX + (mWidth * mXRepeats), mY + (mHeight * mYRepeats));
	    	onScreen = (Rect.intersects(screenRect, myRect));
    	}
    	return onScreen;
    }

}
