/*
 * Exercises the tilt controller with Robolectric's sensor manager and default display standing in
 * for the phone. Tests add an accelerometer and a magnetic sensor before launch, set the display
 * rotation, and feed readings built from a chosen pitch and roll. Results are read in three ways:
 * through a Recorder registered as a motion listener, through the channel pulses AppHost reports,
 * and through the cockpit and background views. The main test also walks the GO, STOP and home
 * taps, then checks that the gauges' timer threads end when the app closes.
 */
package com.tortavio.mototc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.mototc.MotoTCBaseActivity.VisibleController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

/** The motion (tilt) controller, with Robolectric's sensors standing for the phone's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.PHONE)
public class MotionTest {
	@Rule
	public final AppHost host = new AppHost();
	/**
	 * Fields shared by every helper, so the same Sensor objects are added to the manager, sent
	 * events and checked with hasListener.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private final Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

	/** Records what the motion listeners are told. */
	private static final class Recorder implements MotionListener {
		/**
		 * Every value each callback is given, in order; last() reads the newest of each and throws
		 * if either list is still empty.
		 */
		final List<Float> throttle = new ArrayList<>();
		final List<Float> heading = new ArrayList<>();

		@Override public void onThrottleChanged(float value) { throttle.add(value); }
		@Override public void onHeadingChanged(float value) { heading.add(value); }

		float[] last() { return new float[] {throttle.get(throttle.size() - 1), heading.get(heading.size() - 1)}; }
	}

	@Before
	public void setUp() {
		AppHost.skipFirstRunScreens();
	}

	private SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	private BaseActivity launchWithSensors() {
		// Both sensors are added before launch, because the activity decides at start-up whether
		// to offer motion, as the test without them shows.
		shadowOf(sensors()).addSensor(accelerometer);
		shadowOf(sensors()).addSensor(magnetic);
		display(Surface.ROTATION_90); // a phone held in landscape
		return host.launch();
	}

	private static void display(int rotation) {
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
	}

	/** Holds the phone so that Android's orientation reads this pitch and roll, in degrees. */
	private void tilt(double pitch, double roll) {
		// Builds a gravity vector that Android's orientation reads back as this pitch and roll:
		// pitch comes from the y component, and roll from x against z. For pitch -30 and roll -20
		// the vector is about (2.91, 4.91, 7.98).
		double p = Math.toRadians(pitch);
		double r = Math.toRadians(roll);
		float[] gravity = {(float) (-Math.cos(p) * Math.sin(r) * 9.81), (float) (-Math.sin(p) * 9.81),
				(float) (Math.cos(p) * Math.cos(r) * 9.81)};
		// The magnetic reading is the same on every call, so only gravity changes between tilts.
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[] {0, 30, -40}).build());
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity).build());
	}

	private static void openMotion(BaseActivity base) {
		// Either motion screen counts as arrived, since the tutorial comes only while its setting
		// is on.
		AppHost.tap(base, 890, 330); // the motion button
		AppHost.idleUntil("the motion controller", () -> base.visibleController == VisibleController.MOTION_CONTROLLER
				|| base.visibleController == VisibleController.MOTION_TUTORIAL);
	}

	@Test
	public void withoutTheSensorsTheDisabledButtonShowsInstead() {
		BaseActivity base = host.launch();
		assertTrue(base.mainMenu.findViewByName("motion_button").isHidden());
		assertFalse(base.mainMenu.findViewByName("motion_disabled_button").isHidden());
		// With no sensors, the tap lands on the disabled button and nothing changes within half a
		// second.
		AppHost.tap(base, 890, 330);
		AppHost.idle(500);
		assertEquals(VisibleController.MAIN_MENU, base.visibleController);
	}

	@Test
	public void motionButtonGoTiltStopAndHome() throws InterruptedException {
		BaseActivity base = launchWithSensors();
		assertTrue(base.mainMenu.findViewByName("motion_disabled_button").isHidden());
		openMotion(base);
		AppHost.idleUntil("the tutorial", () -> base.visibleController == VisibleController.MOTION_TUTORIAL
				&& base.motionTutorial.mX == 0);
		// The scene is already fully shown behind the tutorial: the road is opaque and the cockpit
		// is at its resting Y.
		assertEquals(255, base.motionBackground.road.getAlpha());
		assertEquals(base.motionCockpit.mBaseY, base.motionCockpit.mY);
		assertTrue(base.mainMenu.isHidden());
		AppHost.idle(300);
		AppHost.tap(base, 640, 360);
		AppHost.idleUntil("the tutorial dismissed", () -> base.visibleController == VisibleController.MOTION_CONTROLLER);
		assertFalse(AppHost.settings().getShowMotionTutorial());

		AppHost.tap(base, 1160, 120); // GO
		// GO registers the activity itself as the listener for both sensors.
		assertTrue(shadowOf(sensors()).hasListener(base, accelerometer));
		assertTrue(shadowOf(sensors()).hasListener(base, magnetic));
		// Timer threads alive before the first tilt, so that the ones started from here on can be
		// picked out later.
		Set<Thread> before = timerThreads();
		// At ROTATION_90, this pitch and roll mean what -20 and 30 mean at ROTATION_0.
		tilt(-30, -20); // throttle 55.6, heading 30
		assertArrayEquals(new int[] {AppHost.pulseFor(192), AppHost.pulseFor(209)}, AppHost.channelPulses());
		Set<Thread> jitterTimers = timerThreads();
		GTView gauge = base.motionCockpit.findViewByName("gauge_center_dial");
		// The dial, sky and wheel animate toward their targets rather than jumping, so the test
		// waits for them.
		AppHost.idleUntil("the gauges, wheel and sky", () -> gauge.getmThetaDegrees() > 80
				&& base.motionBackground.getmThetaDegrees() == 11.5f
				&& base.motionCockpit.findViewByName("steering_wheel").getmThetaDegrees() == 11.5f);
		float road = base.motionBackground.road.currentYTranslation;
		int sky = base.motionBackground.farBackground.mX;
		// Road and sky keep moving while the tilt is held, so both differ 100 ms later.
		AppHost.idle(100);
		assertNotEquals(road, base.motionBackground.road.currentYTranslation, 0f);
		assertNotEquals(sky, base.motionBackground.farBackground.mX);

		AppHost.tap(base, 1160, 120); // STOP
		// STOP drops every sensor listener and sends both channels back to centre; the gauges then
		// settle at zero.
		assertFalse(shadowOf(sensors()).hasListener(base));
		assertArrayEquals(new int[] {JoystickTest.CENTRE, JoystickTest.CENTRE}, AppHost.channelPulses());
		AppHost.idleUntil("the gauges at rest", () -> gauge.getmThetaDegrees() == 0
				&& base.motionBackground.getmThetaDegrees() == 0);

		// Going home while driving also turns the toggle off, unregisters the sensors, hides the
		// road and slides the controls off to the right.
		AppHost.tap(base, 1160, 120); // GO again, then home
		AppHost.tap(base, 1190, 630);
		AppHost.idleUntil("the main menu", () -> base.visibleController == VisibleController.MAIN_MENU);
		assertFalse(base.motionToggleControl.getMotionToggleOn());
		assertFalse(shadowOf(sensors()).hasListener(base));
		assertEquals(0, base.motionBackground.road.getAlpha());
		assertEquals(1280, base.motionControlContainer.mX);
		assertFalse(base.mainMenu.isHidden());

		openMotion(base); // no tutorial the second time; the back key leaves too
		assertEquals(VisibleController.MOTION_CONTROLLER, base.visibleController);
		AppHost.back(base);
		JoystickTest.assertMainMenuBack(base);

		// Keeps only the timer threads started since the first tilt; at least one must exist, or
		// the liveness check below would prove nothing.
		jitterTimers.removeAll(before);
		assertFalse(jitterTimers.isEmpty());
		host.close(); // the app is done with: the gauges' jitter timer ends with it
		for (Thread timer : jitterTimers) {
			timer.join(2000);
			assertFalse(timer.isAlive());
		}
	}

	/**
	 * Java's Timer names its thread with the Timer- prefix by default, so this gathers every live
	 * Timer thread in the JVM.
	 */
	private static Set<Thread> timerThreads() {
		Set<Thread> timers = new HashSet<>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Timer-")) {
				timers.add(thread);
			}
		}
		return timers;
	}

	/**
	 * Turns motion on directly, without opening the screen or tapping GO, so tilts go straight to
	 * the listeners.
	 */
	private Recorder goWithRecorder(BaseActivity base) {
		Recorder recorder = new Recorder();
		base.registerMotionListener(recorder);
		base.motionToggleControl.setMotionToggleOn(true);
		return recorder;
	}

	@Test
	public void tiltRulesFollowTheDisplayRotation() {
		Recorder recorder = goWithRecorder(launchWithSensors());
		// Each quarter turn of the display changes which axis steers, so the pairs step round and
		// every row means the same throttle and heading.
		double[][] tilts = { // pitch and roll that mean throttle 55.6 and heading 30 at each rotation
			{-20, 30}, {-30, -20}, {20, -30}, {30, 20}};
		int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
		for (int i = 0; i < rotations.length; i++) {
			display(rotations[i]);
			tilt(tilts[i][0], tilts[i][1]);
			// The 0.05 tolerance covers float rounding in tilt() and in the orientation worked out
			// from it.
			assertArrayEquals("rotation " + i, new float[] {55.56f, 30f}, recorder.last(), 0.05f);
			assertArrayEquals(new int[] {AppHost.pulseFor(192), AppHost.pulseFor(209)}, AppHost.channelPulses());
		}
	}

	@Test
	public void tiltIgnoresSmallAnglesAndClampsLargeOnes() {
		BaseActivity base = launchWithSensors();
		Recorder recorder = goWithRecorder(base);
		display(Surface.ROTATION_0);
		// At ROTATION_0, the expected values fit throttle = (pitch + 45) / 45 × 100 and heading =
		// roll, each zeroed within 10 of level and clamped to ±100. Here -48 is 3 from -45 and
		// roll 5 is under 10, so both read 0; below, -60 gives -15 / 45 × 100 = -33.33.
		tilt(-48, 5); // within ten either way of level
		assertArrayEquals(new float[] {0f, 0f}, recorder.last(), 0f);
		assertArrayEquals(new int[] {JoystickTest.CENTRE, JoystickTest.CENTRE}, AppHost.channelPulses());

		tilt(-60, -12);
		assertArrayEquals(new float[] {-33.33f, -12f}, recorder.last(), 0.05f);

		// Pitch 10 works out to 55 / 45 × 100 ≈ 122, and roll 150 is past 100, so both are clamped
		// to 100.
		tilt(10, 150); // past 45 degrees of throttle and 100 of heading
		assertArrayEquals(new float[] {100f, 100f}, recorder.last(), 0f);
		assertArrayEquals(new int[] {AppHost.pulseFor(255), AppHost.pulseFor(255)}, AppHost.channelPulses());

		// With throttle at level, the second channel stays at centre and the first carries the
		// heading: 80 × 15 / 11.5 ≈ 104.3 is clamped, giving 255, while 60 gives ≈ 78.3, under the
		// clamp, hence 232.
		tilt(-45, 80); // the heading sent to the racer is scaled by 15 / 11.5, then clamped
		assertArrayEquals(new float[] {0f, 80f}, recorder.last(), 0.05f);
		assertArrayEquals(new int[] {AppHost.pulseFor(255), JoystickTest.CENTRE}, AppHost.channelPulses());
		tilt(-45, 60);
		assertArrayEquals(new int[] {AppHost.pulseFor(232), JoystickTest.CENTRE}, AppHost.channelPulses());

		// Turning the toggle off leaves the listener's last values at zero, and the strong tilt
		// after it changes nothing.
		base.motionToggleControl.setMotionToggleOn(false);
		tilt(10, 150); // ignored once the toggle is off
		assertArrayEquals(new float[] {0f, 0f}, recorder.last(), 0f);
	}
}
