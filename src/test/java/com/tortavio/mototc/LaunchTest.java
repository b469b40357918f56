/*
 * Drives the app from the splash activity into the base activity under Robolectric: the intro
 * video's completion and error paths, the loading spinner shown until the main menu's view loads,
 * and the first-run main menu tutorial. Closing and relaunching through the AppHost rule stands
 * for a fresh app start, and saved settings carry across it. The pre-drive checklist is turned off
 * first so it cannot come between the launch and the screens checked.
 */
package com.tortavio.mototc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;

import com.tortavio.mototc.MotoTCBaseActivity.VisibleController;
import com.tortavio.mototc.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.PHONE)
public class LaunchTest {
	@Rule
	public final AppHost host = new AppHost();

	@Before
	public void setUp() {
		AppHost.settings().setShowPredriveChecklist(false);
	}

	@Test
	public void introEndOpensBaseActivityWithTheSplashSizeAndSoundOff() {
		RacerSplashActivity splash = host.startSplash();
		AudioManager audio = (AudioManager) splash.getSystemService(Context.AUDIO_SERVICE);
		// Sound starts off: the saved preference is false and the music stream is already muted
		// while the intro plays.
		assertFalse(SettingsManager.getInstance(splash).getSoundPreference());
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		// Nothing is started while the intro plays; only its completion listener moves on.
		assertNull(shadowOf(splash).getNextStartedActivity());

		shadowOf(AppHost.videoView(splash)).getOnCompletionListener().onCompletion(null);

		Intent intent = shadowOf(splash).getNextStartedActivity();
		assertEquals(BaseActivity.class.getName(), intent.getComponent().getClassName());
		// The base activity is given the splash's size as extras, 1280 by 720 here; the -1 default
		// makes a missing extra fail.
		assertEquals(1280, intent.getIntExtra("width", -1));
		assertEquals(720, intent.getIntExtra("height", -1));
	}

	@Test
	public void failedIntroTriesTheLowQualityOneThenOpensBaseActivityAfterTwoSeconds() {
		RacerSplashActivity splash = host.startSplash();
		ShadowVideoView video = shadowOf(AppHost.videoView(splash));
		assertTrue(video.getVideoURIString().endsWith("/" + R.raw.intro));

		// A first error swaps in the low-quality intro rather than leaving the splash.
		video.getOnErrorListener().onError(null, 1, 0);
		assertTrue(video.getVideoURIString().endsWith("/" + R.raw.intro_low_quality));
		assertNull(shadowOf(splash).getNextStartedActivity());

		// A second error gives up on video; the two idles bracket the delay before the base
		// activity starts at between 1900 and 2100 ms.
		video.getOnErrorListener().onError(null, 1, 0);
		AppHost.idle(1900);
		assertNull(shadowOf(splash).getNextStartedActivity());
		AppHost.idle(200);
		assertEquals(BaseActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainMenuShowsOnceLoadedWithTheSpinnerUntilThen() {
		List<Runnable> loads = new ArrayList<>();
		// Queues each AsyncTask instead of running it, so loading stalls and the spinner can be
		// seen over the hidden menu.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		RacerSplashActivity splash = host.startSplash();
		shadowOf(AppHost.videoView(splash)).getOnCompletionListener().onCompletion(null);
		BaseActivity base = host.start(shadowOf(splash).getNextStartedActivity());
		View spinnerView = findSpinner(base);
		assertTrue(base.mainMenu.isHidden());
		assertEquals(View.VISIBLE, spinnerView.getVisibility());

		// Restored before the queued loads run, so tasks started from here on are not held back.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable load : loads) {
			load.run();
		}
		host.createSurface(base);
		AppHost.idleUntil("main menu", () -> base.mainMenu.isViewLoaded());
		assertFalse(base.mainMenu.isHidden());
		assertEquals(View.GONE, spinnerView.getVisibility());
	}

	/**
	 * The spinner is taken to be the first LinearLayout beside the engine's surface view; a layout
	 * without one fails here instead of returning null.
	 */
	private static View findSpinner(BaseActivity base) {
		ViewGroup mainLayout = (ViewGroup) base.getEngine().surfaceView.getParent();
		for (int i = 0; i < mainLayout.getChildCount(); i++) {
			View child = mainLayout.getChildAt(i);
			if (child instanceof android.widget.LinearLayout) {
				return child;
			}
		}
		throw new AssertionError("no loading spinner");
	}

	@Test
	public void mainMenuTutorialShowsOnFirstRunOnlyAndATapDismissesIt() {
		BaseActivity base = host.launch();
		// An mX of 0 means the tutorial is on screen; 1280, the screen width, is where it sits off
		// to the right once dismissed.
		AppHost.idleUntil("tutorial", () -> base.visibleController == VisibleController.MAIN_MENU_TUTORIAL
				&& base.mainMenuTutorial.mX == 0);

		AppHost.idle(300); // the tutorial fades in, then takes touches
		AppHost.tap(base, 640, 360);
		AppHost.idleUntil("tutorial dismissed", () -> base.visibleController == VisibleController.MAIN_MENU);
		assertEquals(1280, base.mainMenuTutorial.mX);
		// The dismissal is saved, so the relaunch below opens straight on the main menu.
		assertFalse(SettingsManager.getInstance(base).getShowMainMenuTutorial());

		host.close();
		BaseActivity again = host.launch();
		AppHost.idle(300);
		assertEquals(VisibleController.MAIN_MENU, again.visibleController);
		assertEquals(1280, again.mainMenuTutorial.mX);
	}

	@Test
	public void backKeyDismissesTheMainMenuTutorial() {
		BaseActivity base = host.launch();
		AppHost.idleUntil("tutorial", () -> base.visibleController == VisibleController.MAIN_MENU_TUTORIAL
				&& base.mainMenuTutorial.mX == 0);
		AppHost.idle(300); // the tutorial fades in

		// The back key must do what the tap does, including saving that the tutorial was seen.
		AppHost.back(base);
		AppHost.idleUntil("tutorial dismissed", () -> base.visibleController == VisibleController.MAIN_MENU);
		assertFalse(SettingsManager.getInstance(base).getShowMainMenuTutorial());
	}
}
