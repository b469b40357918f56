/*
 * Draws a touchable button from two bitmaps, a normal face and a pressed face, and reports a
 * release inside its bounds to an optional ButtonListener. Constructors fill the faces from files,
 * from supplied bitmaps, from one bitmap split in half, or from a JSON description; a plain JSON
 * description only records filenames and sizes and leaves loading to loadBitmaps. loadBitmaps
 * takes faces from the asset manager's cache or starts background loader tasks, and it runs from
 * willComeOnScreen and from doDraw while a face is missing. didGoOffScreen drops file-backed faces
 * and cancels loaders, so they are fetched again on the next appearance.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.MotionEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class GTButton extends GTBaseButton
{
	/**
	 * tiledHelper and the Bitmap tiling constructor test only for TILED_VERTICAL, so any other
	 * value splits side by side.
	 */
	public static int TILED_VERTICAL = 0;
	public static int TILED_HORIZONTAL = 1;

	private static final boolean D = false;
	private static final String TAG = "GTButton";

	public interface ButtonListener
	{
		public void OnRelease();
	}

	private ButtonListener listener = null;
	private Bitmap normal;
	private Bitmap pressed;
	private Paint paint;
	/**
	 * Set only by the plain JSON branch; a non-null filename marks a face that can be dropped off
	 * screen and reloaded later.
	 */
	private String normalFilename, pressedFilename;
	/**
	 * Kept so loadBitmaps starts no second task while one is pending or running, and so
	 * didGoOffScreen can cancel them.
	 */
	private GTAssetManager.GTBitmapLoaderTask normalLoader, pressedLoader;

	public GTButton(Context context, JSONObject desc) throws JSONException
	{
		// Width and height start at zero and each branch below sets them from the chosen bitmap or
		// from the file's measured size.
		super(context, GTAssetManager.getInt(desc, "x"), GTAssetManager.getInt(desc, "y"), 0, 0);

		mName = desc.getString("name");

		if (desc.has("irregular"))
		{
			boolean bIrregular = desc.getBoolean("irregular");
			if (bIrregular)
			{
				setIrregular();
			}
		}

		if (desc.getString("type").equals("GTButton-Tiled"))
		{
			String bitmap = desc.getString("bitmap");

			int orient = TILED_VERTICAL;
			// The key is required, because getString throws JSONException when it is absent; any
			// value except "horizontal" gives a vertical split.
			String orientation = desc.getString("orientation");
			if (orientation != null && orientation.equals("horizontal"))
				orient = TILED_HORIZONTAL;

			tiledHelper(bitmap, orient);
		}
		else
		{
			boolean hasOverlays = false;
			// Overlays on either face send both faces through buildBitmap, which needs a "normal"
			// object even when only "pressed" has overlays.
			if (desc.has("normal") && desc.getJSONObject("normal").has("overlays"))
				hasOverlays = true;
			if (desc.has("pressed") && desc.getJSONObject("pressed").has("overlays"))
				hasOverlays = true;

			if (hasOverlays)
			{
				normal = buildBitmap(desc.getJSONObject("normal"));

				if (desc.has("pressed"))
				{
					pressed = buildBitmap(desc.getJSONObject("pressed"));
				}
				else
				{
					pressed = createPressedBitmap(normal);
				}

				mHeight = normal.getHeight();
				mWidth = normal.getWidth();
			}
			else
			{
				normalFilename = desc.getJSONObject("normal").getString("filename");

				BitmapFactory.Options options = getAssetManager().getSizeOfBitmapNamed(normalFilename);
				// Size is read without decoding and scaled, truncating toward zero: a 200x100 file
				// at scale 1.5 gives 300x150.
				mWidth = (int)(options.outWidth * getAssetManager().getImageScale());
				mHeight = (int)(options.outHeight * getAssetManager().getImageScale());

				// Nothing is decoded here; doDraw or willComeOnScreen fetches the faces later
				// through loadBitmaps.
				bAssetsAreLoaded = false;

				if (desc.has("pressed"))
				{
					pressedFilename = desc.getJSONObject("pressed").getString("filename");
				}
			}
		}

		mHandlesTouchEvents = true;
		paint = new Paint();
		paint.setFilterBitmap(true);
	}

	/**
	 * Splits one image into two equal halves, normal first: vertically the top half is normal and
	 * the bottom pressed. Integer halving drops a trailing row or column, so a height of 101 gives
	 * two 50-pixel halves.
	 */
	private void tiledHelper(String imageName, int inTileDirection)
	{
		Bitmap inBitmap = loadBitmap(imageName, false);
		if (inTileDirection == TILED_VERTICAL)
		{
			normal = Bitmap.createBitmap(inBitmap, 0, 0, inBitmap.getWidth(), inBitmap.getHeight() / 2);
			pressed = Bitmap.createBitmap(inBitmap, 0, inBitmap.getHeight() / 2, inBitmap.getWidth(), inBitmap.getHeight() / 2);
		}
		else
		{
			normal = Bitmap.createBitmap(inBitmap, 0, 0, inBitmap.getWidth() / 2, inBitmap.getHeight());
			pressed = Bitmap.createBitmap(inBitmap, inBitmap.getWidth() / 2, 0, inBitmap.getWidth() / 2, inBitmap.getHeight());
		}

		mHeight = normal.getHeight();
		mWidth = normal.getWidth();
	}

	public GTButton(Context context, int inX, int inY, String normalName, String pressedName)
	{
		super(context, inX, inY, 0, 0);
		mName = normalName;
		normal = loadBitmap(normalName, true);
		pressed = loadBitmap(pressedName, true);

		mHandlesTouchEvents = true;
		paint = new Paint();
		paint.setFilterBitmap(true);
	}

	public GTButton(Context context, int inX, int inY, String normalName)
	{
		super(context, inX, inY, 0, 0);
		mName = normalName;
		normal = loadBitmap(normalName, true);
		pressed = createPressedBitmap(normal);

		mHandlesTouchEvents = true;
		paint = new Paint();
		paint.setFilterBitmap(true);
	}

	public GTButton(Context context, int inX, int inY, Bitmap inNormal)
	{
		super(context, inX, inY, 0, 0);
		normal = inNormal;
		pressed = createPressedBitmap(normal);
		mHeight = inNormal.getHeight();
		mWidth = inNormal.getWidth();

		mHandlesTouchEvents = true;
		paint = new Paint();
		paint.setFilterBitmap(true);
	}

	public GTButton(Context context, int inX, int inY, Bitmap inNormal, Bitmap inPressed)
	{
		super(context, inX, inY, 0, 0);
		normal = inNormal;
		pressed = inPressed;
		mHeight = inNormal.getHeight();
		mWidth = inNormal.getWidth();

		mHandlesTouchEvents = true;
		paint = new Paint();
		paint.setFilterBitmap(true);
	}

	public GTButton(Context context, int inX, int inY, String imageName, int inTileDirection)
	{
		super(context, inX, inY, 0, 0);

		tiledHelper(imageName, inTileDirection);

		mHandlesTouchEvents = true;
		mName = imageName;
		paint = new Paint();
		paint.setFilterBitmap(true);
	}

	public GTButton(Context context, int inX, int inY, Bitmap inBitmap, int inTileDirection)
	{
		super(context, inX, inY, 0, 0);
		if (inTileDirection == TILED_VERTICAL)
		{
			normal = Bitmap.createBitmap(inBitmap, 0, 0, inBitmap.getWidth(), inBitmap.getHeight() / 2);
			pressed = Bitmap.createBitmap(inBitmap, 0, inBitmap.getHeight() / 2, inBitmap.getWidth(), inBitmap.getHeight() / 2);
		}
		else
		{
			normal = Bitmap.createBitmap(inBitmap, 0, 0, inBitmap.getWidth() / 2, inBitmap.getHeight());
			pressed = Bitmap.createBitmap(inBitmap, inBitmap.getWidth() / 2, 0, inBitmap.getWidth() / 2, inBitmap.getHeight());
		}
		mHeight = normal.getHeight();
		mWidth = normal.getWidth();

		mHandlesTouchEvents = true;
		paint = new Paint();
		paint.setFilterBitmap(true);
	}

	public boolean onTouch(GTTouchEvent event)
	{
		boolean bDirty = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Every down event presses the button; no bounds check is made here.
			bPressed = true;
			bDirty = true;
			onPress();
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			// A release only fires onRelease when a press started on this button and the lifting
			// point is still inside it; otherwise onReleaseOutside runs.
			if (bPressed)
			{
				if (contains(event.getX(), event.getY()))
				{
					onRelease();
				}
				else
				{
					onReleaseOutside();
				}
			}
			bPressed = false;
			bDirty = true;
		}

		if (bDirty)
		{
			setDirty();
		}
		// Returns true and claims the event for each action, including moves, which change no
		// state.
		event.setHandler(this);
		return true;
	}

	public void cancelPress()
	{
		bPressed = false;
		setDirty();
		super.cancelPress();
	}

	public void doDraw(Canvas c, boolean bAll)
	{
		if (this.isOnScreen())
		{
			if (normal == null || pressed == null)
			{
				if (this.isOnScreen())
				{
					// File-backed faces may still be loading; until both exist only the base class
					// draws.
					if (!loadBitmaps())
					{
						super.doDraw(c, bAll);
						return;
					}
				}
			}

			Bitmap bitmap;
			if (bPressed)
			{
				bitmap = pressed;
			}
			else
			{
				bitmap = normal;
			}
			paint.setAlpha(getAlpha());

			Rect dst = new Rect(mX, mY, mX + mWidth, mY + mHeight);
			// The source is the top-left mWidth by mHeight region, so each face must be at least
			// the button's size.
			Rect src = new Rect(0, 0, mWidth, mHeight);
			if (getmThetaDegrees() != 0)
			{
				c.save();
				// Rotation uses the set pivot, or else the button's centre with integer halving of
				// width and height.
				if (mRotateAboutPoint != null)
				{
					c.rotate(getmThetaDegrees(), mRotateAboutPoint.x, mRotateAboutPoint.y);
				}
				else
				{
					c.rotate(getmThetaDegrees(), mX + mWidth / 2, mY + mHeight / 2);
				}
				// save and restore keep the rotation from affecting later drawing on the same
				// canvas.
				c.drawBitmap(bitmap, src, dst, paint);
				c.restore();
			}
			else
			{
				c.drawBitmap(bitmap, src, dst, paint);
			}

			super.doDraw(c, bAll);
		}
	}

	protected boolean supportsIrregular()
	{
		return true;
	}

	protected Bitmap getBitmap()
	{
		// Matches what doDraw shows: pressed while held, normal otherwise.
		return bPressed ? pressed : normal;
	}

	protected void onPress()
	{
	}

	protected void onRelease()
	{
		if (listener != null)
		{
			listener.OnRelease();
		}
	}

	protected void onReleaseOutside()
	{
	}

	public void setListener(ButtonListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Returns true only once both faces are present. A cache miss starts a loader only when none
	 * exists or the last one finished, so repeated draws do not queue duplicate tasks.
	 */
	private boolean loadBitmaps()
	{
		if (normal == null && normalFilename != null)
		{
			normal = getAssetManager().getBitmapFromCache(normalFilename, mWidth, mHeight);
			if (normal == null && (normalLoader == null || normalLoader.getStatus() == AsyncTask.Status.FINISHED))
			{
				// The task is created and started on the UI thread, so normalLoader stays unset
				// until that Runnable runs.
				getBaseActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						normalLoader = getAssetManager().new GTBitmapLoaderTask(normalFilename, GTButton.this, mWidth, mHeight);
						normalLoader.execute();
					}
				});
			}

			if (normal != null)
			{
				viewDidLoad();
			}
		}

		if (pressed == null)
		{
			if (pressedFilename != null)
			{
				pressed = getAssetManager().getBitmapFromCache(pressedFilename, mWidth, mHeight);
				if (pressed == null && (pressedLoader == null || pressedLoader.getStatus() == AsyncTask.Status.FINISHED))
				{
					getBaseActivity().runOnUiThread(new Runnable()
					{
						public void run()
						{
							pressedLoader = getAssetManager().new GTBitmapLoaderTask(pressedFilename, GTButton.this, mWidth, mHeight);
							pressedLoader.execute();
						}
					});
				}
			}
			else if (normal != null)
			{
				pressed = createPressedBitmap(normal);
			}

			if (pressed != null)
			{
				viewDidLoad();
			}
		}

		return (normal != null && pressed != null);
	}

	public void willComeOnScreen()
	{
		// Buttons built from bitmaps or the tiled path have no filenames and keep their faces,
		// since there is nothing to reload them from.
		if (normalFilename != null || pressedFilename != null)
		{
			loadBitmaps();
		}

		super.willComeOnScreen();
	}

	public void didGoOffScreen()
	{
		if (normalFilename != null || pressedFilename != null)
		{
			normal = null;
			pressed = null;
			if (normalLoader != null) normalLoader.cancel(false); // a load that ends off screen must not mark the view loaded
			if (pressedLoader != null) pressedLoader.cancel(false);
			normalLoader = null;
			pressedLoader = null;
			viewDidUnload();
		}

		super.didGoOffScreen();
	}

	/**
	 * Re-reads both faces from the cache and calls the base viewDidLoad only when both are
	 * present, so a single loaded face is not enough.
	 */
	public void viewDidLoad()
	{
		if (normal == null && normalFilename != null)
		{
			normal = getAssetManager().getBitmapFromCache(normalFilename, mWidth, mHeight);
		}
		if (pressed == null)
		{
			if (pressedFilename != null)
			{
				pressed = getAssetManager().getBitmapFromCache(pressedFilename, mWidth, mHeight);
			}
			else
			{
				pressed = createPressedBitmap(normal);
			}
		}

		if (normal != null && pressed != null)
		{
			super.viewDidLoad();
		}
	}

	public void cleanup()
	{
		normal = null;
		normalLoader = null;
		pressed = null;
		pressedLoader = null;

		super.cleanup();
	}
}
