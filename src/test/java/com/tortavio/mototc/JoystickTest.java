package com.tortavio.mototc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.mototc.MotoTCBaseActivity.VisibleController;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The joystick controller on a phone, started from the main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.PHONE)
public class JoystickTest {
	static final int CENTRE = AppHost.pulseFor(127);
	private final AppHost host = new AppHost();

	@Before
	public void setUp() {
		AppHost.settings().setShowMainMenuTutorial(false);
	}

	@After
	public void tearDown() {
		host.close();
	}

	static BaseActivity openJoystick(AppHost host) {
		BaseActivity base = host.launch();
		AppHost.tap(base, 390, 330); // the joystick button
		AppHost.idleUntil("the joystick controller", () -> base.visibleController == VisibleController.JOYSTICK_CONTROLLER
				|| base.visibleController == VisibleController.JOYSTICK_TUTORIAL);
		AppHost.idle(400); // the last controls finish moving in
		return base;
	}

	static void assertAtBase(GTView view, int x) {
		assertEquals(x, view.mX);
		assertEquals(view.mBaseY, view.mY);
	}

	static void back(BaseActivity base) {
		base.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		base.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static void assertMainMenuBack(BaseActivity base) {
		AppHost.idleUntil("the main menu", () -> base.visibleController == VisibleController.MAIN_MENU);
		GTView mainContainer = base.mainMenu.findViewByName("main_container");
		assertEquals(mainContainer.mBaseY, mainContainer.mY);
		assertEquals(1280, base.joystickControlContainer.mX);
		AppHost.tap(base, 1190, 640); // touches work again: the settings button
		AppHost.idleUntil("settings", () -> base.visibleController == VisibleController.SETTINGS_VIEW);
	}

	@Test
	public void joystickButtonBringsTheControllerWithItsTwoPageTutorialOnce() {
		BaseActivity base = openJoystick(host);
		AppHost.idleUntil("the tutorial", () -> base.joystickTutorial.mX == 0);
		assertEquals(VisibleController.JOYSTICK_TUTORIAL, base.visibleController);
		assertAtBase(base.steeringWheelControl, 0);
		assertAtBase(base.throttleControl, 840);
		assertAtBase(base.dashboard, 440);
		assertAtBase(base.centerControl, 440);

		AppHost.idle(300);
		AppHost.tap(base, 640, 360);
		AppHost.idle(600);
		assertEquals(0, base.joystickTutorial.mX); // the second page
		AppHost.tap(base, 640, 360);
		AppHost.idleUntil("the tutorial dismissed", () -> base.visibleController == VisibleController.JOYSTICK_CONTROLLER);
		assertEquals(1280, base.joystickTutorial.mX);
		assertFalse(AppHost.settings().getShowJoystickTutorial());

		back(base);
		assertMainMenuBack(base);
		back(base);
		AppHost.idleUntil("the main menu", () -> base.visibleController == VisibleController.MAIN_MENU);
		AppHost.tap(base, 390, 330);
		AppHost.idleUntil("the joystick controller", () -> base.visibleController == VisibleController.JOYSTICK_CONTROLLER);
		AppHost.idle(300);
		assertEquals(1280, base.joystickTutorial.mX);
	}

	@Test
	public void draggingTheWheelSteersWithinFortyFiveDegreesAndLettingGoRecentresIt() {
		AppHost.settings().setShowJoystickTutorial(false);
		BaseActivity base = openJoystick(host);
		GTView wheel = base.steeringWheelControl.findViewByName("steering_wheel");

		AppHost.touch(base, MotionEvent.ACTION_DOWN, 220, 240); // top of the wheel
		AppHost.touch(base, MotionEvent.ACTION_MOVE, 400, 420); // a quarter turn right
		assertEquals(45f, wheel.getmThetaDegrees(), 0.01f);
		assertArrayEquals(new int[] {AppHost.pulseFor(255), CENTRE}, AppHost.channelPulses());

		AppHost.touch(base, MotionEvent.ACTION_MOVE, 220, 240);
		AppHost.touch(base, MotionEvent.ACTION_MOVE, 40, 420); // a quarter turn left
		assertEquals(-45f, wheel.getmThetaDegrees(), 0.01f);
		assertArrayEquals(new int[] {AppHost.pulseFor(0), CENTRE}, AppHost.channelPulses());

		AppHost.touch(base, MotionEvent.ACTION_UP, 40, 420);
		AppHost.idleUntil("the wheel centred", () -> wheel.getmThetaDegrees() == 0);
		assertArrayEquals(new int[] {CENTRE, CENTRE}, AppHost.channelPulses());
	}

	@Test
	public void draggingTheThrottleDrivesAndMovesTheGaugesThenRecentres() {
		AppHost.settings().setShowJoystickTutorial(false);
		BaseActivity base = openJoystick(host);
		GTView knob = base.throttleControl.findViewByName("throttle_knob");
		GTView gauge = base.dashboard.findViewByName("gauge_center_dial");

		AppHost.touch(base, MotionEvent.ACTION_DOWN, 1060, 400);
		AppHost.touch(base, MotionEvent.ACTION_MOVE, 1060, 100); // past the top
		assertArrayEquals(new int[] {CENTRE, AppHost.pulseFor(255)}, AppHost.channelPulses());
		AppHost.idleUntil("the knob at the top", () -> knob.mY == 125);
		AppHost.idleUntil("the gauges at full", () -> gauge.getmThetaDegrees() > 150);

		AppHost.touch(base, MotionEvent.ACTION_MOVE, 1060, 700); // past the bottom
		assertArrayEquals(new int[] {CENTRE, AppHost.pulseFor(0)}, AppHost.channelPulses());

		AppHost.touch(base, MotionEvent.ACTION_UP, 1060, 700);
		AppHost.idleUntil("the knob centred", () -> knob.mY == 350);
		assertArrayEquals(new int[] {CENTRE, CENTRE}, AppHost.channelPulses());
	}

	@Test
	public void hornPlaysWhenSoundIsOn() throws Exception {
		AppHost.settings().setShowJoystickTutorial(false);
		BaseActivity base = openJoystick(host);
		SoundManager.getInstance(base);
		Field poolField = SoundManager.class.getDeclaredField("soundPool");
		poolField.setAccessible(true);
		SoundPool pool = (SoundPool) poolField.get(null);
		shadowOf(pool).notifyResourceLoaded(R.raw.horn, true);

		AppHost.tap(base, 220, 420); // sound is off: the splash turned it off
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.horn));

