/*
 * Holds one touch sample: its position, action code and pointer id, the Android MotionEvent it
 * came from, and an optional ITouchArea handler. Both value-taking constructors go through set.
 * Because set also clears the handler, a handler must be attached with setHandler after each set.
 * getString turns the action code into its constant's name.
 */
package com.tortavio.gtuitoolkit;

import android.view.MotionEvent;

public class GTTouchEvent 
{
  private static final String TAG         = "GTTouchEvent";
  private static final boolean D          = false;
  /**
   * These codes equal the same-named MotionEvent action constants, 0 through 4.
   */
  public static final int ACTION_DOWN = 0;
  public static final int ACTION_UP = 1;
  public static final int ACTION_MOVE = 2;
  public static final int ACTION_CANCEL = 3;
  public static final int ACTION_OUTSIDE = 4;
  
  private ITouchArea mHandler;
  
  protected MotionEvent mMotionEvent;
  
  /** The X coordinate of this event */
  public float mX;
  /** The Y coordinate of this event */
  public float mY;
  
  /** The type of action of this event, one of the ACTION_ constants. */
  protected int mAction;
  protected int mPointerID;
  
  public GTTouchEvent() {}
  
  /**
   * Copies the fields but shares the same MotionEvent reference; the source's handler is not
   * carried over.
   */
  public GTTouchEvent(GTTouchEvent in)
  {
      set(in.mX, in.mY, in.mAction, in.mPointerID, in.mMotionEvent);
  }
  
  public GTTouchEvent(float pX, float pY, int pAction, int pPointerID, MotionEvent pMotionEvent)
  {
      set(pX, pY, pAction, pPointerID, pMotionEvent);
  }
  
  public void set(float pX, float pY, int pAction, int pPointerID, MotionEvent pMotionEvent)
  {
    mX = pX;
    mY = pY;
    mAction = pAction;
    mPointerID = pPointerID;
    mMotionEvent = pMotionEvent;
    // Reusing an event drops any handler left from the previous sample.
    mHandler = null;
  }
  
  public int getAction() { return mAction; }

  public String getString()
  {
      String actionString = null;
      switch(mAction) {
      case ACTION_DOWN:
          actionString = "ACTION_DOWN";
          break;
      case ACTION_UP:
          actionString = "ACTION_UP";
          break;
      case ACTION_MOVE:
          actionString = "ACTION_MOVE";
          break;
      case ACTION_CANCEL:
          actionString = "ACTION_CANCEL";
          break;
      case ACTION_OUTSIDE:
          actionString = "ACTION_OUTSIDE";
          break;
      // Any other code, such as 5, leaves the result null.
      default:
          break;
      }
      return actionString;
  }

  public float getX() { return mX; }
  
  public float getY() { return mY; }
  
  public int getPointerID(){ return mPointerID;}

  public void setHandler(ITouchArea in) { mHandler = in; }
  public ITouchArea getHandler() { return mHandler; }

}
