package com.tortavio.mototc;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.tortavio.gtuitoolkit.GTAlphaTransformer;
import com.tortavio.gtuitoolkit.GTAssetManager;
import com.tortavio.gtuitoolkit.GTBaseActivity;
import com.tortavio.gtuitoolkit.GTUIEngine.IEngineOwner;
import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.gtuitoolkit.GTView.GTViewLoadListener;
import com.tortavio.gtuitoolkit.GTViewMoveTransformer;
import com.tortavio.gtuitoolkit.GTViewTransformer;
import com.tortavio.gtuitoolkit.GTViewTransformer.IViewTransformListener;
import com.tortavio.mototc.bluetooth.BluetoothStatusListener;
import com.tortavio.mototc.bluetooth.ConnectingDialog;
import com.tortavio.mototc.bluetooth.ConnectionFailedView;
import com.tortavio.mototc.bluetooth.EmptyBatteryDialog;
import com.tortavio.mototc.bluetooth.LowBatteryDialog;
import com.tortavio.mototc.bluetooth.MotoDeviceManager;
import com.tortavio.mototc.bluetooth.MotoDeviceManager.MotoDeviceManagerListener;
import com.tortavio.mototc.bluetooth.NoDevicesPairedView;
import com.tortavio.mototc.joystick.AbstractCenterControl.CenterControlListener;
import com.tortavio.mototc.joystick.CenterControl;
import com.tortavio.mototc.joystick.CenterControlTablet;
import com.tortavio.mototc.joystick.Dashboard;
import com.tortavio.mototc.joystick.JoystickTutorial;
import com.tortavio.mototc.joystick.JoystickTutorial.JoystickTutorialListener;
import com.tortavio.mototc.joystick.JoystickTutorialTablet;
import com.tortavio.mototc.joystick.SteeringWheelControl;
import com.tortavio.mototc.joystick.SteeringWheelView.SteeringWheelListener;
import com.tortavio.mototc.joystick.ThrottleControl;
import com.tortavio.mototc.joystick.ThrottleControl.ThrottleListener;
import com.tortavio.mototc.mainmenu.MainMenu;
import com.tortavio.mototc.mainmenu.MainMenu.MainMenuListener;
import com.tortavio.mototc.mainmenu.MainMenuTutorial;
import com.tortavio.mototc.mainmenu.MainMenuTutorial.MainMenuTutorialListener;
import com.tortavio.mototc.motion.MotionBackground;
import com.tortavio.mototc.motion.MotionCockpit;
import com.tortavio.mototc.motion.MotionCockpit.MotionCockpitListener;
import com.tortavio.mototc.motion.MotionToggleControl;
import com.tortavio.mototc.motion.MotionToggleControl.MotionToggleListener;
import com.tortavio.mototc.motion.MotionTutorial;
import com.tortavio.mototc.motion.MotionTutorial.MotionTutorialListener;
import com.tortavio.mototc.settings.SettingsManager;
import com.tortavio.mototc.settings.SettingsView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity for all MotoTC apps. Handles setup/loading and managing most
 * views, including the main menu, the joystick controller, settings, and motion
 * mode.
 */
