/*
 * Shows one window of a taller content view, scrolled vertically and optionally snapped to whole
 * pages. The content is drawn each frame into an off-screen bitmap the size of the content, and
 * the slice starting at yOffset is copied into this view's rectangle. Touches are shifted into
 * content coordinates: a down schedules a StillPressedChecker that forwards the press to the
 * content after 400 ms, a drag past the threshold cancels it and scrolls, and an up either
 * completes a tap or snaps to a page through an animated transformer. Drawing and touch handling
 * depend on setContentView having been called first.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import org.json.JSONException;
import org.json.JSONObject;

/** Scroll View
 *
 * Creates a container which can hold a view, which only shows a given 
 * height, and allows scrolling and navigation around the view (similar 
 * to paging in a book application)
 *
 */

public class GTScrollView extends GTView {
	private static final String TAG = GTScrollView.class.getSimpleName();
	private static final boolean D = false;
	
	/**
	 * Shared by every instance and bound to the main looper, so checkers run on the UI thread.
	 */
	private final static Handler longPressHandler = new Handler(Looper.getMainLooper());
	/**
	 * The checker still waiting to fire; null once it has run, been cancelled, or a drag passed
	 * the threshold, which is how ACTION_UP knows whether the press was already delivered.
	 */
	private StillPressedChecker scheduledChecker;
	/**
	 * The handler the content view chose for the delayed down; it receives the matching ACTION_UP
	 * of a tap.
	 */
	private ITouchArea mDownHandler;
	private StillPressedChecker mChecker;
	private long mLastEventTime;
	private boolean bPagingEnabled;
	/**
	 * Top content row shown, in pixels; setOffset keeps it between 0 and content height minus
	 * mPageHeight.
	 */
	public int yOffset;
	private int currentPage;
	private int mNumPages;
	private int mPageHeight;
    /**
     * Seconds to flip one page; only the JSON constructor sets it, otherwise it stays 0.
     */
    private float mPageFlipSpeed;
	
	private float previousY;
	
	private final float kMoveThreshold = 10.0f;
	
	/**
	 * Named for the finger's direction: MOVED_UP means the finger went up and yOffset grew.
	 */
	private final static int MOVED_UP = -1;
	private final static int MOVED_NOT = 0;
	private final static int MOVED_DOWN = 1;
	
	private int mMoved;
	
	private float startY;
	private int startPage;
	
	private Bitmap offScreenBitmap;
	private Canvas offScreenCanvas;
	
	private GTView mContentView = null;
	
	public GTScrollView(Context context, int inX, int inY, int inWidth, int inHeight, int inPages) {
		super(context, inX, inY, inWidth, inHeight);
        mName = "GTScrollView";
		mNumPages = inPages;
		currentPage = 0;
		yOffset = 0;
		mMoved = MOVED_NOT;
		setHandlesTouchEvents(); // we need to handle our own touch events.
	}
	
	/** Create a GTScrollView based on a JSONObject description.
	 * The JSONObject stores the 'name', 'x', 'y', 'width', 'height', 'pages' and 'speed' props.
	 *
	 * @param context The context the view belongs to
	 * @param desc Contains the JSONObject for the widget description
	 */
    public GTScrollView(Context context, JSONObject desc) throws JSONException
    {
    	this(context, GTAssetManager.getInt(desc, "x"), GTAssetManager.getInt(desc, "y"), GTAssetManager.getInt(desc, "width"), GTAssetManager.getInt(desc, "height"), desc.getInt("pages"));
    	mName = desc.getString("name");
        mPageFlipSpeed = (float) desc.getDouble("speed");
    }
	
    public void setContentView(GTView inView) {
    	mContentView = inView;
    	inView.m_Parent = this;
    	// The bitmap covers the full content, not just the visible window, so scrolling needs no
    	// redraw of the content at a new position.
    	offScreenBitmap = Bitmap.createBitmap(inView.mWidth, inView.mHeight, Bitmap.Config.ARGB_8888);
    	getAssetManager().trackBitmap(offScreenBitmap);
        offScreenCanvas = new Canvas(offScreenBitmap);
        // Integer division: content 1000 high with 3 pages gives 333.
        mPageHeight = inView.mHeight / mNumPages;
        setDirty();
    }

    
    public void setPagingEnabled(boolean bEnabled) {
    	bPagingEnabled = bEnabled;
    }
    
