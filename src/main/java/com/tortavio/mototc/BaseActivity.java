/*
 * Sets up the racer's screens on top of MotoTCBaseActivity. onCreate builds five dialogs from JSON
 * view descriptions padded with the filler sizes and parks each in the engine below the screen. It
 * also builds the predrive checklist and no-network popups, which are only ever shown through
 * presentPopup. Each resume installs a fresh RacerDeviceManager before the base resume runs. The
 * overridden construct methods place the motion background and settings view off screen the same
 * way, while the menu animation and settings listener update the shared visibleController field
 * and re-enable engine touch events when a transition ends.
 */
package com.tortavio.mototc;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.tortavio.gtuitoolkit.GTPopup;
import com.tortavio.gtuitoolkit.GTPopup.IPopupOwner;
import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.gtuitoolkit.GTViewMoveTransformer;
import com.tortavio.gtuitoolkit.GTViewTransformer;
import com.tortavio.gtuitoolkit.GTViewTransformer.IViewTransformListener;
import com.tortavio.mototc.audio.RacerDeviceManager;
import com.tortavio.mototc.bluetooth.ConnectingDialog;
import com.tortavio.mototc.bluetooth.ConnectingDialog.ConnectingDialogListener;
import com.tortavio.mototc.bluetooth.ConnectionFailedView;
import com.tortavio.mototc.bluetooth.ConnectionFailedView.ConnectionFailedViewListener;
import com.tortavio.mototc.bluetooth.EmptyBatteryDialog;
import com.tortavio.mototc.bluetooth.EmptyBatteryDialog.EmptyBatteryDialogListener;
import com.tortavio.mototc.bluetooth.LowBatteryDialog;
import com.tortavio.mototc.bluetooth.LowBatteryDialog.LowBatteryDialogListener;
import com.tortavio.mototc.bluetooth.NoDevicesPairedView;
import com.tortavio.mototc.bluetooth.NoDevicesPairedView.NoDevicesPairedViewListener;
import com.tortavio.mototc.motion.RacerMotionBackground;
import com.tortavio.mototc.settings.SettingsManager;
import com.tortavio.mototc.settings.SettingsView;
import com.tortavio.mototc.settings.SettingsView.SettingsViewListener;
import com.tortavio.mototc.webviews.AboutActivity;
import com.tortavio.mototc.webviews.NoNetworkView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MotoTC Racer activity: the main menu, the joystick and motion
 * controllers and settings of MotoTCBaseActivity, driving the racer through
 * the transmitter in the audio jack.
 */
