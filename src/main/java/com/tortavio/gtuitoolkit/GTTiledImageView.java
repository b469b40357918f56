package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

public class GTTiledImageView extends GTView implements GTView.GTFrameAnimated {
  private static final String TAG         = "GTTiledImageView";
  private static final boolean D          = false;
	private Bitmap image;
	private int mColumns;
	private int mRows;
	private int mColumnWidth;
	private int mRowHeight;
	public int mShownTile;
	public int mFrames;
	
  /**
	 * Constructor for creating a view from a description stored in a JSON object
	 * @param context The context for this view.
   * @param desc This contains "x" and "y", the position of the view; "name", the view's name; "filename", the image asset.
   * In addition, "columns" must be set to the number of columns in the image grid, and "rows" must be set to the number of rows.
   */
	public GTTiledImageView(Context context, JSONObject desc)
    throws JSONException
  {
	  super(context, GTAssetManager.getInt(desc, "x"), GTAssetManager.getInt(desc, "y"), 0, 0);
	  mName = desc.getString("name");
		image = loadBitmap(desc.getString("filename"), true);
		mColumns = desc.getInt("columns");
		mRows = desc.getInt("rows");
		mFrames = mColumns * mRows;
		mColumnWidth = mWidth / mColumns;
		mRowHeight = mHeight / mRows;
		mWidth = mColumnWidth;
		mHeight = mRowHeight;	  
    mShownTile = 0;
  }
	
	/**
	 * Constructor for creating a view from its resource
	 * @param context The context for this view.
   * @param inX X coordinate of the view
   * @param inY Y coordinate of the view
	 * @param imageName Resource name of the image asset for GTAssetManager
	 * @param inColumns The number of columns in the tile grid
	 * @param inRows The number of rows in the tile grid
	 */
	public GTTiledImageView(Context context, int inX, int inY, String imageName, int inColumns, int inRows)
  {
    super(context, inX, inY, 0, 0);
    mName = imageName;
    image = loadBitmap(imageName, true);
    mFrames = inColumns * inRows;
    mColumns = inColumns;
    mRows = inRows;
    mColumnWidth = mWidth / inColumns;
    mRowHeight = mHeight / inRows;
    mWidth = mColumnWidth;
    mHeight = mRowHeight;
    mShownTile = 0;
  }

	public void setShownTile(int inTile)
	{
		if (inTile != mShownTile) {
			mShownTile = inTile;
			setDirty();
		}
	}
	
	public int getFrameCount() {
		return mFrames;
	}
	
	public void setFrame(int inFrame) {
		setShownTile(inFrame);
	}
	

    public void doDraw(Canvas c, boolean bAll)
    {
        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        Rect dst = new Rect(mX, mY, mX + mWidth, mY + mHeight);

        // Source rectangle of the shown tile within the image grid
        int row = mShownTile / mColumns;
        int col = mShownTile % mColumns;
        int left = col * mColumnWidth;
        int top = row * mRowHeight;
        int right = left + mWidth;
        int bottom = top + mHeight;
        Rect src = new Rect(left, top, right, bottom);

        c.drawBitmap(image, src, dst, paint);

        super.doDraw(c, bAll);
    }
}
