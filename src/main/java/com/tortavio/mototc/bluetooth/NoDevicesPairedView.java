/*
 * Shows a modal dialog built from a JSON description: a dimming backdrop and a panel with four
 * labels and two buttons, one of which opens the system Bluetooth settings. Loading the view fades
 * both images in over 0.2 seconds and tells the listener when the backdrop fade ends. Cancel, the
 * settings button, or a finger lifted outside the panel fade both out, park the view off-screen
 * and then tell the listener. The isHidingView flag keeps overlapping hide requests from starting
 * a second fade, and the listener must be set before the dialog is shown or hidden.
 */
package com.tortavio.mototc.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import com.tortavio.gtuitoolkit.GTAlphaTransformer;
import com.tortavio.gtuitoolkit.GTButton;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTLabel;
import com.tortavio.gtuitoolkit.GTTouchEvent;
import com.tortavio.gtuitoolkit.GTView;

import org.json.JSONException;
import org.json.JSONObject;

public class NoDevicesPairedView extends GTView {
	
	public static interface NoDevicesPairedViewListener {
		public void onDialogPresented();
		public void onDialogDismissed();
	}
	
	private NoDevicesPairedViewListener listener;
	/**
	 * True from the start of a hide until the panel's fade-out finishes, so repeated taps during
	 * the fade don't register a second pair of transformers or notify the listener twice.
	 */
	private boolean isHidingView = false;
	
	private GTImageView blackTransparentBackground;
	private GTImageView background;
	
	public NoDevicesPairedView(Context context, JSONObject desc) throws JSONException {
		super(context, desc);

		blackTransparentBackground = new GTImageView(mContext, desc.getJSONObject("dialog_black_transparent_background"));
		addChild(blackTransparentBackground);

		background = new GTImageView(mContext, desc.getJSONObject("dialog_background"));
		// Set so alpha changes on the panel are passed on to its children, letting the labels and
		// buttons fade along with it.
		background.bPassesAlphaChangesToChildren = true;
		addChild(background);
		
		GTLabel dialogLabel1 = new GTLabel(mContext, desc.getJSONObject("bluetooth_pair_label_1"));
		background.addChild(dialogLabel1);

		GTLabel dialogLabel2 = new GTLabel(mContext, desc.getJSONObject("bluetooth_pair_label_2"));
		background.addChild(dialogLabel2);

		GTLabel dialogLabel3 = new GTLabel(mContext, desc.getJSONObject("bluetooth_pair_label_3"));
		background.addChild(dialogLabel3);

		GTLabel dialogLabel4 = new GTLabel(mContext, desc.getJSONObject("bluetooth_pair_label_4"));
		background.addChild(dialogLabel4);

		GTButton cancelButton = new GTButton(mContext, desc.getJSONObject("cancel_button")) {
			@Override
			protected void onRelease() {
				hideDialog();
			}
		};
		background.addChild(cancelButton);

		GTButton showBluetoothSettingsButton = new GTButton(mContext, desc.getJSONObject("show_bluetooth_settings_button")) {
			@Override
			protected void onRelease() {
				// The settings screen is opened through the base activity, and the dialog is then
				// dismissed so it is gone when the user comes back.
				final Intent bluetoothSettingsIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
				getBaseActivity().startActivity(bluetoothSettingsIntent);
				hideDialog();
			}
		};
		background.addChild(showBluetoothSettingsButton);

		// Needed for onTouch below to receive events, including touches on the backdrop outside
		// the panel.
		setHandlesTouchEvents();
	}

	@Override
	public boolean onTouch(GTTouchEvent inEvent) {
		boolean result = true;
		
		// Only a finger lifted outside the panel closes the dialog, and that event is consumed
		// (true). Every other event, including a touch-down outside, goes to the normal handling
		// so the panel's buttons still work.
		if (inEvent.getAction() == MotionEvent.ACTION_UP && !background.contains(inEvent.getX(), inEvent.getY())) {
			hideDialog();
		}
		else {
			result = super.onTouch(inEvent);
		}
		
		return result;
	}
	
	@Override
	public void onViewLoaded() {
		super.onViewLoaded();
		
		showDialog();
	}
	
	public void showDialog() {
		// Both images start transparent, and the view is moved back to its base position, undoing
		// the off-screen placement that hideDialog leaves.
		blackTransparentBackground.setAlpha(0);
		background.setAlpha(0);
		setPosition(mBaseX, mBaseY);
		
		GTAlphaTransformer alphaTransformer = new GTAlphaTransformer(background, 255, 0, 0, 0.2f, 0);
		getEngine().registerTransformer(alphaTransformer);

		// The backdrop's transformer is given 128 where the panel's gets 255, so the backdrop
		// stays partly see-through behind the panel.
		alphaTransformer = new GTAlphaTransformer(blackTransparentBackground, 128, 0, 0, 0.2f, 0) {
			@Override
			public void transformDone() {
				// Presentation is reported when the backdrop fade finishes. Both fades use the
				// same 0.2 timing.
				listener.onDialogPresented();
			}
		};
		getEngine().registerTransformer(alphaTransformer);
	}
	
	public void hideDialog() {
		if (!isHidingView) {
			isHidingView = true;
			
			GTAlphaTransformer alphaTransformer = new GTAlphaTransformer(background, 0, 0, 0, 0.2f, 0) {
				@Override
				public void transformDone() {
					// After the fade the view is parked at y equal to the device's vertical
					// resolution, the bottom edge of the screen. It is reported off-screen before
					// the flag is cleared and the listener is told.
					setPosition(mBaseX, getBaseActivity().getDeviceManager().yRes);
					didGoOffScreen();
					
					isHidingView = false;
					
					listener.onDialogDismissed();
				}
			};
			getEngine().registerTransformer(alphaTransformer);

			alphaTransformer = new GTAlphaTransformer(blackTransparentBackground, 0, 0, 0, 0.2f, 0);
			getEngine().registerTransformer(alphaTransformer);
		}
	}
	
	/**
	 * Needed before the view loads, because both transformer callbacks call the listener without
	 * checking it.
	 */
	public void setNoDevicesPairedViewListener(NoDevicesPairedViewListener listener) {
		this.listener = listener;
	}
}
