/*
 * Shows one frame from an array of bitmaps at the view's position. It implements GTFrameAnimated,
 * so a caller can read the frame count and pick frames by index. Frames come either from a given
 * Bitmap array or from JSON entries that name a file and may add a rotation. The view takes its
 * size from the first frame and redraws only when the shown index changes.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GTArrayImageView extends GTView implements GTView.GTFrameAnimated {
	
	public int mShownIndex; //this is the bitmap to draw
	public int mFrames;
	private Bitmap[] images;
	
	private static final String TAG = "GTArrayImageView";
	private static final boolean D = false;
	
	public GTArrayImageView(Context context, int inX, int inY, Bitmap[] inImages) {
		super(context, inX, inY, 0, 0);
		mName = TAG;
		images = inImages;
		// The array is stored as given, and the size comes from element 0, so an empty array
		// throws.
		mFrames = inImages.length;
		mWidth = inImages[0].getWidth();
		mHeight = inImages[0].getHeight();
		
		mShownIndex = 0;
	}
	
	public GTArrayImageView(Context context, JSONObject desc) throws JSONException {
		super(context, GTAssetManager.getInt(desc, "x"), GTAssetManager.getInt(desc, "y"), 0, 0);
		mName = desc.getString("name");
		
		JSONArray bitmaps = desc.getJSONArray("bitmaps");
		if (bitmaps != null) {
			images = new Bitmap[bitmaps.length()];
			
			for (int i=0; i<bitmaps.length(); i++) {
				JSONObject bitmap = bitmaps.getJSONObject(i);
				Bitmap image = loadBitmap(bitmap.getString("filename"), false);
				// "rotate" is optional; the image's own width and height are passed along with the
				// angle.
				if (bitmap.has("rotate")) {
					int rotation = bitmap.getInt("rotate");
					image = rotateBitmap(image, rotation, image.getWidth(), image.getHeight());
				}
				images[i] = image;
			}
			mFrames = images.length;
			// The size is read after rotation, so a rotated first frame sets the view's bounds.
			mWidth = images[0].getWidth();
			mHeight = images[0].getHeight();
		}
		
		
		
		mShownIndex = 0;
	}
	

	public void setShownIndex(int inIndex) {
		if (inIndex != this.mShownIndex) {
			this.mShownIndex = inIndex;
			setDirty(); //needs to be redrawn!
		}
	}
	
	@Override
	public int getFrameCount() {
		return mFrames;
	}
	
	@Override
	public void setFrame(int inFrame) {
		// Routed through setShownIndex, so asking for the current frame again causes no redraw.
		setShownIndex(inFrame);
	}
	
	@Override
	public void doDraw(Canvas c, boolean bAll) {
		if (isOnScreen()) {
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			// mShownIndex is used without a bounds check, so frames set through setFrame must be
			// below mFrames.
			c.drawBitmap(images[mShownIndex], mX, mY, paint);
			
			super.doDraw(c, bAll);
		}
	}

	

}
