/*
 * Checks the dialogs BaseActivity shows after a full launch: the predrive checklist, the
 * no-network popup and the device status dialogs. Popups are found by reading the pixels that
 * AppHost's surface bitmap receives. Taps go through the engine's surface view at points on the
 * 1280 by 720 phone screen. Status dialogs count as shown at mY 0 and hidden at mY 720, after
 * which the helper waits out the fade. Device callbacks are called on the activity directly, with
 * a CountingDeviceManager put in the manager's place so that reconnects can be counted without
 * Bluetooth.
 */
package com.tortavio.mototc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.tortavio.gtuitoolkit.GTLabel;
import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.mototc.MotoTCBaseActivity.VisibleController;
import com.tortavio.mototc.bluetooth.BluetoothStatusListener;
import com.tortavio.mototc.bluetooth.MotoDeviceManager;
import com.tortavio.mototc.webviews.AboutActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The predrive checklist, the no-network popup and the device status dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.PHONE)
public class DialogsTest {
	@Rule
	public final AppHost host = new AppHost();

	/** A device manager as a Bluetooth one would be, counting what it is asked to do. */
	private static final class CountingDeviceManager extends MotoDeviceManager {
		/**
		 * Raised by each connect call; tests read it after a tap to see whether a reconnect was
		 * asked for.
		 */
		int connects;

		CountingDeviceManager(MotoDeviceManagerListener listener) {
			super(listener);
		}

		/**
		 * Every other device operation does nothing, so no call reaches Bluetooth.
		 */
		@Override public void discoverDevices() { }
		@Override public void connect() { connects++; }
		@Override public void disconnect() { }
		@Override public void setHeading(float heading) { }
		@Override public void setThrottle(float throttle) { }
		@Override public void cleanup() { }
	}

	@Before
	public void setUp() {
		// The main menu tutorial is off for every test; each test decides about the checklist
		// itself.
		AppHost.settings().setShowMainMenuTutorial(false);
	}

	/** Whether the screen at a point shows the light grey of a popup. */
	private boolean popupAt(int x, int y) {
		// Only the red component is tested, with 180 as the threshold for the popup's light grey.
		return Color.red(host.screen.getPixel(x, y)) > 180;
	}

	private void assertPopup(String what, int x, int y, boolean shown) {
		// Polls until the point shows or lacks the popup as asked, failing after AppHost's 30 s
		// limit.
		AppHost.idleUntil(what, () -> popupAt(x, y) == shown);
	}

	@Test
	public void predriveChecklistLetsFlyAndRemembersNeverAgain() {
		BaseActivity base = host.launch();
		assertPopup("the checklist", 250, 50, true);
		AppHost.tap(base, 390, 330); // the popup takes every touch
		AppHost.tap(base, 310, 490); // never again
		AppHost.tap(base, 780, 600); // let's fly
		assertPopup("the checklist closed", 250, 50, false);
		// The never-again choice is stored in settings, and the main menu is the visible
		// controller.
		assertFalse(AppHost.settings().getShowPredriveChecklist());
		assertEquals(VisibleController.MAIN_MENU, base.visibleController);

		// Closing and launching again with the same host keeps the settings singleton, so the
		// stored choice must carry over.
		host.close();
		BaseActivity again = host.launch();
		// Gives the checklist time to appear if it were going to.
		AppHost.idle(300);
		assertFalse(popupAt(250, 50));
		// The same point the checklist took before must now reach the main menu, which opens the
		// joystick tutorial.
		AppHost.tap(again, 390, 330);
		AppHost.idleUntil("the joystick", () -> again.visibleController == VisibleController.JOYSTICK_TUTORIAL);
	}

