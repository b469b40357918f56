/*
 * Picks a layout configuration that fits the device and serves the view descriptions, localized
 * strings, scaled integers and bitmaps that go with it. The constructor reads every JSON file
 * under "en", chooses the best-fitting one and reads the matching per-language layout JSON, an
 * optional base JSON and strings.json. It then sets the image and integer scale factors, rescaling
 * the content size when one layout is stretched to the device. Bitmaps loaded through this class
 * are kept in a list so that cleanup() can recycle them. GTBitmapLoaderTask decodes images in the
 * background into an in-memory LruCache and PNG files in the cache directory, keyed by name with
 * width and height inserted.
 */
package com.tortavio.gtuitoolkit;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GTAssetManager {
	
	/**
	 * One candidate layout read from a file under "en"; resString drops the extension, so
	 * "1280T.json" gives "1280T", which names both the default asset folder and the layout JSON.
	 * The filename must contain a dot or substring throws.
	 */
	private class Config {
		public String filename;
		public int contentWidth;
		public int contentHeight;
		public int reqDensity;
		public String resString;
		public Config(String _filename, int width, int height, int reqdensity)
		{
			this.filename = _filename;
			this.contentWidth = width;
			this.contentHeight = height;
			this.reqDensity = reqdensity;
			resString = filename.substring(0, filename.lastIndexOf('.'));
		}
	}
	
	/**
	 * xResolution and yResolution are the device size; resolution is the device width after the
	 * cap and remapping below, used only to match configs.
	 */
	public int xResolution, yResolution, resolution;
	private Config mConfig;
	public boolean bAssetsLoaded = false;
	private Context mContext;
	private ArrayList<Config> configs;
	private JSONObject views, base, strings;
	public String mLanguage;
	private String mAssetPath, mJSONPath;
	private ArrayList<Bitmap> bitmaps;
	private float mImageScale = 1.0f;
	/**
	 * Static, so getInt and the other static helpers read whichever value the most recent
	 * construction left; a layout that sets no IntScale and does not scale from a single layout
	 * keeps the earlier value.
	 */
	private static float mIntScale = 1.0f;
	private LruCache<String, Bitmap> mMemoryCache;
	private GTDeviceManager mDeviceManager;
	
	private static final String TAG = "GTAssetManager";
	private static final boolean D = false;
	
	public GTAssetManager(Context inContext, GTDeviceManager deviceManager)
	{
		mContext = inContext;
		mDeviceManager = deviceManager;
		xResolution = deviceManager.xRes;
		yResolution = deviceManager.yRes;
		
		// Widths above 1280 match as 1280, and a width of exactly 1184 matches as 1196.
		resolution = deviceManager.xRes;
		
		if( resolution > 1280 )
		{
			resolution = 1280;
		}
		if( resolution == 1184 )
		{
			resolution = 1196;
		}
		configs = new ArrayList<Config>();
		
		AssetManager aMan = inContext.getAssets();
		String[] files = null;
		
		try {
			// Configs are listed from the "en" folder only, whatever the device language; if
			// listing throws, files stays null and the loop below throws NullPointerException.
			files = aMan.list("en");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		for( String filename : files )
		{
			InputStream is;
			try {
				is = mContext.getAssets().open("en/" + filename);

				byte[] buffer = new byte[is.available()];
				while (is.read(buffer) != -1);
				String jsontext = new String(buffer);
				JSONObject json = new JSONObject(jsontext);
				
		    	is.close();
				
				// A file missing contentsize, width, height or reqdensity throws JSONException and
				// is skipped, so only complete files become candidates.
				JSONObject contentsize = json.getJSONObject("contentsize");
				int width = contentsize.getInt("width");
				int height = contentsize.getInt("height");
				
				int reqdensity = contentsize.getInt("reqdensity");
		
				Config config = new Config(filename, width, height, reqdensity);
				configs.add(config);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Config bestConfig = findBestConfig();
		// With no fitting config, nothing below runs: bAssetsLoaded stays false, and mConfig,
		// views and the cache stay null.
		if( bestConfig != null )
		{
			mConfig = bestConfig;
			bitmaps = new ArrayList<Bitmap>();
			
			mLanguage = Locale.getDefault().getLanguage();
			// Falls back to "en" when the locale's language folder is missing or empty.
			if( !hasAssetsForLanguage(mLanguage) )
			{
				mLanguage = "en";
			}
			
			String resString = mConfig.resString;
			// The layout JSON is the device's mJSONBase when set and not scaling from a single
			// layout, otherwise the config's own name, e.g. "fr/1280.json".
			mAssetPath = resString + "/";
			//see if a base json has been set
			if (mDeviceManager.mJSONBase != null && !mDeviceManager.getShouldScaleFromSingleLayout())
				mJSONPath = mLanguage + "/" + mDeviceManager.mJSONBase + ".json";
			else
	    	mJSONPath = mLanguage + "/" + resString + ".json";
			
			
			InputStream is;
			try {
				is = mContext.getAssets().open(mJSONPath);

				byte[] buffer = new byte[is.available()];
				while (is.read(buffer) != -1);
				String jsontext = new String(buffer);
				views = new JSONObject(jsontext);
		    	is.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A missing layout file ends construction with bAssetsLoaded false; a
				// JSONException leaves views null, so the views.has call below throws.
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Optional keys in the layout JSON override the asset folder and the two scale
			// factors.
			if( views.has("AssetPath") )
			{
				try {
					mAssetPath = views.getString("AssetPath") + "/";
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if( views.has("ImageScale") )
			{
				try {
					mImageScale = (float)views.getDouble("ImageScale");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if( views.has("IntScale") )
			{
				try {
					mIntScale = (float)views.getDouble("IntScale");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			

	    	// The base JSON is the fallback that getViewDescription consults; "Base" is looked up
	    	// in the language folder, "BaseDifferentLanguage" from the asset root, and when both
	    	// keys exist the second read replaces the first.
	    	if( views.has("Base") )
			{
	    		try {
	    			String fileName = views.getString("Base");
	    			String path = mLanguage + "/" + fileName + ".json";

					is = mContext.getAssets().open(path);

					byte[] buffer = new byte[is.available()];
					while (is.read(buffer) != -1);
					String jsontext = new String(buffer);
					base = new JSONObject(jsontext);
					
			    	is.close();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	    	if( views.has("BaseDifferentLanguage") )
			{
	    		try {
	    			String fileName = views.getString("BaseDifferentLanguage");
	    			String path =  fileName + ".json";

					is = mContext.getAssets().open(path);

					byte[] buffer = new byte[is.available()];
					while (is.read(buffer) != -1);
					String jsontext = new String(buffer);
					base = new JSONObject(jsontext);
					
			    	is.close();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			//load localized strings
			try {
				is = mContext.getAssets().open(mLanguage + "/strings.json");

				// If strings.json cannot be read or parsed, strings stays null and getString
				// throws NullPointerException.
				byte[] buffer = new byte[is.available()];
				while (is.read(buffer) != -1);
				String jsontext = new String(buffer);
				strings = new JSONObject(jsontext);

				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			final int memClass = am.getMemoryClass();
			// One eighth of the app's memory class in bytes, e.g. 64 MB gives 8,388,608; sizeOf
			// also counts bytes, so the units agree.
			final int cacheSize = 1024 * 1024 * memClass/8;

			mMemoryCache = new LruCache<String, Bitmap>(cacheSize){

				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
			
			if( mDeviceManager.getShouldScaleFromSingleLayout() )
			{
				// Fits the single layout to whichever device side is relatively shorter. Content
				// 1280x800 (1.6) on a 1080x1920 device (0.5625) takes the width branch: mIntScale
				// = 1080/1280 = 0.84375, contentHeight = 675, contentWidth = 1080. mIntScale from
				// the JSON is replaced, while mImageScale is multiplied.
				float baseAspectRatio = (float)mConfig.contentWidth / (float)mConfig.contentHeight;

				if( (float)deviceManager.xRes / (float)deviceManager.yRes < baseAspectRatio )
				{
					mIntScale = (float)deviceManager.xRes / (float)mConfig.contentWidth;
					mImageScale = ((float)deviceManager.xRes / (float)mConfig.contentWidth)*mImageScale;
					mConfig.contentHeight = (int) ( (float)mConfig.contentHeight * (float)deviceManager.xRes / (float)mConfig.contentWidth );
					mConfig.contentWidth = deviceManager.xRes;
					
				} else {
					mIntScale = (float)deviceManager.yRes / (float)mConfig.contentHeight;
					mImageScale = ((float)deviceManager.yRes / (float)mConfig.contentHeight)*mImageScale;
					mConfig.contentWidth = (int) (((float)mConfig.contentWidth * (float)deviceManager.yRes / (float)mConfig.contentHeight));
					mConfig.contentHeight = deviceManager.yRes;
				}
			}
			
			bAssetsLoaded = true;
		}
	}
	
	/**
	 * In the normal mode a config qualifies if it fits inside the capped width and device height
	 * and its reqdensity is the device density or 0; it replaces the current pick when either side
	 * is larger, so with 1280x720 listed before 1196x800 the second wins on height. With
	 * single-layout scaling only "1280T.json" (tablets) or "1280.json" is picked, else null.
	 */
	private Config findBestConfig()
	{
		Config highestFit = null;
		int highestWidth = 0;
		int highestHeight = 0;

		for( Config config : this.configs )
		{
			if (!mDeviceManager.getShouldScaleFromSingleLayout())
			{
				if( config.contentWidth <= this.resolution && config.contentHeight <= this.yResolution)
				{
					if( config.reqDensity == mDeviceManager.mDensityDPI || config.reqDensity == 0 )
					{
						if( config.contentWidth > highestWidth || config.contentHeight > highestHeight )
						{
							highestWidth = config.contentWidth;
							highestHeight = config.contentHeight;
							highestFit = config;
						}
					}
				}
			} else {

				if (mDeviceManager.isTablet )
				{
					if (config.filename.equalsIgnoreCase("1280T.json"))
						highestFit = config;
				} else {
					if (config.filename.equalsIgnoreCase("1280.json"))
						highestFit = config;
				}
			}
		}

		return highestFit;
	}
	
	public int getContentWidth()
	{
		return mConfig.contentWidth;
	}

	public int getContentHeight()
	{
		return mConfig.contentHeight;
	}

	/**
	 * True when the chosen content is shorter or taller than the screen; needsSideFiller is the
	 * same test on width.
	 */
	public boolean needsTopFiller()
	{
		return mConfig.contentHeight != yResolution;
	}
	
	public boolean needsSideFiller()
	{
		return mConfig.contentWidth != xResolution;
	}
	
	public boolean isEnglish()
	{
		return this.mLanguage.equals("en");
	}

	/**
	 * Keeps each bitmap once; this list is what cleanup() recycles, and recycleBitmap removes from
	 * it.
	 */
	public void trackBitmap( Bitmap bitmap )
	{
		if (!bitmaps.contains(bitmap))
		{
			bitmaps.add(bitmap);	
		}
	}
	
	/**
	 * Nulls the tracking list and the cache, so loading, tracking or recycling through this
	 * instance afterwards throws NullPointerException; it must be the last call.
	 */
	public void cleanup()
	{
		for( Bitmap bitmap : bitmaps )
		{
			if( bitmap != null && !bitmap.isRecycled())
			{
				bitmap.recycle();
			}
		}
		bitmaps = null;
		configs = null;
		
		mMemoryCache.evictAll();
		mMemoryCache = null;
		
		System.gc();
	}
	
	/**
	 * True only when the language folder lists at least one entry; a listing error counts as no
	 * assets.
	 */
	private boolean hasAssetsForLanguage(String language)
	{
		boolean bHave = false;
		AssetManager am = mContext.getAssets();
		
		try {
			int length = am.list(language).length;
			if( length > 0 )
			{
				bHave = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bHave;
	}

	/**
	 * Multiplies by the shared integer scale and truncates, e.g. 100 at 0.84375 gives 84; the
	 * values -1 and -2 are returned unchanged.
	 */
	public static int getInt( JSONObject obj, String key ) throws JSONException
	{
		int value = obj.getInt(key);
		if( mIntScale != 1.0f && value != -1 &&  value != -2)
		{
			value = (int) (mIntScale*value);
		}
		return value;
	}
	
	public static int getIntIgnoreIntScale( JSONObject obj, String key ) throws JSONException
	{
		return obj.getInt(key);
	}
	
	public static boolean isIntScaling()
	{
		return mIntScale != 1.0f;
	}
	
	public static float getIntScale()
	{
		return mIntScale;
	}
	
	public static float getIntScaleReverse()
	{
		return 1.0f/mIntScale;
	}
	
	
	/**
	 * Looks in the layout JSON first, then in the base; returns null when the base is absent or
	 * lacks the name, since that JSONException is caught.
	 */
	public JSONObject getViewDescription(String viewname)
	{
		JSONObject desc = null;
		
		try {
			if( this.views.has(viewname))
			{
				desc = this.views.getJSONObject(viewname);
			}
			else if( base != null )
			{
				desc = this.base.getJSONObject(viewname);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return desc;
	}
	
	/**
	 * Returns null for a key not in strings.json.
	 */
	public String getString(String key)
	{
		String value = null;
		if( strings.has(key))
		{
			try {
				value = strings.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return value;
	}
	
	/**
	 * A bare name resolves to "base/" for nine-patches or to the asset folder otherwise, e.g.
	 * "button.9.png" gives "base/button.9.png" and "logo.png" gives "1280/logo.png" with the
	 * default folder; any name containing "/" is used as given.
	 */
	private String getBitmapPath( String path )
	{
		String rPath;

		if (!path.contains("/"))
		{
			if (isNinePatch(path) == true)
				rPath = "base/" + path;
			else
				rPath = mAssetPath + path;
		}
		else
			rPath = path;
		
		return rPath;
	}
	
	/**
	 * Density scaling is switched off so the decoded size is the file's pixel size; only
	 * mImageScale resizes the result. When the asset cannot be opened, bitmap stays null.
	 */
	private Bitmap loadBitmapFromAssets( String path )
	{
		Bitmap bitmap = null;
		
		Options decodeOptions = new Options();
		decodeOptions.inScaled = false;
		decodeOptions.inDensity = 0;
		decodeOptions.inTargetDensity = 0;

		InputStream in = null;

		try {
			in = this.mContext.getAssets().open(getBitmapPath(path));
			bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
		} catch (IOException e) {
			Log.e("GTAssetManager", "Failed loading Bitmap in loadBitmap. Path: " + path, e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Bitmap result;
		if( mImageScale != 1.0f )
		{
			result = scaleBitmap(bitmap);
			// The unscaled decode is removed from tracking and recycled; scaleBitmap has already
			// tracked the scaled copy.
			recycleBitmap(bitmap);
		} else {
			result = bitmap;
		}
		
		return result;
	}
	
	private Bitmap scaleBitmap( Bitmap source )
	{
		int width = source.getWidth();
		int height = source.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale(mImageScale, mImageScale);
		Bitmap resizedBitmap = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);

		trackBitmap(resizedBitmap);
		
		return resizedBitmap;
	}
	
	/**
	 * Tracks the result; when it was scaled it is already tracked and trackBitmap skips the
	 * duplicate.
	 */
	public Bitmap loadBitmap( String path )
	{
		Bitmap bitmap = loadBitmapFromAssets( path );
		
		trackBitmap(bitmap);
		
		return bitmap;
	}
	
	public boolean isNinePatch(String path) {
		return path.contains(".9.png");
	}
	
	/**
	 * Builds a stretchable drawable from the PNG's nine-patch chunk with empty padding and no
	 * mImageScale resizing. On an IOException it returns null and tracks a null entry, which
	 * cleanup() skips.
	 */
	public NinePatchDrawable loadNinePatch( String path )
	{
		Bitmap bitmap = null;
		
		Options decodeOptions = new Options();
		decodeOptions.inScaled = false;
		decodeOptions.inDensity = 0;
		decodeOptions.inTargetDensity = 0;

		InputStream in = null;

		NinePatchDrawable drawable = null;
		
		try {
			in = this.mContext.getAssets().open(getBitmapPath(path));
			bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);

			byte[] chunk = bitmap.getNinePatchChunk();
			NinePatch.isNinePatchChunk(chunk);
			drawable = new NinePatchDrawable(bitmap, chunk, new Rect(), null);
		} catch (IOException e) {
			Log.e("Don", "Failed loading Bitmap in loadBitmap. Path: " + path, e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		trackBitmap(bitmap);
		
		return drawable;
	}
	
	/**
	 * Reads only the header: the returned options carry outWidth and outHeight in raw pixels, with
	 * no bitmap allocated.
	 */
	public BitmapFactory.Options getSizeOfBitmapNamed( String bitmapName )
	{
		Options options = new Options();

		options.inJustDecodeBounds = true;
		options.inScaled = false;
		options.inDensity = 0;
		options.inTargetDensity = 0;
		
		InputStream in = null;

		try {
			in = this.mContext.getAssets().open(getBitmapPath(bitmapName));
			BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			Log.e("GTAssetManager", "Failed loading Bitmap in getSizeOfBitmapNamed. Path: " + bitmapName, e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return options;
	}
	
	public float getImageScale()
	{
		return this.mImageScale;
	}
	
	/**
	 * Removes every occurrence from tracking before recycling, so cleanup() won't touch it again;
	 * the bitmap is unusable afterwards.
	 */
	public void recycleBitmap(Bitmap bitmap)
	{
		while(bitmaps.remove(bitmap));
		bitmap.recycle();
	}
	
	/**
	 * The key is split on dots and rebuilt from the first two pieces, e.g. "logo.png" at 200x100
	 * gives "logo_200_100.png". A name with no dot throws ArrayIndexOutOfBoundsException, and
	 * "button.9.png" becomes "button_200_100.9". An existing entry is kept.
	 */
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		String[] keyPieces = key.split("\\.");
		String keyWithDimensions = keyPieces[0] + "_" + bitmap.getWidth() + "_" + bitmap.getHeight() + "." + keyPieces[1];
		
		if (getBitmapFromMemoryCache(keyWithDimensions) == null) {
			mMemoryCache.put(keyWithDimensions, bitmap);
		}
	}

	private Bitmap getBitmapFromMemoryCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * Uses the external cache directory when external storage is mounted, otherwise the internal
	 * one; the result names a file in it.
	 */
	private static File getDiskCacheDir(Context context, String uniqueName) {
		final String cachePath =
				Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
						context.getExternalCacheDir().getPath() :
							context.getCacheDir().getPath();

						return new File(cachePath + File.separator + uniqueName);
	}

	/**
	 * Writes on a new thread so the caller is not blocked; the existence check decodes the cached
	 * file, and quality 100 has no effect for lossless PNG.
	 */
	private void addBitmapToDiskCache(final String key, final Bitmap bitmap){
		Thread diskCacheWriteThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String[] keyPieces = key.split("\\.");
				String keyWithDimensions = keyPieces[0] + "_" + bitmap.getWidth() + "_" + bitmap.getHeight() + "." + keyPieces[1];
				
				if (getBitmapFromDiskCache(keyWithDimensions) == null) {
					try {
						FileOutputStream fileOutputStream = new FileOutputStream(getDiskCacheDir(mContext, keyWithDimensions));
						bitmap.compress(CompressFormat.PNG, 100, fileOutputStream);
						fileOutputStream.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		diskCacheWriteThread.start();
	}

	/**
	 * Returns null when no file exists for the key; the FileNotFoundException is only printed.
	 */
	private Bitmap getBitmapFromDiskCache(String key) {
		Bitmap bitmap = null;
		try {
			FileInputStream fileInputStream = new FileInputStream(getDiskCacheDir(mContext, key));
			bitmap = BitmapFactory.decodeStream(fileInputStream);
			fileInputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}
	
	private void addBitmapToCache(String key, Bitmap bitmap) {
		addBitmapToMemoryCache(key, bitmap);
		addBitmapToDiskCache(key, bitmap);
	}
	
	/**
	 * The key must already contain the dimensions; memory is tried first, and a disk hit is not
	 * copied back into memory.
	 */
	public Bitmap getBitmapFromCache(String key) {
		Bitmap bitmap = getBitmapFromMemoryCache(key);
		if (bitmap == null) {
			bitmap = getBitmapFromDiskCache(key);
		}
		
		return bitmap;
	}
	
	/**
	 * Builds the same dimensioned key as the cache writers, e.g. ("logo.png", 200, 100) gives
	 * "logo_200_100.png".
	 */
	public Bitmap getBitmapFromCache(String key, int width, int height) {
		String[] keyPieces = key.split("\\.");
		String keyWithDimensions = keyPieces[0] + "_" + width + "_" + height + "." + keyPieces[1];
		return getBitmapFromCache(keyWithDimensions);
	}
	
	/**
	 * Decodes an asset at a target size in doInBackground, stores it in the caches, then on the UI
	 * thread in onPostExecute marks the view dirty and calls viewDidLoad.
	 */
	public class GTBitmapLoaderTask extends AsyncTask<Void, Void, Bitmap> {
		
		private String imagePath;
		FileDescriptor descriptor;
		private int width, height;
		private boolean shouldCacheImageInMemory = true;
		/**
		 * A width or height of -1 means the target is the image's own size times mImageScale.
		 */
		private static final int DID_NOT_SPECIFY = -1;
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			// First pass reads only the bounds needed to pick a sample size.
			Options options = new Options();
			options.inJustDecodeBounds = true;
			options.inScaled = false;
			options.inDensity = 0;
			options.inTargetDensity = 0;
			
			InputStream inputStream = null;
			try {
				inputStream = mContext.getAssets().open(getBitmapPath(imagePath));
				BitmapFactory.decodeStream(inputStream, null, options);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (width == DID_NOT_SPECIFY || height == DID_NOT_SPECIFY) {
				// E.g. a 400x300 image with mImageScale 0.5 targets 200x150.
				width = (int)(options.outWidth*mImageScale);
				height = (int)(options.outHeight*mImageScale);
			}
			
			options.inSampleSize = calculateInSampleSize(options, width, height); // width and height are already scaled
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			Bitmap bitmap = null;
			try {
				inputStream.close(); // the bounds pass has read the stream: decode from the start again
				inputStream = mContext.getAssets().open(getBitmapPath(imagePath));
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			} catch (OutOfMemoryError e) {
				options.inSampleSize = options.inSampleSize*2;
				try {
					inputStream.close(); // the failed pass has read part of the stream
					inputStream = mContext.getAssets().open(getBitmapPath(imagePath));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			} 
			
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Sampling only gets close to the target, so the result is resized exactly;
			// createScaledBitmap can return the same object when the size already matches, so the
			// original is recycled only when a new one was made.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			if (!scaledBitmap.equals(bitmap)) {
				bitmap.recycle();
				bitmap = scaledBitmap;
			}

			// With memory caching the bitmap goes to both caches and is not handed to the view
			// here; without it, it is written to disk only and onPostExecute assigns it to a
			// GTImageView directly.
			if (this.shouldCacheImageInMemory) {
				addBitmapToCache(this.imagePath, bitmap);
			}
			else {
				addBitmapToDiskCache(this.imagePath, bitmap);
			}
			
			return bitmap;
		}

		/**
		 * Uses the floor ratio along the shorter side: 400x300 toward 200x150 gives 300/150 = 2.
		 * The ratio can be 0, e.g. 400x100 toward 200x150, and the decoder treats any value below
		 * 1 as 1.
		 */
		private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {

				if (width > height) {
					inSampleSize = (int)Math.floor((double)height / (double)reqHeight);
				} else {
					inSampleSize = (int)Math.floor((double)width / (double)reqWidth);
				}
			}

			Log.d("assetmanager", "sample size is: " + inSampleSize);
			return inSampleSize;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Does nothing if the view has been garbage-collected while decoding.
			if (viewReference != null) {
				GTView view = viewReference.get();
				
				if (view != null) {
					if (view instanceof GTImageView) {
						GTImageView imageView = (GTImageView) view;
						if (!shouldCacheImageInMemory) {
							imageView.image = bitmap;
						}
					}
					
					view.setDirty();
					view.viewDidLoad();
				}
			}
		}
		
		/**
		 * Held weakly so a pending task does not keep its view alive.
		 */
		private final WeakReference<GTView> viewReference;
		
		/**
		 * Defaults to -1 for both sizes and to caching in memory.
		 */
		public GTBitmapLoaderTask(String imagePath, GTView view) {
			this(imagePath, view, DID_NOT_SPECIFY, DID_NOT_SPECIFY);
		}
		
		public GTBitmapLoaderTask(String imagePath, GTView view, boolean shouldCacheImage) {
			this(imagePath, view);
			this.shouldCacheImageInMemory = shouldCacheImage;
		}

		public GTBitmapLoaderTask(String imagePath, GTView view, int width, int height) {
			this.imagePath = imagePath;
			this.viewReference = new WeakReference<GTView>(view);
			this.width = width;
			this.height = height;
		}
		
		public GTBitmapLoaderTask(String imagePath, GTView view, int width, int height, boolean shouldCacheImage) {
			this(imagePath, view, width, height);
			this.shouldCacheImageInMemory = shouldCacheImage;
		}
	}
}
