package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides a button which toggles between two image states
 */
public class GTTwoStateButton extends GTBaseButton 
{
  private static final String TAG         = "GTTwoStateButton";
  private static final boolean D          = false;
  private Bitmap firstNormal;
  private Bitmap firstPressed;
  private Bitmap secondNormal;
  private Bitmap secondPressed;
  private int mState;
  
  // Two-state buttons have no single bitmap, so irregular hit testing is not supported.
  protected boolean supportsIrregular() { return false; }
  protected Bitmap getBitmap() { return null; }

  /**
   * Constructor for creating a GTTwoStateButton from a JSON object; this is commonly a GTTwoStateButton
   * property of a scene property.
   * @param context The context for this view.
   * @param desc values are name, x, y, first, second
   * @throws JSONException
   */
  public GTTwoStateButton(Context context, JSONObject desc)
    throws JSONException
  {
    super(context, GTAssetManager.getInt(desc, "x"), GTAssetManager.getInt(desc, "y"), 0, 0);
    mName = desc.getString("name");
    mState = 0;
    firstNormal = buildBitmap(desc.getJSONObject("first"));
    firstPressed = createPressedBitmap(firstNormal);
    secondNormal = buildBitmap(desc.getJSONObject("second"));
    secondPressed = createPressedBitmap(secondNormal);    
    mHeight = firstNormal.getHeight(); 
    mWidth = firstNormal.getWidth();
  }
  
  /***
   * Constructor for creating a two state button from asset names.
   * @param context The context for this view.
   * @param inX The x screen position of the button
   * @param inY The y screen position of the button
   * @param firstName The asset name of the button image for the first button state
   * @param secondName The asset name of the button image for the second button state
   */
  public GTTwoStateButton(Context context, int inX, int inY, String firstName, String secondName)
  {
    super(context, inX, inY, 0, 0);
    mName = firstName;
    mState = 0;
    firstNormal = loadBitmap(firstName, true);
    firstPressed = createPressedBitmap(firstNormal);
    secondNormal = loadBitmap(secondName, false);
    secondPressed = createPressedBitmap(secondNormal);    

  }

  /***
   * Alternate constructor for creating a two state button from existing bitmaps.
   * @param context The context for this view.
   * @param inX The x screen position of the button
   * @param inY The y screen position of the button
   * @param firstBitmap The first state's normal image
   * @param secondBitmap The second state's normal image.
   */
  public GTTwoStateButton(Context context, int inX, int inY, Bitmap firstBitmap, Bitmap secondBitmap)
  {
    super(context, inX, inY, 0, 0);
    mState = 0;
    firstNormal = firstBitmap;
    firstPressed = createPressedBitmap(firstNormal);
    secondNormal = secondBitmap;
    secondPressed = createPressedBitmap(secondNormal);
    mWidth = firstBitmap.getWidth();
    mHeight = firstBitmap.getHeight();
  }
  
  public boolean onTouch(GTTouchEvent event)
  {
    boolean bDirty = false;
    if (event.getAction() == GTTouchEvent.ACTION_DOWN) {
      bPressed = true;
      bDirty = true;
      // We can call this method so the derived class can implement any needed behavior.
      onPress();
    } else if (event.getAction() == GTTouchEvent.ACTION_UP) {
      if (bPressed) {
        if (contains(event.getX(), event.getY())) {
          // change the state
          if (mState == 1)
            mState = 0;
          else
            mState = 1;
          onRelease();
        } else {
          onReleaseOutside();
        }
      }
      bPressed = false;
      bDirty = true;
    }
    if (bDirty)
      setDirty();
    event.setHandler(this);
    return true;
  }

    public void doDraw(Canvas canvas, boolean bRedraw)
    {
      Bitmap bitmap;
      if (mState == 0) {
        if (bPressed) {
          bitmap = firstPressed;
        } else {
          bitmap = firstNormal;
        }
      } else {
        if (bPressed) {
          bitmap = secondPressed;
        } else {
          bitmap = secondNormal;
        }
      }

        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        canvas.drawBitmap(bitmap, mX, mY, paint);
 
        super.doDraw(canvas, bRedraw);
    }
 
  // Used to react to state changes; will be overridden in descendants to perform useful tasks.
  protected void onPress() {}
  protected void onRelease() {}
  protected void onReleaseOutside() {}}