		AppHost.settings().setSoundPreference(true);
		AppHost.tap(base, 220, 420);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.horn));
	}

	@Test
	public void homeButtonStopsRecordingAndBringsTheMainMenuBack() {
		AppHost.settings().setShowJoystickTutorial(false);
		BaseActivity base = openJoystick(host);
		AppHost.tap(base, 640, 195); // record the first drive plan
		assertEquals(MovementHandler.DrivePlanState_WaitingToRecord, base.mMovementHandler.stateOfDrivePlan(0));

		AppHost.tap(base, 640, 390); // home
		assertEquals(MovementHandler.DrivePlanState_Empty, base.mMovementHandler.stateOfDrivePlan(0));
		assertMainMenuBack(base);
	}

	@Test
	public void throttleOnLeftTakesItsPositionsFromTheLeftLayout() {
		AppHost.settings().setShowJoystickTutorial(false);
		AppHost.settings().setThrottleOnLeftPreference(true);
		BaseActivity base = openJoystick(host);
		assertAtBase(base.steeringWheelControl, 840);
		assertAtBase(base.throttleControl, 0);
		assertAtBase(base.centerControl, 440);

		AppHost.touch(base, MotionEvent.ACTION_DOWN, 220, 400); // the knob, now on the left
		AppHost.touch(base, MotionEvent.ACTION_MOVE, 220, 100);
		assertArrayEquals(new int[] {CENTRE, AppHost.pulseFor(255)}, AppHost.channelPulses());
		AppHost.touch(base, MotionEvent.ACTION_UP, 220, 100);

		back(base);
		assertMainMenuBack(base);
	}
}
