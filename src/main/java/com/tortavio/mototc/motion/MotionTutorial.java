/*
 * Shows the motion tutorial overlay built from JSON: an image holding four labels, plus a touch
 * area that dismisses the tutorial on finger-up. Dismissing stores in settings that the tutorial
 * should no longer be shown, then fades the overlay out. When the fade ends, the view is moved to
 * the screen's right edge and the listener is told it was dismissed. The listener is also told
 * when the view loads.
 */
package com.tortavio.mototc.motion;

import android.content.Context;
import android.view.MotionEvent;

import com.tortavio.gtuitoolkit.GTAlphaTransformer;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTLabel;
import com.tortavio.gtuitoolkit.GTTouchEvent;
import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.mototc.settings.SettingsManager;
import com.tortavio.mototc.views.Tutorial;

import org.json.JSONException;
import org.json.JSONObject;

public class MotionTutorial extends Tutorial {

	private MotionTutorialListener listener;
	
	public MotionTutorial(Context context, JSONObject jo) throws JSONException {
		super(context, jo);
		
		overlayImage = new GTImageView(mContext, jo.getJSONObject("motion_tutorial_image"));
		overlayImage.bCacheImage = false;
		overlayImage.bPassesAlphaChangesToChildren = true;
		addChild(overlayImage);
		
		GTView dismissView = new GTView(mContext, jo.getJSONObject("dismiss_touch_view")) {
			@Override
			public boolean onTouch(GTTouchEvent event) {
				boolean handled = true;
				// Only ACTION_UP is consumed; down and move events return false and are not
				// treated as handled here.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					dismissTutorial();
				} else {
					handled = false;
				}
				
				return handled;
			}
		};
		dismissView.setHandlesTouchEvents();
		addChild(dismissView);
		
		GTLabel MotionTutorial_1_1_Label = new GTLabel(mContext, jo.getJSONObject("motion_tutorial_11_label"));
		overlayImage.addChild(MotionTutorial_1_1_Label);

		GTLabel MotionTutorial_1_2_Label = new GTLabel(mContext, jo.getJSONObject("motion_tutorial_12_label"));
		overlayImage.addChild(MotionTutorial_1_2_Label);

		GTLabel MotionTutorial_2_1_Label = new GTLabel(mContext, jo.getJSONObject("motion_tutorial_21_label"));
		overlayImage.addChild(MotionTutorial_2_1_Label);

		GTLabel MotionTutorial_2_2_Label = new GTLabel(mContext, jo.getJSONObject("motion_tutorial_22_label"));
		overlayImage.addChild(MotionTutorial_2_2_Label);
	}
	
	public void dismissTutorial() {
		// The setting is saved before the fade starts, so it is stored even if the fade never
		// finishes.
		SettingsManager.getInstance(mContext).setShowMotionTutorial(false);
		moveViewOutOfSight();
	}
	
	/****** Listener ******/
	
	public interface MotionTutorialListener {
		void OnViewPresented();
		void OnViewDismissed();
	}	
	
	public void setMotionTutorialListener(MotionTutorialListener motionTutorialListener) {
		listener = motionTutorialListener;
	}

	@Override
	public void onViewLoaded() {
		// Dereferences listener, so setMotionTutorialListener must be called before the view
		// loads; the listener hears about it before the superclass runs.
		listener.OnViewPresented();
		super.onViewLoaded();
	}

	@Override
	protected void moveViewOutOfSight() {
		GTAlphaTransformer fadeOut = new GTAlphaTransformer(overlayImage, 0, 0, 0, kFadeDuration, 0) {
			@Override
			public void transformDone() {
				// Moving the left edge to the device's x resolution puts the view just past the
				// right edge of the screen; the y position is kept.
				MotionTutorial.this.setPosition(MotionTutorial.this.getBaseActivity().getDeviceManager().xRes, MotionTutorial.this.mBaseY);
				MotionTutorial.this.didGoOffScreen();
				// The listener is notified only after the view is repositioned and didGoOffScreen
				// has run.
				MotionTutorial.this.listener.OnViewDismissed();
				super.transformDone();
			}
		};
		
		// The fade runs only once the engine has the transformer, so nothing moves until this
		// call.
		getEngine().registerTransformer(fadeOut);
	}
	
}
