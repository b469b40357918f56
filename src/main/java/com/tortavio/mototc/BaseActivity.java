package com.tortavio.mototc;

import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.gtuitoolkit.GTViewMoveTransformer;
import com.tortavio.gtuitoolkit.GTViewTransformer;
import com.tortavio.gtuitoolkit.GTViewTransformer.IViewTransformListener;
import com.tortavio.mototc.audio.RacerDeviceManager;
import com.tortavio.mototc.motion.RacerMotionBackground;
import com.tortavio.mototc.settings.SettingsView;
import com.tortavio.mototc.settings.SettingsView.SettingsViewListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MotoTC Racer activity: the main menu, the joystick and motion
 * controllers and settings of MotoTCBaseActivity, driving the racer through
 * the transmitter in the audio jack.
 */
public class BaseActivity extends MotoTCBaseActivity {

	private static final String FLURRY_API_KEY = "MotoTCRacer";

	@Override
	protected void onResume() {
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
		final GTView mainContainerView = mainMenu.findViewByName("main_container");
		GTViewMoveTransformer mvt = new GTViewMoveTransformer(mainContainerView,
				mainMenu.mX + mainContainerView.mBaseX, mainMenu.mY + mainContainerView.mBaseY, kAnimDuration);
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
				mvt3.listener = new IViewTransformListener() {

					@Override
					public void transformDone(GTViewTransformer inTransformer) {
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
		JSONObject desc = mAssetManager.getViewDescription("MotionBackground");
		addFillerToJSON(topfillersize, sidefillersize, desc);

		try {
			motionBackground = new RacerMotionBackground(this, desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		registerMotionListener(motionBackground);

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

		mEngine.addChild(settingsView);
		settingsView.setPosition(settingsView.mBaseX, mDeviceManager.yRes);
	}

	@Override
	protected String getFlurryAPIKey() {
		return FLURRY_API_KEY;
	}

	@Override
	protected boolean isFlurryEnabled() {
		return true;
	}
}
