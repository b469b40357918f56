/*
 * Draws a two-state toggle from four bitmaps, picked by whether it is on and whether a touch is
 * currently held on it. A touch down marks it pressed. A touch up inside its bounds flips the
 * state, then calls the OnChanged hook, then the listener. Each down or up marks the view dirty so
 * the next draw shows the new bitmap. setOn changes the state without calling either the hook or
 * the listener.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class GTCheckbox extends GTBaseButton
{
	private static final boolean D = false;
	private static final String TAG = "GTCheckbox";

	private GTCheckboxListener listener = null;
	private boolean mOn = false;
	private Bitmap mOffBitmap;
	private Bitmap mOffPressedBitmap;
	private Bitmap mOnBitmap;
	private Bitmap mOnPressedBitmap;

	public interface GTCheckboxListener
	{
		public void OnValueChanged(boolean bValue);
	}

	public GTCheckbox(Context context, int inX, int inY)
	{
		super(context, inX, inY, 0, 0);

		mOffBitmap = loadBitmap("btn_check_off.png", true);
		mOnBitmap = loadBitmap("btn_check_on.png", true);
		mOffPressedBitmap = loadBitmap("btn_check_off_pressed.png", true);
		mOnPressedBitmap = loadBitmap("btn_check_on_pressed.png", true);
	}

	public GTCheckbox(Context context, JSONObject desc) throws JSONException
	{
		this(context, GTAssetManager.getInt(desc, "x"), GTAssetManager.getInt(desc, "y"));

		String name = desc.getString("name");
		if (name != null)
		{
			mName = name;
		}
	}

	public void setListener(GTCheckboxListener inListener)
	{
		listener = inListener;
	}

	public boolean isOn()
	{
		return mOn;
	}

	/**
	 * Marks dirty only on a real change, so setting the current value again causes no redraw.
	 */
	public void setOn(boolean inOn)
	{
		if (inOn != mOn)
		{
			mOn = inOn;
			setDirty();
		}
	}

	/**
	 * Always returns true and records this view as the event's handler, so it claims every touch
	 * it gets. Actions other than down and up leave the view clean.
	 */
	public boolean onTouch(GTTouchEvent event)
	{
		boolean bDirty = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			bPressed = true;
			bDirty = true;
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			// Needs an earlier down on this view, and the release must fall inside its bounds.
			// Releasing outside cancels the press without toggling.
			if (bPressed && contains(event.getX(), event.getY()))
			{
				mOn = !mOn;
				// The subclass hook runs before the external listener, and both see the new value.
				OnChanged(mOn);
				if (listener != null)
				{
					listener.OnValueChanged(mOn);
				}
			}
			bPressed = false;
			bDirty = true;
		}

		if (bDirty)
		{
			setDirty();
		}
		event.setHandler(this);
		return true;
	}

	@Override
	public void doDraw(Canvas c, boolean bAll)
	{
		if (this.isOnScreen())
		{
			Bitmap bitmap;
			// Pressed and on give four combinations, one bitmap each.
			if (bPressed)
			{
				if (mOn)
				{
					bitmap = mOnPressedBitmap;
				}
				else
				{
					bitmap = mOffPressedBitmap;
				}
			}
			else
			{
				if (mOn)
				{
					bitmap = mOnBitmap;
				}
				else
				{
					bitmap = mOffBitmap;
				}
			}

			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			paint.setAlpha(getAlpha());

			c.drawBitmap(bitmap, mX, mY, paint);
			// The base drawing runs after the bitmap, so it lands on top of it.
			super.doDraw(c, bAll);
		}
	}

	protected void OnChanged(boolean bOn)
	{
	}

	@Override
	protected boolean supportsIrregular()
	{
		return false;
	}

	protected Bitmap getBitmap()
	{
		return null;
	}
}
