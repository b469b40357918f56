package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TextView class in android.widget is designed to perform an article-like text rendering. 
 * It has a ton of intricate features for spannable text, format, and input. As a result, it is a little heavy-weight. 
 * 
 * To render readable text quickly, the Layout class hierarchy was created. They can render a string for you quickly 
 * and in a readable manner.
 */
public class GTTextBox extends GTView
{
  private static final String TAG         = "GTTextBox";
  private static final boolean D          = false;
  private int mRightX;
  private int mCenterX;
	private String mText;
	public static final Paint.Align ALIGN_LEFT = Paint.Align.LEFT;
	public static final Paint.Align ALIGN_CENTER = Paint.Align.CENTER;
	public static final Paint.Align ALIGN_RIGHT = Paint.Align.RIGHT;
	private Paint.Align mAlignment = ALIGN_LEFT; // also for an align value that is none of the three
	private int mSize;
	private int mColor;
	private boolean mBold;

	//	Get: name, x, y, width, height, text, fontSize, color, bold, align
	public GTTextBox(Context context, JSONObject desc) throws JSONException {
		super(context, GTAssetManager.getInt(desc, "x"), GTAssetManager.getInt(desc, "y"), 
		      GTAssetManager.getInt(desc, "width"), GTAssetManager.getInt(desc, "height"));
    // A missing name, color, bold or align key throws JSONException; an unknown align value keeps
    // the left default.
    mName = desc.getString("name");
		mText = getString(desc, "text");
    mSize = GTAssetManager.getInt(desc, "fontSize");
    mColor = getColorForString(desc.getString("color"));
    mBold = desc.getBoolean("bold");
    String s = desc.getString("align");
    if (s != null) {
      if (s.equals("center")) {
        mAlignment = GTTextBox.ALIGN_CENTER;
      } else if (s.equals("left")) {
        mAlignment = GTTextBox.ALIGN_LEFT;
      } else if (s.equals("right")) {
        mAlignment = GTTextBox.ALIGN_RIGHT;
      }
    } else {
      mAlignment = GTTextBox.ALIGN_LEFT;
    }
	}

	public GTTextBox(Context context, int inX, int inY, int inWidth, int inHeight, String inText, int inSize, int inColor, boolean inBold) {
		super(context, inX, inY, inWidth, inHeight);
		mText = inText;
		mSize = inSize;
		mColor = inColor;
		mBold = inBold;
		mAlignment = GTTextBox.ALIGN_LEFT;
		// This form has no separate name, so the text is used as the name.
		mName = inText;
	}
	
	public void setAlignment(Paint.Align inAlignment)
	{
		// Only a real change marks the box dirty.
		if (inAlignment != mAlignment) {
			mAlignment = inAlignment;
			setDirty();
		}
	}

	public void doDraw(Canvas c, boolean bAll){
        if (isOnScreen()) {
            TextPaint textPaint = new TextPaint();
    		textPaint.setColor(mColor);
    		textPaint.setTextSize(mSize);
    		textPaint.setStyle(Paint.Style.FILL);
    		textPaint.setAntiAlias(true);
    		textPaint.setTextAlign(mAlignment);
    		textPaint.setTypeface(mBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    		
    		// x is the anchor for the paint's alignment. For a box at 100 with width 200, left
    		// starts at 100, center is around 200, and right ends at 300.
    		int x = mX;
    		if (mAlignment == Paint.Align.CENTER)
    			x = mX + mWidth / 2;
    		else if (mAlignment == Paint.Align.RIGHT)
    			x = mX + mWidth;
                 
            // save and restore keep the clip and translation out of later drawing on this canvas.
            c.save();
            c.clipRect(getRect());
            c.translate(x, mY);
            // The layout wraps at mWidth and uses ALIGN_NORMAL so each line starts at the anchor.
            // The paint's alignment then places the line around it.
            StaticLayout sl = new StaticLayout(mText, textPaint, mWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            sl.draw(c);
            c.restore();
        }
	}
	
}
