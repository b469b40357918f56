/*
 * Acts as the root view of the toolkit: it owns a SurfaceView, turns its touch input into pooled
 * GTTouchEvents and runs a background UpdateThread that animates and draws. Each touch goes first
 * to the handler that captured its pointer ID, then to the current popup's area or, with no popup,
 * to the topmost child that contains the point. The update thread sleeps until it is unpaused,
 * focused, has a surface and a non-zero size, then advances registered transformers by elapsed
 * time, redraws children and the popup overlay into an off-screen bitmap and copies it to the
 * surface. State shared across threads is guarded by separate locks: the engine for the pending
 * dirty flag, mTransformerList for animations, mPopupContainer for the popup, and the thread
 * itself for surface and pause state. The constructor starts the thread, surface callbacks and
 * pause/resume drive it, and cleanup() stops it.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class GTUIEngine extends GTView implements SurfaceHolder.Callback {
	private static final String TAG = "GTUIEngine";
	private static final boolean D = false;
	/**
	 * Static with one permit, so across every engine instance only one UpdateThread runs its loop
	 * at a time; another waits in acquire() until the first exits.
	 */
	private static final Semaphore sEglSemaphore = new Semaphore(1);
	private SurfaceHolder mSurfaceHolder = null;
	private ArrayList<GTViewTransformer> mTransformerList;
	private ArrayList<GTViewTransformer> mRemovedTransformerList;
	private TouchEventPool mTouchEventPool;
	private UpdateThread mUpdateThread;
	private boolean mPendingDirty;
	private boolean bRenderContinuously = false;
	private boolean bTouchesDisabled = false;
	public boolean bShowFrameRate = false;
	public SurfaceView surfaceView;
	/**
	 * Indexed by pointer ID; a slot holds the handler that claimed that pointer, so its later
	 * MOVE/UP/CANCEL events go straight to it.
	 */
	private TouchHandler[] touchHandlers;
	private GTPopup mPopup;
	private GTView mPopupContainer;
	/**
	 * Set when a popup goes away or a surface is created, forcing the next draw to clear and
	 * repaint everything so no stale overlay stays on screen.
	 */
	private boolean mPopupRemoved;
	/**
	 * A concurrent queue because presentPopup() may be called from any thread while the update
	 * thread polls it.
	 */
	private Queue<GTPopup> mPopupQueue;
	private GTLabel frameRateLabel;
	private GTAssetManager mAssetManager;
	/**
	 * Sized to the engine resolution; every frame is drawn here first and then copied to the
	 * surface at (0,0).
	 */
	private Bitmap mOffScreenBitmap;
	private Canvas mOffScreenCanvas;
	public interface IEngineOwner {
		public GTUIEngine getEngine();
	}
	
	/**
	 * Reuses GTTouchEvent objects: obtain() pops a spare or allocates one, and recycle() returns
	 * it. Its only callers are in fireTouchEvent.
	 */
	private class TouchEventPool {
		private final Stack<GTTouchEvent> mAvailable = new Stack<GTTouchEvent>();

		public TouchEventPool() {
		}

	    public GTTouchEvent obtain() {
	        return (mAvailable.size() > 0) ? mAvailable.pop() : new GTTouchEvent();
	    }
	    
		public void recycle(GTTouchEvent event) {
			mAvailable.push(event);
		}
	}
	
	/**
	 * Records the handler a touch event carried when the pointer was claimed, and writes it back
	 * into each later event for that pointer.
	 */
	private class TouchHandler {
		public ITouchArea mOrigHandler;
		
		public TouchHandler(GTTouchEvent event) {
			mOrigHandler = event.getHandler();
		}
		
		public ITouchArea getHandler() {
			return mOrigHandler;
		}
		
		public void modifyTouchEvent(GTTouchEvent event) {
			event.setHandler(mOrigHandler);
		}
	}
	
	public GTUIEngine(Context context, GTAssetManager assetMgr, int inXResolution, int inYResolution) {
		super(context, 0, 0, inXResolution, inYResolution);
		
		mAssetManager = assetMgr;
		mPopupContainer = new GTView(mContext, 0, 0, inXResolution, inYResolution) {
			// Fills the whole canvas with black at alpha 128 of 255, dimming everything already
			// drawn, then draws the popup on top.
			public void doDraw(Canvas c, boolean bAll) {
				Paint paint = new Paint();
				paint.setColor(Color.BLACK);
				paint.setAlpha(128);
				
				c.drawPaint(paint);
				super.doDraw(c, bAll);
			}
		};
		mPopupContainer.m_Parent = this;
		touchHandlers = new TouchHandler[256];
		mTransformerList = new ArrayList<GTViewTransformer>();
		mRemovedTransformerList = new ArrayList<GTViewTransformer>();
		mTouchEventPool = new TouchEventPool();
		mPopupQueue = new ConcurrentLinkedQueue<GTPopup>();
		mOffScreenBitmap = Bitmap.createBitmap(inXResolution, inYResolution, Bitmap.Config.ARGB_8888);
		mAssetManager.trackBitmap(mOffScreenBitmap);
		mOffScreenCanvas = new Canvas(mOffScreenBitmap);
		mUpdateThread = new UpdateThread();
		mUpdateThread.start();
		surfaceView = new SurfaceView(context) {
			@Override
			public boolean onTouchEvent(MotionEvent pMotionEvent) {
				boolean bResult = false;
				
				if (bTouchesDisabled) return true;
				
				// Pointer-down and pointer-up are passed on as plain DOWN and UP for just the
				// changed pointer, so receivers treat each finger the same way; any other action
				// code throws.
				int pAction = pMotionEvent.getAction() & MotionEvent.ACTION_MASK;
				switch (pAction) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					bResult = handleTouchAction(pAction, pMotionEvent);
					break;
				case MotionEvent.ACTION_DOWN:
					bResult = handleTouchAction(pAction, pMotionEvent);
					break;
				case MotionEvent.ACTION_UP:
					bResult = handleTouchAction(pAction, pMotionEvent);
					break;
				case MotionEvent.ACTION_MOVE:
					bResult = handleTouchMove(pMotionEvent);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					bResult = handlePointerAction(MotionEvent.ACTION_DOWN, pMotionEvent);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					bResult = handlePointerAction(MotionEvent.ACTION_UP, pMotionEvent);
					break;
				default:
					throw new IllegalArgumentException("Invalid Action detected: " + pAction);
				}
				return bResult;
			}
			
		    private void dumpEvent(MotionEvent event) {
		    	String[] names = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE",
		    	"POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
		    	StringBuilder sb = new StringBuilder();
		    	int action = event.getAction();
		    	int actionCode = action & MotionEvent.ACTION_MASK;
		    	// The action code indexes the names array directly, e.g. ACTION_POINTER_DOWN (5)
		    	// gives "POINTER_DOWN".
		    	sb.append("event ACTION_" ).append(names[actionCode]);
		    	if (actionCode == MotionEvent.ACTION_POINTER_DOWN
		    	|| actionCode == MotionEvent.ACTION_POINTER_UP) {
		    		sb.append("(pid " ).append(
		    		action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
		    		sb.append(")" );
		    	}
		    	sb.append("[" );
		    	for (int i = 0; i < event.getPointerCount(); i++) {
		    		sb.append("#" ).append(i);
		    		sb.append("(pid " ).append(event.getPointerId(i));
		    		sb.append(")=" ).append((int) event.getX(i));
		    		sb.append("," ).append((int) event.getY(i));
		    		if (i + 1 < event.getPointerCount())
		    		sb.append(";" );
		    	}
		    	sb.append("]" );
		    	log("Touch", sb.toString());
		    }
			
			private int getPointerIndex(final MotionEvent pMotionEvent) {
				// Pulls the changed pointer's index out of the action bits, e.g. action 0x0105
				// gives (0x0105 & 0xff00) >> 8 = 1.
				return (pMotionEvent.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			}
			
			private boolean handleTouchMove(MotionEvent pMotionEvent) {
				final int pointerCount = pMotionEvent.getPointerCount();
				boolean bResult = false;
				
				// One event is fired per active pointer; the result is true if any of them was
				// consumed.
				for(int i = 0; i < pointerCount; i++) {
					final int pointerID = pMotionEvent.getPointerId(i);
					
					boolean bLocalResult = fireTouchEvent(pMotionEvent.getX(i), pMotionEvent.getY(i), MotionEvent.ACTION_MOVE, pointerID, pMotionEvent);
					bResult = bResult || bLocalResult;
				}
				return bResult;
			}
			
			private boolean handleTouchAction(int pAction, MotionEvent pMotionEvent) {
				final int pointerCount = pMotionEvent.getPointerCount();
				boolean bResult = false;
				
				for(int i = 0; i < pointerCount; i++) {
					final int pointerID = pMotionEvent.getPointerId(i);
					
					boolean bLocalResult = fireTouchEvent(pMotionEvent.getX(i), pMotionEvent.getY(i), pAction, pointerID, pMotionEvent);
					bResult = bResult || bLocalResult;
				}
				return bResult;
			}
			
			private boolean handlePointerAction(int pAction, MotionEvent pMotionEvent) {
				int pointerID = pMotionEvent.getPointerId(getPointerIndex(pMotionEvent));
				
				final int pointerCount = pMotionEvent.getPointerCount();
				float x = 0.0f;
				float y = 0.0f;
				
				// Looks the pointer up by ID to get its coordinates; if none matches, (0, 0) is
				// sent.
				for(int i = 0; i < pointerCount; i++) {
					int id = pMotionEvent.getPointerId(i);
					if(id == pointerID) {
						x = pMotionEvent.getX(i);
						y = pMotionEvent.getY(i);
						break;
					}
				}

				return fireTouchEvent(x, y, pAction, pointerID, pMotionEvent);
			}

			
			protected boolean fireTouchEvent(float pX, float pY, int pAction, int pointerID, MotionEvent event) {
				GTTouchEvent newEvent = mTouchEventPool.obtain();
				newEvent.set(pX, pY, pAction, pointerID, MotionEvent.obtain(event));
				// The pooled event is recycled as soon as dispatch returns, so receivers must not
				// keep a reference to it.
				boolean bResult = onTouchEvent(newEvent);
				mTouchEventPool.recycle(newEvent);
				return bResult;
			}
			
			private boolean onTouchEvent(GTTouchEvent touchEvent) {
				boolean bReturn = false;
				
				if (bTouchesDisabled) return true;
				
				// Check for existing touch handlers
				int p = touchEvent.getPointerID();
				// A captured handler gets first chance at every non-DOWN event; on UP or CANCEL
				// its slot is cleared before the call, ending the capture. If it returns false,
				// the event falls through to hit-testing below.
				if (touchEvent.getAction() != MotionEvent.ACTION_DOWN) {
					TouchHandler touchHandler = touchHandlers[p];
					if (touchHandler != null) {
						ITouchArea handler = touchHandler.getHandler();
						if (handler != null) {
							touchHandler.modifyTouchEvent(touchEvent);
							if((touchEvent.getAction() == MotionEvent.ACTION_UP) || (touchEvent.getAction() == MotionEvent.ACTION_CANCEL)) {
								touchHandlers[p] = null;
							}
							boolean bResult = handler.onTouch(touchEvent);
							if (bResult) return true;
						}
					}
				}

				// If no touch handlers exist, try to find one...
				if (mPopup != null) {
					float touchX = touchEvent.getX();
					float touchY = touchEvent.getY();
					
					Rect popupRect = mPopup.getRect();

					if (popupRect.contains((int)touchX, (int)touchY)) {
						boolean bResult = mPopupContainer.onTouch(touchEvent);
						if (bResult) {
							bReturn = true;
							touchHandlers[p] = new TouchHandler(touchEvent);
						}
					}
				}
				else {
					// Walks children from last to first, so the last added, drawn on top, is tried
					// first; the loop stops at the first child that consumes the event.
					for (int i = children.size() - 1; i >= 0; --i) {
						GTView child = children.get(i);
						float touchX = touchEvent.getX();
						float touchY = touchEvent.getY();
						Rect childRect = child.getRect();

						if (childRect.contains((int)touchX, (int)touchY)) {
							boolean bResult = child.onTouch(touchEvent);
							if (bResult) {
								bReturn = true;
								if (touchEvent.getHandler() != null) {
									// The child supplied a handler; route
									// this pointer's later events to it
									touchHandlers[p] = new TouchHandler(touchEvent);
									break;
								}
								else {
									// Consumed without a handler, so later events for this pointer
									// are hit-tested again.
									touchHandlers[p] = null;
									break;
								}
							}
						}
					}
				}
				// An unconsumed event drops any capture for this pointer.
				if (!bReturn) {
					touchHandlers[p] = null;
				}
				
				return bReturn;
			}
		};
		surfaceView.getHolder().addCallback(this);		
	}
	
	public void pause() {
		mUpdateThread.onPause();
	}
	
	public void resume() {
		mUpdateThread.onResume();
	}

	public void cleanup() {
		// Blocks until the update thread has left its loop; the surface and canvas are cleared
		// only after that.
		mUpdateThread.requestExitAndWait();
		mSurfaceHolder = null;
		mOffScreenCanvas = null;
	}
	
	private void log(String s) {
	}
	
	private void log(String TAG, String s) {
	}
	
	
	protected void setDirty() {
		// Will not set the dirty flag directly b/c UpdateThread is accessing it.
		synchronized (this) {
			mPendingDirty = true;
		}
	}
	
	public void removeAnimationsForView(GTView view) {
		synchronized (mTransformerList) {
			for (int i = 0; i < mTransformerList.size(); ++i) {
				GTViewTransformer trans = mTransformerList.get(i);
				// Only stops matching transformers; the update loop removes each one whose
				// shouldRemove() then returns true.
				if (trans.mTargetView == view) {
					trans.stopTransform();
				}
			}
		}
	}
	
	public void registerTransformer(GTViewTransformer inTransformer) {
		synchronized (mTransformerList) {
			mTransformerList.add(inTransformer);
		}
	}
	
	public void unregisterTransformer(GTViewTransformer inTransformer) {
		synchronized (mTransformerList) {
			mTransformerList.remove(inTransformer);
		}
	}
	
	public void presentPopup(GTPopup pop) {
		mPopupQueue.offer(pop);
	}
	
	public void dismissPopup(GTPopup pop) {
		// Only the popup currently shown can be dismissed; a queued one is ignored. The owner is
		// told before the container is cleared.
		if (pop == mPopup) {
			if (pop.owner != null) {
				pop.owner.onPopupDismissed(pop);
			}
			synchronized (mPopupContainer) { // the update thread may be presenting or drawing it
				mPopupContainer.removeChildren();
				mPopup = null;
				mPopupRemoved = true;
			}
			// Marks a redraw so the dimmed overlay is painted over on the next frame.
			setDirty();
		}
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mUpdateThread.onWindowResize(width, height);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		// The format is set and a redraw is requested before the thread is allowed to run, so the
		// first pass draws a frame.
		mSurfaceHolder.setFormat(PixelFormat.RGBA_8888);
		setDirty();
		mUpdateThread.surfaceCreated();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mUpdateThread.surfaceDestroyed();
	}

	public class UpdateThread extends Thread {
		/**
		 * Start of the last pass; the difference to the current time drives animation steps and
		 * the frame-rate figure.
		 */
		private long lastUpdateTime = System.currentTimeMillis();
		private boolean mDone;
		private boolean mPaused;
		private boolean mHasFocus;
		private boolean mHasSurface;
		private boolean mContextLost;
		private int mWidth;
		private int mHeight;
		private boolean mSizeChanged;

		public UpdateThread() {
			super();
			mDone = false;
			mHasFocus = true;
			mWidth = 0;
			mHeight = 0;
			setName("UpdateThread");
		}

		public void run() {
			try {
				sEglSemaphore.acquire();
				guardedRun();
			} catch (InterruptedException e) {
			} finally {
				sEglSemaphore.release();
			}
		}

		public void requestExitAndWait() {
			// don't call this from UpdateThread thread or it is a guaranteed
			// deadlock!
			synchronized (this) {
				mDone = true;
				notify();
			}
			try {
				join();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}

		private boolean needToWait() {
			// The loop waits while any blocking condition holds, except when exit has been
			// requested, so requestExitAndWait() can wake it.
			return (mPaused || !mHasFocus || !mHasSurface || mContextLost) && (!mDone);
		}

		/** Call when the surface has been created; lets the update loop run. */
		public void surfaceCreated() {
			synchronized (this) {
				mHasSurface = true;
				// A fresh surface must be fully repainted, hence the popup-removed flag that
				// forces a full draw.
				mContextLost = false;
				mPopupRemoved = true;
				notify();
			}
		}

		/** Call when the surface has been destroyed; halts the update loop. */
		public void surfaceDestroyed() {
			synchronized (this) {
				mHasSurface = false;
				notify();
			}
		}

		/** Call to pause the update loop. */
		public void onPause() {
			synchronized (this) {
				mPaused = true;
			}
		}

		/** Call to resume the update loop. */
		public void onResume() {
			synchronized (this) {
				mPaused = false;
				notify();
			}
		}

		/** Call when the window focus changes. */
		public void onWindowFocusChanged(boolean hasFocus) {
			synchronized (this) {
				mHasFocus = hasFocus;
				if (mHasFocus == true) {
					notify();
				}
			}
		}

		public void onWindowResize(int w, int h) {
			synchronized (this) {
				mWidth = w;
				mHeight = h;
				mSizeChanged = true;
			}
		}

		private void guardedRun() throws InterruptedException {
			while (mDone != true) {

				/* Now, wait as long as the loop should not be running... */
				int w = 0;
				int h = 0;

				boolean changed = false;

				synchronized (this) {
					if (mPaused) {
					}
					if (needToWait()) {
						while (needToWait()) {
							wait();
						}
					}
					if (mDone == true) {
						return;
					}
					changed = mSizeChanged;
					w = mWidth;
					h = mHeight;
					mSizeChanged = false;
				}
				// Nothing is updated or drawn until surfaceChanged() has reported a size above
				// zero.
				if ((w > 0) && (h > 0)) {
					synchronized (GTUIEngine.this) {
						// Takes the pending flag under the engine lock and resets it, so a
						// setDirty() from another thread is either picked up now or kept for the
						// next pass.
						mDirty = mPendingDirty;
						mPendingDirty = false;
					}
					boolean bAnyMoving = false;
					long currentTime = System.currentTimeMillis();
					if (bShowFrameRate) {
						// Frames per second from the milliseconds since the last pass, e.g. 20 ms
						// gives 1000/20 = 50.
						getFrameRateLabel().setText("FPS:" + 1000.0f/((float)(currentTime - lastUpdateTime)));
					}
					synchronized(mTransformerList) {
						long elapsedTime = currentTime - lastUpdateTime;
						
						for (ListIterator<GTViewTransformer> litr = mTransformerList
								.listIterator(); litr.hasNext();) {
							// Any registered transformer, even one that did not move this pass,
							// makes the frame a full redraw.
							bAnyMoving = true;
							GTViewTransformer transformer = litr.next();
							// Milliseconds are converted to seconds, e.g. 16 ms becomes 0.016,
							// before the transformer steps its animation.
							float elapsedSeconds = ((float)elapsedTime/1000.0f);
							boolean bMoved = transformer.doTransform(elapsedSeconds);
							bAnyMoving |= bMoved;
							boolean bRemove = transformer.shouldRemove();
							if (bRemove) {
								mRemovedTransformerList.add(transformer);
								litr.remove();
							}
						}
					}
					
					// transformDone() is called after the mTransformerList lock is released, so
					// listener callbacks run without holding it.
					for(int i = 0; i < mRemovedTransformerList.size(); ++i) {
						GTViewTransformer trans = mRemovedTransformerList.get(i);
						trans.transformDone();
					}
					mRemovedTransformerList.clear();
					
					lastUpdateTime = currentTime;
					if (mDirty || bRenderContinuously) {
						// Call our drawing methods here...
						boolean bPartialRefresh = bAnyMoving || (mPopup != null) || mPopupRemoved;
						drawDirties(bPartialRefresh);
						mPopupRemoved = false;
					}
					synchronized (mPopupContainer) { // dismissPopup() may be clearing it
						// Only one popup is shown at a time; the next is dequeued once the current
						// one is gone, and one whose shouldPresent() is false is dropped.
						if (mPopup == null) {
							mPopup = mPopupQueue.poll();
							if (mPopup != null) {
								if (mPopup.shouldPresent() == true) {
									mPopupContainer.addChild(mPopup);
									setDirty();
								}
								else {
									mPopup = null;
								}
							}
						}
					}
				}
			}
		}

		public void drawDirties(boolean bPartialRefresh) {
			if (mSurfaceHolder == null)
				return;
			
			// Clear the off-screen bitmap before redrawing every child.
			if (bPartialRefresh) {
				Paint paint = new Paint();
				paint.setStyle(Style.FILL);
				paint.setColor(Color.BLACK);
				mOffScreenCanvas.drawPaint(paint);
			}
			
			int numChildren = children.size();
			for (int i = 0; i < numChildren; ++i) {
				GTView child = children.get(i);
				if (bPartialRefresh || child.mDirty) {
					boolean bDrawn = false;
					// A transformer may draw the child itself; if its doDraw returns false the
					// child draws normally unless hidden.
					if (child.mTransformer != null) {
						bDrawn = child.mTransformer.doDraw(mOffScreenCanvas);
					}
					if (!bDrawn && !child.isHidden()) {
						child.doDraw(mOffScreenCanvas, bPartialRefresh);
					}
				}
			}
			// The popup container is drawn after all children so its dimming covers them.
			if (mPopup != null) {
				synchronized (mPopupContainer) {
					mPopupContainer.doDraw(mOffScreenCanvas, true);
				}
			}
			Canvas c = null;
			synchronized (this) { // surfaceDestroyed() waits for a post under way, and none starts after it
				if (!mHasSurface)
					return;
				try {
					// Errors while locking or drawing are swallowed; the canvas is posted only if
					// the lock succeeded.
					c = mSurfaceHolder.lockCanvas(null);
					c.drawBitmap(mOffScreenBitmap, 0.0f, 0.0f, null);
				} catch (Exception e) {
				} finally {
					if (c != null)
						mSurfaceHolder.unlockCanvasAndPost(c);
				}
			}
		}
	}
	
	public void setRenderContinuously(boolean shouldRenderContinuously) {
		bRenderContinuously = shouldRenderContinuously;
	}
	
	public void disableTouchEvents() {
		bTouchesDisabled = true;
	}
	public void enableTouchEvents() {
		bTouchesDisabled = false;
	}
	
	private GTLabel getFrameRateLabel() {
		// Built once on first use and added as a child of the engine. If parsing throws, it stays
		// null and creation is tried again on the next call.
		if (frameRateLabel == null) {
			try {
				JSONObject labelJSON = new JSONObject("{" +
						"\"type\": \"GTLabel\"," +
						"\"name\": \"framerate_label\"," +
						"\"x\": 50," +
						"\"y\": 50," +
						"\"width\": -1," +
						"\"height\": -1," +
						"\"text\": \"FPS\"," +
						"\"fontSize\": 36," +
						"\"color\": \"RED\"," +
						"\"bold\": true," +
						"\"align\": \"left\"" +
						"}");
				frameRateLabel = (GTLabel)GTLabel.createView(mContext, labelJSON);
				getEngine().addChild(frameRateLabel);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return frameRateLabel;
	}
}
