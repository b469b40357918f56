package com.tortavio.mototc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.MotionEvent;

import com.tortavio.gtuitoolkit.GTArrayButton;
import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.mototc.MotoTCBaseActivity.VisibleController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/** The joystick controller on a phone, started from the main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.PHONE)
public class JoystickTest {
	/**
	 * Neutral pulse for both channels, which every release and every STOP must bring back.
	 * MotionTest uses it too, so it stays package-visible.
	 */
	static final int CENTRE = AppHost.pulseFor(127);
	@Rule
	public final AppHost host = new AppHost();

	@Before
	public void setUp() {
		// Every test here starts past the first-run screens, so taps land on the main menu at
		// once.
		AppHost.skipFirstRunScreens();
	}

	/**
	 * Either controller state is accepted because the tutorial comes first only while its setting
	 * is still on.
	 */
	static BaseActivity openJoystick(AppHost host) {
		BaseActivity base = host.launch();
		// Tap positions throughout are on the 1280 x 720 screen the splash hands to BaseActivity.
		AppHost.tap(base, 390, 330); // the joystick button
		AppHost.idleUntil("the joystick controller", () -> base.visibleController == VisibleController.JOYSTICK_CONTROLLER
				|| base.visibleController == VisibleController.JOYSTICK_TUTORIAL);
		AppHost.idle(400); // the last controls finish moving in
		return base;
	}

	/**
	 * At rest means at the given x and at the view's base y, not partway through an animation.
	 */
	static void assertAtBase(GTView view, int x) {
		assertEquals(x, view.mX);
		assertEquals(view.mBaseY, view.mY);
	}

	/**
	 * An x of 1280 is one screen width to the right, where the joystick controls go when hidden.
	 * The settings tap checks that touches are accepted again, not just that the menu is drawn.
	 */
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
		// The controller state changes before the tutorial slides in, so wait for the slide to
		// finish.
		AppHost.idleUntil("the tutorial", () -> base.joystickTutorial.mX == 0);
		assertEquals(VisibleController.JOYSTICK_TUTORIAL, base.visibleController);
		assertAtBase(base.steeringWheelControl, 0);
		assertAtBase(base.throttleControl, 840);
		assertAtBase(base.dashboard, 440);
		assertAtBase(base.centerControl, 440);

		// Taps made while the page is still animating are not relied on.
		AppHost.idle(300);
		AppHost.tap(base, 640, 360);
		AppHost.idle(600);
		assertEquals(0, base.joystickTutorial.mX); // the second page
		AppHost.tap(base, 640, 360);
		AppHost.idleUntil("the tutorial dismissed", () -> base.visibleController == VisibleController.JOYSTICK_CONTROLLER);
		assertEquals(1280, base.joystickTutorial.mX);
		assertFalse(AppHost.settings().getShowJoystickTutorial());

		AppHost.back(base);
		assertMainMenuBack(base);
		// The first back leaves the settings view that assertMainMenuBack opened.
		AppHost.back(base);
		AppHost.idleUntil("the main menu", () -> base.visibleController == VisibleController.MAIN_MENU);
		AppHost.tap(base, 390, 330);
		AppHost.idleUntil("the joystick controller", () -> base.visibleController == VisibleController.JOYSTICK_CONTROLLER);
		AppHost.idle(300);
		// The setting was cleared above, so a second visit keeps the tutorial off screen.
		assertEquals(1280, base.joystickTutorial.mX);
	}

	@Test
	public void draggingTheWheelSteersWithinFortyFiveDegreesAndLettingGoRecentresIt() {
		AppHost.settings().setShowJoystickTutorial(false);
		BaseActivity base = openJoystick(host);
		GTView wheel = base.steeringWheelControl.findViewByName("steering_wheel");

		// The wheel takes the angle of the drag around its centre: from the top to the lower right
		// is 45 degrees. Channel 0 is steering and channel 1 is throttle.
		AppHost.touch(base, MotionEvent.ACTION_DOWN, 220, 240); // top of the wheel
		AppHost.touch(base, MotionEvent.ACTION_MOVE, 400, 420); // a quarter turn right
		assertEquals(45f, wheel.getmThetaDegrees(), 0.01f);
		assertArrayEquals(new int[] {AppHost.pulseFor(255), CENTRE}, AppHost.channelPulses());

		AppHost.touch(base, MotionEvent.ACTION_MOVE, 220, 240);
		AppHost.touch(base, MotionEvent.ACTION_MOVE, 40, 420); // a quarter turn left
		assertEquals(-45f, wheel.getmThetaDegrees(), 0.01f);
		assertArrayEquals(new int[] {AppHost.pulseFor(0), CENTRE}, AppHost.channelPulses());

		AppHost.touch(base, MotionEvent.ACTION_UP, 40, 420);
		// Recentring is animated, so wait rather than assert at once.
		AppHost.idleUntil("the wheel centred", () -> wheel.getmThetaDegrees() == 0);
		assertArrayEquals(new int[] {CENTRE, CENTRE}, AppHost.channelPulses());
	}

	/** Sends an event of several fingers, each given as its pointer id, x and y. */
	private static void fingers(BaseActivity base, int action, float[]... fingers) {
		// Pointer ids stay with a finger for its whole touch. Indexes are only positions in this
		// event, which is why callers list fingers in index order.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
		for (int i = 0; i < fingers.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = (int) fingers[i][0];
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = fingers[i][1];
			coords[i].y = fingers[i][2];
		}
		// Android's full obtain signature: times 0, no meta or button state, precision 1, device
		// 0, edge flags 0, source 0 and flags 0.
		MotionEvent event = MotionEvent.obtain(0, 0, action, fingers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		base.getEngine().surfaceView.dispatchTouchEvent(event);
		// Returns the event to Android's pool, so it must not be touched after this.
		event.recycle();
	}

	/**
	 * Packs the index of the finger that went down or up into the action. For example, POINTER_UP
	 * for index 1 gives action 6 | (1 << 8) = 0x106.
	 */
	private static int pointer(int action, int index) {
		return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	@Test
	public void liftingOneOfThreeFingersLetsGoOfTheControlThatFingerHeld() {
		AppHost.settings().setShowJoystickTutorial(false);
		BaseActivity base = openJoystick(host);
		GTView wheel = base.steeringWheelControl.findViewByName("steering_wheel");
		GTView knob = base.throttleControl.findViewByName("throttle_knob");
		// Finger id 0 rests on the gauges, which hold no control. It is there so the later fingers
		// are not at index 0.
		float[] gauges = {0, 640, 650};
		float[] onWheel = {1, 400, 420};
		float[] onKnob = {2, 1060, 100};

		fingers(base, MotionEvent.ACTION_DOWN, gauges);
		fingers(base, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), gauges, new float[] {1, 220, 240});
		fingers(base, MotionEvent.ACTION_MOVE, gauges, onWheel); // a quarter turn right
		fingers(base, pointer(MotionEvent.ACTION_POINTER_DOWN, 2), gauges, onWheel, new float[] {2, 1060, 400});
		fingers(base, MotionEvent.ACTION_MOVE, gauges, onWheel, onKnob); // full throttle
		fingers(base, pointer(MotionEvent.ACTION_POINTER_UP, 0), gauges, onWheel, onKnob);
		// With finger 0 gone, the knob's finger (id 2) has moved to index 1. This checks that the
		// release follows the id, not the index.
		fingers(base, pointer(MotionEvent.ACTION_POINTER_UP, 1), onWheel, onKnob); // the throttle's finger, now second

		// The wheel's finger is still down, so its angle and pulse are kept while only the
		// throttle recentres.
		assertEquals(45f, wheel.getmThetaDegrees(), 0.01f);
		AppHost.idleUntil("the knob centred", () -> knob.mY == 350);
		assertArrayEquals(new int[] {AppHost.pulseFor(255), CENTRE}, AppHost.channelPulses());
		fingers(base, MotionEvent.ACTION_UP, onWheel);
		AppHost.idleUntil("the wheel centred", () -> wheel.getmThetaDegrees() == 0);
	}

	@Test
	public void draggingTheThrottleDrivesAndMovesTheGaugesThenRecentres() {
		AppHost.settings().setShowJoystickTutorial(false);
		BaseActivity base = openJoystick(host);
		GTView knob = base.throttleControl.findViewByName("throttle_knob");
		GTView gauge = base.dashboard.findViewByName("gauge_center_dial");

		AppHost.touch(base, MotionEvent.ACTION_DOWN, 1060, 400);
		// Dragging past the end of the track still gives the full pulse, and the knob stops at y
		// 125.
		AppHost.touch(base, MotionEvent.ACTION_MOVE, 1060, 100); // past the top
		assertArrayEquals(new int[] {CENTRE, AppHost.pulseFor(255)}, AppHost.channelPulses());
		// The knob and gauges animate after the pulse has already changed, so they are waited for.
		AppHost.idleUntil("the knob at the top", () -> knob.mY == 125);
		AppHost.idleUntil("the gauges at full", () -> gauge.getmThetaDegrees() > 150);

		AppHost.touch(base, MotionEvent.ACTION_MOVE, 1060, 700); // past the bottom
		assertArrayEquals(new int[] {CENTRE, AppHost.pulseFor(0)}, AppHost.channelPulses());

		AppHost.touch(base, MotionEvent.ACTION_UP, 1060, 700);
		AppHost.idleUntil("the knob centred", () -> knob.mY == 350);
		assertArrayEquals(new int[] {CENTRE, CENTRE}, AppHost.channelPulses());
	}

	/** Also records the streams stopped, which ShadowSoundPool leaves out. */
	@Implements(SoundPool.class)
	public static class StoppingSoundPool extends ShadowSoundPool {
		/**
		 * Static, so it is shared by every test and every pool. Clear it before counting.
		 */
		static final List<Integer> stopped = new ArrayList<>();

		@Implementation
		protected void stop(int streamID) {
			stopped.add(streamID);
		}
	}

	@Test
	@Config(shadows = StoppingSoundPool.class)
	public void hornPlaysWhenSoundIsOnAndStopsEvenOnceItIsOff() throws Exception {
		AppHost.settings().setShowJoystickTutorial(false);
		BaseActivity base = openJoystick(host);
		// Creates the static pool that is read by reflection below; get(null) works only because
		// the field is static.
		SoundManager.getInstance(base);
		Field poolField = SoundManager.class.getDeclaredField("soundPool");
		poolField.setAccessible(true);
		SoundPool pool = (SoundPool) poolField.get(null);
		// Tells the pool's load listener that the horn has loaded, as a device would once loading
		// ends.
		shadowOf(pool).notifyResourceLoaded(R.raw.horn, true);

		AppHost.tap(base, 220, 420); // sound is off: the splash turned it off
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.horn));

		AppHost.settings().setSoundPreference(true);
		AppHost.touch(base, MotionEvent.ACTION_DOWN, 220, 420);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.horn));
		// Only stops that come after the horn started are counted.
		StoppingSoundPool.stopped.clear();
		AppHost.settings().setSoundPreference(false); // while the horn sounds
		AppHost.touch(base, MotionEvent.ACTION_UP, 220, 420);
		// The stop is sent on release even though sound was turned off while the horn played.
		assertEquals(1, StoppingSoundPool.stopped.size());
	}

	@Test
	public void homeButtonStopsRecordingAndBringsTheMainMenuBack() {
		AppHost.settings().setShowJoystickTutorial(false);
		BaseActivity base = openJoystick(host);
		AppHost.tap(base, 640, 195); // record the first drive plan
		// Tapping record only arms the plan. Recording begins with the first control move.
		assertEquals(MovementHandler.DrivePlanState_WaitingToRecord, base.mMovementHandler.stateOfDrivePlan(0));

		AppHost.tap(base, 640, 390); // home
		// Going home drops an armed plan back to empty.
		assertEquals(MovementHandler.DrivePlanState_Empty, base.mMovementHandler.stateOfDrivePlan(0));
		assertMainMenuBack(base);
	}

	@Test
	public void throttleOnLeftTakesItsPositionsFromTheLeftLayout() {
		AppHost.settings().setShowJoystickTutorial(false);
		AppHost.settings().setThrottleOnLeftPreference(true);
		BaseActivity base = openJoystick(host);
		// The wheel and the throttle swap sides, and the centre controls stay put.
		assertAtBase(base.steeringWheelControl, 840);
		assertAtBase(base.throttleControl, 0);
		assertAtBase(base.centerControl, 440);

		AppHost.touch(base, MotionEvent.ACTION_DOWN, 220, 400); // the knob, now on the left
		AppHost.touch(base, MotionEvent.ACTION_MOVE, 220, 100);
		assertArrayEquals(new int[] {CENTRE, AppHost.pulseFor(255)}, AppHost.channelPulses());
		AppHost.touch(base, MotionEvent.ACTION_UP, 220, 100);

		AppHost.back(base);
		assertMainMenuBack(base);
	}

	@Test
	public void drivePlanRecordsFromTheFirstMovePlaysBackAndPersists() {
		AppHost.settings().setShowJoystickTutorial(false);
		BaseActivity base = openJoystick(host);
		// The button's shown index follows the plan: 0 record, 1 stop, 2 play.
		GTArrayButton plan = (GTArrayButton) base.centerControl.findViewByName("recordbutton1");
		GTView wheel = base.steeringWheelControl.findViewByName("steering_wheel");
		MovementHandler movement = base.mMovementHandler;

		AppHost.tap(base, 640, 195); // record
		assertEquals(MovementHandler.DrivePlanState_WaitingToRecord, movement.stateOfDrivePlan(0));
		assertEquals(1, plan.mShownIndex); // stop
		AppHost.idle(200);
		AppHost.touch(base, MotionEvent.ACTION_DOWN, 220, 240);
		AppHost.touch(base, MotionEvent.ACTION_MOVE, 400, 420);
		// The plan starts recording only once the wheel moves, not when record is tapped.
		assertEquals(MovementHandler.DrivePlanState_Recording, movement.stateOfDrivePlan(0));
		AppHost.idle(300);
		AppHost.touch(base, MotionEvent.ACTION_UP, 400, 420);
		AppHost.idle(300);
		AppHost.tap(base, 640, 195); // stop
		assertEquals(MovementHandler.DrivePlanState_Ready, movement.stateOfDrivePlan(0));
		assertEquals(2, plan.mShownIndex); // play
		AppHost.idleUntil("the wheel centred", () -> wheel.getmThetaDegrees() == 0);

		AppHost.tap(base, 640, 195); // play
		AppHost.idleUntil("the wheel following the plan", () -> wheel.getmThetaDegrees() == 45);
		assertEquals(AppHost.pulseFor(255), AppHost.channelPulses()[0]);
		AppHost.touch(base, MotionEvent.ACTION_DOWN, 220, 240); // ignored while playing back
		AppHost.touch(base, MotionEvent.ACTION_MOVE, 40, 420);
		AppHost.touch(base, MotionEvent.ACTION_UP, 40, 420);
		// A drag to the left during playback must not pull the wheel below zero.
		assertTrue(wheel.getmThetaDegrees() >= 0);
		AppHost.idleUntil("the plan played", () -> movement.stateOfDrivePlan(0) == MovementHandler.DrivePlanState_Ready);
		AppHost.idleUntil("the wheel centred", () -> wheel.getmThetaDegrees() == 0);
		assertEquals(2, plan.mShownIndex);

		// Closing and relaunching checks that the ready plan was written to storage. The second
		// slot stays empty.
		host.close();
		BaseActivity again = openJoystick(host);
		assertEquals(MovementHandler.DrivePlanState_Ready, again.mMovementHandler.stateOfDrivePlan(0));
		assertEquals(2, ((GTArrayButton) again.centerControl.findViewByName("recordbutton1")).mShownIndex);
		assertEquals(0, ((GTArrayButton) again.centerControl.findViewByName("recordbutton2")).mShownIndex);
	}

	@Test
	public void holdingAReadyPlanForTwoSecondsDeletesItWhileTheBarFills() throws Exception {
		AppHost.settings().setShowJoystickTutorial(false);
		// Mode 0 is a private file. The name matches the second plan's slot, so it loads as ready.
		try (FileOutputStream plan = RuntimeEnvironment.getApplication().openFileOutput("driveplan-1", 0)) {
			plan.write("1,1,50.0,0\n1,1,0.0,100\n".getBytes());
		}
		BaseActivity base = openJoystick(host);
		GTArrayButton button = (GTArrayButton) base.centerControl.findViewByName("recordbutton2");
		assertEquals(2, button.mShownIndex);

		AppHost.touch(base, MotionEvent.ACTION_DOWN, 640, 195);
		// Dragging the centre control up by 150 pixels scrolls to the second plan.
		AppHost.touch(base, MotionEvent.ACTION_MOVE, 640, 45); // scroll to the second plan
		AppHost.touch(base, MotionEvent.ACTION_UP, 640, 45);
		AppHost.idleUntil("the second page", () -> base.centerControl.findViewByName("page_indicator2") instanceof GTArrayButton
				&& ((GTArrayButton) base.centerControl.findViewByName("page_indicator2")).mShownIndex == 1);

		AppHost.touch(base, MotionEvent.ACTION_DOWN, 640, 195);
		Thread.sleep(600); // the long press is noticed on the UI thread, which this test keeps busy
		// Holding alone shows nothing until the UI thread runs; the bar then appears and fills as
		// the hold goes on.
		assertTrue(base.centerControl.progressBar.isHidden());
		AppHost.idleUntil("the bar filling", () -> !base.centerControl.progressBar.isHidden()
				&& base.centerControl.progressBar.progress > 0.5f);
		Thread.sleep(2000); // so is the deletion
		// Still ready, because the deletion waits for the UI thread to be run.
		assertEquals(MovementHandler.DrivePlanState_Ready, base.mMovementHandler.stateOfDrivePlan(1));
		AppHost.idleUntil("the plan deleted", () -> base.mMovementHandler.stateOfDrivePlan(1) == MovementHandler.DrivePlanState_Empty);
		AppHost.touch(base, MotionEvent.ACTION_UP, 640, 195);
		assertTrue(base.centerControl.progressBar.isHidden());
		assertEquals(0, button.mShownIndex);
		assertEquals(MovementHandler.DrivePlanState_Empty, base.mMovementHandler.stateOfDrivePlan(1));
		// File.length gives 0 both for an empty file and for a missing one, so either passes.
		assertEquals(0, new File(RuntimeEnvironment.getApplication().getFilesDir(), "driveplan-1").length());
	}
}