public class BaseActivity extends MotoTCBaseActivity implements IPopupOwner, ConnectingDialogListener,
		ConnectionFailedViewListener, NoDevicesPairedViewListener, LowBatteryDialogListener, EmptyBatteryDialogListener {

	/**
	 * Returned unchanged by getFlurryAPIKey.
	 */
	private static final String FLURRY_API_KEY = "MotoTCRacer";

	/**
	 * Presented as a popup rather than added as a child; onPopupDismissed reads its
	 * bShowAboutActivity flag after it closes.
	 */
	protected PredriveView predriveView;
	/**
	 * Shown by onPopupDismissed when the About page cannot be opened because no network is
	 * connected.
	 */
	protected NoNetworkView noNetworkView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs first because the steps below use mEngine, mAssetManager,
		// mDeviceManager and the filler sizes, none of which this class assigns.
		super.onCreate(savedInstanceState);

		try {
			// Each dialog follows the same three steps: build it from its named description, make
			// this activity its listener, then add it to the engine off screen.
			noDevicesPairedView = new NoDevicesPairedView(this, dialogDescription("NoDevicesPairedView"));
			noDevicesPairedView.setNoDevicesPairedViewListener(this);
			addDialog(noDevicesPairedView);
			connectingDialog = new ConnectingDialog(this, dialogDescription("ConnectingDialog"));
			connectingDialog.setConnectingDialogListener(this);
			addDialog(connectingDialog);
			connectionFailedView = new ConnectionFailedView(this, dialogDescription("ConnectionFailedView"));
			connectionFailedView.setConnectionFailedViewListener(this);
			addDialog(connectionFailedView);
			lowBatteryDialog = new LowBatteryDialog(this, dialogDescription("LowBatteryDialog"));
			lowBatteryDialog.setLowBatteryDialogListener(this);
			addDialog(lowBatteryDialog);
			emptyBatteryDialog = new EmptyBatteryDialog(this, dialogDescription("EmptyBatteryDialog"));
			emptyBatteryDialog.setEmptyBatteryDialogListener(this);
			addDialog(emptyBatteryDialog);

			// The owner is this activity, which implements IPopupOwner and so provides
			// onPopupDismissed; this view and the no-network view skip addDialog and appear only
			// through presentPopup.
			predriveView = new PredriveView(this, dialogDescription("PredriveView"));
			predriveView.owner = this;
			noNetworkView = new NoNetworkView(this, dialogDescription("NoNetworkView"));
		} catch (JSONException e) {
			// A failed description only logs the trace, so every view built after it stays
			// unassigned while onCreate carries on.
			e.printStackTrace();
		}

		// The checklist pops up at launch only while the saved setting asks for it.
		if (SettingsManager.getInstance(this).getShowPredriveChecklist()) {
			mEngine.presentPopup(predriveView);
		}
	}

	private JSONObject dialogDescription(String name) {
		// The filler sizes go into desc before it is returned, so every view built from it gets
		// the same padding.
		JSONObject desc = mAssetManager.getViewDescription(name);
		addFillerToJSON(topfillersize, sidefillersize, desc);
		return desc;
	}

	/** Adds a dialog to the engine, below the screen, where its hideDialog leaves it. */
	private void addDialog(GTView dialog) {
		// The dialog is added first and then moved, keeping its described mBaseX as x and taking
		// mDeviceManager.yRes as y, the same y used for the motion background and settings view.
		mEngine.addChild(dialog);
		dialog.setPosition(dialog.mBaseX, mDeviceManager.yRes);
	}

	/**
	 * The predrive checklist's "Learn more" opens the About page, or tells the
	 * user that there is no network to show it from.
	 */
	@Override
	public void onPopupDismissed(GTPopup inPopup) {
		// Only the predrive popup with bShowAboutActivity set leads anywhere; any other popup, or
		// a plain dismissal, does nothing.
		if (inPopup == predriveView && predriveView.bShowAboutActivity) {
			// getActiveNetworkInfo returns null when no network is active, hence the null check
			// before isConnected.
			NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			if (network != null && network.isConnected()) {
				// Request code 1 tags the About activity's result.
				startActivityForResult(new Intent(this, AboutActivity.class), 1);
			} else {
				mEngine.presentPopup(noNetworkView);
			}
		}
	}

	@Override
	public void onTryAgainButtonPressed() {
		// Retries through whichever device manager onResume last installed.
		mMotoDeviceManager.connect();
	}

	// The dialogs take every touch while they are on screen; nothing else follows them.
	@Override
	public void OnDialogPresented() {
	}

	@Override
	public void OnDialogDismissed() {
	}

	@Override
	public void onDialogPresented() {
	}

	@Override
	public void onDialogDismissed() {
	}

	@Override
	protected void onResume() {
		// A new manager is made on every resume and assigned before super.onResume, so anything
		// the base resume does with mMotoDeviceManager uses this racer manager.
		RacerDeviceManager racerDeviceManager = new RacerDeviceManager(this);
		racerDeviceManager.setupHeadsetIntentReceiver(this);
		mMotoDeviceManager = racerDeviceManager;
		super.onResume();
	}

	/**
	 * Animates the main menu items back to their places, the reverse of
	 * animateMainMenuItemsOffScreen.
	 */
	@Override
	protected void animateMainMenuItemsOnScreen() {
		// Targets are absolute, the menu's own position plus each view's base offset, so with the
		// menu at (0, 480) and a base of (10, 20) the container moves to (10, 500).
		final GTView mainContainerView = mainMenu.findViewByName("main_container");
		GTViewMoveTransformer mvt = new GTViewMoveTransformer(mainContainerView,
				mainMenu.mX + mainContainerView.mBaseX, mainMenu.mY + mainContainerView.mBaseY, kAnimDuration);
		// The moves are chained: the container goes first, and once it finishes, the logo and the
		// bottom buttons move together.
		mvt.listener = new IViewTransformListener() {

			@Override
			public void transformDone(GTViewTransformer inTransformer) {
				GTView griffinLogoView = mainMenu.findViewByName("griffin_logo");
				GTViewMoveTransformer mvt2 = new GTViewMoveTransformer(griffinLogoView,
						mainMenu.mX + griffinLogoView.mBaseX, mainMenu.mY + griffinLogoView.mBaseY, kAnimDuration);

				GTView bottomButtonContainerView = mainMenu.findViewByName("bottom_button_container");
				GTViewMoveTransformer mvt3 = new GTViewMoveTransformer(bottomButtonContainerView,
						mainMenu.mX + bottomButtonContainerView.mBaseX,
						mainMenu.mY + bottomButtonContainerView.mBaseY, kAnimDuration);
				// Only the bottom buttons' move has a listener, so the state change waits on it
				// and not on the logo, which runs for the same kAnimDuration.
				mvt3.listener = new IViewTransformListener() {

					@Override
					public void transformDone(GTViewTransformer inTransformer) {
						// Switching back to MAIN_MENU and enabling touch events both happen here,
						// at the end of the last move.
						visibleController = VisibleController.MAIN_MENU;
						getEngine().enableTouchEvents();
					}
				};
				mEngine.registerTransformer(mvt2);
				mEngine.registerTransformer(mvt3);
			}
		};
		mEngine.registerTransformer(mvt);
	}

	@Override
	protected void constructMotionBackground(int topfillersize, int sidefillersize) {
		// Built like the dialogs: padded description, then construction, then placement below the
		// screen.
		JSONObject desc = mAssetManager.getViewDescription("MotionBackground");
		addFillerToJSON(topfillersize, sidefillersize, desc);

		try {
			motionBackground = new RacerMotionBackground(this, desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Registered with registerMotionListener before it is placed.
		registerMotionListener(motionBackground);

		// It goes into motionControlContainer, not straight into the engine like the settings view
		// and the dialogs.
		motionControlContainer.addChild(motionBackground);
		motionBackground.setPosition(motionBackground.mBaseX, mDeviceManager.yRes);
	}

	@Override
	protected void constructSettingsView(int topfillersize, int sidefillersize) {
		JSONObject desc = mAssetManager.getViewDescription("SettingsView");
		addFillerToJSON(topfillersize, sidefillersize, desc);

		try {
			settingsView = new SettingsView(this, desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The listener keeps visibleController in step with the settings view, and touch input is
		// re-enabled only on dismissal.
		settingsView.setSettingsViewListener(new SettingsViewListener() {

			@Override
			public void OnSettingsViewPresented() {
				visibleController = VisibleController.SETTINGS_VIEW;
			}

			@Override
			public void OnSettingsViewDismissed() {
				visibleController = VisibleController.MAIN_MENU;
				getEngine().enableTouchEvents();
			}
		});

		// Added to the engine at its described x with y set to yRes, like the dialogs.
		mEngine.addChild(settingsView);
		settingsView.setPosition(settingsView.mBaseX, mDeviceManager.yRes);
	}

	@Override
	protected String getFlurryAPIKey() {
		return FLURRY_API_KEY;
	}

	/**
	 * Always returns true, so analytics is enabled for this activity with FLURRY_API_KEY as its
	 * key.
	 */
	@Override
	protected boolean isFlurryEnabled() {
		return true;
	}
}
