package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The default view used to get image to the screen. This is the most 
 * used and should be kept as simple as possible. 
 *
 */
public class GTImageView extends GTView {
		
	@SuppressWarnings("unused")
	private static final String TAG = "GTImageView";
	@SuppressWarnings("unused")
	private static final boolean D = false;

	//This is the image being used for the view.  May be overriden by subclasses.
	protected Bitmap image = null;
	public String filename;
	private Paint paint;
	public boolean mClipToParent = false;//should this bitmap be clipped to its parent's rectangle
	private int mClipWidth;
	private int mClipHeight;
	private int color;
	private GTAssetManager.GTBitmapLoaderTask loaderTask = null;
	public boolean bCacheImage = true;
	private boolean isColorImage = false;
	
	private boolean bIsMask;   // if true, this is a mask for its parent image.
	private GTImageView mMask = null;
	private Bitmap mutable;  //the result of merging the mask and the image.
	
	
	/**
	 * Size comes from the bitmap itself. inBitmap must be non-null.
	 */
	public GTImageView(Context context, int inX, int inY, Bitmap inBitmap) {
		super(context, inX, inY, inBitmap.getWidth(), inBitmap.getHeight());
		
		mWidth = inBitmap.getWidth(); 
		mHeight = inBitmap.getHeight();
		
		//Set the bitmap
		image = inBitmap;	
		
		setAlpha(255);
	
		
		paint = new Paint();
		paint.setFilterBitmap(true);	
	}

	
	/**
	 * Size is passed as 0 here; whatever loadBitmap provides is the only image source.
	 */
	public GTImageView(Context context, int inX, int inY, String imageName) {
		super(context, inX, inY, 0, 0);	
		
		//load the bitmap/image @ implied filename
		mName = imageName;
		image = loadBitmap(imageName, true);
		setAlpha(255);
		
		paint = new Paint();
		paint.setFilterBitmap(true);	
	}
	
		
	public GTImageView(Context context, JSONObject desc) throws JSONException {
		super(context, GTAssetManager.getInt(desc, "x"), GTAssetManager.getInt(desc, "y"), 0, 0);
		
		mName = desc.getString("name");

		if (desc.has("filename"))
		{
			filename = desc.getString("filename");	
			
			// Fill-screen views take the device resolution. The base moves left by half the
			// horizontal padding and up by the whole vertical difference between device and
			// content.
			if (desc.has("fillscreen") && desc.getBoolean("fillscreen")) {
					 mWidth = getBaseActivity().getDeviceManager().xRes;
					 mHeight = getBaseActivity().getDeviceManager().yRes;
					int padding = (getBaseActivity().getDeviceManager().xRes-getBaseActivity().getAssetManager().getContentWidth())/2;
					mBaseX -=padding;
					int ypadding = (getBaseActivity().getDeviceManager().yRes - getBaseActivity().getAssetManager().getContentHeight());

					mBaseY-=ypadding;
			} else {
				
				// Only the bitmap's dimensions are read here, scaled by the asset image scale. The
				// pixels load later through loadImage or willComeOnScreen.
				BitmapFactory.Options aBMopts = getAssetManager().getSizeOfBitmapNamed(filename);
				mWidth  = (int)(aBMopts.outWidth * getAssetManager().getImageScale());
				mHeight = (int)(aBMopts.outHeight * getAssetManager().getImageScale());
			}	
			
			bAssetsAreLoaded = false;
			
		}   //If the object had a filename, then we have a bitmap in resources.
		
		else
		 if (desc.has("color")) {
			 String colorString = desc.getString("color");
			 color = getColorForString(colorString);
			 isColorImage = true;
		 } else {
			if (desc.has("gradient")) {
			 image = createGradientBitmap(desc);
			}
		 }
		//if width and height are specified, override default size above
		if (desc.has("width") && desc.has("height")) {
			int aXoverride = GTAssetManager.getInt(desc, "width");
			if (aXoverride != -1)  mWidth = aXoverride; 
			int aYoverride = GTAssetManager.getInt(desc, "height");
			if (aYoverride != -1)  mHeight = aYoverride; 
		}

		setAlpha(255);

		// This runs after the size is settled because setMask allocates the offscreen bitmap at
		// the current mWidth x mHeight. A missing "mask" or "type" key skips masking without
		// error. "type" is read from desc itself, not from the mask object.
		try {
			String maskType;
			JSONObject aMaskObject = desc.getJSONObject("mask");

			maskType = desc.getString("type");

			if (maskType.equals("GTImageView"))
				setMask(new GTImageView(context, aMaskObject));
		}
		catch (JSONException e) {
		}

		// Alpha is optional. Without it, the 255 set above stays.
		try { setAlpha(desc.getInt("alpha")); }
		catch (JSONException e) {}

		paint = new Paint();
		paint.setFilterBitmap(true);	

	}
	
	
	//override to get shouldCache boolean
	public GTImageView(Context context, JSONObject desc, boolean shouldCache) throws JSONException {
		this(context, desc);	
		bCacheImage = shouldCache;
	}
	
	
	public GTImageView getMask() {
		return mMask;
	}
	
	
	/**
	 * inMask must be non-null. The offscreen bitmap is allocated once at the current size, and
	 * later size changes do not resize it.
	 */
	public void setMask(GTImageView inMask) {
		if (mutable == null) {
			mutable = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			getAssetManager().trackBitmap(mutable);
		}
		
		if (inMask != mMask) {
			
			mMask = inMask;
			inMask.bIsMask = true;
			inMask.m_Parent = this;
			
			//Make sure we draw
			inMask.mDirty = true;
		}
	}
	
	
	/** 
	 * Clips the output/display of the image to the width and height
	 * passed.  If 0 is passed in as the width (for instance), there
	 * will be no horizontal clipping.  Note also that a clipping
	 * rectangle is established using the Canvas, so if your views 
	 * interact in these areas of clipping there may be problems. 
	 * 
	 * @param w The width to clip the view at.
	 * @param h The height to clip the view at.
	 */
	public void setClipping(int w, int h) {
		// Redraw is requested only on a real change. A 0 on either axis means no clipping on that
		// axis.
		if (mClipWidth != w || mClipHeight != h) {
			mClipWidth = w;
			mClipHeight = h;
			setDirty();
		}
	}
	
	
	public void resetClipping() {
		mClipWidth = 0;
		mClipHeight = 0;
		setDirty();
	}
	
	
	@Override
	public void doDraw(Canvas c, boolean bAll)
	{

		int alpha = getAlpha();

		//see if there's something we can skip here, so no need to do anything "expensive" like loading, drawing offscreen bitmaps
		if (!mHidden && alpha != 0 && isOnScreen()) { // a masked view hides as any other
			
			// Short-circuit order means loadImage runs only when there is no image and a filename
			// exists. Color views have neither, so they draw directly. When loadImage returns
			// false, it has already drawn the children.
			if (image != null || !isOnScreen() || filename == null || loadImage(c,bAll)  ) { //image was loaded 
				// assume that loadImage() will call super.doDraw(c,bAll);  if it returns false

				boolean bClipped = false;
				boolean bClippedToParent = false;
				
				
				// The masked path skips alpha, clipping and rotation.
				if (mMask == null) { // If we have a mask, we draw the masked image into the off-screen mutable instead of onto the canvas directly.  So, skip over the alpha and clipping here.
					paint.setAlpha(alpha);
					if (mClipWidth != 0 || mClipHeight != 0) {
						bClipped = true;
						//Apply clipping
						int aWidth, aHeight;
						aWidth = (mClipWidth == 0) ? mWidth : mClipWidth;
						aHeight = (mClipHeight == 0) ? mHeight : mClipHeight;
						Rect aClip = new Rect(mX, mY, mX + aWidth, mY + aHeight);

						// Every save here is matched by a restore below. Restores pop in reverse
						// order: rotation, then parent clip, then own clip.
						c.save();
						c.clipRect(aClip);
					}
					
					
					if (mClipToParent) {
						bClippedToParent = true;
						int aWidth, aHeight;
						// mClipToParent requires m_Parent to be set.
						aWidth = m_Parent.mWidth;
						aHeight = m_Parent.mHeight;
						Rect aClip = new Rect(m_Parent.mX, m_Parent.mY, m_Parent.mX + aWidth, m_Parent.mY + aHeight);

						c.save();
						c.clipRect(aClip);
						
					}
					

					//Only rotate the canvas when the view has a non-zero rotation.
					if (this.getmThetaDegrees() !=0.0f) {  //rotate the image. use the defined rotate point, if there is one.
						c.save();
						if (mRotateAboutPoint !=null) {
							c.rotate(this.getmThetaDegrees(), mRotateAboutPoint.x, mRotateAboutPoint.y );
						} else {

							// Without a rotate point, the view rotates about its own centre.
							c.rotate(this.getmThetaDegrees(), mX + mWidth/2, mY + mHeight/2 );
						}
						if (isColorImage) {
							drawSolidBackground(c, color);
						} else {
							c.drawBitmap(image, mX, mY, paint);
						}
						c.restore();
					} else { //no rotation. just draw the image normally.
						if (isColorImage) {
							drawSolidBackground(c, color);
						} else {
							c.drawBitmap(image, mX, mY, paint);
						}
					}
					
					if (bClippedToParent) {
						c.restore();
					}
					
					if (bClipped) {
						c.restore();
					}
				}
				else {
				
					//Compute the result of masking and merging the image to the offscreen bitmap.
					Canvas offscreenCanvas = new Canvas(mutable);
					Paint maskPaint = new Paint();
					// The mask is drawn first. SRC_IN then keeps image pixels only where the mask
					// has coverage.
					mMask.doDraw(offscreenCanvas, true);
					
					maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					offscreenCanvas.drawBitmap(image, 0, 0, maskPaint);
					
					//Now, draw that result to the visible canvas.
					c.drawBitmap(mutable, mX, mY, null);
				}

				// Children draw over this view's image, and the view is marked clean only after
				// everything has drawn.
				super.doDraw(c, bAll);
				clearDirty();
			}
		}
	}
	
	