    public void setCurrentPage(int inPage, boolean bAnimated) {
    	int newYOffset = mPageHeight * inPage;
    	// Ignored unless paging is on, the offset would change and the page is in range, so asking
    	// for one past the last page does nothing.
    	if (bPagingEnabled && (yOffset != newYOffset)) {
    		if (inPage >= 0 && inPage < mNumPages) {
    			if (bAnimated) {
    				// mPageFlipSpeed is the time in seconds to flip a single page.
    				int amountToScroll = Math.abs(newYOffset - yOffset);
    				
    				// Duration scales with distance: speed 0.5, page height 400, moving 400 px
    				// gives pct 1 and 0.5 s.
    				float pct = (float)amountToScroll / (float)mPageHeight;
    				
    				float seconds = mPageFlipSpeed * pct;
    				
    				ScrollViewOffsetTransformer t = new ScrollViewOffsetTransformer(this, newYOffset, seconds);
    				getEngine().registerTransformer(t);
    			} else {
	    			// Called before currentPage is updated, so an override still sees the old
	    			// page.
	    			OnPageChanged(inPage);
	    			currentPage = inPage;
	    			yOffset = mPageHeight * currentPage;
	    			setDirty();
    			}
    		}
    	}
    }
    
    public void setOffset(int offset) {
    	if ((yOffset != offset) && (offset >= 0) && (offset <= (mContentView.mHeight - mPageHeight))) {
	        yOffset = offset;
	        // The page flips exactly at a boundary: with mPageHeight 400, offset 399 is page 0 and
	        // 400 is page 1.
	        int page = yOffset / mPageHeight;
	        if (page != currentPage) {
	            currentPage = page;
	            OnPageChanged(page);
	        }
	        setDirty();
    	}
    }
    
    public void doDraw(Canvas c,  boolean bAll)
    {
    	if (isOnScreen()) {

            offScreenBitmap.eraseColor(Color.TRANSPARENT);
    	
	    	mContentView.doDraw(offScreenCanvas, true);
	    	// Only the visible slice of the bitmap is copied, stretched to this view's rect.
	    	Rect src = new Rect(0, yOffset, offScreenBitmap.getWidth(), yOffset + mHeight);
	    	Rect dst = getRect();
	    	
	        c.drawBitmap(offScreenBitmap, src, dst, null);
	        mDirty = false;
    	}
    }
	
	@Override
	public boolean onTouch(GTTouchEvent touchEvent) {
		// Taken before the event is shifted by yOffset, so drag deltas are not distorted by the
		// scrolling they cause.
		float pTouchAreaLocalY = touchEvent.getY() - mY;

		// The event itself is rewritten into content coordinates before anything forwards it.
		touchEvent.mY += yOffset;
		touchEvent.mY -= mY;
		touchEvent.mX -= mX;
		
		long currentTime = System.currentTimeMillis();
		if (touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
			mLastEventTime = currentTime;
			mMoved = MOVED_NOT;
			startY = pTouchAreaLocalY;
			mChecker = new StillPressedChecker(touchEvent);
			// long press detector, run on the UI thread as the touches are
			scheduledChecker = mChecker;
			longPressHandler.postDelayed(mChecker, 400L);

	    } else if (touchEvent.getAction() == MotionEvent.ACTION_MOVE) {
	    	// The threshold is measured from the down position, but once passed each move scrolls
	    	// by the change since the previous event.
	    	if (Math.abs(pTouchAreaLocalY - startY) >= kMoveThreshold) {
				startPage = currentPage;
				if (scheduledChecker != null) {
					// this will stop it if it hasn't started, otherwise removing it is meaningless.
					longPressHandler.removeCallbacks(scheduledChecker);
				}
				scheduledChecker = null;
				// Finger from 200 to 180 gives -20, negated to +20, so yOffset grows by 20 and
				// mMoved becomes MOVED_UP.
				int movedThisTime = (int) (pTouchAreaLocalY - previousY);
				movedThisTime = -movedThisTime;
				
				int newOffset = yOffset + movedThisTime;
				setOffset(newOffset);
				
				mMoved = movedThisTime <= 0 ? MOVED_DOWN : MOVED_UP;
	    	}
	    } else if (touchEvent.getAction() == MotionEvent.ACTION_UP) {
			if (scheduledChecker != null) {
				longPressHandler.removeCallbacks(scheduledChecker);

				// A tap released before 400 ms runs the checker now, so the content sees the down
				// before mDownHandler gets this up below.
				if (mMoved == MOVED_NOT) {
					mChecker.run();
				}
				scheduledChecker = null;
				mChecker = null;
			}
			
			if (mMoved != MOVED_NOT) {
				
				if (bPagingEnabled) {
					// An upward drag advances one page from the page reached during the drag; any
					// other drag settles back on that page.
					setCurrentPage(mMoved == MOVED_UP ? (startPage + 1) : startPage, true);
				}

			} else {
				
				if (mDownHandler != null) {
					mDownHandler.onTouch(touchEvent);
				}
			}
			mMoved = MOVED_NOT;
	    }
		// Stored for every action so the next move's delta is relative to the last event.
		previousY = pTouchAreaLocalY;
		touchEvent.setHandler(this);
		return true;
	}

