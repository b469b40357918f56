/*
 * Draws a horizontal progress bar configured from a JSON description: a stroked border rectangle
 * and, inset inside it, a filled rectangle whose width is the inner width times progress. Progress
 * can be set directly, reset to 0, or animated from 0 to 1 by an inner transformer that the engine
 * ticks until it reaches 1 and then drops.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

public class GTProgressBar extends GTView {
	private static final String TAG = GTProgressBar.class.getSimpleName();
	private static final boolean D = false;
	
	private int mFillColor;
	private int mBorderColor;
	
	public float progress; // filled fraction, 0 to 1.
	
	private GTProgressTransformer transformer;

	public GTProgressBar(Context context, JSONObject desc) throws JSONException {
		super(context, desc);
		
		mName = desc.getString("name");
		
		// Both colours are optional; a missing key leaves that colour at the int default 0.
		if (desc.has("fillcolor")) {
			mFillColor = getColorForString(desc.getString("fillcolor"));
		}
		
		if (desc.has("bordercolor")) {
			mBorderColor = getColorForString(desc.getString("bordercolor"));
		}
		
		progress = 0.0f;
		transformer = null;
	}
	
	public void setProgress(float inProgress) {
		// Only a real change marks the view dirty, so repeated equal values cause no redraw.
		if (inProgress != progress) {
			progress = inProgress;
			setDirty();
		}
	}
	
	public void resetProgress() {
		if (transformer != null) {
			transformer.stopTransform();
			transformer = null;
		}
		progress = 0.0f;
		setDirty();
	}
	
	public void fillProgressInTime(float inTime) {
		progress = 0.0f;
		// Stopping the old transformer makes its shouldRemove return true, so only the new one
		// keeps advancing the bar.
		if (transformer != null) {
			transformer.stopTransform();
		}
		transformer = new GTProgressTransformer(this, inTime);
		getEngine().registerTransformer(transformer);
		
	}
	
	public void doDraw(Canvas c, boolean bAll) {
		int width = 0;
		if (isOnScreen()) {
				Paint paint = new Paint();
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(mBorderColor);
				Rect rect = new Rect(mX, mY, mX + mWidth, mY + mHeight);
				c.drawRect(rect, paint);
				
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(mFillColor);
				rect.inset(4, 4);
				width = rect.right - rect.left;
				// The compound assignment truncates back to int: an inner width of 92 at progress
				// 0.33 gives 30.
				width *= progress;
				rect.right = rect.left + width;
				// At zero progress the fill rectangle would be empty, so nothing is drawn.
				if (width != 0) {
					c.drawRect(rect, paint);
				}
				mDirty = false;
		}
	}
	
	private class GTProgressTransformer extends GTViewTransformer {

		private GTProgressBar mBar;
		
		private boolean bMoving = false;
		private float mSpeed = 0.0f;
		
		public boolean bReuse = false;
		
		public GTProgressTransformer(GTView inTargetView, float inMilliseconds) {
			super(inTargetView);
			
			mBar = ((GTProgressBar)inTargetView);
			
			// Speed is the fraction of the bar gained per millisecond; 2000 ms gives 0.0005.
			mSpeed = 1.0f / inMilliseconds;
			bMoving = true;
		}
		
		@Override
		public boolean doTransform(float elapsedSeconds) {
			
			boolean bMoved = false;
			
			// Elapsed time is truncated to whole milliseconds, so a tick under 1 ms adds no
			// progress.
			int milliseconds = (int)(1000f * elapsedSeconds);
			
			if (bMoving) {
				boolean bDone = false;
				float current = mBar.progress;
				if (mSpeed != 0f) {
					float nextProgress = current + (mSpeed * milliseconds);
					
					// Crossing 1 clamps to exactly 1 and zeroes the speed, e.g. 0.995 plus 16 ms
					// at 0.0005 would reach 1.003.
					if ((current <= 1f) && (nextProgress >= 1f))
					{
						mSpeed = 0f;
						mBar.setProgress(1f);
						bMoved = true;
						bDone = true;
					}
				} else {
					// 0f mSpeed means we're already stopped at the target; consider this done
					bDone = true;
				}
				
				if (bDone)
				{
					bMoving = false; // we're done.
					mBar.setProgress(1f); // just in case.
				} else {
					
					if (mSpeed != 0f)
					{
						mBar.setProgress(current + (mSpeed * milliseconds));
						bMoved = true;
					}
				}
			}
			return bMoved;
		}

		@Override
		public void stopTransform() {
			bMoving = false;
		}
		
		@Override
		public boolean shouldRemove() {
			// A finished or stopped transformer is removed unless bReuse is set.
			return !bReuse && !bMoving;
		}
	}

}
