/*
 * Draws one line of text with a chosen size, color, boldness and alignment, built either from
 * explicit arguments or from a JSON description. A width or height of -1 marks that dimension to
 * be measured from the text's bounds. measure() runs again whenever the text, size or boldness
 * changes, so the marked dimensions keep tracking the text. Color and alignment changes only mark
 * the view dirty. doDraw builds a fresh Paint on every call and shifts the x anchor to match the
 * alignment.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import org.json.JSONException;
import org.json.JSONObject;

public class GTLabel extends GTView {
	
	private static final String TAG = "GTLabel";
	private static final boolean D = false;

	public static final Paint.Align ALIGN_LEFT = Paint.Align.LEFT;
	public static final Paint.Align ALIGN_CENTER = Paint.Align.CENTER;
	public static final Paint.Align ALIGN_RIGHT = Paint.Align.RIGHT;
	private String mText;
	private int mSize;
	private int mColor;
	private boolean mBold;
	private Paint.Align mAlignment = ALIGN_LEFT; // also for an align value that is none of the three
	private boolean bMeasureW = false;
	private boolean bMeasureH = false;
	private int mCenterX;
	private int mRightX;
	
	public GTLabel(Context context, int inX, int inY, int inWidth, int inHeight, String inText, int inSize, int inColor, boolean inBold) {
		super(context, inX, inY, inWidth, inHeight);
		
		mText = inText;
		mSize = inSize;
		mColor = inColor;
		mBold = inBold;
		mAlignment = ALIGN_LEFT;
		
		//If the width or height is -1, measure it on load
		//from the text, size and boldness
		if (inWidth == -1 || inHeight == -1) {
			// These flags persist, so later setters remeasure only the dimensions that were marked
			// here.
			bMeasureW = mWidth == -1;
			bMeasureH = mHeight == -1;
			measure();			
		}
		
		mName =  inText;
	}
	
	public GTLabel(Context context, JSONObject desc) throws JSONException {

		super(context, desc);

		mText = getString(desc, "text");
		
		mSize = GTAssetManager.getInt(desc, "fontSize");

		mColor = getColorForString(desc.getString("color"));

		mBold = desc.getBoolean("bold");
		
		String align = desc.getString("align");
		// An align value other than the three listed keeps the field's ALIGN_LEFT default.
		if (align != null) {
			if (align.equals("center")) {
				mAlignment = ALIGN_CENTER;
			} else if (align.equals("left")) {
				mAlignment = ALIGN_LEFT;
			} else if (align.equals("right")) {
				mAlignment = ALIGN_RIGHT;
			}
		} else {
			mAlignment = ALIGN_LEFT;
		}
		
		//If the width or height is -1, measure it on load
		//from the text, size and boldness
		if (mWidth == -1 || mHeight == -1) {
			bMeasureW = mWidth == -1;
			bMeasureH = mHeight == -1;
			measure();			
		}
		
		mName = desc.getString("name");

	}
	
	
	/**
	 * getTextBounds gives the tight pixel bounds of the glyphs at the current size and typeface.
	 * Only the flagged dimensions are overwritten, so explicit sizes survive.
	 */
	private void measure() {
		Paint paint = new Paint();
		paint.setTextSize(mSize);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		if (mBold) 
			paint.setTypeface(Typeface.DEFAULT_BOLD);
		else
			paint.setTypeface(Typeface.DEFAULT);
			
		Rect bounds = new Rect();
		paint.getTextBounds(mText, 0, mText.length(), bounds);
		
		if (bMeasureW) {
			mWidth = bounds.width();
		}
		
		if (bMeasureH) {
			mHeight = bounds.height();
		}	
	}
	
	
	public void setText(String inText) {
		// Strings are compared by reference, so an equal string held in a different object still
		// triggers a remeasure and redraw.
		if (inText != mText) {
			mText = inText;
			measure();
			setDirty();
		}
	}
	
	
	public void setSize(int inSize) {
		// Remeasuring here updates mWidth right away, and GTLabelGroup's shrink loop depends on
		// that when it steps the size down.
		if (inSize != mSize) {
			mSize = inSize;
			measure();
			setDirty();
		}
	}
	
	public int getSize() {
		return this.mSize;
	}
	
	
	public void setColor(int inColor) {
		// Color does not affect text bounds, so no remeasure is needed.
		if (inColor != mColor) {
			mColor = inColor;
			setDirty();
		}
	}
	
	
	public void setBold(boolean inBold) {
		if (inBold != mBold) {
			mBold = inBold;
			measure();
			setDirty();
		}
	}
	
	
	public void setAlignment(Paint.Align inAlignment) {
		if (inAlignment != mAlignment) {
			mAlignment = inAlignment;
			setDirty();
		}
	}
	

	@Override
	public void doDraw(Canvas c, boolean bAll) {
		
		if (isOnScreen()) {
			Paint paint = new Paint();
			paint.setColor(mColor);
			paint.setTextSize(mSize);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			paint.setAlpha(getAlpha());
			paint.setTextAlign(mAlignment);
			if (mBold) 
				paint.setTypeface(Typeface.DEFAULT_BOLD);
			else
				paint.setTypeface(Typeface.DEFAULT);
				
			// Paint's text alignment anchors drawText at x. With mX 10 and mWidth 100, center
			// gives x 60 and right gives x 110.
			int x = mX;
			//If the alignment is center, shift x
			//so the text is centered
			if (mAlignment == Paint.Align.CENTER)
				x = mX + mWidth / 2;
			else if (mAlignment == Paint.Align.RIGHT)
				x = mX + mWidth;
			
			// Canvas.drawText treats y as the text baseline, so mY is the baseline, not the top
			// edge.
			c.drawText(mText, x, mY, paint);
		
			super.doDraw(c, bAll);
		}

	}


	public String getText() {
		return mText;
	}
	
}