	protected void OnPageChanged(int newpage) {
		// subclasses should override.
	}
	
	// MARK: Async Helpers
	public class StillPressedChecker implements Runnable
	{
	    public StillPressedChecker(GTTouchEvent touchEvent) {
	    	mTouchEvent = new GTTouchEvent(touchEvent);
	    }
	    
	    GTTouchEvent mTouchEvent;
	    	    
	    public void run(){
	    	// Clearing this tells ACTION_UP the press was already delivered.
	    	scheduledChecker = null;
	    	mContentView.onTouch(mTouchEvent);
	    	mDownHandler = mTouchEvent.getHandler();
	    }
    }
	
	private class ScrollViewOffsetTransformer extends GTViewTransformer {

		private GTScrollView mScrollView;
		
		private int mTargetOffset = 0;
		private boolean bMoving = false;
		private float mSpeed = 0f;
		private float mVelocityY = 0f;
		/**
		 * Fractional pixels carry over so slow speeds still move: 800 px/s over 0.016 s is 12.8,
		 * stepping 12 and keeping 0.8.
		 */
		private float mOffsetRemainder = 0f; // the part of a pixel scrolled but not yet shown
		
		public ScrollViewOffsetTransformer(GTView inTargetView, int inTargetOffset, float inSeconds) {
			super(inTargetView);
			mTargetOffset = inTargetOffset;
			mScrollView = ((GTScrollView)inTargetView);
			
			int length = mTargetOffset - mScrollView.yOffset;
			// Signed pixels per second: -400 px over 0.5 s gives -800.
			mSpeed = (float)length / inSeconds;
			
			mVelocityY = mSpeed;
			bMoving = true;
		}
		
		@Override
		public boolean doTransform(float elapsedSeconds) {
			
			boolean bMoved = false;
			
			if (bMoving) {
				boolean bYOnTarget = false;
				int y = mScrollView.yOffset;
				if (mVelocityY != 0) {
					float nextY = y + (mVelocityY * elapsedSeconds);
					
					// If this frame would reach or cross the target, it lands exactly on it
					// instead of overshooting.
					if (((y >= mTargetOffset) && (nextY <= mTargetOffset)) || ((y <= mTargetOffset) && (nextY >= mTargetOffset)))
					{
						mVelocityY = 0;
						mScrollView.setOffset(mTargetOffset);
						bMoved = true;
						bYOnTarget = true;
					}
				} else {
					// 0f velocities means we're already stopped at the target; consider this done
					bYOnTarget = true;
				}
				
				if (bYOnTarget)
				{
					bMoving = false; // we're done.
					mScrollView.setOffset(mTargetOffset); // just in case.
				} else {
					
					if (mVelocityY != 0)
					{
						mOffsetRemainder += mVelocityY * elapsedSeconds;
						int step = (int)mOffsetRemainder;
						mOffsetRemainder -= step;
						mScrollView.setOffset(mScrollView.yOffset + step);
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
			return !bMoving;
		}

	}
	
	@Override
	public GTView findViewByName(String inName) {
		GTView view = null;
		// Lookups pass through to the content view, which is not a child in the usual list.
		if (mName.equals(inName)) {
			view = this;
		} else if (mContentView != null) {
			view = mContentView.findViewByName(inName);
		}
		return view;
	}
	
    @Override
    public void cleanup() {
        offScreenCanvas = null;
    }

}
