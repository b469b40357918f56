/*
 * Checks toolkit behaviour under Robolectric on the phone configuration, building views from JSON
 * descriptions through GTView.createView or from constructors. A BaseActivity comes either from
 * the full launch through AppHost, which gives the engine a bitmap surface and waits for the main
 * menu, or from start, which passes a 1280-wide size and gives no surface. Drawing is checked with
 * Canvas subclasses that record calls instead of drawing. Transformers are stepped by hand in 16
 * ms frames, so their timing does not depend on the engine thread. Two checks read private engine
 * fields by reflection, so renaming mTouchEventPool, mAvailable or mTransformerList breaks them.
 */
package com.tortavio.gtuitoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.view.MotionEvent;

import com.tortavio.mototc.AppHost;
import com.tortavio.mototc.BaseActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The toolkit's rules for views laid out from descriptions, their drawing and their moves. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.PHONE)
public class ToolkitTest {
	/**
	 * Resets the app's static singletons when it is constructed, and finishes every activity it
	 * started after each test.
	 */
	@Rule
	public final AppHost host = new AppHost();

	@Before
	public void setUp() {
		// Turns off the main menu tutorial and the predrive checklist, so neither first-run screen
		// is shown during these tests.
		AppHost.skipFirstRunScreens();
	}

	/**
	 * A malformed string throws JSONException here, failing the test before any view is built.
	 */
	private static GTView create(BaseActivity base, String json) throws Exception {
		return GTView.createView(base, new JSONObject(json));
	}

	/** Where a view puts its text: the x of its first drawText or translate. */
	private static float textX(GTView view) {
		List<Float> xs = new ArrayList<>();
		// Only drawText and translate are recorded. drawText is swallowed, while translate still
		// calls through so later drawing lands where it would on a real canvas; whichever of the
		// two a view uses first gives the x.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				xs.add(x);
			}

