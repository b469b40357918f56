/*
 * Draws a vertical throttle knob over a background image and turns the knob's vertical position
 * into a throttle value from -100 to 100, where 0 is the knob's resting position. Touches on the
 * knob move it through a move transformer and report each new value to the ThrottleListener. The
 * MovementHandler callbacks drive the knob the other way: they set the knob position from a
 * throttle value. The transformer exists only after throttleWasMoved, and the listener only after
 * setListener, so both must be called before any touch or callback arrives. While a drive plan
 * plays back, touch input is ignored.
 */
package com.tortavio.mototc.joystick;

import android.content.Context;
import android.view.MotionEvent;

import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTTouchEvent;
import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.gtuitoolkit.GTViewMoveTransformer;
import com.tortavio.mototc.MovementHandler;
import com.tortavio.mototc.SoundManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the throttle control on the Joystick Controller screen
 * @see ThrottleListener
 */
public class ThrottleControl extends GTView implements MovementHandler.MovementHandlerListener
{
    private ThrottleListener listener = null;
    /**
     * Guards against registering a transformer with the engine more than once.
     */
    private boolean mThrottleMoverRegistered = false;

    private GTImageView mThrottleBackground;
    private GTImageView mThrottleKnob;

    /**
     * Top and bottom limits for the knob's Y, fixed in the constructor from the background and
     * knob sizes.
     */
    private float minThrottleY;
    private float maxThrottleY;

    private GTViewMoveTransformer throttleMover;
    private static final long kThumbVelocity = 2000;

    /**
     * Set by playbackStateChanged; while true the knob's onTouch returns false and the user cannot
     * move the knob.
     */
    private boolean isPlayingBackDrivePlan = false;

    /**
     * Previous value passed to onThrottleChanged, used to detect moves between zero and non-zero
     * so rev and squeal sounds play only on those changes.
     */
    private float lastThrottle = 0.0f;
	
	public ThrottleControl(Context c, JSONObject desc) throws JSONException
	{
		super(c, desc);

        mThrottleBackground = new GTImageView(mContext, desc.getJSONObject("throttle_background"));
        addChild(mThrottleBackground);

        mThrottleKnob = new GTImageView(mContext, desc.getJSONObject("throttle_knob"))
        {
            private float downTouchYZero;
            private boolean isTouching = false;

            @Override
            public boolean onTouch(GTTouchEvent event)
            {
                boolean bHandled = false;

                if (!isPlayingBackDrivePlan)
                {
                    bHandled = true;

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Stores the finger's offset from the knob's top, so dragging keeps that
                        // offset instead of snapping the knob's top to the finger.
                        downTouchYZero = event.getY() - mY;
                        SoundManager.getInstance(mContext).playRevSound();
                        isTouching = true;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (isTouching) {
                            float newYPosition = event.getY() - downTouchYZero;

                            if (newYPosition < minThrottleY) {
                                newYPosition = minThrottleY;
                            } else if (newYPosition > maxThrottleY) {
                                newYPosition = maxThrottleY;
                            }

                            throttleMover.setNewTarget(mX, (int) newYPosition);

                            listener.OnThrottleChanged(getThrottleVelocityFromKnobPosition(newYPosition));
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL
                            || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        centerThrottle();
                        listener.OnThrottleChanged(0.0f);
                        SoundManager.getInstance(mContext).stopRevSound();
                        SoundManager.getInstance(mContext).playSquealSound();
                        isTouching = false;
                    }

                    event.setHandler(this);
                }

                return bHandled;
            }
        };

        // With a background at Y 100 and height 400 and a knob 80 high, minThrottleY is 100 + 20 =
        // 120 and maxThrottleY is 500 - 100 = 400.
        minThrottleY = mThrottleBackground.mY + mThrottleKnob.mHeight/4;
        maxThrottleY = (mThrottleBackground.mY + mThrottleBackground.mHeight) - mThrottleKnob.mHeight*1.25f;

        mThrottleKnob.setHandlesTouchEvents();
        addChild(mThrottleKnob);
	}

    public void throttleWasMoved()
    {
        registerThrottleMover();
    }

