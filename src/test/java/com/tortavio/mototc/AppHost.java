package com.tortavio.mototc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import com.caltalio.flightsdk.FlightDataUtils;
import com.tortavio.gtuitoolkit.GTUIEngine;
import com.tortavio.mototc.joystick.JoystickTutorial;
import com.tortavio.mototc.settings.SettingsManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of running the app under Robolectric: it starts the launcher
 * activity, lets the intro video end, follows the intents that fire, gives the
 * engine a surface that draws into a bitmap, idles the main looper and sends
 * touches. It is not a test; as a rule of one, it finishes the app after each.
 */
public final class AppHost extends ExternalResource implements AutoCloseable {
	/**
	 * 640x360 dp at xhdpi (2x) is 1280x720 px. The tablet is 1280x800 dp at mdpi (1x), which is
	 * 1280x800 px.
	 */
	public static final String PHONE = "w640dp-h360dp-normal-land-xhdpi";
	public static final String TABLET = "w1280dp-h800dp-xlarge-land-mdpi";

	private final List<ActivityController<?>> controllers = new ArrayList<>();
	public Bitmap screen;

	public AppHost() {
		// a new process: the app's singletons start empty
		clearStatic(SettingsManager.class, "instance");
		clearStatic(SoundManager.class, "instance");
		clearStatic(FlightDataUtils.class, "instance");
		// Static flags are reset as well, so every test starts as a first run.
		try {
			Field f = JoystickTutorial.class.getDeclaredField("hasShownSecondTutorial");
			f.setAccessible(true);
			f.setBoolean(null, false);
			f = SoundManager.class.getDeclaredField("loaded");
			f.setAccessible(true);
			f.setBoolean(null, false);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A field that is not found fails the test instead of being skipped.
	 */
	private static void clearStatic(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity that an intent names. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T start(Intent intent) {
		// the memory class of an SDK 35 phone: with Robolectric's 16 the bitmap cache is
		// smaller than one screenful and lets bitmaps go before their copies on disk are written
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setMemoryClass(256);
		try {
			// The class comes from the intent's component, so an intent with no explicit component
			// fails here.
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(c, intent);
			// Kept so that close can finish every activity, newest first.
			controllers.add(controller);
			// setup() takes the activity through create, start, postCreate, resume and visible.
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Matches by identity; only activities started through this host are found.
	 */
	public ActivityController<?> controllerOf(Activity activity) {
		for (ActivityController<?> controller : controllers) {
			if (controller.get() == activity) {
				return controller;
			}
		}
		throw new AssertionError("not started here: " + activity);
	}

	/** Starts the app's launcher activity as the home screen would. */
	public RacerSplashActivity startSplash() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(launch);
	}

	public static SettingsManager settings() {
		return SettingsManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/** As after a first run: the main menu tutorial and the predrive checklist are done with. */
	public static void skipFirstRunScreens() {
		settings().setShowMainMenuTutorial(false);
		settings().setShowPredriveChecklist(false);
	}

	public static VideoView videoView(Activity splash) {
		return (VideoView) splash.findViewById(R.id.videoView);
	}

	/** Starts the app, lets the intro end and returns the BaseActivity it opens, main menu loaded. */
	public BaseActivity launch() {
		RacerSplashActivity splash = startSplash();
		// The completion listener is called directly, with no player, as if the intro had ended.
		shadowOf(videoView(splash)).getOnCompletionListener().onCompletion(null);
		BaseActivity base = start(shadowOf(splash).getNextStartedActivity());
		// Activities started through start alone get no surface; this one does.
		createSurface(base);
		idleUntil("main menu", () -> base.mainMenu.isViewLoaded());
		return base;
	}

	/** Creates the engine's surface through its holder callbacks. */
	public void createSurface(BaseActivity activity) {
		GTUIEngine engine = activity.getEngine();
		int width = activity.getDeviceManager().xRes;
		int height = activity.getDeviceManager().yRes;
		// Each createSurface replaces screen, so tests read whatever the latest surface drew.
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		SurfaceHolder holder = new BitmapHolder(screen);
		// Every registered callback gets created and then changed, in that order and with the same
		// size.
		for (SurfaceHolder.Callback callback : shadowOf(engine.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
	}

	/** Idles the main looper, letting time pass, until the condition holds. */
	public static void idleUntil(String what, BooleanSupplier condition) {
		// A 30 s wall-clock limit. The condition is checked before each idle, so one that already
		// holds costs nothing.
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idle(10);
		}
	}

	/** Idles the main looper for the given milliseconds. */
	public static void idle(long millis) {
		// Advances the main looper's clock; the real sleep then gives other threads the same time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set for the caller.
			Thread.currentThread().interrupt();
		}
	}

	public static void touch(BaseActivity activity, int action, float x, float y) {
		// Down time, event time and meta state are all 0. The event is recycled straight after
		// dispatch, so the engine must not hold on to it.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		activity.getEngine().surfaceView.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Presses and releases the back key, as the system delivers it. */
	public static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	public static void tap(BaseActivity activity, float x, float y) {
		touch(activity, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, MotionEvent.ACTION_UP, x, y);
	}

	/** Pulse widths, in samples, of channels 1 and 3 in the transmitter's current audio frame. */
	public static int[] channelPulses() {
		try {
			Method getAudioData = FlightDataUtils.class.getDeclaredMethod("getAudioData");
			getAudioData.setAccessible(true);
			return pulses((byte[]) getAudioData.invoke(FlightDataUtils.getInstance()));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Pulse widths, in samples, of channels 1 and 3 in a frame of 16-bit stereo PCM. */
	public static int[] pulses(byte[] frame) {
		int[] widths = new int[2];
		int sample = 0;
		// A pulse is a run at the first sample's level, so an inverted signal measures the same.
		boolean pulseHigh = level(frame, 0) > 0;
		// A 16-bit stereo frame takes 4 bytes.
		int samples = frame.length / 4;
		for (int channel = 0; channel < 2; channel++) {
			// Counts this channel's pulse, then skips the gap that follows. Both loops stop at the
			// end of the buffer, so a short buffer leaves widths at 0.
			for (; sample < samples && (level(frame, sample) > 0) == pulseHigh; sample++) {
				widths[channel]++;
			}
			for (; sample < samples && (level(frame, sample) > 0) != pulseHigh; sample++) {
			}
		}
		return widths;
	}

	/** The left channel's level at a sample of a frame of 16-bit stereo PCM. */
	public static int level(byte[] frame, int sample) {
		// Little-endian. The low byte is masked so it does not sign-extend, and the high byte
		// carries the sign: bytes 0x00, 0x80 give -32768.
		return (short) ((frame[sample * 4 + 1] << 8) | (frame[sample * 4] & 0xFF));
	}

	/** The pulse width, in samples, that the transmitter gives a channel value (0 to 255). */
	public static int pulseFor(int channelValue) {
		// Integer division: 0 gives 22, 127 gives 22 + 2794 / 255 = 32, and 255 gives 44.
		return 22 + channelValue * 22 / 255;
	}

	/**
	 * Finishes every activity started, then lets what their bitmap loaders still
	 * post to the main looper run out: it fails on their finished activities,
	 * and as when the process ends, nobody sees that.
	 */
	@Override
	protected void after() {
		close();
	}

	@Override
	public void close() {
		idle(200); // bitmaps still loading land while their views are alive
		// Reverse of the start order.
		for (int i = controllers.size() - 1; i >= 0; i--) {
			controllers.get(i).close();
		}
		controllers.clear();
		// 30 rounds of 10 ms. Each exception is caught within its round, so later posts still run.
		for (int i = 0; i < 30; i++) {
			try {
				idle(10);
			} catch (RuntimeException e) {
				// a loader's result for a view of a finished activity
			}
		}
	}

	/** A surface whose canvas draws into a bitmap. */
	private static final class BitmapHolder implements SurfaceHolder {
		private final Bitmap bitmap;

		BitmapHolder(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		/**
		 * Every lock returns a new Canvas on the same bitmap, so everything the engine draws lands
		 * in screen. Posting does nothing.
		 */
		@Override public Canvas lockCanvas() { return new Canvas(bitmap); }
		@Override public Canvas lockCanvas(Rect dirty) { return new Canvas(bitmap); }
		@Override public void unlockCanvasAndPost(Canvas canvas) { }
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
		/**
		 * Callbacks are not kept here; createSurface calls them itself.
		 */
		@Override public void addCallback(Callback callback) { }
		@Override public void removeCallback(Callback callback) { }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
		/**
		 * Code that asks this holder for a Surface gets null.
		 */
		@Override public Surface getSurface() { return null; }
	}
}
