/*
 * Moves a GTView's alpha toward a target level, one step per call to doTransform with the seconds
 * elapsed since the last frame. The rate in alpha per millisecond is fixed on each (re)start from
 * the distance between the current and target alpha, and the direction is fixed once in the
 * constructor. Fractions of an alpha unit carry over between frames, the last step is clamped to
 * the target, and once it is reached shouldRemove reports true.
 */
package com.tortavio.gtuitoolkit;

public class GTAlphaTransformer extends GTViewTransformer {


    private static final String TAG = "GTImageAlphaTransformer";
    private static final boolean D = false;

    private int mTargetAlpha;
    private int mMinAlpha;
    private int mMaxAlpha;
    private float mDuration;
    private int mLoopCount;
    private int mInitialLoopCount;

    private boolean mRaising;
    private float mAlphaPerMillisecond;
    private float mPendingAlpha;

    private boolean bChanging = false;
    private boolean bPaused = false;
    public final static int LOOP_CONTINUOUS = -1;


    public GTAlphaTransformer(GTView inTargetView, int inTargetAlpha, int inMinAlpha, int inMaxAlpha, float inDuration, int inLoopCount) {
        super(inTargetView);
        mLoopCount = inLoopCount;
        mInitialLoopCount = inLoopCount;
        mTargetAlpha = inTargetAlpha;
        mMinAlpha = inMinAlpha;
        mMaxAlpha = inMaxAlpha;
        mDuration = inDuration;
        // Direction is chosen once here; a target equal to the current alpha counts as falling.
        if (inTargetAlpha > inTargetView.getAlpha()) mRaising = true;
        else mRaising = false;
        restartTransform();
    }

    private void calculateAPM() {
        float diff = Math.abs(mTargetAlpha - mTargetView.getAlpha());
        float milliseconds = mDuration * 1000;
        // For example, a fade from 0 to 255 over 0.5 s gives 255 / 500 = 0.51 alpha per
        // millisecond.
        mAlphaPerMillisecond = diff / milliseconds;
    }

    @Override
    public boolean doTransform(float elapsedSeconds) {
        if (bChanging && !bPaused) {
            mPendingAlpha += elapsedSeconds * 1000 * mAlphaPerMillisecond; // a step below one adds up over the frames
            // At 0.51 per ms a 16 ms frame adds 8.16: 8 is applied now and 0.16 stays pending for
            // the next frame.
            int addAlpha = (int)mPendingAlpha;
            mPendingAlpha -= addAlpha;
            if (!mRaising) addAlpha = -addAlpha;
            int currentAlpha = mTargetView.getAlpha();
            int newAlpha = currentAlpha + addAlpha;
            // Clamps an overshoot to the target and ends the change, which makes shouldRemove
            // return true.
            if (mRaising) {
                if (newAlpha >= mTargetAlpha) {
                    newAlpha = mTargetAlpha;
                    bChanging = false;
                }
            } else {
                if (newAlpha <= mTargetAlpha) {
                    newAlpha = mTargetAlpha;
                    bChanging = false;
                }
            }
            mTargetView.setAlpha(newAlpha);
        }
        // Returns true on every call, whether or not the alpha moved.
        return true;
    }

    /**
     * Leaves bChanging set, so a paused fade is not removed.
     */
    public void pauseTransform() {
        bPaused = true;
    }

    /**
     * Recomputes the rate from the view's current alpha but keeps the direction set in the
     * constructor and any pending fraction.
     */
    public void restartTransform()
    {
        calculateAPM();
        bChanging = true;
        bPaused = false;
        bStopped = false;
    }

    @Override
    public void stopTransform()
    {
        bStopped = true;
        bChanging = false;
    }

    @Override
    public boolean shouldRemove() {
        return !bChanging;
    }

}