	@Test
	public void learnMoreOpensTheAboutPageOrSaysThereIsNoNetwork() {
		BaseActivity base = host.launch();
		assertPopup("the checklist", 250, 50, true);
		AppHost.tap(base, 500, 600); // learn more
		// Learn more starts the about page, and the checklist stays set to show.
		assertEquals(AboutActivity.class.getName(), shadowOf(base).getNextStartedActivity().getComponent().getClassName());
		assertTrue(AppHost.settings().getShowPredriveChecklist());

		host.close();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network for the next launch.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		BaseActivity offline = host.launch();
		assertPopup("the checklist", 250, 50, true);
		AppHost.tap(offline, 500, 600);
		// The checklist's grey goes away and the no-network popup appears in a different place.
		AppHost.idleUntil("the no-network popup in the checklist's place", () -> !popupAt(250, 50) && popupAt(360, 220));
		// No activity is started without a network.
		assertNull(shadowOf(offline).getNextStartedActivity());
		AppHost.tap(offline, 640, 445); // OK
		assertPopup("the no-network popup closed", 360, 220, false);
	}

	@Test
	public void audioEffectsLinesFollowTheDevice() throws Exception {
		AppHost.settings().setShowPredriveChecklist(false);
		BaseActivity base = host.launch();
		// The same description is built three times, with the device's audio flags changed between
		// builds.
		PredriveView plain = new PredriveView(base, base.getAssetManager().getViewDescription("PredriveView"));
		assertTrue(plain.findViewByName("audioEffectsLabel").isHidden());
		assertTrue(plain.findViewByName("audioEffectsPathLabel").isHidden());
		// With both effect lines hidden, turnonracer sits at 120; two shown lines put it at 200
		// and one at 160, so each line pushes it down 40.
		assertEquals(120, plain.findViewByName("turnonracer").mBaseY);

		base.getDeviceManager().bHasAudioEffects = true;
		PredriveView effects = new PredriveView(base, base.getAssetManager().getViewDescription("PredriveView"));
		assertFalse(effects.findViewByName("audioEffectsLabel").isHidden());
		assertFalse(effects.findViewByName("audioEffectsPathLabel").isHidden());
		assertEquals(200, effects.findViewByName("turnonracer").mBaseY);

		base.getDeviceManager().bHasBeatsAudio = true;
		PredriveView beats = new PredriveView(base, base.getAssetManager().getViewDescription("PredriveView"));
		GTLabel label = (GTLabel) beats.findViewByName("audioEffectsLabel");
		assertFalse(label.isHidden());
		// With Beats audio, the first line shows that string and the path line stays hidden.
		assertEquals(base.getAssetManager().getString("beatsaudio"), label.getText());
		assertTrue(beats.findViewByName("audioEffectsPathLabel").isHidden());
		assertEquals(160, beats.findViewByName("turnonracer").mBaseY);
	}

	private static void assertShown(String what, GTView dialog, boolean shown) {
		// mY 0 is on screen and mY 720 is off it.
		AppHost.idleUntil(what, () -> dialog.mY == (shown ? 0 : 720));
		AppHost.idle(300); // the fade
	}

	@Test
	public void connectingAndConnectionFailedDialogs() {
		AppHost.settings().setShowPredriveChecklist(false);
		BaseActivity base = host.launch();
		// The activity is the device manager's listener, and its own manager is replaced with the
		// counting one.
		CountingDeviceManager devices = new CountingDeviceManager(base);
		base.mMotoDeviceManager = devices;

		base.connectionAttemptDidStart();
		assertShown("connecting", base.connectingDialog, true);
		GTLabel text = (GTLabel) base.connectingDialog.findViewByName("connecting_label");
		String before = text.getText();
		// At one dot every half second, 1100 ms adds at least two, so the text must differ.
		AppHost.idle(1100); // a dot every half second
		assertNotEquals(before, text.getText());
		base.connectionAttemptDidSucceed();
		assertShown("connecting hidden", base.connectingDialog, false);
		base.connectionAttemptDidStart();
		assertShown("connecting", base.connectingDialog, true);
		// A lost connection also takes the connecting dialog away.
		base.deviceDidLoseConnection();
		assertShown("connecting hidden", base.connectingDialog, false);

		base.connectionAttemptDidStart();
		// A failure straight after a start swaps the connecting dialog for the failure dialog.
		base.connectionAttemptDidFail();
		assertShown("connection failed", base.connectionFailedView, true);
		assertEquals(720, base.connectingDialog.mY);
		// Try again asks the device manager to connect once and closes the dialog.
		AppHost.tap(base, 780, 495); // try again
		assertEquals(1, devices.connects);
		assertShown("connection failed hidden", base.connectionFailedView, false);

		base.connectionAttemptDidFail();
		assertShown("connection failed", base.connectionFailedView, true);
		AppHost.tap(base, 500, 495); // support
		// Support starts a chooser intent and closes the dialog.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(base).getNextStartedActivity().getAction());
		assertShown("connection failed hidden", base.connectionFailedView, false);

		base.connectionAttemptDidFail();
		assertShown("connection failed", base.connectionFailedView, true);
		// A tap away from the buttons closes the dialog as well.
		AppHost.tap(base, 100, 100);
		assertShown("connection failed hidden", base.connectionFailedView, false);
	}

