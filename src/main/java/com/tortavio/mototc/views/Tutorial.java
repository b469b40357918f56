package com.tortavio.mototc.views;

import android.content.Context;

import com.tortavio.gtuitoolkit.GTAlphaTransformer;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tutorial to show all the features to the players
 */
public class Tutorial extends GTView {
	public static final float kFadeDuration = 0.2f;

	protected GTImageView overlayImage;

	public Tutorial(Context context, JSONObject desc) throws JSONException {
		super(context, desc);
	}

	@Override
	public void onViewLoaded() {
		overlayImage.setAlpha(0);
		setPosition(mBaseX, mBaseY);

		// Create a transformer to fade in the first page
		GTAlphaTransformer iat = new GTAlphaTransformer(overlayImage, 255, 0, 0, kFadeDuration, 0) {
			public void transformDone() {
				Tutorial.this.getEngine().enableTouchEvents();
			}
		};

		getEngine().registerTransformer(iat);

		super.onViewLoaded();
	}

	@Override
	public void willComeOnScreen() {
		getEngine().disableTouchEvents();

		super.willComeOnScreen();
	}

	protected void moveViewOutOfSight() {
		// Create a transformer to fade out the tutorial
		GTAlphaTransformer iat = new GTAlphaTransformer(overlayImage, 0, 0, 0, kFadeDuration, 0) {
			public void transformDone() {

				// Move off to the right edge of the screen
				Tutorial.this.setPosition(Tutorial.this.getBaseActivity().getDeviceManager().xRes, Tutorial.this.mBaseY);
				Tutorial.this.didGoOffScreen();

				super.transformDone();
			}
		};

		getEngine().registerTransformer(iat);
	}
}