    private void registerThrottleMover()
    {
        // Each call builds a new transformer that starts at the knob's current position; bReuse is
        // set to true on it.
        throttleMover = new GTViewMoveTransformer(mThrottleKnob, mThrottleKnob.mX, mThrottleKnob.mY, kThumbVelocity);
        throttleMover.bReuse = true;

        if (!mThrottleMoverRegistered)
        {
            getEngine().registerTransformer(this.throttleMover);
            mThrottleMoverRegistered = true;
        }
    }

    private void centerThrottle()
    {
        throttleMover.setNewTarget(mThrottleKnob.mX, mThrottleKnob.mBaseY + mY);
    }

    public void setListener(ThrottleListener listener)
    {
        this.listener = listener;
    }

    private float getThrottleVelocityFromKnobPosition(float knobYPosition)
    {
        float normalizedThrottleValue = 0.0f;

        // The rest position is the knob's base Y plus this view's Y. Above it (smaller Y) the
        // value is positive, below it negative, and each side is scaled to its own limit. With
        // rest 260, min 120 and max 400, Y 190 gives (260-190)/140*100 = 50, and Y 330 gives -50.
        // The rest position itself gives 0.
        if (knobYPosition > mThrottleKnob.mBaseY + mY)
        {
            normalizedThrottleValue = ((mThrottleKnob.mBaseY + mY) - knobYPosition) / (maxThrottleY - (mThrottleKnob.mBaseY + mY)) * 100.0f;
        }
        else if (knobYPosition < mThrottleKnob.mBaseY + mY)
        {
            normalizedThrottleValue = ((mThrottleKnob.mBaseY + mY) - knobYPosition) / ((mThrottleKnob.mBaseY + mY) - minThrottleY) * 100.0f;
        }

        return normalizedThrottleValue;
    }

    private int getThrottleKnobPositionFromVelocity(float throttleValue)
    {
        int knobYPosition = mThrottleKnob.mBaseY;

        // Inverse of getThrottleVelocityFromKnobPosition. With the same numbers, 50 gives 260 -
        // 140*0.5 = 190 and -50 gives 260 + 140*0.5 = 330. A value of 0 falls through to the else
        // branch and returns the rest position. The cast truncates the fraction.
        if (throttleValue > 0.0f)
        {
            knobYPosition = (int)(-(((mThrottleKnob.mBaseY + mY) - minThrottleY) * throttleValue / 100.0f - (mThrottleKnob.mBaseY + mY)));
        }
        else
        {
            knobYPosition = (int)(-((maxThrottleY - (mThrottleKnob.mBaseY + mY)) * throttleValue / 100.0f - (mThrottleKnob.mBaseY + mY)));
        }

        return knobYPosition;
    }

    public void onThrottleChanged(float newThrottleValue)
    {
        if (newThrottleValue == 0.0f)
        {
            centerThrottle();
        }
        else
        {
            throttleMover.setNewTarget(mThrottleKnob.mX, getThrottleKnobPositionFromVelocity(newThrottleValue));
        }

        // Rev starts only when the value leaves zero. Stop plus squeal play only when it returns
        // to zero.
        if (lastThrottle == 0.0f && newThrottleValue != 0.0f)
        {
            SoundManager.getInstance(mContext).playRevSound();
        }
        else if (lastThrottle != 0.0f && newThrottleValue == 0.0f)
        {
            SoundManager.getInstance(mContext).stopRevSound();
            SoundManager.getInstance(mContext).playSquealSound();
        }

        listener.OnThrottleChanged(newThrottleValue);
        lastThrottle = newThrottleValue;
    }

    public void onHeadingChanged(float newHeadingValue)
    {
        // no-op
    }

    public void playbackStateChanged(boolean isPlayingBack)
    {
        this.isPlayingBackDrivePlan = isPlayingBack;
    }

    public void willGoOffScreen()
    {
        // Ends any press in progress and returns the throttle to zero, so no non-zero value stays
        // active after the control leaves the screen.
        mThrottleKnob.cancelPress();
        centerThrottle();
        listener.OnThrottleChanged(0.0f);
    }

    /**
     * An event listener which is used by ThrottleControl to notify when the throttle value changes.
     */
    public interface ThrottleListener
    {
        /**
         * Sent when the throttle's value changes.
         * This value is normalised to be between -100.0f and 100.0f
         * @param throttleValue the throttle's normalised value
         */
        public void OnThrottleChanged(float throttleValue);
    }
}
