/*
 * Robolectric tests of the joystick controller under the tablet qualifiers, each opened through
 * JoystickTest.openJoystick and driven by touches and back presses sent through AppHost. Each test
 * checks where the control views sit, which controller is visible, the saved settings and the
 * channel pulses. The last test builds its own two-pointer events to hold two saved drive plans at
 * once.
 */
package com.tortavio.mototc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.mototc.MotoTCBaseActivity.VisibleController;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The joystick controller on an xlarge tablet, laid out from 1280T.json. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.TABLET)
public class TabletJoystickTest {
	/**
	 * Being a JUnit rule, a new AppHost is made for every test method.
	 */
	@Rule
	public final AppHost host = new AppHost();

	@Before
	public void setUp() {
		// Runs before every test, so it always comes ahead of the openJoystick call in each one.
		AppHost.skipFirstRunScreens();
	}

	@Test
	public void joystickShowsTheTabletCenterControlAndItsOnePageTutorialThenDrives() {
		BaseActivity base = JoystickTest.openJoystick(host);
		assertTrue(base.getDeviceManager().isTablet);
		assertEquals(800, base.getDeviceManager().yRes);
		JoystickTest.assertAtBase(base.centerControlTablet, 0);
		JoystickTest.assertAtBase(base.dashboard, 440);
		// A y of minus its height puts the throttle-on-left control wholly above the screen, so
		// only the right-throttle control shows.
		assertEquals(-base.throttleOnLeftCenterControlTablet.mHeight, base.throttleOnLeftCenterControlTablet.mY);
		assertEquals(840, base.throttleControl.mX);

		AppHost.idleUntil("the tutorial", () -> base.visibleController == VisibleController.JOYSTICK_TUTORIAL
				&& base.joystickTutorialTablet.mX == 0);
		AppHost.idle(300);
		AppHost.back(base); // the back key dismisses it as a tap would
		AppHost.idleUntil("the tutorial dismissed", () -> base.visibleController == VisibleController.JOYSTICK_CONTROLLER);
		// Dismissing the tutorial must also clear this saved setting.
		assertFalse(AppHost.settings().getShowJoystickTutorial());

		GTView wheel = base.centerControlTablet.findViewByName("steering_wheel");
		AppHost.touch(base, MotionEvent.ACTION_DOWN, 240, 170);
		AppHost.touch(base, MotionEvent.ACTION_MOVE, 420, 350);
		// The drag from (240, 170) to (420, 350) moves 180 right and 180 down, and atan2(180, 180)
		// gives the 45 degrees checked here.
		assertEquals(45f, wheel.getmThetaDegrees(), 0.01f);
		AppHost.touch(base, MotionEvent.ACTION_UP, 420, 350);
		AppHost.touch(base, MotionEvent.ACTION_DOWN, 1060, 300); // the throttle knob
		AppHost.touch(base, MotionEvent.ACTION_MOVE, 1060, 0);
		// The wheel was released, so the first channel is back at CENTRE, while the knob dragged
		// to y 0 gives the full 255 pulse on the second.
		assertArrayEquals(new int[] {JoystickTest.CENTRE, AppHost.pulseFor(255)}, AppHost.channelPulses());
		AppHost.touch(base, MotionEvent.ACTION_UP, 1060, 0);

		AppHost.back(base);
		AppHost.idleUntil("the main menu", () -> base.visibleController == VisibleController.MAIN_MENU);
		// Going back slides the center control off above the screen again.
		assertEquals(-base.centerControlTablet.mHeight, base.centerControlTablet.mY);
	}

	@Test
	public void throttleOnLeftShowsTheOtherTabletCenterControl() {
		AppHost.settings().setShowJoystickTutorial(false);
		AppHost.settings().setThrottleOnLeftPreference(true);
		BaseActivity base = JoystickTest.openJoystick(host);
		JoystickTest.assertAtBase(base.throttleOnLeftCenterControlTablet, 0);
		assertEquals(-base.centerControlTablet.mHeight, base.centerControlTablet.mY);
		// The throttle moves from x 840 to x 0 when it is on the left.
		assertEquals(0, base.throttleControl.mX);

		AppHost.touch(base, MotionEvent.ACTION_DOWN, 220, 300); // the knob, now on the left
		AppHost.touch(base, MotionEvent.ACTION_MOVE, 220, 0);
		assertArrayEquals(new int[] {JoystickTest.CENTRE, AppHost.pulseFor(255)}, AppHost.channelPulses());
		AppHost.touch(base, MotionEvent.ACTION_UP, 220, 0);

		AppHost.tap(base, 1210, 70); // home
		AppHost.idleUntil("the main menu", () -> base.visibleController == VisibleController.MAIN_MENU);
		assertEquals(-base.throttleOnLeftCenterControlTablet.mHeight, base.throttleOnLeftCenterControlTablet.mY);
	}

	/** Sends an event of two fingers, pointers 0 and 1, at (x0, y0) and (x1, y1). */
	private static void twoFingers(BaseActivity base, int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		ids[0].id = 0;
		ids[1].id = 1;
		at[0].x = x0;
		at[0].y = y0;
		at[1].x = x1;
		at[1].y = y1;
		// Arguments after the coords are metaState 0, buttonState 0, precisions 1 and 1, deviceId
		// 0, edgeFlags 0, source 0 and flags 0.
		MotionEvent event = MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		base.getEngine().surfaceView.dispatchTouchEvent(event);
		// The event came from the pool through obtain, so it goes back to the pool once dispatch
		// returns.
		event.recycle();
	}

	@Test
	public void lettingGoOfOneOfTwoHeldPlansEarlyKeepsItAndDeletesTheOther() throws Exception {
		AppHost.settings().setShowJoystickTutorial(false);
		for (int i = 0; i < 2; i++) {
			// Mode 0 is MODE_PRIVATE, and the loop writes driveplan-0 and driveplan-1 with the
			// same two lines.
			try (FileOutputStream plan = RuntimeEnvironment.getApplication().openFileOutput("driveplan-" + i, 0)) {
				plan.write("1,1,50.0,0\n1,1,0.0,100\n".getBytes());
			}
		}
		BaseActivity base = JoystickTest.openJoystick(host);
		AppHost.touch(base, MotionEvent.ACTION_DOWN, 640, 105); // hold the first plan
		// ACTION_POINTER_DOWN is 5 and the index shift is 8, so this sends 5 | 256 = 261, meaning
		// pointer index 1 went down.
		twoFingers(base, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 640, 105, 640, 265); // and the second
		// With no index bits, the lifted pointer is index 0, the finger on the first plan.
		twoFingers(base, MotionEvent.ACTION_POINTER_UP, 640, 105, 640, 265); // let go of the first: it plays
		AppHost.idleUntil("the second plan deleted", () -> base.mMovementHandler.stateOfDrivePlan(1) == MovementHandler.DrivePlanState_Empty);
		// Waits another 500 ms so that any later change to plan 0 would show before the check.
		AppHost.idle(500);
		assertEquals(MovementHandler.DrivePlanState_Ready, base.mMovementHandler.stateOfDrivePlan(0));
	}
}
