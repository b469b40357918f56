/*
 * Shared base for touch-handling buttons that decides hit tests. By default every point given to
 * hitTest counts as a hit. Once a subclass that supports it has had setIrregular called, only
 * points over a nonzero pixel of getBitmap's result count.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class GTBaseButton extends GTView 
{
	private static final boolean D = false;
	private static final String TAG = "GTBaseButton";
	
	protected boolean bPressed = false; //the view's state is set to pressed
	protected boolean bIrregular = false; //the view's matte mask should trigger events (in opaque areas, only)
	
	public GTBaseButton(Context context, int inX, int inY, int inWidth, int inHeight) {
		super(context, inX, inY, inWidth, inHeight);
		mHandlesTouchEvents = true;
	}
	
	protected abstract Bitmap getBitmap();
	
	protected abstract boolean supportsIrregular();
	
	@Override
	protected boolean hitTest(int hitX, int hitY) {
		boolean bResult = true;
		// Irregular mode is off unless setIrregular succeeded.
		if (bIrregular) bResult = irregularHitTest(hitX, hitY);
		return bResult;
	}
	
	private boolean irregularHitTest(int hitX, int hitY) {
		boolean bResult = false;
		Bitmap bitmap = getBitmap();
		if (bitmap != null) {
			// The view origin is subtracted to get bitmap coordinates; for example, with mX = 10,
			// a hit at x = 15 reads pixel column 5.
			int localX = hitX-mX;
			int localY = hitY-mY;
			int color = bitmap.getPixel(localX, localY);
			// A zero colour is fully transparent black, so only non-transparent pixels register; a
			// null bitmap gives no hit at all.
			if (color != 0) bResult = true;
		}
		return bResult;
	}
	
	public void setIrregular() {
		if (supportsIrregular()) {
			bIrregular = true;
		}
	}

}