public abstract class MotoTCBaseActivity extends GTBaseActivity implements
    IEngineOwner, SensorEventListener, MotoDeviceManagerListener {

	/**
	 * Every slide and fade here uses this one duration, so animations started together finish
	 * together.
	 */
	public static final float kAnimDuration = 0.35f;
	
	/*
	 * contains the currently visible controller, such as main menu, joystick
	 * controller, settings, etc
	 */
	protected enum VisibleController {
		MAIN_MENU,
		JOYSTICK_CONTROLLER,
		MOTION_CONTROLLER,
		SWIPE_CONTROLLER,
		TRACKS_CONTROLLER,
		SETTINGS_VIEW,
		MAIN_MENU_TUTORIAL,
		JOYSTICK_TUTORIAL,
		MOTION_TUTORIAL,
		SWIPE_TUTORIAL,
		TRACKS_TUTORIAL,
		TRANSITIONING // transitioning is a special value used when an animation
		              // is in progress and user input should be ignored
	}
	
	/**
	 * Back presses are routed by this value. It stays TRANSITIONING while touch events are
	 * disabled for an animation.
	 */
	protected VisibleController visibleController = VisibleController.MAIN_MENU;
	
	// tutorials
	protected JoystickTutorial joystickTutorial;
	
	protected JoystickTutorialTablet joystickTutorialTablet;
	
	protected MainMenuTutorial mainMenuTutorial;
	
	private LinearLayout loadingSpinnerView; // used to show the user we're loading
	
	protected MotionTutorial motionTutorial;
	
	protected SettingsView settingsView;
	
	// joystick controllers
	protected Dashboard dashboard;
	protected SteeringWheelControl steeringWheelControl;
	protected ThrottleControl throttleControl;
	protected MainMenu mainMenu;
	
	// center controls
	protected CenterControl centerControl;
	protected CenterControlTablet centerControlTablet;
	protected CenterControlTablet throttleOnLeftCenterControlTablet;
	
	protected MotoDeviceManager mMotoDeviceManager; // handles Bluetooth communication
	
	// joystick controller coordinates (saved for animation)
	protected int throttleControlX;
	
	protected int throttleOnLeftSteeringWheelX;
	protected int throttleOnLeftThrottleControlX;
	protected int throttleOnLeftCenterControlX;
	protected int throttleOnLeftDashboardX;
	
	
	// the motion cockpit
	protected MotionCockpit motionCockpit;
	
	// the MotionToggleControl, MotionCockpit, and motionBackground are all held in this for animation
	protected GTView motionControlContainer;
	
	// the motion background
	protected MotionBackground motionBackground;
	
	// the motion on/off toggle
	protected MotionToggleControl motionToggleControl;
	
	protected NoDevicesPairedView noDevicesPairedView;
	protected ConnectingDialog connectingDialog;
	protected LowBatteryDialog lowBatteryDialog;
	protected EmptyBatteryDialog emptyBatteryDialog;
	protected ConnectionFailedView connectionFailedView;
	
	// a container for joystick controllers
	protected GTView joystickControlContainer;

	// contains the motion listeners
	private ArrayList<MotionListener> motionListeners = new ArrayList<MotionListener>();
	
	// handles movement
	protected MovementHandler mMovementHandler;
	
	// latest accelerometer and magnetic field readings
	private float[] mGravs = new float[3];
	/**
	 * These are overwritten in place by onSensorChanged and start as zeros.
	 */
	private float[] mGeoMags = new float[3];

	/**
	 * Clamp bounds for the shifted pitch in degrees; the upper bound is also the divisor that maps
	 * pitch to a throttle percentage.
	 */
	private final float kMinimumThrottleDegrees = -45;
	private final float kMaximumThrottleDegrees = 45;
	
	// sensors
	private SensorManager mSensorManager;
    private Sensor mOrientationSensor;
	
	private Sensor mAccelerometerSensor;
	private Sensor mMagneticSensor;
	
	protected boolean bTruckConnected = false;
	
	/**
	 * This keeps showConnectingDialog from presenting the dialog twice; only hideConnectingDialog
	 * clears it.
	 */
	private boolean bConnectingDialogIsShowing = false;
	
	private ArrayList<BluetoothStatusListener> bluetoothListeners = new ArrayList<BluetoothStatusListener>();

	// minimum interval between two low battery dialogs
	private long MINIMUM_MILLIS_BETWEEN_LOW_BATTERY_DIALOG = 20 * 1000; // 20 seconds
	/**
	 * Starting at 0 means the first low battery warning is always shown.
	 */
	private long timeLastLowBatteryDialogWasShown = 0;
	
	/**
	 * Set in onDestroy, so that dialogs are no longer hidden once the
	 * activity has been destroyed.
	 */
	private boolean bDestroyed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// make it so that when user pushes volume buttons, the music
		// volume changes, instead of some other volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 
		
		// gather values for later
		computedHeight = getIntent().getIntExtra("height", -1);
		computedWidth = getIntent().getIntExtra("width", -1);
		
		fillerColorString = "#000000";
		
		super.onCreate(savedInstanceState);
				
		configureSensors(); // configures the sensors
		
		// This must exist before any control is constructed, because the construct methods
		// register controls as listeners on it.
		mMovementHandler = new MovementHandler(this);
		
		constructMainMenu(topfillersize, sidefillersize);
		
		// a container for the joystick controllers. be very careful with
		// respect to identity of joystick controllers if you are using a tablet,
		// as the centerControlTablet and throttleOnLeftCenterControlTablet are
		// initially hidden, but can be swapped at a later point
		joystickControlContainer = new GTView(this, sidefillersize, topfillersize, 
				mAssetManager.getContentWidth(), mAssetManager.getContentHeight()) {
			
		    /**
		     * Overridden here because when using a tablet, have the
		     * throttle to either the left or right of the screen, which means
		     * the centerControlTablet and throttleOnLeftCenterControlTablet
		     * are both being initially hidden. Thus only the relevant asset
		     * should be loaded
		     */
			@Override
			public boolean areChildAssetsLoaded() {
                // Only one of the two tablet center controls is used, depending on the
                // throttle-on-left preference. The other is skipped here, so the container counts
                // as loaded without waiting on the hidden one's assets. On a phone both tablet
                // fields are null, nothing matches, and no child is skipped.
                CenterControlTablet viewThatShouldSkipLoading = viewThatShouldSkipLoading();
			    boolean bThisContainerIsReady = true;
				
			    if (joystickControlContainer.getChildren() != null) {
			        for (GTView childView : joystickControlContainer.getChildren()) {
			            if (!childView.equals(viewThatShouldSkipLoading)) {
			                // A child counts as ready only when its own assets and all of its
			                // children's assets are loaded. The first child that is not ready ends
			                // the scan.
			                if (childView.isbAssetsAreLoaded()) {
			                    if (!childView.areChildAssetsLoaded()) {
			                        bThisContainerIsReady = false;
			                        break;
			                    }
			                } else {
			                    bThisContainerIsReady = false;
			                    break;
			                }
			            }
			        }
			    }
			    
			    return bThisContainerIsReady;
			}

            /**
             * Overridden here because when using a tablet, have the throttle
             * to either the left or right of the screen, which means the
             * centerControlTablet and throttleOnLeftCenterControlTablet
             * are both being initially hidden. Thus only the relevant asset
             * should be loaded
             */
            @Override
		    public void willComeOnScreen() {
		        // This must skip the same view as areChildAssetsLoaded. Otherwise the hidden
		        // control would start loading assets the container never waits for.
		        CenterControlTablet viewThatShouldSkipLoading = viewThatShouldSkipLoading();
		        
		        if (joystickControlContainer.getChildren() != null) {
	                for (GTView childView : joystickControlContainer.getChildren()) {
	                    if (!childView.equals(viewThatShouldSkipLoading)) {
	                        childView.willComeOnScreen();
	                    }
	                }
	            }
		    }

            private CenterControlTablet viewThatShouldSkipLoading() {
                CenterControlTablet viewThatShouldSkipLoading;
                // The preference is read on every call, so a changed throttle side takes effect
                // the next time the container comes on screen.
                boolean throttleOnLeft = SettingsManager.getInstance(MotoTCBaseActivity.this).
                        getThrottleOnLeftPreference();
                if (throttleOnLeft) {
		            viewThatShouldSkipLoading = centerControlTablet;
		        } else {
		            viewThatShouldSkipLoading = throttleOnLeftCenterControlTablet;
		        }
                return viewThatShouldSkipLoading;
            }
		}; // note that if this is a tablet, only relevant asset displayed when using a tablet will be loaded
		
		mEngine.addChild(joystickControlContainer);
		// The container is parked at x = xRes, just past the right edge, until the joystick button
		// brings it to its base position.
		joystickControlContainer.setPosition(mDeviceManager.xRes, joystickControlContainer.mBaseY);
		
		constructDashboard(topfillersize, sidefillersize);
		if (getDeviceManager().isTablet) {
			constructCenterControlTablet(topfillersize, sidefillersize);
			constructThrottleOnLeftCenterControlTablet(topfillersize, sidefillersize);
		} else {
		    constructSteeringWheelControl(topfillersize, sidefillersize);
			constructCenterControl(topfillersize, sidefillersize);
		}
		// This has to follow the center controls. On a tablet the throttle is added as a child of
		// both tablet center controls, and its listener writes to the dashboard.
		constructThrottleControl(topfillersize, sidefillersize);
		
		// construct stuff for motion mode
		
		// a container that will hold the MotionToggleControl, MotionCockpit, and motionBackground
		motionControlContainer = new GTView(this, sidefillersize, topfillersize, 
                mAssetManager.getContentWidth(), mAssetManager.getContentHeight());
		mEngine.addChild(motionControlContainer);
		motionControlContainer.setPosition(mDeviceManager.xRes, motionControlContainer.mBaseY);
		
		constructMotionBackground(topfillersize, sidefillersize);
		constructMotionCockpit(topfillersize, sidefillersize);
		constructMotionToggleControl(topfillersize, sidefillersize);
		constructSettingsView(topfillersize, sidefillersize);
		// construct tutorials
		constructMainMenuTutorial(topfillersize, sidefillersize);
		if (getDeviceManager().isTablet) {
			constructJoystickTutorialTablet(topfillersize, sidefillersize);
		} else {
			constructJoystickTutorial(topfillersize, sidefillersize);
		}
		constructMotionTutorial(topfillersize, sidefillersize);
		
		// This runs after construction; the joystick-on-screen animations read the saved
		// positions.
		loadJoystickOnLeftPositions();
		
		// When no tutorial is due, this is what first enables touch events.
		showMainMenuTutorialIfNecessary();
		
		constructLoadingSpinner();
		// The main menu stays hidden behind the spinner until its view finishes loading. The load
		// listener is cleared after it fires, so it runs only once.
		if (!mainMenu.isViewLoaded()) {
			mainMenu.setHidden(true); // hide main menu, so it can be reshown by following code
			showLoadingSpinner();
			mainMenu.setViewLoadListener(new GTViewLoadListener() {
				
				@Override
				public void viewLoadCompleted() {
					hideLoadingSpinner();
					mainMenu.setHidden(false); // finally, show the main menu
					mainMenu.setViewLoadListener(null);
				}
			});
		}
	}
	
	
    protected abstract void animateMainMenuItemsOnScreen();
    protected abstract void constructMotionBackground(int topfillersize, int sidefillersize);
    protected abstract void constructSettingsView(int topfillersize, int sidefillersize);
    protected abstract String getFlurryAPIKey();
    protected abstract boolean isFlurryEnabled();
	
    @Override
	protected void onPause() {
    	if (mMotoDeviceManager != null) {
    		mMotoDeviceManager.cleanup();
    	}
    	// All sensors are unregistered regardless of the toggle; onResume re-registers them only
    	// if motion is on.
    	mSensorManager.unregisterListener(this); // don't listen for sensor event updates while the app is hidden
    	super.onPause();
    }
	
    @Override
	protected void onResume() {
    	if (motionToggleControl.getMotionToggleOn()) {
    		registerSensorListeners();
    	}
    	// Connection state is reset to disconnected before each discovery; deviceDidConnect flips
    	// it back.
    	notifyBluetoothListenersConnected(false);
    	mMovementHandler.setCurrentDeviceManager(mMotoDeviceManager); // make sure that mMovementHandler has the current mMotoDeviceManager
    	// mMotoDeviceManager must be non-null here; unlike onPause, no null check is made.
    	mMotoDeviceManager.discoverDevices();
        super.onResume();
    }
    
	@Override
	protected void onStart() {
		if (isFlurryEnabled()) {
			FlurryAgent.onStartSession(this, getFlurryAPIKey());
		}
		// Asset loading is checked here before super.onStart runs.
		if (!mAssetManager.bAssetsLoaded) {
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("Manufacturer", Build.MANUFACTURER);
			parameters.put("Model", Build.MODEL);
			parameters.put("Product", Build.PRODUCT);
			FlurryAgent.logEvent("Unsupported Resolution", parameters);
		}
		
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		if (isFlurryEnabled()) {
			FlurryAgent.onEndSession(this);
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// This is set first, so dialog hide calls made by late connection callbacks skip views
		// being torn down.
		bDestroyed = true;
		
		mSensorManager = null;
		mOrientationSensor = null;
		mAccelerometerSensor = null;
		mMagneticSensor = null;
		
		// Views are cleaned up only when assets were loaded; the references are cleared either
		// way.
		if (mAssetManager.bAssetsLoaded) {
			
			if (centerControl != null) {
				centerControl.cleanup();
			}
			
			if (dashboard != null) {
				dashboard.cleanup();
			}
			
			if (mainMenu != null) {
				mainMenu.cleanup();
			}
			
			if (motionBackground != null) {
				motionBackground.cleanup();
			}
			
			if (motionCockpit != null) {
				motionCockpit.cleanup();
			}
			
			if (motionToggleControl != null) {
				motionToggleControl.cleanup();
			}
			
			if (steeringWheelControl != null) {
				steeringWheelControl.cleanup();
			}
			
			if (throttleControl != null) {
				throttleControl.cleanup();
			}
			
			if (connectingDialog != null) {
				connectingDialog.cleanup();
			}
			
		}
		
		centerControl = null;
		dashboard = null;
		mainMenu = null;
		motionBackground = null;
		motionCockpit = null;
		motionToggleControl = null;
		steeringWheelControl = null;
		throttleControl = null;
		
		connectingDialog = null;
		
		super.onDestroy();
	}

	private void constructLoadingSpinner() {
		loadingSpinnerView = new LinearLayout(this);
		loadingSpinnerView.setGravity(Gravity.CENTER);
		ProgressBar loadingSpinner = new ProgressBar(this);
		loadingSpinnerView.addView(loadingSpinner);
		hideLoadingSpinner();
		// The spinner is added to mainLayout last, so in the FrameLayout it draws above the
		// earlier children.
		mainLayout.addView(loadingSpinnerView,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
	}

	protected void showLoadingSpinner() {
		// Android views may only be touched on the UI thread. Posting through runOnUiThread lets
		// load and transformer callbacks call this from any thread. On the UI thread it runs
		// immediately, which is why the spinner is already hidden when constructLoadingSpinner
		// adds it.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				loadingSpinnerView.setVisibility(View.VISIBLE);
			}
		});
	}

	protected void hideLoadingSpinner() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				loadingSpinnerView.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Configures which sensors to use for motion.
	 */
	private void configureSensors() {
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	/**
	 * Registers the sensor listeners. Meant to be run when transitioning
	 * from another controller to the motion controller.
	 */
	private void registerSensorListeners() {
		// use the game_specific sensor delay, since we want game-specific values
        int delay = SensorManager.SENSOR_DELAY_GAME;
        // Each sensor is registered only if the device provided one; a null sensor is skipped.
        if (mOrientationSensor != null) {
            mSensorManager.registerListener(this, mOrientationSensor, delay);
        }
		
        if (mMagneticSensor != null) {
            mSensorManager.registerListener(this, mMagneticSensor, delay);
        }

        if (mAccelerometerSensor != null) {
            mSensorManager.registerListener(this, mAccelerometerSensor, delay);
        }
	}
	
	/**
	 * Constructs the dashboard.
	 * 
	 * @param topfillersize - distance from the top of the parent view
	 * @param sidefillersize - distance from the side of the parent view
	 */
	private void constructDashboard(int topfillersize, int sidefillersize) {		
		// construct the dashboard		
		JSONObject desc = mAssetManager.getViewDescription("Dashboard");		
		// If the constructor throws JSONException, the field stays null and the next line fails
		// with NullPointerException. The same holds for every construct method in this class.
		addFillerToJSON(topfillersize, sidefillersize, desc);
		
		try {
			dashboard = new Dashboard(this, desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		joystickControlContainer.addChild(dashboard);
		// The dashboard waits just below the screen until the joystick controller slides in.
		dashboard.setPosition(dashboard.mX, mDeviceManager.yRes);
	}
	
	/**
	 * Constructs the SteeringWheelControl
	 * 
	 * @param topfillersize - distance from the top of the parent view
	 * @param sidefillersize - distance from the side of the parent view
	 */
	
	protected void constructSteeringWheelControl(int topfillersize, int sidefillersize) {
		JSONObject desc = mAssetManager.getViewDescription("SteeringWheelControl");
		addFillerToJSON(topfillersize, sidefillersize, desc);
	
		try {
			steeringWheelControl = new SteeringWheelControl(this, desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		steeringWheelControl.setListener(new SteeringWheelListener() {

			@Override
			public void OnHeadingChanged(float newHeadingValue) {
				mMovementHandler.onUserChangedHeading(newHeadingValue);
			}
			
		});
		
		mMovementHandler.addMovementListener(steeringWheelControl);
		joystickControlContainer.addChild(steeringWheelControl);
		
		steeringWheelControl.setPosition(steeringWheelControl.mX, mDeviceManager.yRes);
		// The wheel is notified right after placement so it can account for its new position.
		steeringWheelControl.wheelWasMoved(); // let the steering wheel know that it has been moved
	}
	
	/**
	 * Constructs the centerControl.
	 * 
	 * @param topfillersize - distance from the top of the parent view
	 * @param sidefillersize - distance from the side of the parent view
	 */
	private void constructCenterControl(int topfillersize, int sidefillersize) {
		JSONObject desc = mAssetManager.getViewDescription("CenterControl");
		addFillerToJSON(topfillersize, sidefillersize, desc);
		
		try {
			centerControl = new CenterControl(this, desc, mMovementHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		centerControl.setCenterControlListener(new CenterControlListener() {
			
			@Override
			public void onHomeButtonPressed() {
				throttleControl.willGoOffScreen();
				steeringWheelControl.willGoOffScreen();
				animateJoystickControllerOffScreen();
			}
		});
		mMovementHandler.addDrivePlanListener(centerControl);
		
		joystickControlContainer.addChild(centerControl);
		centerControl.setPosition(mDeviceManager.xRes, centerControl.mBaseY);
	}
	
	private void animateJoystickControllerOffScreen() {
		visibleController = VisibleController.TRANSITIONING;
		getEngine().disableTouchEvents(); // ignore touch events while animating
		
		FlurryAgent.endTimedEvent("SESSION_JoystickViewController");
		boolean throttleOnLeft = SettingsManager.getInstance(MotoTCBaseActivity.this).
		        getThrottleOnLeftPreference();
		
		// The throttle exits to whichever edge it sits on: -mWidth for the left side, xRes for the
		// right.
		GTViewMoveTransformer mvt = new GTViewMoveTransformer(throttleControl, throttleOnLeft ? 
				-throttleControl.mWidth : mDeviceManager.xRes, throttleControl.mBaseY, kAnimDuration);
		mEngine.registerTransformer(mvt);
		
		GTViewMoveTransformer mvt2 = new GTViewMoveTransformer(dashboard, throttleOnLeft ? 
				throttleOnLeftDashboardX : dashboard.mBaseX
				, mDeviceManager.yRes, kAnimDuration);
		mEngine.registerTransformer(mvt2);
	
		// Throttle, dashboard and wheel leave together. The center control slides right only after
		// the wheel is gone. The container is then parked at xRes before the main menu returns.
		GTViewMoveTransformer mvt3 = new GTViewMoveTransformer(steeringWheelControl, throttleOnLeft ? 
		        throttleOnLeftSteeringWheelX : steeringWheelControl.mBaseX, 
       				mDeviceManager.yRes, kAnimDuration) {
		    @Override
		    public void transformDone() {
		        GTViewMoveTransformer mvt = new GTViewMoveTransformer(centerControl,
		                mDeviceManager.xRes, centerControl.mBaseY, kAnimDuration) {
		            @Override
		            public void transformDone() {
		                // Nothing in this chain re-enables touch events or resets
		                // visibleController; the chain ends in animateMainMenuItemsOnScreen.
		                joystickControlContainer.mX = mDeviceManager.xRes;
		                animateMainMenuItemsOnScreen();
		            }
		        };
		        mEngine.registerTransformer(mvt);
		    }
		};
		mEngine.registerTransformer(mvt3);
	}
	
	/**
	 * Constructs the CenterControlTablet.
	 * 
	 * @param topfillersize - distance from the top of the parent view
	 * @param sidefillersize - distance from the side of the parent view
	 */
	protected void constructCenterControlTablet(int topfillersize, int sidefillersize) {
		JSONObject desc = mAssetManager.getViewDescription("CenterControlTablet");
		addFillerToJSON(topfillersize, sidefillersize, desc);
				
		try {
			centerControlTablet = new CenterControlTablet(this, desc, mMovementHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		centerControlTablet.setCenterControlListener(new CenterControlListener() {
			@Override
			public void onHomeButtonPressed() {
		        animateJoystickTabletControllerOffScreen();
			}
		});
		centerControlTablet.setListener(new SteeringWheelListener() {
                @Override
			public void OnHeadingChanged(float newHeadingValue) {
				mMovementHandler.onUserChangedHeading(newHeadingValue);
			}
			
		});
		mMovementHandler.addDrivePlanListener(centerControlTablet);
		mMovementHandler.addMovementListener(centerControlTablet);
		
		joystickControlContainer.addChild(centerControlTablet);
		// This tablet control waits just above the screen, at -mHeight; the exit animation returns
		// it there.
		centerControlTablet.setPosition(centerControlTablet.mBaseX, -centerControlTablet.mHeight);
		centerControlTablet.wheelWasMoved(); // let the center control know that it has been moved
	}
	
	/**
     * Constructs the ThrottleOnLeftCenterControlTablet.
     * 
     * @param topfillersize - distance from the top of the parent view
     * @param sidefillersize - distance from the side of the parent view
     */
    protected void  constructThrottleOnLeftCenterControlTablet(int topfillersize, int sidefillersize) {
        JSONObject desc = mAssetManager.getViewDescription("ThrottleOnLeftCenterControlTablet");
        addFillerToJSON(topfillersize, sidefillersize, desc);
                
        try {
            throttleOnLeftCenterControlTablet = new CenterControlTablet(this, desc, mMovementHandler);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        throttleOnLeftCenterControlTablet.setCenterControlListener(new CenterControlListener() {
            @Override
            public void onHomeButtonPressed() {
                animateJoystickTabletControllerOffScreen();
            }
        });
        throttleOnLeftCenterControlTablet.setListener(new SteeringWheelListener() {
                @Override
            public void OnHeadingChanged(float newHeadingValue) {
                mMovementHandler.onUserChangedHeading(newHeadingValue);
            }
            
        });
        mMovementHandler.addDrivePlanListener(throttleOnLeftCenterControlTablet);
        mMovementHandler.addMovementListener(throttleOnLeftCenterControlTablet);
        
        joystickControlContainer.addChild(throttleOnLeftCenterControlTablet);
        throttleOnLeftCenterControlTablet.setPosition(throttleOnLeftCenterControlTablet.
                mBaseX, -throttleOnLeftCenterControlTablet.mHeight);
        throttleOnLeftCenterControlTablet.wheelWasMoved(); // let the center control know that it has been moved
    }
	
    protected void animateJoystickTabletControllerOffScreen() {
        visibleController = VisibleController.TRANSITIONING;
        getEngine().disableTouchEvents(); // ignore touch events while animating
        
        FlurryAgent.endTimedEvent("SESSION_JoystickViewController");
        
        boolean throttleOnLeft = SettingsManager.getInstance(MotoTCBaseActivity.this).
                getThrottleOnLeftPreference();
        
        int dashboardX = throttleOnLeft ? throttleOnLeftDashboardX : 
            dashboard.mBaseX;
        int dashboardY = dashboard.mBaseY;
        // The dashboard first slides down by its own height and is then parked at yRes. After
        // that, the active center control moves up to -mHeight, where its constructor placed it.
        // The throttle is its child, so it leaves with it.
        int dashboardTargetY = dashboard.mHeight + dashboardY;
        GTViewMoveTransformer mvt = new GTViewMoveTransformer(dashboard, dashboardX, 
                dashboardTargetY, kAnimDuration) {
            @Override
            public void transformDone() {
                dashboard.setPosition(dashboard.mBaseX, mDeviceManager.yRes);
                
                GTView activeCenterControl;
                if (throttleOnLeft) {
                    activeCenterControl = throttleOnLeftCenterControlTablet;
                } else {
                    activeCenterControl = centerControlTablet;
                }
                
                GTViewMoveTransformer mvt2 = new GTViewMoveTransformer(activeCenterControl,
                        activeCenterControl.mBaseX, 
                        -activeCenterControl.mHeight, kAnimDuration) {
                    @Override
                    public void transformDone() {
                        joystickControlContainer.mX = mDeviceManager.xRes;
                        animateMainMenuItemsOnScreen();
                    }
                };
                mEngine.registerTransformer(mvt2);
            }
        };
        mEngine.registerTransformer(mvt);
    }
	
	/**
	 * Constructs the MotionCockpit.
	 * 
	 * @param topfillersize - distance from the top of the parent view
	 * @param sidefillersize - distance from the side of the parent view
	 */
	protected void constructMotionCockpit(int topfillersize, int sidefillersize) {
		JSONObject desc = mAssetManager.getViewDescription("MotionCockpit");
		addFillerToJSON(topfillersize, sidefillersize, desc);
		
		try {
			motionCockpit = new MotionCockpit(this, desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		motionCockpit.setMotionCockpitListener(new MotionCockpitListener() {
			
			@Override
			public void onHomeButtonPressed() {
				animateMotionControllerOffScreen();
			}
		});
		registerMotionListener(motionCockpit);
		
		motionControlContainer.addChild(motionCockpit);
		motionCockpit.setPosition(motionCockpit.mBaseX, mDeviceManager.yRes);
	}
	
	protected void animateMotionControllerOffScreen() {
		// The main menu is unhidden first so it is already drawn when the motion views move away.
		// handleMotionButtonPressed hid it once motion mode covered the screen.
		mainMenu.setHidden(false);
		visibleController = VisibleController.TRANSITIONING;
		getEngine().disableTouchEvents(); // ignore touch events while animating
		
		FlurryAgent.endTimedEvent("SESSION_MotionViewController");
		
		// With the toggle off, onSensorChanged ignores further events.
		motionToggleControl.setMotionToggleOn(false);
		
		// fade out the motion background layers
		GTAlphaTransformer imt = new GTAlphaTransformer(motionBackground.farBackground,
				0, 0, 0, kAnimDuration, 1);
		mEngine.registerTransformer(imt);
		
		imt = new GTAlphaTransformer(motionBackground.backgroundGradient,
				0, 0, 0, kAnimDuration, 1);
		mEngine.registerTransformer(imt);
		
		imt = new GTAlphaTransformer(motionBackground.backgroundFiller,
				0, 0, 0, kAnimDuration, 1);
		mEngine.registerTransformer(imt);
		
		// All four fades share kAnimDuration, so only the road fade's completion drives the next
		// step.
		imt = new GTAlphaTransformer(motionBackground.road, 0, 0, 0, kAnimDuration,
				1) {
			@Override
			public void transformDone() {
				GTViewMoveTransformer mvt = new GTViewMoveTransformer(motionCockpit, motionCockpit.mX,
		    			mDeviceManager.yRes, kAnimDuration) {
		    		@Override
		    		public void transformDone() {
		    			// The container is parked once the cockpit has dropped, the same way the
		    			// joystick container is after its exit.
		    			motionControlContainer.mX = mDeviceManager.xRes; // move the container off screen
		    			animateMainMenuItemsOnScreen();
		    		}
		    	};
		    	mEngine.registerTransformer(mvt);
				
				GTViewMoveTransformer mvt2 = new GTViewMoveTransformer(motionToggleControl, mDeviceManager.xRes,
		    			motionToggleControl.mBaseY, kAnimDuration);
				mEngine.registerTransformer(mvt2);
				
				GTViewMoveTransformer mvt3 = new GTViewMoveTransformer(motionBackground, motionBackground.mX,
						mDeviceManager.yRes, kAnimDuration);
				mEngine.registerTransformer(mvt3);
			}
		};
		mEngine.registerTransformer(imt);
	}
	
	/**
	 * Constructs the MotionToggleControl.
	 * 
	 * @param topfillersize - distance from the top of the parent view
	 * @param sidefillersize - distance from the side of the parent view
	 */
	private void constructMotionToggleControl(int topfillersize, int sidefillersize) {
		JSONObject desc = mAssetManager.getViewDescription("MotionToggleControl");
		addFillerToJSON(topfillersize, sidefillersize, desc);
		
		try {
			motionToggleControl = new MotionToggleControl(this, desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		motionToggleControl.setMotionToggleListener(new MotionToggleListener() {
			
			@Override
			public void onMotionToggle(boolean motionOn) {
				if (!motionOn) {
					//unregister sensor event listener
					synchronized (getApplicationContext()) {
						mSensorManager.unregisterListener(MotoTCBaseActivity.this); // don't listen for acceleration if we aren't even using it
						
						// set our motion listeners to no motion
						for (MotionListener listener : motionListeners) {
							// Resetting the displays and the movement handler to 0 treats motion
							// off as neither throttle nor heading.
							listener.onThrottleChanged(0);
							listener.onHeadingChanged(0);
						}
						// no motion can be thought of as 0 throttle and heading
						mMovementHandler.onUserChangedThrottle(0f);
						mMovementHandler.onUserChangedHeading(0f);
					}
				} else {
					registerSensorListeners();
				}
			}
		});
		
		motionControlContainer.addChild(motionToggleControl);
		motionToggleControl.setPosition(mDeviceManager.xRes, motionToggleControl.mBaseY);
	}

	protected void handleMotionButtonPressed() {
		getEngine().disableTouchEvents(); // ignore touch events while animating
		
		visibleController = VisibleController.TRANSITIONING;
		
		FlurryAgent.logEvent("SESSION_MotionViewController", true);
		
		// The container is moved to its base, and willComeOnScreen starts loading, while the menu
		// animates out. The load can then overlap that animation.
		motionControlContainer.mX = motionControlContainer.mBaseX;
		motionControlContainer.mY = motionControlContainer.mBaseY;
		
		motionControlContainer.willComeOnScreen();
		
		IViewTransformListener listener = new IViewTransformListener() {
			
			@Override
			public void transformDone(GTViewTransformer inTransformer) {
				// If loading is not done when the menu has left, the spinner is shown and the
				// slide-in waits for the load callback. That listener clears itself after its one
				// use.
				if (motionControlContainer.isViewLoaded()) {
					animateMotionControlOnScreen();
				} else {
					showLoadingSpinner();
					motionControlContainer.setViewLoadListener(new GTViewLoadListener() {

						@Override
						public void viewLoadCompleted() {
							hideLoadingSpinner();
							animateMotionControlOnScreen();
							motionControlContainer.setViewLoadListener(null);
						}
					});
				}
			}
			
			private void animateMotionControlOnScreen() {
				GTViewMoveTransformer mvt = new GTViewMoveTransformer(motionCockpit,
		    			motionCockpit.mBaseX, motionCockpit.mBaseY, kAnimDuration);
				mEngine.registerTransformer(mvt);
				
				GTViewMoveTransformer mvt2 = new GTViewMoveTransformer(motionToggleControl,
		    			motionToggleControl.mBaseX, motionToggleControl.mBaseY, kAnimDuration);
				mEngine.registerTransformer(mvt2);
				
				GTViewMoveTransformer mvt3 = new GTViewMoveTransformer(motionBackground,
		    			motionBackground.mBaseX, motionBackground.mBaseY, kAnimDuration) {
		    		@Override
		    		public void transformDone() {
		    			GTAlphaTransformer imt = new GTAlphaTransformer(motionBackground.farBackground, 
								255, 0, 0, kAnimDuration, 1);
						mEngine.registerTransformer(imt);
						
						imt = new GTAlphaTransformer(motionBackground.road, 
								255, 0, 0, kAnimDuration, 1);
						mEngine.registerTransformer(imt);
						
						imt = new GTAlphaTransformer(motionBackground.backgroundFiller, 
								255, 0, 0, kAnimDuration, 1);
						mEngine.registerTransformer(imt);
						
						imt = new GTAlphaTransformer(motionBackground.backgroundGradient, 
								255, 0, 0, kAnimDuration, 1) {
							@Override
							public void transformDone() {
								// MOTION_CONTROLLER is set only after the last fade. Until then
								// back presses are ignored and touch stays disabled.
								visibleController = VisibleController.MOTION_CONTROLLER;
								
								showMotionTutorialIfNecessary();
								
								// The main menu is hidden only now, once the motion views fully
								// cover it.
								mainMenu.setHidden(true);
							}
						};
						mEngine.registerTransformer(imt);
			            
		    		}
		    	};
		    	mEngine.registerTransformer(mvt3);
			}
		};
		
		animateMainMenuItemsOffScreen(listener);
	}
	
	protected void handleJoystickButtonPressed() {
		visibleController = VisibleController.TRANSITIONING;
		getEngine().disableTouchEvents();
		
		FlurryAgent.logEvent("SESSION_JoystickViewController", true);
		
		joystickControlContainer.mX = joystickControlContainer.mBaseX;
		joystickControlContainer.mY = joystickControlContainer.mBaseY;
		joystickControlContainer.willComeOnScreen();
		
		IViewTransformListener listener = new IViewTransformListener() {
			
			@Override
			public void transformDone(GTViewTransformer inTransformer) {
				// The same load-or-wait pattern as motion mode; the spinner covers the gap until
				// the joystick container is ready.
				if (joystickControlContainer.isViewLoaded()) {
					animateJoystickControlOnScreen(sidefillersize);
				} else {
					showLoadingSpinner();
					joystickControlContainer.setViewLoadListener(new GTViewLoadListener() {
						
						@Override
						public void viewLoadCompleted() {
							hideLoadingSpinner();
							animateJoystickControlOnScreen(sidefillersize);
							joystickControlContainer.setViewLoadListener(null);
						}
					});
				}
			}
		};
		
		animateMainMenuItemsOffScreen(listener);
	}

    private void animateJoystickControlOnScreen(int sidefillersize) {
        if (getDeviceManager().isTablet) {
			animateTabletJoystickControlOnScreen(sidefillersize);
		} else {
			animatePhoneJoystickControlOnScreen(sidefillersize);
		}
    }

    private void animatePhoneJoystickControlOnScreen(
            int sidefillersize) {
        final boolean throttleOnLeft = SettingsManager.getInstance(MotoTCBaseActivity.this).
                getThrottleOnLeftPreference();
        
        // set the position of the different views
        if (throttleOnLeft) {
            steeringWheelControl.setPosition(throttleOnLeftSteeringWheelX, mDeviceManager.yRes);
            dashboard.setPosition(throttleOnLeftDashboardX, mDeviceManager.yRes);
            throttleControl.setPosition(-throttleControl.mWidth, throttleControl.mBaseY);
            // Worked example: a center control x of 300 and a side filler of 20 give a bar base x
            // of -280. This value cancels the center control's own x.
            centerControl.progressBar.mBaseX = -throttleOnLeftCenterControlX + sidefillersize;
        } else {
            steeringWheelControl.setPosition(steeringWheelControl.mBaseX, mDeviceManager.yRes);
            dashboard.setPosition(dashboard.mBaseX, mDeviceManager.yRes);
            throttleControl.setPosition(mDeviceManager.xRes, throttleControl.mBaseY);
            centerControl.progressBar.mBaseX = -centerControl.mBaseX + sidefillersize;
        }
        
        // The center control slides in first. Throttle, dashboard and wheel start only after it
        // lands. The dashboard's completion marks the joystick controller visible.
        GTViewMoveTransformer mvt = new GTViewMoveTransformer(centerControl, 
                throttleOnLeft ? throttleOnLeftCenterControlX : centerControl.mBaseX,
                centerControl.mBaseY, kAnimDuration) {
            @Override
            public void transformDone() {
                GTViewMoveTransformer mvt2 = new GTViewMoveTransformer(throttleControl,
                        throttleOnLeft ? throttleOnLeftThrottleControlX : 
                            throttleControl.mBaseX, throttleControl.mBaseY, kAnimDuration);
                mEngine.registerTransformer(mvt2);
                
                GTViewMoveTransformer mvt3 = new GTViewMoveTransformer(dashboard, 
                        throttleOnLeft ? throttleOnLeftDashboardX : dashboard.mBaseX, 
                                dashboard.mBaseY, kAnimDuration) {
                    @Override
                    public void transformDone() {
                        // Gauge centers are recomputed only after the dashboard reaches its final
                        // position.
                        dashboard.setDashboardGaugeCenters(); // the dashboard is in its new position
                        
                        visibleController = VisibleController.JOYSTICK_CONTROLLER;
                        showJoystickTutorialIfNecessary();
                    }
                };
                mEngine.registerTransformer(mvt3);
                
                GTViewMoveTransformer mvt4 = new GTViewMoveTransformer(steeringWheelControl, 
                        throttleOnLeft ? throttleOnLeftSteeringWheelX : 
                            steeringWheelControl.mBaseX, steeringWheelControl.mBaseY, kAnimDuration);
                mEngine.registerTransformer(mvt4);
            }
        };
        mEngine.registerTransformer(mvt);
    }

    private void animateTabletJoystickControlOnScreen(int sidefillersize) {
        final boolean throttleOnLeft = SettingsManager.getInstance(MotoTCBaseActivity.this).
                getThrottleOnLeftPreference();
        
        GTView activeCenterControl;
	    if (throttleOnLeft) {
	        activeCenterControl = throttleOnLeftCenterControlTablet;
	    } else {
	        activeCenterControl = centerControlTablet;
	    }
	    
	    // The throttle's base x is rewritten on every entry, from the saved value for the chosen
	    // side plus the side filler. This lets the throttle land on either side inside the shared
	    // center control.
	    throttleControl.mBaseX = throttleOnLeft ? throttleOnLeftThrottleControlX 
	            : throttleControlX;
	    throttleControl.mBaseX += sidefillersize;
	    
		GTViewMoveTransformer mvt = new GTViewMoveTransformer(activeCenterControl, 
		        activeCenterControl.mBaseX, activeCenterControl.mBaseY, 
		        kAnimDuration) {
		    @Override
		    public void transformDone() {
		        // The dashboard starts one height below its base, matching where the tablet exit
		        // animation slides it down to.
		        dashboard.setPosition(throttleOnLeft ? throttleOnLeftDashboardX : 
		            dashboard.mBaseX, dashboard.mBaseY + dashboard.mHeight);
		        
		        GTViewMoveTransformer mvt2 = new GTViewMoveTransformer(dashboard, 
		                throttleOnLeft ? throttleOnLeftDashboardX : 
		                    dashboard.mBaseX, dashboard.mBaseY, kAnimDuration) {
		            @Override
		            public void transformDone() {
		                visibleController = VisibleController.JOYSTICK_CONTROLLER;
		                
		                showJoystickTutorialIfNecessary();
		                
		                dashboard.setDashboardGaugeCenters(); // the dashboard is in its new position
		            }
		        };
		        mEngine.registerTransformer(mvt2);
		    }
		};
		mEngine.registerTransformer(mvt);
    }
    
    protected void handleSettingsButtonPressed() {
		getEngine().disableTouchEvents();
		visibleController = VisibleController.TRANSITIONING;
		
		settingsView.willComeOnScreen();
		
		// If the settings view isn't loaded yet, only willComeOnScreen runs here.
		if (settingsView.isViewLoaded()) {
			settingsView.showSettingsView();
		}
	}
    
    /**
     * Animates the main menu items off of the screen.
     * 
     * @param listener - notified once the main container has left the screen
     */
    protected void animateMainMenuItemsOffScreen(IViewTransformListener listener) {
    	// "griffin_logo", "bottom_button_container" and "main_container" must exist in the
    	// MainMenu description, because the results are used without a null check.
    	GTView griffinLogoView = mainMenu.findViewByName("griffin_logo");
    	GTViewMoveTransformer mvt = new GTViewMoveTransformer(griffinLogoView, griffinLogoView.mX,
    			mDeviceManager.yRes, kAnimDuration);
    	mEngine.registerTransformer(mvt);
    	
    	GTView bottomButtonContainerView = mainMenu.findViewByName("bottom_button_container");
    	GTViewMoveTransformer mvt2 = new GTViewMoveTransformer(bottomButtonContainerView, mDeviceManager.xRes,
    			bottomButtonContainerView.mY, kAnimDuration);
    	mEngine.registerTransformer(mvt2);
    	
    	// The listener is attached after registration. This relies on the transformer finishing
    	// only on a later engine step. The main container drops only after the logo has left, and
    	// the caller's listener fires when that last move ends.
    	mvt.listener = new IViewTransformListener() {

			@Override
			public void transformDone(GTViewTransformer inTransformer) {
				GTView mainContainerView = mainMenu.findViewByName("main_container");
				GTViewMoveTransformer mvt3 = new GTViewMoveTransformer(mainContainerView, mainContainerView.mX,
    	    			mDeviceManager.yRes, kAnimDuration);
    	    	mEngine.registerTransformer(mvt3);
    	    	mvt3.listener = listener;
			}
    		
    	};
    }
    
    /**
	 * Constructs the ThrottleControl.
	 * 
	 * @param topfillersize - distance from the top of the parent view
	 * @param sidefillersize - distance from the side of the parent view
	 */
	private void constructThrottleControl(int topfillersize, int sidefillersize) {
		JSONObject desc = mAssetManager.getViewDescription("ThrottleControl");
		addFillerToJSON(topfillersize, sidefillersize, desc);
		
		try {
			throttleControl = new ThrottleControl(this, desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		throttleControl.setListener(new ThrottleListener() {
            @Override
            public void OnThrottleChanged(float newValue) {
                dashboard.throttleChanged(newValue);
                mMovementHandler.onUserChangedThrottle(newValue);
            }
        });
        mMovementHandler.addMovementListener(throttleControl);
		
		if (getDeviceManager().isTablet) {
			// The same throttle instance goes into both tablet center controls, so it is present
			// whichever one is shown.
			centerControlTablet.addChild(throttleControl);
			throttleOnLeftCenterControlTablet.addChild(throttleControl);
		} else {
			joystickControlContainer.addChild(throttleControl);
		}
		// The throttle starts off screen to the right. throttleControlX keeps its base x for the
		// tablet animation, which rewrites mBaseX later.
		throttleControl.setPosition(mDeviceManager.xRes, throttleControl.mY);
		throttleControl.throttleWasMoved();
		throttleControlX = throttleControl.mBaseX;
	}
	
	/**
	 * Constructs the MainMenu.
	 * 
	 * @param topfillersize - distance from the top of the parent view
	 * @param sidefillersize - distance from the side of the parent view
	 */
	protected void constructMainMenu(int topfillersize, int sidefillersize) {
		JSONObject desc = mAssetManager.getViewDescription("MainMenu");
		addFillerToJSON(topfillersize, sidefillersize, desc);
		
		try {
			mainMenu = new MainMenu(this, desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mainMenu.setMainMenuListener(new MainMenuListener() {
			
			@Override
			public void onTracksButtonPressed() {
			}
			
			@Override
			public void onSwipeButtonPressed() {
			}
			
			@Override
			public void onSettingsButtonPressed() {
				handleSettingsButtonPressed();
			}
			
			@Override
			public void onMotionButtonPressed() {
				handleMotionButtonPressed();
			}
			
			@Override
			public void onJoystickButtonPressed() {
				handleJoystickButtonPressed();
				
			}

			@Override
			public void onHelpButtonPressed() {
				Intent intent;
                try {
                    // The about screen is resolved by name at run time. If the class is missing,
                    // the app stops with a RuntimeException.
                    intent = new Intent(MotoTCBaseActivity.this, Class.forName(
                            "com.tortavio.mototc.webviews.AboutActivity"));
                } catch (ClassNotFoundException e) {
                    Log.e("MotoTCBaseActivity", "Any app that is based on MotoTC " +
                    		"must have a \"AboutActivity\" class in the " +
                    		"com.tortavio.mototc.webviews package!");
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
				startActivityForResult(intent, 1);
			}
			
		});
		
		// The hide flag is read once here and again when the main menu tutorial is dismissed.
		if (SettingsManager.getInstance(MotoTCBaseActivity.this).getHideHelpButton()) {
			mainMenu.helpButton.setHidden(true);
		}
		
		mEngine.addChild(mainMenu);
		mainMenu.willComeOnScreen();
	}
	
	protected void showMainMenuTutorialIfNecessary() {
		if (SettingsManager.getInstance(this).getShowMainMenuTutorial()) {
		    // While the tutorial presents, touch stays disabled here; OnViewPresented sets the
		    // tutorial state. If the tutorial is not loaded yet, it stays off screen at xRes.
		    visibleController = VisibleController.TRANSITIONING;
		    mainMenuTutorial.willComeOnScreen();
			if (mainMenuTutorial.isViewLoaded()) {
				mainMenuTutorial.setPosition(mainMenuTutorial.mBaseX,
						mainMenuTutorial.mBaseY);
			}
		} else {
			getEngine().enableTouchEvents();
		}
	}

	protected void constructMainMenuTutorial(int topfillersize, int sidefillersize) {
		JSONObject desc = mAssetManager.getViewDescription("MainMenuTutorial");
		addFillerToJSON(topfillersize, sidefillersize, desc);
		
		try {
			mainMenuTutorial = new MainMenuTutorial(this, desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mainMenuTutorial.setMainMenuTutorialListener(new MainMenuTutorialListener() {
			
			@Override
			public void OnViewPresented() {
			    visibleController = VisibleController.MAIN_MENU_TUTORIAL;
			}
			
			@Override
			public void OnViewDismissed() {
			    visibleController = VisibleController.MAIN_MENU;
			    	
			    // deviceDidConnect leaves the help button visible while this tutorial is up but
			    // records the flag, so it is applied here.
			    if (SettingsManager.getInstance(MotoTCBaseActivity.this).getHideHelpButton()) {
			    	mainMenu.helpButton.setHidden(true);
			    }
			    
			}
		});

		mEngine.addChild(mainMenuTutorial);
		mainMenuTutorial.setPosition(mDeviceManager.xRes, mainMenuTutorial.mBaseY);
	}
	
	/**
     * Shows the joystick tutorial, if it is necessary.
     */
    protected void showJoystickTutorialIfNecessary() {    		        		
    	GTView joystickTutorialView;
    	if (getDeviceManager().isTablet) {
    		joystickTutorialView = joystickTutorialTablet;
    	} else {
    		joystickTutorialView = this.joystickTutorial;
    	}
    	// If the tutorial is not due, this enables touch, ending the touch block set when the
    	// controller began animating in.
    	if (SettingsManager.getInstance(this).getShowJoystickTutorial()) {
    	    visibleController = VisibleController.TRANSITIONING;
    	    joystickTutorialView.willComeOnScreen();
            if (joystickTutorialView.isViewLoaded()) {
                joystickTutorialView.setPosition(joystickTutorialView.mBaseX, joystickTutorialView.mBaseY);
            }
        } else {
            getEngine().enableTouchEvents();
        }
    }
    
    /**
	 * Constructs the JoystickTutorial.
	 * 
	 * @param topfillersize - distance from the top of the parent view
	 * @param sidefillersize - distance from the side of the parent view
	 */
	private void constructJoystickTutorial(int topfillersize, int sidefillersize) {
		JSONObject desc = mAssetManager.getViewDescription("JoystickTutorial");
		addFillerToJSON(topfillersize, sidefillersize, desc);
		
		try {
			joystickTutorial = new JoystickTutorial(this, desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		joystickTutorial.setJoystickTutorialListener(new JoystickTutorialListener() {
			
			@Override
			public void OnViewPresented() {
			    visibleController = VisibleController.JOYSTICK_TUTORIAL;
			}
			
			@Override
			public void OnViewDismissed() {
			    visibleController = VisibleController.JOYSTICK_CONTROLLER;
			}
		});

		mEngine.addChild(joystickTutorial);
		joystickTutorial.setPosition(mDeviceManager.xRes, joystickTutorial.mBaseY);
	}
	
	/**
	 * Constructs the JoystickTutorialTablet.
	 * 
	 * @param topfillersize - distance from the top of the parent view
	 * @param sidefillersize - distance from the side of the parent view
	 */
	private void constructJoystickTutorialTablet(int topfillersize, int sidefillersize) {
		JSONObject desc = mAssetManager.getViewDescription("JoystickTutorialTablet");
		addFillerToJSON(topfillersize, sidefillersize, desc);
		
		try {
			joystickTutorialTablet = new JoystickTutorialTablet(this, desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		joystickTutorialTablet.setJoystickTutorialListener(new JoystickTutorialListener() {
			
			@Override
			public void OnViewPresented() {
			    visibleController = VisibleController.JOYSTICK_TUTORIAL;
			}
			
			@Override
			public void OnViewDismissed() {
			    visibleController = VisibleController.JOYSTICK_CONTROLLER;
			}
		});

		mEngine.addChild(joystickTutorialTablet);
		joystickTutorialTablet.setPosition(mDeviceManager.xRes, joystickTutorialTablet.mBaseY);
	}
	

	/**
     * Shows the motion tutorial, if it is necessary.
     */
    protected void showMotionTutorialIfNecessary() {   		        		
		if (SettingsManager.getInstance(this).getShowMotionTutorial()) {
		    // Unlike the other tutorials, this sets MOTION_TUTORIAL at once rather than
		    // TRANSITIONING, so a back press during presentation goes to dismissTutorial.
		    visibleController = VisibleController.MOTION_TUTORIAL;
			motionTutorial.willComeOnScreen();
			if (motionTutorial.isViewLoaded()) {
				motionTutorial.setPosition(
						motionTutorial.mBaseX, motionTutorial.mBaseY);
			}
		} else {
			getEngine().enableTouchEvents();
		}
    }
    
    /**
	 * Constructs the MotionTutorial.
	 * 
	 * @param topfillersize - distance from the top of the parent view
	 * @param sidefillersize - distance from the side of the parent view
	 */
	private void constructMotionTutorial(int topfillersize, int sidefillersize) {
		JSONObject desc = mAssetManager.getViewDescription("MotionTutorial");
		addFillerToJSON(topfillersize, sidefillersize, desc);
		
		try {
			motionTutorial = new MotionTutorial(this, desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		motionTutorial.setMotionTutorialListener(new MotionTutorialListener() {
			
			@Override
			public void OnViewPresented() {
			    visibleController = VisibleController.MOTION_TUTORIAL;
			}
			
			@Override
			public void OnViewDismissed() {
			    visibleController = VisibleController.MOTION_CONTROLLER;
			}
		});
		
		mEngine.addChild(motionTutorial);
		motionTutorial.setPosition(mDeviceManager.xRes, motionTutorial.mBaseY);
	}
    
    /**
     * Adds top and side filler to a single view. Note that fillers are only added if passed-in
     * filler options are nonzero.
     * 
     * @param topfillersize - filler to add to the top of the view
     * @param sidefillersize - filler to add to the side of the view
     * @param desc - view description of the view to add filler to
     */
    protected void addFillerToJSON(int topfillersize, int sidefillersize, JSONObject desc) {
    	// if there was a top filler size, shift the view down by it
    	if (topfillersize != 0) {
	    	try {
	    		// The description is changed in place. Worked example: a filler of 20 with a
	    		// reverse scale of 2 turns y = 100 into 140. If "y" is missing, the JSONException
	    		// is printed and y is left unchanged.
	    		desc.put("y", desc.getInt("y") + topfillersize * GTAssetManager.getIntScaleReverse());
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    	}
    	// if there was a side filler size, shift the view right by it
    	if (sidefillersize != 0) {
	    	try {
				desc.put("x", desc.getInt("x") + sidefillersize * GTAssetManager.getIntScaleReverse());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
    	}
	}
    
    private void loadJoystickOnLeftPositions() {
    	JSONObject desc = mAssetManager.getViewDescription("JoystickThrottleOnLeftLayout");
    	try {
			// Unlike addFillerToJSON, the filler is added here without the reverse scale. If a key
			// is missing, fields read before it keep their values and the rest stay 0.
			throttleOnLeftSteeringWheelX = GTAssetManager.getInt(desc, "steering_wheel_x") 
					+ sidefillersize;
			throttleOnLeftDashboardX = GTAssetManager.getInt(desc, "dashboard_x") 
					+ sidefillersize;
			throttleOnLeftCenterControlX = GTAssetManager.getInt(desc, "center_control_x") 
					+ sidefillersize;
			throttleOnLeftThrottleControlX = GTAssetManager.getInt(desc, "throttle_control_x") 
                    + sidefillersize;
		} catch (JSONException e) {
			Log.e("BaseActivity", "could not load new throttle coordinates");
			e.printStackTrace();
		}
    }
    
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	
	@Override
	public void onSensorChanged(SensorEvent event) {
        // Events still queued after the listener is unregistered are dropped here, so the zeroed
        // throttle and heading are not overwritten.
        if (!motionToggleControl.getMotionToggleOn()) return; // only attempt to access motion information if the motionToggle is on!
        
		// The toggle-off handler in constructMotionToggleControl locks the same object while it
		// zeroes every listener. Because of that lock, a sensor update cannot interleave with that
		// reset.
		synchronized (getApplicationContext()) {
			WindowManager windowMgr=(WindowManager)this.getSystemService(WINDOW_SERVICE);
			// The display rotation is read on every event, so the axis swap below follows the
			// screen as it turns.
			int rotationIndex = windowMgr.getDefaultDisplay().getRotation();
	        float pitch = 0; // throttle
	        float roll = 0; // heading

            // Each event refreshes only one of the two arrays. The matrix below therefore combines
            // the newest accelerometer reading with the newest magnetic reading. Both arrays start
            // as zeros until their sensor first reports.
            switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER: // gravity
                System.arraycopy(event.values, 0, mGravs, 0, 3);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, mGeoMags, 0, 3);
            default:
            }

            if ((mGeoMags == null) || (mGravs == null)) {
                return;
            }
            float[] R = new float[9], I = new float[9];
            // getRotationMatrix returns false when it cannot build a matrix from the vectors. In
            // that case nothing is sent to listeners or to mMovementHandler.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravs, mGeoMags);
            if (success) {
              float[] orientation = new float[3];
              SensorManager.getOrientation(R, orientation);
              pitch = orientation[1];
              // getOrientation yields azimuth, pitch and roll in radians, in that order. Roll is
              // negated here, before the per-rotation remapping below.
              roll = -orientation[2];
      	  
      	  // due to the phone changing orientation, we must modify what
	       	  // pitch and roll mean to the user
	       	  switch (rotationIndex) {
		       		case Surface.ROTATION_90:
		       			// roll is now pitch and pitch is now roll
		       			float temp = pitch;
		       			pitch = -roll;
                    roll = -temp;
                    break;
                    
                case Surface.ROTATION_180:
                    // negate the pitch, keep the roll
                    pitch = -pitch;
                    break;
                    
                case Surface.ROTATION_270:
                    // roll is now pitch and pitch is now roll
                    float pitchTemp = pitch;
                    pitch = roll;
                    roll = pitchTemp;
                    break;
                    
                case Surface.ROTATION_0:
                    // Together with the negation above, this leaves roll equal to orientation[2]
                    // in the natural orientation.
                    roll = -roll;
                    break;
                default:
                    break;
                }
              
              	pitch = (float) Math.toDegrees(pitch);
			    	roll = (float) Math.toDegrees(roll);
              
              // shift and scale the pitch to a throttle percentage
              pitch += kMaximumThrottleDegrees;
              // Worked example: a pitch of -30 degrees becomes 15 after the shift and 33.3 after
              // scaling. A pitch of -45 degrees gives 0, and anything at or above 0 degrees gives
              // 100. So device pitch from -90 to 0 degrees covers the full -100 to 100 throttle
              // range. The dead zone below then zeroes pitches within 4.5 degrees of -45.
              pitch = Math.max(kMinimumThrottleDegrees, 
                      Math.min(kMaximumThrottleDegrees, pitch)); // clamp to -45 to 45 degrees
              pitch = (pitch / kMaximumThrottleDegrees) * 100f;
              if (pitch > -10 && pitch < 10) {
                  pitch = 0;
              }

              // clamp the roll and ignore small values
	       	  roll = Math.max(-100, Math.min(100, roll));
	       	  // Roll stays in degrees: it is clamped and gets a dead zone of 10 degrees, but it is
	       	  // not rescaled the way pitch is.
	       	  if (roll > -10 && roll < 10) roll = 0;
              
              // Motion listeners get the heading before the 15 / 11.5 rescale below, so they see
              // degrees while mMovementHandler sees the scaled value. Keep this call ahead of the
              // rescale.
              for (MotionListener listener : motionListeners) {
                  listener.onThrottleChanged(pitch);
                  listener.onHeadingChanged(roll);
              }
	       	    // handle movement
	       	    	// in order for turning in motion controls to be consistent with 
	       	    	// turning in joystick controls, we must multiply the motion's heading
	       	    	// by (15 / 11.5), to represent the range change from (-11.5 to 11.5)
	       	    	// to (-15 to 15)
	       	    	roll = (roll / 11.5f) * 15f;
	       	    	// clamping should be consistent with onHeadingChanged in MotionCockpit
                roll = Math.max(-100, Math.min(100, roll));
                
	       	    mMovementHandler.onUserChangedThrottle(pitch);
	       	    mMovementHandler.onUserChangedHeading(roll);

            }
		} // synchronized block
	}
	
	
	public void registerMotionListener(MotionListener newListener) {
		this.motionListeners.add(newListener);
	}
	
	public void unregisterMotionListener(MotionListener listener) {
		this.motionListeners.remove(listener);
	}
	
	public void showNoTrucksPairedPrompt() {
		noDevicesPairedView.willComeOnScreen();
		if (noDevicesPairedView.isViewLoaded()) {
			noDevicesPairedView.showDialog();
		}
	}
	
	/**
	 * Hides the connection-failed view and shows the connecting dialog,
	 * unless it is already showing.
	 */
	private void showConnectingDialog() {
		// The failed view is hidden first so only one connection dialog is up at a time.
		connectionFailedView.hideDialog();
		// The flag is set even when the view is still loading. Repeated connection attempts
		// therefore do not call willComeOnScreen again until hideConnectingDialog clears it.
		if (!bConnectingDialogIsShowing) {
		    Log.d("BaseActivity", "showing connecting dialog");
	        connectingDialog.willComeOnScreen();
			if (connectingDialog.isViewLoaded()) {
	            connectingDialog.showDialog();
	        }
			bConnectingDialogIsShowing = true;
		}
	}
	
	/**
	 * Hides the connecting dialog.
	 */
	private void hideConnectingDialog() {
	    Log.d("BaseActivity", "hiding connecting dialog");
	    if (!bDestroyed) {
	        connectingDialog.hideDialog();
	    }
		// The flag is reset even after destruction, when the dialog itself is left alone.
		bConnectingDialogIsShowing = false;
	}
	
	public void showConnectionFailedDialog() {
		connectionFailedView.willComeOnScreen();
		if (connectionFailedView.isViewLoaded()) {
			connectionFailedView.showDialog();
		}
	}
	
	public void hideConnectionFailedDialog() {
	    if (!bDestroyed) {
	        connectionFailedView.hideDialog();
	    }
	}
	
	protected void addBluetoothListener(BluetoothStatusListener listener) {
		this.bluetoothListeners.add(listener);
	}
	
	protected void notifyBluetoothListenersConnected(boolean isConnected) {
		// The flag is updated before listeners run, so they can read the new state. Every call
		// notifies all listeners, even when the state did not change.
		this.bTruckConnected = isConnected;
		for (BluetoothStatusListener listener : this.bluetoothListeners) {
			if (isConnected) { listener.BluetoothDidConnect(); }
			else { listener.BluetoothDidDisconnect(); }
		}
		if (isConnected) {
			FlurryAgent.logEvent("TRUCK_CONNECT_SUCCESS");
		}
	}
	
    @Override
	public void deviceDiscoveryDidFinish(boolean didFindDevices) {
		if (didFindDevices) {
			// Connecting starts only when discovery found paired devices; otherwise the no-devices
			// prompt is shown.
			mMotoDeviceManager.connect();
		} else {
			showNoTrucksPairedPrompt();
		}
	}
    
    @Override
	public void deviceDidConnect() {
        notifyBluetoothListenersConnected(true);
        
        // hide the help button unless the main menu tutorial is showing,
        // and remember that it should be hidden
        if (visibleController != VisibleController.MAIN_MENU_TUTORIAL) {
        	mainMenu.helpButton.setHidden(true);
        }
        
        // The preference is stored even while the tutorial is up, so the tutorial's dismissal and
        // later launches hide the button.
        SettingsManager.getInstance(this).setHideHelpButton(true);
	}
    
    @Override
	public void deviceDidDisconnect() {
	    notifyBluetoothListenersConnected(false);
	}

	@Override
	public void connectionAttemptDidFail() {
		hideConnectingDialog();
		showConnectionFailedDialog();
		FlurryAgent.logEvent("TRUCK_CONNECT_FAILURE");
	}
	
	@Override
	public void connectionAttemptDidStart() {
		showConnectingDialog();
	}

	@Override
	public void connectionAttemptDidSucceed() {
		hideConnectingDialog();
	}

	@Override
	public void deviceDidSendLowBatteryWarning() {
	    // we need to limit how often the low battery dialog is shown. Dialog spam
	    // is bad.
	    if (System.currentTimeMillis() - timeLastLowBatteryDialogWasShown > 
	    		MINIMUM_MILLIS_BETWEEN_LOW_BATTERY_DIALOG) {
	        timeLastLowBatteryDialogWasShown = System.currentTimeMillis();
	        Log.d("BaseActivity", "low battery warning");
	        lowBatteryDialog.willComeOnScreen();
	        if (lowBatteryDialog.isViewLoaded()) {
			    lowBatteryDialog.showDialog();
	        }
	    }
	}

	@Override
	public void deviceDidSendBatteryEmptySignal() {
		// the empty battery dialog is always shown, without rate limiting
		Log.d("BaseActivity", "empty battery");
	    emptyBatteryDialog.willComeOnScreen();
	    if (emptyBatteryDialog.isViewLoaded()) {
            emptyBatteryDialog.showDialog();
        }
	}

	@Override
	public void deviceDidLoseConnection() {
	    hideConnectingDialog();
	}
	
	/*
	 * this method handles back button presses
	 */
	@Override
	public void onBackPressed() {
	    Log.d("BaseActivity", "Back button pressed. Visible view is: " + visibleController.toString());
	    
	    switch (visibleController) {
	    case JOYSTICK_CONTROLLER: 
	    	// On a tablet, centerControlTablet is pressed even when the throttle is on the left.
	    	// Both tablet home listeners run the same exit method, which reads the preference
	    	// itself.
	    	if (this.getDeviceManager().isTablet) {
	    		centerControlTablet.simulateHomeButtonPress();
	    	} else {
	    		centerControl.simulateHomeButtonPress();
	    	}
	    	break;
	    case MOTION_CONTROLLER: 
	    	animateMotionControllerOffScreen();
	    	break;
	    case SETTINGS_VIEW:
	    	settingsView.hideSettingsView();
	    	break;
	    case MAIN_MENU_TUTORIAL:
	    	mainMenuTutorial.dismissView();
	        break;
	    case JOYSTICK_TUTORIAL:
	    	if (this.getDeviceManager().isTablet) {
	    		joystickTutorialTablet.dismissView();
	    	} else {
	    		joystickTutorial.dismissTutorial();
	    	}
	        break;
        case MOTION_TUTORIAL:
            motionTutorial.dismissTutorial();
            break;
        // On MAIN_MENU, back does nothing because super.onBackPressed is never called, so the
        // activity is not finished here.
        default: // ignore all other views and transitions
            break;
	    }
	}
}
