/*
 * Draws a bitmap, built once from the JSON description, clipped horizontally to the current
 * progress and then draws the parent progress bar over it.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

public class GTImageProgressBar extends GTProgressBar {

	private Bitmap progressBitmap;  //Image.
	
	public GTImageProgressBar(Context context, JSONObject desc) throws JSONException {
		super(context, desc);
		progressBitmap = buildBitmap(desc);
	}
	

	@Override
	public void doDraw(Canvas c, boolean bAll)
	{
		//bitmap clipping to the current progress
		c.save();
		// Only the right edge depends on progress, e.g. progress 0.25, mWidth 200, mX 10 gives a
		// right edge of 60.
		Rect clipRect = new Rect(mX, mY, (int)(mX + (progress * mWidth)), mY + mHeight);
		
		c.clipRect(clipRect);
		
		Paint paint = new Paint();
		paint.setFilterBitmap(true);	
		c.drawBitmap(progressBitmap, mX, mY, paint);
		
		// Restoring drops the clip so the parent's drawing below is not cut to the progress width.
		c.restore();
		
		super.doDraw(c, bAll);
		
	}
	

}