			@Override
			public void translate(float dx, float dy) {
				xs.add(dx);
				super.translate(dx, dy);
			}
		};
		view.doDraw(canvas, true);
		// Throws IndexOutOfBoundsException, failing the test, if the view called neither.
		return xs.get(0);
	}

	@Test
	public void rightAlignedTextEndsAtTheRightEdgeAndAnUnknownAlignmentStartsAtTheLeft() throws Exception {
		BaseActivity base = host.launch();
		// The shared fields lack the opening brace and the type, which each case prepends; x 100
		// plus width 300 puts the right edge at 400.
		String text = "\"name\": \"go\", \"x\": 100, \"y\": 50, \"width\": 300, \"height\": 40, \"text\": \"Go\","
				+ " \"fontSize\": 20, \"color\": \"WHITE\", \"bold\": false, \"align\": \"right\" }";
		assertEquals(400f, textX(create(base, "{ \"type\": \"GTLabel\", " + text)), 0f);
		assertEquals(400f, textX(create(base, "{ \"type\": \"GTTextBox\", " + text)), 0f);
		// Only the align value contains "right", so this gives the same description with an
		// alignment the views are expected not to know, which must start at the left edge, x 100.
		String justified = text.replace("right", "justify");
		assertEquals(100f, textX(create(base, "{ \"type\": \"GTLabel\", " + justified)), 0f);
		assertEquals(100f, textX(create(base, "{ \"type\": \"GTTextBox\", " + justified)), 0f);
	}

	@Test
	public void aChildThatFailsToBuildLeavesOnlyItselfOut() throws Exception {
		BaseActivity base = start(720);
		// The first child has a gradient but no width or height, which the test expects to make
		// its construction fail; the sibling listed after it must still be built and added.
		GTView parent = create(base, "{ \"type\": \"GTView\", \"name\": \"parent\", \"x\": 0, \"y\": 0, \"width\": 100, \"height\": 100,"
				+ " \"views\": [ { \"type\": \"GTImageView\", \"name\": \"unsized\", \"x\": 0, \"y\": 0,"
				+ " \"gradient\": [ { \"color\": \"RED\" }, { \"color\": \"BLUE\" } ] },"
				+ " { \"type\": \"GTView\", \"name\": \"after\", \"x\": 0, \"y\": 0, \"width\": 10, \"height\": 10 } ] }");
		assertNull(parent.findViewByName("unsized"));
		assertNotNull(parent.findViewByName("after"));
	}

	@Test
	public void aHiddenMaskedImageDrawsNothing() throws Exception {
		BaseActivity base = start(720);
		GTImageView masked = (GTImageView) create(base, "{ \"type\": \"GTImageView\", \"name\": \"masked\", \"x\": 0, \"y\": 0,"
				+ " \"width\": 10, \"height\": 10, \"color\": \"RED\","
				+ " \"mask\": { \"name\": \"mask\", \"x\": 0, \"y\": 0, \"width\": 10, \"height\": 10, \"color\": \"WHITE\" } }");
		// Set by hand, so the draw has a bitmap without waiting for any load.
		masked.image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		List<Bitmap> drawn = new ArrayList<>();
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				drawn.add(bitmap);
			}
		};
		masked.doDraw(canvas, true);
		// While visible, the image with its mask reaches drawBitmap exactly once.
		assertEquals(1, drawn.size());
		masked.setHidden(true);
		// Once hidden, drawing must not add another bitmap.
		masked.doDraw(canvas, true);
		assertEquals(1, drawn.size());
	}

	@Test
	public void aLoadedImageStaysInMemoryAndIsWrittenToTheMountedCard() {
		// Marks external storage as mounted, which the test expects to make the loader write a
		// copy to the external cache.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BaseActivity base = host.launch();
		GTView logo = base.getEngine().findViewByName("griffin_logo");
		// The expected file name is the view name followed by its width and height, joined by
		// underscores.
		File written = new File(base.getExternalCacheDir(), "griffin_logo_" + logo.mWidth + "_" + logo.mHeight + ".png");
		AppHost.idleUntil("the logo on the card", () -> written.length() > 0);
		AppHost.idle(100); // the writer is done with it
		GTAssetManager assets = base.getAssetManager();
		// Two lookups by file name and size must return the very same Bitmap instance, so the
		// cache still holds it after the copy was written.
		assertSame(assets.getBitmapFromCache("griffin_logo.png", logo.mWidth, logo.mHeight),
				assets.getBitmapFromCache("griffin_logo.png", logo.mWidth, logo.mHeight));
	}

	@Test
	public void aTouchGivesItsPooledEventBackOnce() throws Exception {
		BaseActivity base = host.launch();
		// Two taps send four MotionEvents, a down and an up each, through the engine's surface
		// view.
		AppHost.tap(base, 5, 5);
		AppHost.tap(base, 5, 5);
		Field poolField = GTUIEngine.class.getDeclaredField("mTouchEventPool");
		poolField.setAccessible(true);
		Object pool = poolField.get(base.getEngine());
		Field available = pool.getClass().getDeclaredField("mAvailable");
		available.setAccessible(true);
		// After all four, the pool's free stack must hold exactly one event: each touch takes the
		// event and gives it back once, so a single instance serves them all.
		assertEquals(1, ((Stack<?>) available.get(pool)).size());
	}

	@Test
	public void aPressThatChoosesNothingLeavesOnlyTheChosenButtonPressed() throws Exception {
		BaseActivity base = start(720);
		// Two buttons side by side in a 200 by 100 set: the first starts at x 0 and the second at
		// x 100, and both use the same image for their normal state.
		GTMutualButtons pair = new GTMutualButtons(base, new JSONObject("{ \"x\": 0, \"y\": 0, \"width\": 200, \"height\": 100, \"buttons\": ["
				+ " { \"type\": \"GTButton\", \"name\": \"first\", \"x\": 0, \"y\": 0, \"normal\": { \"filename\": \"help_button.png\" } },"
				+ " { \"type\": \"GTButton\", \"name\": \"second\", \"x\": 100, \"y\": 0, \"normal\": { \"filename\": \"help_button.png\" } } ] }"));
		GTBaseButton second = (GTBaseButton) pair.findViewByName("second");
		// A down at x 150 falls inside the second button.
		pair.onTouch(new GTTouchEvent(150, 50, MotionEvent.ACTION_DOWN, 0, null));
		assertTrue(second.bPressed);
		pair.onTouch(new GTTouchEvent(150, 300, MotionEvent.ACTION_UP, 0, null)); // let go below the set
		// A release outside every button chooses none. The set then unpresses the button that was
		// touched and keeps the chosen one, index 0, pressed.
		assertFalse(second.bPressed);
		assertTrue(((GTBaseButton) pair.findViewByName("first")).bPressed);
		assertEquals(0, pair.getChosenButton());
	}

	@Test
	public void descriptionsKeepTheNameWithoutABackgroundAndTheImageSizeWithoutFillingTheScreen() throws Exception {
		BaseActivity base = host.launch();
		GTView box = create(base, "{ \"type\": \"GTView\", \"name\": \"box\", \"x\": 0, \"y\": 0, \"width\": 10, \"height\": 10 }");
		// A plain view with a name and no background must still be found by that name, here by
		// searching itself.
		assertSame(box, box.findViewByName("box"));

		String logo = "{ \"type\": \"GTImageView\", \"name\": \"logo\", \"x\": 0, \"y\": 0, \"filename\": \"logo.png\"";
		// With no width or height given, the image must still get a nonzero size, and fillscreen
		// false must leave that size unchanged.
		GTView sized = create(base, logo + " }");
		GTView notFilling = create(base, logo + ", \"fillscreen\": false }");
		assertNotEquals(0, sized.mWidth);
		assertEquals(sized.mWidth, notFilling.mWidth);
		assertEquals(sized.mHeight, notFilling.mHeight);
	}

	@Test
	public void aLabelGroupStopsShrinkingALabelThatCannotFit() throws Exception {
		BaseActivity base = host.launch();
		// The label is 200 wide, starting at x 10, inside a group 100 wide, so it overflows at any
		// font size; the group must stop shrinking it at size 1.
		String group = "{ \"type\": \"GTLabelGroup\", \"name\": \"group\", \"x\": 0, \"y\": 0, \"width\": 100, \"height\": 50,"
				+ " \"labels\": [ { \"type\": \"GTLabel\", \"name\": \"wide\", \"x\": 10, \"y\": 0, \"width\": 200, \"height\": 20,"
				+ " \"text\": \"Wide\", \"fontSize\": 20, \"color\": \"WHITE\", \"bold\": false, \"align\": \"left\" } ] }";
		ExecutorService constructor = Executors.newSingleThreadExecutor();
		// Built on its own thread with a 10-second limit, so a shrink loop that never ends shows
		// up as a TimeoutException instead of hanging the run.
		GTView built = constructor.submit(() -> create(base, group)).get(10, TimeUnit.SECONDS);
		constructor.shutdown();
		assertEquals(1, ((GTLabel) built.findViewByName("wide")).getSize());
	}

	/**
	 * Starts BaseActivity as the splash does, for a screen 1280 wide; its engine
	 * gets no surface, so no transformer runs but those the test runs.
	 */
	private BaseActivity start(int height) {
		return host.start(new Intent(RuntimeEnvironment.getApplication(), BaseActivity.class)
				.putExtra("width", 1280).putExtra("height", height));
	}

	/** Runs a transformer a frame of 16 ms at a time; returns the frames it took. */
	private static int run(GTViewTransformer transformer, int maxFrames) {
		int frames = 0;
		// Stops as soon as shouldRemove is true, or at the cap; a transformer that never finishes
		// therefore returns maxFrames and fails the expected count.
		while (!transformer.shouldRemove() && frames < maxFrames) {
			transformer.doTransform(0.016f);
			frames++;
		}
		return frames;
	}

	@Test
	public void slowMovesArriveOnTimeAndLoopedMovesRepeat() throws Exception {
		BaseActivity base = start(720);
		// Moving 1000 px in 10 s at 0.016 s a frame takes 10 / 0.016 = 625 frames. The 5 px down
		// come to 0.008 px a frame, so y only reaches 5 if the parts of a pixel add up across
		// frames instead of being cut off each frame.
		GTView view = new GTView(base, 0, 0, 10, 10);
		// 100 px a second across and half a pixel a second down: 625 frames
		assertEquals(625, run(new GTViewMoveTransformer(view, 1000, 5, 10f), 700), 3);
		assertEquals(1000, view.mX);
		assertEquals(5, view.mY);

		// The snapshot variant must follow the same path with the same timing from the same start.
		view.setPosition(0, 0);
		assertEquals(625, run(new GTSnapshotMoveTransformer(view, 1000, 5, 10f), 700), 3);
		assertEquals(1000, view.mX);
		assertEquals(5, view.mY);

		view.setPosition(0, 0);
		// Moving 100 px in 0.16 s is 10 frames a loop, and 3 loops are asked for.
		GTViewMoveTransformer looped = new GTViewMoveTransformer(view, 100, 0, 0.16f, 3);
		int restarts = 0;
		for (int frame = 0; frame < 100 && !looped.shouldRemove(); frame++) {
			int x = view.mX;
			looped.doTransform(0.016f);
			// Each restart shows as x falling back below its value in the previous frame; the
			// first pass has no restart, so three loops give two.
			if (view.mX < x) {
				restarts++;
			}
		}
		assertEquals(2, restarts); // three loops in all
		assertEquals(100, view.mX);

		// Two pages of 50 px each, so page 1 sits at an offset of 50.
		GTScrollView pages = new GTScrollView(base, new JSONObject("{ \"name\": \"pages\", \"x\": 0, \"y\": 0,"
				+ " \"width\": 100, \"height\": 50, \"pages\": 2, \"speed\": 1.0 }")); // a page of 50 px a second
		pages.setContentView(new GTView(base, 0, 0, 100, 100));
		pages.setPagingEnabled(true);
		// Animating to page 1 registers a transformer; the test fetches the last one registered
		// and steps it itself.
		pages.setCurrentPage(1, true);
		Field registered = GTUIEngine.class.getDeclaredField("mTransformerList");
		registered.setAccessible(true);
		List<?> transformers = (List<?>) registered.get(base.getEngine());
		// 50 px at 50 px a second takes 1 s, which is 62.5 frames, hence 63 give or take 2.
		assertEquals(63, run((GTViewTransformer) transformers.get(transformers.size() - 1), 100), 2);
		assertEquals(50, pages.yOffset);
	}

	@Test
	public void fadesAnimationsAndScrollsKeepTheirPaceCountAndRange() throws Exception {
		BaseActivity base = start(720);
		GTView view = new GTView(base, 1000, 0, 100, 10);
		// 25.5 alpha a second is about 0.41 a frame, so the fade only ends on time if the
		// fractions carry from frame to frame.
		view.setAlpha(255);
		// 255 to 0 in 10 s, under one step a frame: 625 frames
		assertEquals(625, run(new GTAlphaTransformer(view, 0, 0, 255, 10f, 0), 700), 3);
		assertEquals(0, view.getAlpha());

		// A bare view that reports two frames and ignores which one is set, which is enough for
		// the animation transformer to count through.
		class TwoFrames extends GTView implements GTView.GTFrameAnimated {
			TwoFrames() {
				super(base, 0, 0, 10, 10);
			}

			@Override
			public void setFrame(int frame) {
			}

			@Override
			public int getFrameCount() {
				return 2;
			}
		}
		// two frames of 80 ms, played once: 11 frames of 16 ms
		assertEquals(11, run(new GTImageAnimationTransformer(new TwoFrames(), 80, 1), 100), 1);

		GTInfiniteScrollingViewTransformer scroll = new GTInfiniteScrollingViewTransformer(view);
		// 100 px a second for half a second moves 50 px, from 1000 to 1050; 50 is less than the
		// view's width of 100.
		scroll.setScrollXVelocity(100);
		scroll.doTransform(0.5f);
		assertEquals(1050, view.mX); // within a width of its base at 1000
	}

	@Test
	public void aTallerScreenGetsFillersAboveAndBelowTheContent() {
		// A screen 800 high: the test expects full-width fillers 40 px high at the top, y 0, and
		// at the bottom, y 760 = 800 - 40.
		BaseActivity base = start(800);
		List<String> fillers = new ArrayList<>();
		// Only the engine's top-level children are scanned, matched by the filler's exact size.
		for (GTView child : base.getEngine().children) {
			if (child.mWidth == 1280 && child.mHeight == 40) {
				fillers.add(child.mX + "," + child.mY);
			}
		}
		// The list of positions found serves as the failure message.
		assertTrue(fillers.toString(), fillers.contains("0,0"));
		assertTrue(fillers.toString(), fillers.contains("0,760"));
	}
}
