/*
 * Builds a button from a JSON description with a "bitmaps" array, keeping a normal bitmap and a
 * pressed bitmap for each entry, and draws the entry chosen by mShownIndex. onTouch sets bPressed
 * on ACTION_DOWN and clears it on ACTION_UP, calls the optional ButtonListener and marks the view
 * dirty, so the next doDraw picks the matching bitmap. supportsIrregular returns false, so
 * setIrregular has no effect and hit tests always use the plain rectangle.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GTArrayButton extends GTBaseButton 
{	
	private static final String TAG = "GTArrayButton";
	private static final boolean D = false;
	
	/**
	 * Each JSON entry yields normals[i], and presseds[i] is derived from it, so both arrays have
	 * the same length and the same indexing.
	 */
	private Bitmap[] normals;
	private Bitmap[] presseds;
	
	private ButtonListener listener = null;
	
	/**
	 * Must stay below the bitmap count, because doDraw indexes both arrays with it without a
	 * check.
	 */
	public int mShownIndex; //this is the bitmap to draw

	@Override
	protected Bitmap getBitmap() {
		return null;
	}
	
	public GTArrayButton(Context context, JSONObject desc) throws JSONException {
		super(context, GTAssetManager.getInt(desc, "x"), GTAssetManager.getInt(desc, "y"), 0, 0);
		mName = desc.getString("name");
		mShownIndex = 0;
		
		JSONArray bitmaps = desc.getJSONArray("bitmaps");
		if (bitmaps != null) {
			normals = new Bitmap[bitmaps.length()];
			presseds = new Bitmap[bitmaps.length()];
			
			for (int i=0; i<bitmaps.length(); i++) {
				JSONObject bitmap = bitmaps.getJSONObject(i);
				normals[i] = buildBitmap(bitmap);
				presseds[i] = createPressedBitmap(normals[i]);
			}
			// The button's size comes from the first bitmap only, so an empty "bitmaps" array
			// throws here.
			mWidth = normals[0].getWidth();
			mHeight = normals[0].getHeight();
		}
	}
	
	public void setShownIndex(int inIndex) {
		// Setting the same index again does not mark the view dirty.
		if (inIndex != this.mShownIndex) {
			this.mShownIndex = inIndex;
			setDirty(); //needs to be redrawn!
		}
	}
	
	@Override
	public void cancelPress() {
		//interrupt the button's bPressed state (the event dispatcher has taken control)
		bPressed = false;
		
	}
	
	@Override
	protected boolean supportsIrregular() {
		return false; //you cannot create irregular buttons out of a sprite sheet view like this one!
	}

	@Override
	public boolean onTouch(GTTouchEvent event) {
		boolean bDirty = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			bPressed = true;
			bDirty = true;
			onPress();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// An up with no matching press, for example after cancelPress, fires no callback but
			// still clears the state and redraws.
			if (bPressed) {
				// Inside or outside is decided by the up coordinates, so dragging off the button
				// and releasing calls onReleaseOutside.
				if (contains(event.getX(), event.getY())) onRelease();
				else onReleaseOutside();
			}
			bPressed = false;
			bDirty = true;
		}
		if (bDirty) setDirty();
		// Every event is claimed and reported as handled, including actions other than down and
		// up, which change no state.
		event.setHandler(this);
		return true;
	}
	
	@Override
	public void doDraw(Canvas c, boolean bAll) {
		if (isOnScreen()) {
			Bitmap bitmap = bPressed ? presseds[mShownIndex] : normals[mShownIndex];
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			c.drawBitmap(bitmap, mX, mY, paint);
			super.doDraw(c, bAll);
		}
	}

	protected void onPress() {
		if (listener != null) listener.OnPress();
	}
	
	protected void onRelease() {
		if (listener != null) listener.OnRelease();
	}
	
	protected void onReleaseOutside() {
		if (listener != null) listener.OnReleaseOutside();
	}
	
	public void setListener(ButtonListener listener) {
		this.listener = listener;
	}
	
	public interface ButtonListener {
		public void OnPress();
		public void OnRelease();
		public void OnReleaseOutside();
	}
}
