/*
 * Builds a layered driving scene, with a filler, a road drawn in perspective, a horizon gradient
 * and a far background made by the subclass, all added fully transparent, and animates it from
 * motion callbacks. A throttle change sets the road's vertical scroll speed and is stored. A
 * heading change, clamped to plus or minus 11.5 degrees, becomes the rotation target for the whole
 * view and, scaled by the stored throttle, the far background's horizontal scroll speed. Each
 * transformer is created and registered with the engine on the first callback that needs it.
 */
package com.tortavio.mototc.motion;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Region;

import com.tortavio.gtuitoolkit.GTAssetManager;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTInfiniteScrollingViewTransformer;
import com.tortavio.gtuitoolkit.GTRepeatingImageView;
import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.gtuitoolkit.GTViewRotateTransformer;
import com.tortavio.mototc.MotionListener;
import com.tortavio.mototc.views.RoadView;
import com.tortavio.mototc.views.RoadViewTransformer;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MotionBackground extends GTView implements MotionListener {
	
	/**
	 * All three stay null until the first callback that uses them, so nothing is registered with
	 * the engine for a view that never receives motion events.
	 */
	private GTInfiniteScrollingViewTransformer mountainsMover = null;
	private RoadViewTransformer roadMover = null;
	private GTViewRotateTransformer viewRotator = null;
	
	/**
	 * Kept so a heading change can scale the horizontal scroll; it is 0 until the first throttle
	 * call, so a heading change before that leaves the far background still.
	 */
	private float lastThrottleValue = 0;
	
	public GTView backgroundFiller;
	public GTRepeatingImageView farBackground;
	public RoadView road;
	public GTImageView backgroundGradient;
	
	private final float kMinimumRotationDegrees = -11.5f;
	private final float kMaximumRotationDegrees = 11.5f;

	public MotionBackground(Context context, JSONObject jo) throws JSONException {
		super(context, jo);

		backgroundFiller = new GTView(mContext, jo.getJSONObject("background_filler"));
		backgroundFiller.setAlpha(0);
		addChild(backgroundFiller);
		
		road = new RoadView(mContext, jo.getJSONObject("road_background")) {
			private Matrix cameraMatrix;
			private Camera camera;
			// For example, an int scale of 2 and an image scale of 1.125 give 90 * 2 * 2 * 1.125 /
			// 1.125 = 360; tablets use twice this value.
			private final float preTranslateYAdjustment = 90 * GTAssetManager.getIntScale() * GTAssetManager.getIntScale() * getAssetManager().getImageScale() / 1.125f;
			private final float intScale = GTAssetManager.getIntScale();
			private final boolean isTablet = getBaseActivity().getDeviceManager().isTablet;
			
			@Override
			public void doDraw(Canvas c, boolean bAll) {
				c.save();
				
				// Built on the first draw and reused: the camera is moved back 90 * intScale along
				// z and tilted 79 degrees about X, so the road recedes toward the horizon.
				if(cameraMatrix == null) {
					camera = new Camera();
					camera.translate(0, 0, -90 * intScale);
					camera.rotateX(79f);

					cameraMatrix = new Matrix();
				}
				
				// getMatrix overwrites the matrix every frame, so the pre and post steps below do
				// not pile up across frames; the pre steps move the road to the origin and undo
				// the vertical int scale before projection, and the post steps put it back
				// afterwards.
				camera.getMatrix(cameraMatrix);
				cameraMatrix.preTranslate(-mX, -mY);
				cameraMatrix.preScale(1f, 1f / intScale);
				if(isTablet)
					cameraMatrix.preTranslate(-mWidth/2, -mHeight *(mYRepeats-1) + preTranslateYAdjustment * 2 + currentYTranslation);
				else
					cameraMatrix.preTranslate(-mWidth/2, -mHeight *(mYRepeats-1) + preTranslateYAdjustment + currentYTranslation);
				cameraMatrix.postTranslate(mWidth/2, 0);
				cameraMatrix.postScale(1f, intScale);
				cameraMatrix.postTranslate(mX, mY);
				
				// Clipping to the parent's rectangle keeps the projected road inside the parent;
				// m_Parent must already be set when this draws.
				Rect parentRect = MotionBackground.this.m_Parent.getRect();
				c.clipRegion(new Region(parentRect));
				
				c.concat(cameraMatrix);
				super.doDraw(c, bAll);
				
				c.restore();
			}
		};
		
		road.setAlpha(0);
		road.currentYTranslation = 15;
		addChild(road);
		
		backgroundGradient = new GTImageView(mContext, jo.getJSONObject("horizon_gradient"));
		backgroundGradient.setAlpha(0);
		addChild(backgroundGradient);
		
		// Runs inside this constructor, before any field initialisers or constructor body of the
		// subclass.
		constructFarBackground(jo);
	}

	@Override
	public void doDraw(Canvas c, boolean bAll) {
		c.save();
		// Clips to this view's base position and size, so children such as the scrolled background
		// do not draw outside it.
		c.clipRegion(new Region(mBaseX, mBaseY, mBaseX + mWidth, mBaseY + mHeight));
		super.doDraw(c, bAll);
		c.restore();
	}
	
	
	//////////////////////////////
	// MotionListener Callbacks //
	//////////////////////////////
	
	@Override
	public void onThrottleChanged(float newThrottleValue) {
		// For example, a throttle of 0.5 gives a road scroll speed of 3.
		this.getRoadMover().setScrollYVelocity(6 * newThrottleValue);
		
		lastThrottleValue = newThrottleValue;
	}

	@Override
	public void onHeadingChanged(float newHeadingValue) {
		// For example, a heading of 20 is clipped to 11.5, and with a throttle of 0.5 the far
		// background scrolls at -11.5 * 0.5 / 5 = -1.15.
		float clippedHeadingValue = Math.max(kMinimumRotationDegrees, Math.min(kMaximumRotationDegrees, newHeadingValue));		
		this.getViewRotator().setNewTarget(clippedHeadingValue);
		this.getMountainsMover().setScrollXVelocity(-clippedHeadingValue * lastThrottleValue / 5);
	}
	
	
	//////////////////////
	// Object Transform //
	//////////////////////
	
	private GTViewRotateTransformer getViewRotator() {
	if (viewRotator == null) {
		viewRotator = new GTViewRotateTransformer(this, 0, 70L);
			getEngine().registerTransformer(viewRotator);
			viewRotator.bReuse = true;
		}
		return viewRotator;
	}
	
	private RoadViewTransformer getRoadMover() {
		if (roadMover == null) {
			roadMover = new RoadViewTransformer(road);
			getEngine().registerTransformer(roadMover);
		}
		
		return roadMover;
	}
	
	private GTInfiniteScrollingViewTransformer getMountainsMover() {
		if (mountainsMover == null) {
			mountainsMover = new GTInfiniteScrollingViewTransformer(farBackground);
			getEngine().registerTransformer(mountainsMover);
		}
		
		return mountainsMover;
	}
	
	
	// Subclasses implement this to create the distant background view (farBackground).
	
	protected abstract void constructFarBackground(JSONObject jo) throws JSONException;
}
