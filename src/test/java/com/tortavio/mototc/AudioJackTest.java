/*
 * Checks when the app sends audio out of the headset jack and what that audio carries.
 * ShadowAudioTrack hands every buffer written to any AudioTrack to audioWritten, which copies the
 * buffer and notes its track. Tests change the headset state by broadcast, pause and resume the
 * activity or move the controls. They judge flow by whether the count of buffers keeps growing,
 * and content by decoding pulse widths. The records are written from the thread that plays audio
 * and read from the test thread, so every access holds this object's monitor.
 */
package com.tortavio.mototc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.MotionEvent;

import com.caltalio.flightsdk.FlightDataUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

/** The racer's transmitter in the headset jack, fed the audio that flight_sdk makes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.PHONE)
public class AudioJackTest {
	@Rule
	public final AppHost host = new AppHost();
	/**
	 * clone keeps each frame as it was when written, whatever the writer does with its array
	 * afterwards.
	 */
	private final List<byte[]> written = new ArrayList<>();
	private final Set<AudioTrack> tracks = new HashSet<>();
	/**
	 * Held in a field so that tearDown removes the same listener instance that setUp added.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener audio = this::audioWritten;

	private synchronized void audioWritten(AudioTrack track, byte[] data, AudioFormat format) {
		written.add(data.clone());
		tracks.add(track);
	}

	private synchronized int framesWritten() {
		return written.size();
	}

	private synchronized byte[] lastFrame() {
		return written.get(written.size() - 1);
	}

	@Before
	public void setUp() {
		AppHost.skipFirstRunScreens();
		ShadowAudioTrack.addAudioDataListener(audio);
	}

	@After
	public void tearDown() {
		// The listener registry is static; without this, one test's listener would keep recording
		// during later tests.
		ShadowAudioTrack.removeAudioDataListener(audio);
	}

	/**
	 * Passing null sends the plug intent without a state extra.
	 */
	private static void headset(Integer state) {
		Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG);
		if (state != null) {
			plug.putExtra("state", state);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(plug);
		AppHost.idle(10);
	}

	private void assertAudioFlows() {
		// Waits, up to AppHost's 30 s limit, for more than five new buffers beyond the count at
		// entry.
		int before = framesWritten();
		AppHost.idleUntil("audio written", () -> framesWritten() > before + 5);
	}

	private void assertAudioStopped() {
		// The count is taken only after this first idle, so a buffer already under way is not
		// mistaken for ongoing flow.
		AppHost.idle(100); // the play thread finishes its last frame
		int before = framesWritten();
		AppHost.idle(100);
		assertEquals(before, framesWritten());
	}

	@Test
	public void plugConnectsUnplugAndNoisyDisconnect() {
		BaseActivity base = host.launch();
		assertAudioStopped();

		headset(1);
		assertAudioFlows();
		// With no input, channels 1 and 3 both sit at the centre pulse width.
		assertArrayEquals(new int[] {JoystickTest.CENTRE, JoystickTest.CENTRE}, AppHost.pulses(lastFrame()));
		headset(0);
		assertAudioStopped();

		headset(null); // no state: connect all the same
		assertAudioFlows();
		// The becoming-noisy broadcast must stop the audio just as an unplug does.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		AppHost.idle(10);
		assertAudioStopped();
	}

	@Test
	public void aHeadsetAlreadyInConnectsOnResumeAndPausingDisconnectsEveryTime() {
		AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// The headset is reported as already plugged in before the app starts, with no plug
		// broadcast.
		audioManager.setWiredHeadsetOn(true);
		BaseActivity base = host.launch();
		assertAudioFlows();

		ActivityController<?> controller = host.controllerOf(base);
		// Run twice: a pause stops the audio, a plug broadcast while paused starts nothing, and
		// resume starts it again.
		for (int i = 0; i < 2; i++) {
			controller.pause();
			assertAudioStopped();
			headset(1); // nobody listens while paused
			assertAudioStopped();
			controller.resume();
			assertAudioFlows();
		}
		audioManager.setWiredHeadsetOn(false);
		// With the headset reported as unplugged, a pause and resume keeps the audio off until a
		// plug broadcast arrives.
		controller.pause().resume();
		assertAudioStopped();
		headset(1);
		assertAudioFlows();
	}

	@Test
	public void powerOnStraightAfterPowerOffPlaysOneTrackAndReleasesTheOld() {
		AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		audioManager.setWiredHeadsetOn(true);
		BaseActivity base = host.launch();
		assertAudioFlows();
		// Powers off and on again without idling in between.
		FlightDataUtils.getInstance().powerOff(); // before the play thread has seen it
		FlightDataUtils.getInstance().powerOn();
		assertAudioFlows();
		host.controllerOf(base).pause();
		assertAudioStopped();
		synchronized (this) {
			// Exactly two distinct tracks wrote data, one from before the power cycle and one from
			// after, and after the pause both report STATE_UNINITIALIZED.
			assertEquals(2, tracks.size());
			for (AudioTrack track : tracks) {
				assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
			}
		}
	}

	@Test
	public void theSignalFollowsTheJoystickAndOutOfPhaseDevicesInvertIt() {
		AppHost.settings().setShowJoystickTutorial(false);
		BaseActivity base = JoystickTest.openJoystick(host);
		headset(1);
		assertAudioFlows();
		AppHost.touch(base, MotionEvent.ACTION_DOWN, 220, 240); // steer right
		AppHost.touch(base, MotionEvent.ACTION_MOVE, 400, 420);
		AppHost.touch(base, MotionEvent.ACTION_DOWN, 1060, 400); // and full throttle
		AppHost.touch(base, MotionEvent.ACTION_MOVE, 1060, 100);
		assertAudioFlows();
		// Full steering and full throttle give channel value 255, a pulse of 22 + 255 * 22 / 255 =
		// 44 samples on both channels.
		assertArrayEquals(new int[] {AppHost.pulseFor(255), AppHost.pulseFor(255)}, AppHost.pulses(lastFrame()));
		assertTrue(AppHost.level(lastFrame(), 0) > 0);

		ActivityController<?> controller = host.controllerOf(base);
		controller.pause();
		// Set while paused so the resume picks it up; the first sample must then go negative, the
		// same signal inverted.
		base.getDeviceManager().bOutOfPhase = true;
		controller.resume();
		headset(1);
		assertAudioFlows();
		assertTrue(AppHost.level(lastFrame(), 0) < 0);
	}

	@Test
	public void driveValuesMapOntoTheChannelsAtTheirEdges() {
		BaseActivity base = host.launch();
		// Drive values -100, 0 and 100 map to channel values 0, 127 and 255, giving pulses of 22,
		// 22 + 2794 / 255 = 32 and 44 samples under integer division.
		float[] drive = {-100, 0, 100};
		int[] channel = {0, 127, 255};
		for (int i = 0; i < drive.length; i++) {
			base.mMovementHandler.onUserChangedHeading(drive[i]);
			base.mMovementHandler.onUserChangedThrottle(drive[i]);
			int pulse = AppHost.pulseFor(channel[i]);
			// Read from the flight SDK's current frame rather than from written audio, so no
			// headset is needed.
			assertArrayEquals("drive " + drive[i], new int[] {pulse, pulse}, AppHost.channelPulses());
		}
	}
}
