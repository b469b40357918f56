/*
 * Tests MovementHandler's drive plans on their own, with no activity. A Recorder registered as
 * both movement and drive-plan listener logs every callback as a short string. Tests feed throttle
 * and heading changes, then check plan states, the order of events, timing, and which thread
 * completion lands on. Handlers built on the same application context share saved plans, so a
 * fresh handler is how persistence and deletion are checked.
 */
package com.tortavio.mototc;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drive-plan rules that the joystick's three plan buttons rest on. */
@RunWith(RobolectricTestRunner.class)
public class MovementHandlerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Records what a MovementHandler tells its listeners. */
	private static final class Recorder implements MovementHandler.MovementHandlerListener, MovementHandler.DrivePlanListener {
		final List<String> events = new ArrayList<>();
		/**
		 * The thread the recording-completed callback ran on, overwritten by each completion.
		 */
		Thread completedOn;

		@Override public synchronized void onHeadingChanged(float heading) { events.add("heading " + heading); }
		@Override public synchronized void onThrottleChanged(float throttle) { events.add("throttle " + throttle); }
		@Override public synchronized void playbackStateChanged(boolean playing) { events.add("playing " + playing); }
		@Override public synchronized void onDrivePlanRecordingStarted(int i) { events.add("recording " + i); }
		@Override public synchronized void onDrivePlanRecordingCompleted(int i) { events.add("recorded " + i); completedOn = Thread.currentThread(); }
		@Override public synchronized void onDrivePlanPlayingStarted(int i) { events.add("play " + i); }
		@Override public synchronized void onDrivePlanPlayingCompleted(int i) { events.add("played " + i); }
		@Override public synchronized void onDrivePlanWaitingToRecord(int i) { events.add("waiting " + i); }
		@Override public synchronized void onDrivePlanDeleted(int i) { events.add("deleted " + i); }

		synchronized boolean saw(String event) { return events.contains(event); }
	}

	private MovementHandler handler(Recorder recorder) {
		MovementHandler handler = new MovementHandler(context);
		handler.addMovementListener(recorder);
		handler.addDrivePlanListener(recorder);
		return handler;
	}

	@Test
	public void recordingWaitsForTheFirstMoveAndStoppingBeforeItLeavesThePlanEmpty() {
		Recorder recorder = new Recorder();
		MovementHandler handler = handler(recorder);
		// Recording waits for a first move; stopping before one records nothing, and the plan is
		// reported as waiting and then deleted.
		handler.startRecordingDrivePlan(1);
		assertEquals(MovementHandler.DrivePlanState_WaitingToRecord, handler.stateOfDrivePlan(1));
		handler.stopRecordingDrivePlan(1);
		assertEquals(MovementHandler.DrivePlanState_Empty, handler.stateOfDrivePlan(1));
		assertEquals(List.of("waiting 1", "deleted 1"), recorder.events);

		handler.startRecordingDrivePlan(1);
		// The first throttle change is what turns waiting into recording.
		handler.onUserChangedThrottle(40);
		assertEquals(MovementHandler.DrivePlanState_Recording, handler.stateOfDrivePlan(1));
		handler.stopRecordingDrivePlan(1);
		assertEquals(MovementHandler.DrivePlanState_Ready, handler.stateOfDrivePlan(1));

		// Starting again over a Ready plan and stopping before a move empties it, and a new
		// handler agrees, so the deletion reached saved storage.
		handler.startRecordingDrivePlan(1); // over the recorded plan, and stopped before a move
		handler.stopRecordingDrivePlan(1);
		assertEquals(MovementHandler.DrivePlanState_Empty, handler.stateOfDrivePlan(1));
		assertEquals(MovementHandler.DrivePlanState_Empty, handler(new Recorder()).stateOfDrivePlan(1));
	}

	@Test
	public void recordingStopsByItselfAfterTwentySeconds() {
		Recorder recorder = new Recorder();
		MovementHandler handler = handler(recorder);
		handler.startRecordingDrivePlan(0);
		// The clock starts at the first move; elapsed time must reach kMaxRecordLen and stay
		// within 2 s past it.
		long start = System.currentTimeMillis();
		handler.onUserChangedHeading(30);
		AppHost.idleUntil("the recording to stop", () -> recorder.saw("recorded 0"));
		long elapsed = System.currentTimeMillis() - start;
		assertEquals(MovementHandler.DrivePlanState_Ready, handler.stateOfDrivePlan(0));
		assertEquals(true, elapsed >= MovementHandler.kMaxRecordLen && elapsed < MovementHandler.kMaxRecordLen + 2000);
		// Completion must be reported on the main looper's thread.
		assertEquals(Looper.getMainLooper().getThread(), recorder.completedOn);
	}

	@Test
	public void plansPersistPlayBackInOrderAndDeletionEmptiesThem() {
		MovementHandler first = handler(new Recorder());
		first.startRecordingDrivePlan(2);
		first.onUserChangedThrottle(60);
		first.onUserChangedHeading(-40);
		first.stopRecordingDrivePlan(2);

		Recorder recorder = new Recorder();
		// A second handler on the same context sees plan 2 Ready and plan 0 still Empty, so
		// stopping the recording saved the plan.
		MovementHandler restarted = handler(recorder);
		assertEquals(MovementHandler.DrivePlanState_Ready, restarted.stateOfDrivePlan(2));
		assertEquals(MovementHandler.DrivePlanState_Empty, restarted.stateOfDrivePlan(0));

		restarted.playbackDrivePlan(2);
		AppHost.idleUntil("the plan to play", () -> recorder.saw("played 2"));
		// Playback also reports state changes; only movement events are kept, so the list shows
		// the recorded moves followed by a return to zero throttle and heading.
		recorder.events.removeIf(event -> !event.startsWith("throttle") && !event.startsWith("heading"));
		assertEquals(List.of("throttle 60.0", "heading -40.0", "throttle 0.0", "heading 0.0"), recorder.events);

		restarted.deleteDrivePlan(2);
		assertEquals(MovementHandler.DrivePlanState_Empty, restarted.stateOfDrivePlan(2));
		assertEquals(MovementHandler.DrivePlanState_Empty, handler(new Recorder()).stateOfDrivePlan(2));
	}

	@Test
	public void playbackStoppedAndStartedAgainTakesTheWholePlanOnce() {
		Recorder recorder = new Recorder();
		MovementHandler handler = handler(recorder);
		handler.startRecordingDrivePlan(0);
		handler.onUserChangedThrottle(20);
		AppHost.idle(300);
		handler.onUserChangedThrottle(40);
		AppHost.idle(300);
		handler.onUserChangedThrottle(60);
		handler.stopRecordingDrivePlan(0);

		handler.playbackDrivePlan(0);
		AppHost.idleUntil("the plan playing", () -> recorder.saw("throttle 20.0"));
		// Stopping after the first step leaves later steps pending; playing again must start over
		// from the beginning rather than run those steps as well.
		handler.stopPlaybackOfDrivePlan(0); // its next step is pending
		handler.playbackDrivePlan(0);
		long start = System.nanoTime();
		AppHost.idleUntil("the plan played", () -> handler.stateOfDrivePlan(0) == MovementHandler.DrivePlanState_Ready);
		// The moves were about 300 ms apart, so the full plan takes about 600 ms, and at least 500
		// ms must pass after the restart.
		long elapsed = (System.nanoTime() - start) / 1000000;
		assertEquals(true, elapsed >= 500); // the plan takes 600 ms
	}

	@Test
	public void recordingAnotherPlanStopsThePlayback() {
		MovementHandler handler = handler(new Recorder());
		handler.startRecordingDrivePlan(0);
		handler.onUserChangedThrottle(20);
		AppHost.idle(500); // the sampler keeps recording the held throttle
		handler.stopRecordingDrivePlan(0);
		handler.playbackDrivePlan(0);
		// Starting to record plan 1 ends plan 0's playback, leaving plan 0 Ready while plan 1
		// waits for its first move.
		handler.startRecordingDrivePlan(1);
		assertEquals(MovementHandler.DrivePlanState_Ready, handler.stateOfDrivePlan(0));
		assertEquals(MovementHandler.DrivePlanState_WaitingToRecord, handler.stateOfDrivePlan(1));
	}
}
