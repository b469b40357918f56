package com.tortavio.gtuitoolkit;

/**
 * Transformer which will animate a GTImageView from frame to frame according
 * to the timing specified in the ctor.
 */
public class GTImageAnimationTransformer extends GTViewTransformer {

	/**
	 * Frame ends are cumulative, so frame i ends at (i + 1) frame durations.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = "GTImageAnimationTransformer";
	@SuppressWarnings("unused")
	private static final boolean D = false;
	

    public static final int LOOP_CONTINUOUS = -1;
    private int mLoopCount= 0;
    private int mInitialLoopCount = 0;
    private long mFrameDuration = 0;
	private long mAnimationProgress;
	private boolean bAnimating;
	private int mFrames;
	private long mAnimationDuration;
	
	//at what point in the animation will each frame end, expressed in nanoseconds
    private long[] mFrameEndsInNanoseconds;
	
	/**
	 * 
	 * @param inTargetView Where to apply the animation
	 * @param inFrameDuration duration of each frame, in milliseconds
	 * @param inLoopCount Whether to loop continuously (LOOP_CONTINUOUS) or only "inLoopCount" times. 
	 */
	public GTImageAnimationTransformer(GTView.GTFrameAnimated inTargetView, long inFrameDuration, int inLoopCount) {
		super((GTView) inTargetView);
		
		mFrameDuration = inFrameDuration;
		mLoopCount = inLoopCount;
		mInitialLoopCount = inLoopCount;
		
		// getFrameCount() must be at least 1: with 0 frames, arraySumInto writes index 0 of an
		// empty array and throws.
		mFrames = ((GTView.GTFrameAnimated)mTargetView).getFrameCount();
		
		mFrameEndsInNanoseconds = new long[mFrames];
		// The factor 1000000 turns milliseconds into nanoseconds. For example, 3 frames of 100 ms
		// give ends of 100e6, 200e6 and 300e6 ns, and a duration of 300e6.
		arraySumInto(mFrames, mFrameDuration, mFrameEndsInNanoseconds, 1000000L);
		
		//the animation ends when the last frame ends
		mAnimationDuration = mFrameEndsInNanoseconds[mFrames - 1];
		
		bAnimating = true;
	}
	
	private void arraySumInto(int valueCount, long pValue, long[] pTargetValues,long pFactor) {
		
		int i = 0;
		pTargetValues[0] = pValue * pFactor;
		
		for (i = 1; i < valueCount; i++) {
			pTargetValues[i] = pTargetValues[i-1] + (pValue * pFactor);
		}
	}
	
	
	@Override
	public boolean doTransform(float elapsedSeconds) {

		if (bAnimating) {	
			
			// Seconds are converted to nanoseconds so they match the units of
			// mFrameEndsInNanoseconds and mAnimationDuration.
			long nanoSecondsElapsed = (long)(1E09F * elapsedSeconds);
			
			//track where we are in the animation
			mAnimationProgress += nanoSecondsElapsed;
			
			//if we're at the end...
			if (mAnimationProgress > mAnimationDuration) {
				//wrap the animation back around to the beginning
				mAnimationProgress = mAnimationProgress % mAnimationDuration;

				// One wrap counts as one loop, even if a long elapsed time covered several
				// durations. Progress exactly equal to the duration does not wrap and shows the
				// last frame.
				if (mInitialLoopCount != LOOP_CONTINUOUS) {
					mLoopCount--;
				}
			}


			// A loop count of 0, or a negative count other than LOOP_CONTINUOUS, stops on the
			// first call. When it stops, setFrame is not called, so the view keeps its last frame.
			if (mInitialLoopCount != LOOP_CONTINUOUS && mLoopCount <= 0) {
				//if we've finished our loops, end animation
				bAnimating = false;	
				
			} else {
			
				//figure out what curFrame we should be at
				int curFrame = calculateCurrentFrameIndex();			
		
				//Send the frame to the view we've been assigned
				((GTView.GTFrameAnimated)mTargetView).setFrame(curFrame);
				
			}
		}
		
		//We don't want the default transformer logic which moves things, scales things, etc.
		//don't transform the view.
		return false;
	}

	/**
	 * Returns the first frame whose end is later than the progress. With ends of 100, 200 and 300
	 * ms, a progress of 150 ms gives frame 1.
	 */
	private int calculateCurrentFrameIndex() {
		
		int curFrame = 0;
		//simple linear search.  could use divide and conquer here, but not enough frames for it to matter (presumably)
		long aTime = mAnimationProgress;
		long[] anArray = mFrameEndsInNanoseconds;
		int anArraySize = mFrames;

		for (curFrame = 0; curFrame < anArraySize; curFrame ++) {
			if (anArray[curFrame] > aTime) {
				return curFrame;
			}
		}
		
		//past the end of every frame, so stay on the last one
		curFrame = anArraySize - 1;
		return curFrame;
	}

	
	@Override
	public void stopTransform() {
		bAnimating = false;
	}

	@Override
	public boolean shouldRemove() {
		// True after stopTransform() or once the loops have run out.
		return !bAnimating;
	}


	

}