	protected boolean loadImage(Canvas c, boolean bAll) {
		// The cache lookup is keyed by file and view size. A miss returns null.
		image = getAssetManager().getBitmapFromCache(filename, mWidth, mHeight);  //use mWidth and mHeight to save memory by not loading full res images
		if (image == null) {    
			//bitmap will be loaded asynchronously, with the task started on the UI thread
			if (loaderTask==null || loaderTask.getStatus() == AsyncTask.Status.FINISHED) {
				getBaseActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loaderTask = getAssetManager().new GTBitmapLoaderTask(filename, GTImageView.this, mWidth, mHeight, bCacheImage);
						loaderTask.execute();		
					}
				});
			}

			// Children still draw while the image loads. Returning false tells doDraw to skip this
			// view's own image this frame.
			super.doDraw(c, bAll);
			return false;
		}
		viewDidLoad();
		return true;
	}

	
	@Override
	public void willComeOnScreen() {
		// The lookup and task start are posted to the UI thread, and the super call below runs
		// without waiting for them.
		getBaseActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (image==null && filename!= null) {
					image = getAssetManager().getBitmapFromCache(filename, mWidth, mHeight);  //use mWidth and mHeight to save memory by not loading full res images

					if (image == null)    {
						if (loaderTask==null || loaderTask.getStatus()==AsyncTask.Status.FINISHED) {
							loaderTask = getAssetManager().new GTBitmapLoaderTask(filename, GTImageView.this, mWidth, mHeight, bCacheImage);
							loaderTask.execute();
						}
					}

					if (image!=null)     viewDidLoad();
				}
			}});


		super.willComeOnScreen();
	}

	@Override
	public void didGoOffScreen() {
		//if the view can be entirely disposed of, then set image to null
		//and we'll reload it when it comes back onto the screen
		if (filename != null) {
			if (loaderTask != null) loaderTask.cancel(false); // a load that ends off screen must not mark the view loaded
			image = null;
			loaderTask = null;
			viewDidUnload();
		}
		super.didGoOffScreen();
	}
	

	@Override
	public void cleanup () {
		image = null;
		loaderTask = null;
		super.cleanup();
		
	}
	
}