	@Test
	public void discoveryConnectsOrShowsThatNoRacerIsPaired() {
		AppHost.settings().setShowPredriveChecklist(false);
		BaseActivity base = host.launch();
		CountingDeviceManager devices = new CountingDeviceManager(base);
		base.mMotoDeviceManager = devices;

		// A discovery that found a device connects straight away and never shows the no-devices
		// dialog.
		base.deviceDiscoveryDidFinish(true);
		assertEquals(1, devices.connects);
		assertEquals(720, base.noDevicesPairedView.mY);

		base.deviceDiscoveryDidFinish(false);
		assertShown("no devices paired", base.noDevicesPairedView, true);
		AppHost.tap(base, 780, 495); // show settings
		// Show settings opens the system Bluetooth settings.
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(base).getNextStartedActivity().getAction());
		assertShown("no devices paired hidden", base.noDevicesPairedView, false);
		base.deviceDiscoveryDidFinish(false);
		assertShown("no devices paired", base.noDevicesPairedView, true);
		AppHost.tap(base, 500, 495); // cancel
		assertShown("no devices paired hidden", base.noDevicesPairedView, false);
		base.deviceDiscoveryDidFinish(false);
		assertShown("no devices paired", base.noDevicesPairedView, true);
		AppHost.tap(base, 100, 100);
		assertShown("no devices paired hidden", base.noDevicesPairedView, false);
	}

	@Test
	public void batteryDialogsLowAtMostEveryTwentySecondsEmptyEveryTime() {
		AppHost.settings().setShowPredriveChecklist(false);
		BaseActivity base = host.launch();
		base.deviceDidSendLowBatteryWarning();
		assertShown("low battery", base.lowBatteryDialog, true);
		AppHost.tap(base, 640, 495); // OK
		assertShown("low battery hidden", base.lowBatteryDialog, false);
		// A second low-battery warning straight after the first must not show the dialog, even
		// after 500 ms.
		base.deviceDidSendLowBatteryWarning();
		AppHost.idle(500);
		assertEquals(720, base.lowBatteryDialog.mY);

		// An empty battery shows its dialog every time, checked twice in a row.
		for (int i = 0; i < 2; i++) {
			base.deviceDidSendBatteryEmptySignal();
			assertShown("empty battery", base.emptyBatteryDialog, true);
			AppHost.tap(base, 640, 495);
			assertShown("empty battery hidden", base.emptyBatteryDialog, false);
		}
	}

	@Test
	public void deviceDidConnectTellsTheListenersAndHidesHelpForGood() {
		AppHost.settings().setShowPredriveChecklist(false);
		BaseActivity base = host.launch();
		List<Boolean> connected = new ArrayList<>();
		// Records, in order, each connect and disconnect reported to listeners.
		base.addBluetoothListener(new BluetoothStatusListener() {
			@Override public void BluetoothDidConnect() { connected.add(true); }
			@Override public void BluetoothDidDisconnect() { connected.add(false); }
		});
		assertFalse(base.mainMenu.helpButton.isHidden());
		base.deviceDidConnect();
		// One connect is reported and no disconnect.
		assertEquals(List.of(true), connected);
		assertTrue(base.mainMenu.helpButton.isHidden());

		host.close();
		// A new launch with the same settings still hides the help button, so the connection is
		// remembered.
		assertTrue(host.launch().mainMenu.helpButton.isHidden());
	}
}
