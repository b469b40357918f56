/*
 * Builds and draws a tree of rectangular views on an Android Canvas. createView reads a JSON
 * description, picks the view class from its "type" and recurses into its "views" array. Each
 * child keeps an offset from its parent (mBaseX, mBaseY) and an absolute position (mX, mY) that
 * addChild, offsetChildren and setPosition recompute. setDirty marks the path up to the root so
 * that doDraw, walking down from the root, reaches changed views and then clears their flags.
 * Touches go down the same tree, and load-completion flags report back up it. The bitmap helpers
 * build derived images and register each one with the asset manager through trackBitmap.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GTView implements ITouchArea {

	/**
	 * Marker value for mBaseX or mBaseY that addChild replaces with a centring offset. For a
	 * parent 200 wide and a child 50 wide, the offset is (200 - 50) / 2 = 75.
	 */
	public static final int CENTER = -1;
	private static final String TAG = "GTView";
	private static final boolean D = false;

	/**
	 * mBaseX and mBaseY are offsets inside the parent. mX and mY are absolute canvas coordinates,
	 * kept equal to the parent's mX and mY plus these offsets.
	 */
	public int mBaseX;
	public int mBaseY;
	public int mX;
	public int mY;
	public int mWidth;
	public int mHeight;
    /**
     * Set by addChild. setDirty, setHandlesTouchEvents and onViewLoaded use it to pass state up
     * toward the root.
     */
    protected GTView m_Parent = null;
    
    /**
     * Kept strictly between -360 and 360 by setmThetaDegrees. Any non-zero value makes doDraw
     * rotate the canvas before drawing the children.
     */
    private float mThetaDegrees = 0;
    /**
     * Pivot for the rotation, in canvas coordinates. When it is null, doDraw rotates about the
     * view's centre.
     */
    public PointF mRotateAboutPoint = null;
    
	/**
	 * A parent's onTouch only forwards events to children with this flag set.
	 * setHandlesTouchEvents therefore also sets it on every ancestor.
	 */
	protected boolean mHandlesTouchEvents;
	public GTViewTransformer mTransformer;
	protected boolean mHidden;
	public boolean mDisabled;
	/**
	 * Zero is Color.TRANSPARENT, and doDraw skips the background fill for that value.
	 */
	protected int bgColor;
	public String mName;
	protected Context mContext;
	protected ArrayList<GTView> children;
	protected boolean mDirty;
	/**
	 * Starts true. viewDidUnload clears it, and viewDidLoad only reacts while it is false.
	 */
	protected boolean bAssetsAreLoaded = true;
	private GTViewLoadListener viewLoadListener; 
	/**
	 * Set only by setDrawAllChildren, and nothing in the class resets it. Once set, doDraw draws
	 * clean children too.
	 */
	private boolean mMustDrawAllChildren;
	/**
	 * Range 0 to 255. drawSolidBackground applies it to the background paint.
	 */
	private int mAlpha = 255;  // fully opaque by default
	public boolean bPassesAlphaChangesToChildren = false;
	public boolean isAlwaysOnScreen = false;
	
	/**
	 * solidPaint is created on first use. screenRect spans the device resolution and is tested for
	 * overlap in isOnScreen. viewRect is reused each frame by isOnScreen and drawSolidBackground.
	 */
	private Paint solidPaint;
	private Rect screenRect;
	private GTUIEngine mEngine;
	private Rect viewRect;

	public interface GTViewLoadListener {
		void viewLoadCompleted();
	}

	// methods to be implemented by view classes that have different frames for animation
	public interface GTFrameAnimated {
		void setFrame(int inFrame);
		int getFrameCount();
	}

	/**
	 * Size and position come through GTAssetManager.getInt, and "bgcolor" is optional.
	 */
	public GTView (Context context, JSONObject desc) throws JSONException {
		this(context, GTAssetManager.getInt(desc, "x"), GTAssetManager.getInt(desc, "y"), 
				GTAssetManager.getInt(desc, "width"), GTAssetManager.getInt(desc, "height"));
		try
		{
			String bgcolor = desc.optString("bgcolor", null);
			if (bgcolor != null)
			{
				bgColor = this.getColorForString(bgcolor);
			}
			// A missing "name" throws here. The empty catch below swallows it, so mName keeps the
			// "NoName" set by the other constructor.
			mName = desc.getString("name");
		}
		catch (JSONException e)
		{
			
		}
	}

    /**
     * The context must be a GTBaseActivity that also implements GTUIEngine.IEngineOwner, because
     * both getBaseActivity and getEngine cast it. Otherwise construction fails with a
     * ClassCastException.
     */
    public GTView(Context c, int inX, int inY, int inWidth, int inHeight)
    {
        mContext = c; // typically base activity
        mBaseX = inX;
        mBaseY = inY;
        mX = inX;
        mY = inY;
        mWidth = inWidth;
        mHeight = inHeight;
		mHandlesTouchEvents = false;
		mTransformer = null;
		mHidden = false;
		mDisabled = false;
		bgColor = 0; // Color.TRANSPARENT;
		mName = "NoName";
		GTDeviceManager dev = getBaseActivity().getDeviceManager();
		screenRect = new Rect(0,0,dev.xRes-1,dev.yRes-1);
		mEngine = getEngine();
		viewRect = new Rect();
    }
	/**
	 * An unrecognised "type" leaves view null. Children are built depth-first, and each one is
	 * attached with addChild as soon as it is built.
	 */
	public static GTView createView(Context c, JSONObject desc) throws JSONException 
	{
		GTView view = null;
		String type = desc.getString("type");
		
		if (type.equals("GTView"))
		{
			view = new GTView(c, desc);
		}
		else if (type.equals("GTLabel"))
		{
			view = new GTLabel(c, desc);
		}
		else if (type.equals("GTLabelGroup"))
		{
			view = new GTLabelGroup(c, desc);
		}
		else if (type.equals("GTCheckbox"))
		{
			view = new GTCheckbox(c, desc);
		}
		else if (type.equals("GTButton"))
		{
			view = new GTButton(c, desc);
		}
		else if (type.equals("GTTwoStateButton"))
		{
			view = new GTTwoStateButton(c, desc); 
		}
		else if (type.equals("GTArrayButton"))
		{
			view = new GTArrayButton(c, desc);
		}
		else if (type.equals("GTTextBox"))
		{
			view = new GTTextBox(c, desc);
		}
		else if (type.equals("GTImageView"))
		{
			view = new GTImageView(c, desc);
		}
		else if (type.equals("GTArrayImageView"))
		{
			view = new GTArrayImageView(c, desc);
		}
		else if (type.equals("GTProgressBar"))
		{
			view = new GTProgressBar(c, desc);
		}
		else if (type.equals("GTTiledImageView"))
		{
			view = new GTTiledImageView(c, desc);
		}
		
		// if the view has subviews, add them and iterate.
		try
		{
			// getJSONArray throws when "views" is absent. The outer catch turns that into a view
			// with no children.
			JSONArray views = desc.getJSONArray("views");
			if (views != null)
			{
				JSONObject v = null;
				GTView childView = null;
				for (int i = 0; i < views.length(); i++)
				{
					try
					{
						v = views.getJSONObject(i);
						childView = createView(c, v);
						view.addChild(childView);
					}
					catch (JSONException e)
					{
						e.printStackTrace(); // a child that fails to build leaves out only itself
					}
				}
			}			
		}
		catch (JSONException e)
		{
			
		}
		return view;
	}
	
    public void setHidden(boolean inHidden)
    {
        // Only a real change marks the view dirty, so repeated calls cause no extra redraw.
        if (inHidden != mHidden)
        {
            mHidden = inHidden;
            this.setDirty();
        }
    }
    public boolean isHidden()
    {
        return mHidden;
    }
    
    public void setEnabled(boolean inEnabled)
    {
        // mDisabled is the inverse of the argument, so equality here means the state is changing.
        // For example, setEnabled(false) on an enabled view (mDisabled false) sets mDisabled to
        // true.
        if (inEnabled == mDisabled)
        {
            mDisabled = !inEnabled;
            this.setDirty();
        }
    }
    public boolean isEnabled()
    {
        return !mDisabled;
    }
    public void setDrawAllChildren()
    {
    	mMustDrawAllChildren = true;
    }
    
    public void setBackgroundColor(int inColor)
    {
        if (bgColor != inColor)
        {
            bgColor = inColor;
            this.setDirty();
        }
    }
    
    public boolean hasChildren()
    {
        int numChildren = 0;
        if (children != null)
        	numChildren = children.size();
        return numChildren != 0;
    }
    public void removeChildren()
    {
        if (children != null)
            children.clear();
    }
    /**
     * Resolves CENTER offsets, fixes the absolute position against this view's current mX and mY,
     * and then links the child in.
     */
    public void addChild(GTView inChild)
    {
        if (children == null)
            children = new ArrayList<GTView>();
		try
		{
			if (inChild.mBaseX == CENTER)
				inChild.mBaseX = (mWidth - inChild.mWidth)/2;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
        if (inChild.mBaseY == CENTER)
            inChild.mBaseY = (mHeight - inChild.mHeight)/2;
        // A parent at mX 100 and a child with mBaseX 75 gives the child mX 175.
        inChild.mX = mX + inChild.mBaseX;
        inChild.mY = mY + inChild.mBaseY;
        children.add(inChild);
        // This propagates from this view upward. The child's own flag is already set, so the new
        // path from the root reaches it.
        if (inChild.mHandlesTouchEvents)
        	setHandlesTouchEvents();
        // Grandchildren attached earlier were placed against the child's old position, so they are
        // moved here.
        inChild.offsetChildren();
        inChild.m_Parent = this;
        // Only the child's flag is set. The parent chain is not marked, so a root doDraw only
        // reaches this child once something else dirties its ancestors or bAll is passed.
        inChild.mDirty = true;
    }    
    /**
     * Writes absolute positions down the whole subtree without marking anything dirty, unlike
     * positionChildren, which goes through setPosition.
     */
    public void offsetChildren()
    {
    	if (children != null)
    	{
			int numChildren = children.size();
			for (int i = 0; i < numChildren; i ++)
			{
				GTView child = children.get(i);
				child.mX = mX + child.mBaseX;
				child.mY = mY + child.mBaseY;
				child.offsetChildren();
			}
    	}
    }

    /**
     * Takes absolute coordinates and leaves mBaseX and mBaseY unchanged. A later move of the
     * parent therefore puts this view back at parent plus offset.
     */
    public void setPosition(int inX, int inY)
    {
        mX = inX;
        mY = inY;
        setDirty();
        positionChildren();
    }

    
    private void positionChildren()
    {
    	if (children != null)
    	{
    		int numChildren = children.size();
    		for (int i = 0; i < numChildren; i ++)
    		{    			
    			GTView child = children.get(i);
    			child.setPosition(mX + child.mBaseX, mY + child.mBaseY);
    		}
    	}
    }
    
    /**
     * Marks every ancestor so that doDraw, which skips clean children unless told to draw all,
     * descends to this view.
     */
    protected void setDirty()
    {
        mDirty = true;
        if (m_Parent != null)
            m_Parent.setDirty();
    }

    /**
     * Clears only this view. Each child clears its own flag in its own doDraw.
     */
    protected void clearDirty()
    {
        mDirty = false;
    }
    
    public void setHandlesTouchEvents()
    {
        mHandlesTouchEvents = true;
        if (m_Parent != null)
            m_Parent.setHandlesTouchEvents();
    }

    /**
     * Does not touch the parent, whose flag stays set.
     */
    public void clearHandlesTouchEvents()  {
        mHandlesTouchEvents = false;
    }
    
    /**
     * Hidden or off-screen views return at once and keep their dirty flag. Children are drawn in
     * list order, so later children paint over earlier ones.
     */
    public void doDraw(Canvas c, boolean bAll)
    {
        if (!mHidden && isOnScreen())
        {
        	if (bgColor != Color.TRANSPARENT)
        	{
        		drawSolidBackground(c, bgColor);
        	}
			boolean didRotate = false;
			// The background has already been drawn, so only the children are rotated.
			if (this.getmThetaDegrees() != 0)
			{
				didRotate = true;
				// save and restore bracket the rotation so that it does not carry over to siblings
				// drawn afterwards.
				c.save();
				if (mRotateAboutPoint != null)
					c.rotate(getmThetaDegrees(), mRotateAboutPoint.x, mRotateAboutPoint.y);
				else
					c.rotate(getmThetaDegrees(), 
						mX + mWidth/2,
						mY + mHeight/2
					);
			}
			
        	if (children != null)
        	{
				for (GTView child : children)
				{
					if (!child.mDirty && !bAll && !mMustDrawAllChildren)
						continue;
                    if (child.mHidden)
                        continue;
					child.doDraw(c, bAll);
				}
        	}
			
			if (didRotate)
				c.restore();
        	
	        clearDirty();
        }
    }
    
    /**
     * setAlpha must follow setColor, because setColor also sets the paint's alpha. With mAlpha
     * 255, a colour with alpha 0x80 is drawn fully opaque.
     */
    protected void drawSolidBackground(Canvas c, int inColor)
    {
    	if (solidPaint == null)
    		solidPaint = new Paint();
    	solidPaint.setColor(inColor);
    	solidPaint.setAlpha(this.getAlpha());
    	viewRect.set(mX, mY, mX+mWidth, mY+mHeight);
        c.drawRect(viewRect, solidPaint);
    }
    /**
     * Builds a new drawable on each call. It fills getRect() top to bottom with rounded corners of
     * radius 20.
     */
    protected void drawGradientBackground(Canvas c, int[] colors)   {
    	GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    	g.setShape(GradientDrawable.RECTANGLE);
    	g.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    	g.setGradientRadius(mWidth*2);
    	g.setDither(true);
    	g.setGradientCenter(-0.1f, -0.1f);
    	g.setBounds(getRect());
    	g.setCornerRadius(20.0f);
    	g.draw(c);
    }
    protected void drawGradientBackground(Canvas c, int color1, int color2)   {
		int[] colors = new int[]{color1,color2};
		drawGradientBackground(c, colors);
    }

    /**
     * onTouch only calls this after contains has passed, so this version accepts the whole
     * rectangle.
     */
    protected boolean hitTest(int inX, int inY)
    {
        return true;
    }
	/**
	 * Scans children from last to first, so the child drawn on top is tried first, and only the
	 * first match gets the event. A child's onTouch records itself or a deeper view as handler
	 * first, so this view only becomes handler when nothing below it did.
	 */
	@Override
	public boolean onTouch(GTTouchEvent te) {
		
		if (children != null)
		{
			for (int i = children.size()-1; i >= 0; i --)
			{
				GTView child = children.get(i);
				if (child.mHandlesTouchEvents && !child.isHidden() && child.contains(te.getX(), te.getY())) {
					if (child.hitTest((int)te.getX(), (int)te.getY()))
					{
						child.onTouch(te);
						break;
					}
				}
			}
		}
		if (te.getHandler() == null)
			te.setHandler(this);
		return true;
	}
    protected GTUIEngine getEngine()
    {
    	GTUIEngine.IEngineOwner base = (GTUIEngine.IEngineOwner)mContext;
    	return base.getEngine();
    }
    protected GTAssetManager getAssetManager()
    {
    	GTBaseActivity base = (GTBaseActivity)mContext;
    	return base.mAssetManager;
    }
    protected GTBaseActivity getBaseActivity()
    {
    	return (GTBaseActivity)mContext;
    }

	/**
	 * Returns a new Rect each call. Its right and bottom edges are excluded, as Rect defines them.
	 */
	public Rect getRect() {
		return new Rect(mX, mY, mX + mWidth, mY + mHeight);
	}

	/**
	 * Rotates about the source centre, using integer halves (a width of 101 gives 50), and draws
	 * at the origin of a target of the given size. Anything outside the target is cut off.
	 */
	public Bitmap rotateBitmap(Bitmap source, int degrees, int targetWidth, int targetHeight) {
		Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, 
				targetHeight, 
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(targetBitmap);
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees, (source.getWidth())/2, (source.getHeight())/2);
		canvas.drawBitmap(source, matrix, new Paint());
		this.getAssetManager().trackBitmap(targetBitmap);
		
		return targetBitmap;
	}

	/**
	 * With bSet, the view is resized to the bitmap's dimensions.
	 */
	protected Bitmap loadBitmap(String path, boolean bSet) {
    	Bitmap bitmap = getAssetManager().loadBitmap(path);
		if (bSet)
		{
			this.mWidth = bitmap.getWidth();
			this.mHeight = bitmap.getHeight();
		}
		return bitmap;
	}
	/**
	 * -1 keeps a dimension unchanged. For a 200x100 source with newWidth 100 and newHeight -1, the
	 * scales are 0.5 and 1.0, giving 100x100.
	 */
	public Bitmap scaleBitmap(Bitmap source, int newWidth, int newHeight) {
		int width = source.getWidth();
		int height = source.getHeight();
		float scaleWidth = (float)(newWidth == -1 ? width : newWidth)/width;
		float scaleHeight = (float)(newHeight == -1 ? height : newHeight)/height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(
		source, 
		0, 
		0, 
		width, 
		height, 
		matrix, 
		true);
		this.getAssetManager().trackBitmap(resizedBitmap);
		return resizedBitmap;
	}
	
	/**
	 * A JSON failure is printed and rethrown, so no bitmap is created.
	 */
	public Bitmap createSolidBitmap(JSONObject desc) throws JSONException {
		int width = 0;
		int height = 0;
		int color = Color.TRANSPARENT;
		try {
			width = GTAssetManager.getInt(desc, "width");
			height = GTAssetManager.getInt(desc, "height");
			String s = desc.getString("color");
			color = this.getColorForString(s);
			
		} catch (JSONException e) {
			e.printStackTrace();
			throw e; // no bitmap without its size and colour
		}
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		Paint paint = new Paint();
		paint.setColor(color);
		Rect rect = new Rect(0,0,width,height);
		canvas.drawRect(rect, paint);
		getAssetManager().trackBitmap(bmp);
		return bmp;
	}
	public Bitmap createGradientBitmap(JSONObject desc) throws JSONException {
		int width = 0;
		int height = 0;
		int[] colors = null;
		try 
		{
			width = GTAssetManager.getInt(desc, "width");
			height = GTAssetManager.getInt(desc, "height");
			JSONArray gradient = desc.getJSONArray("gradient");
			colors = this.getColorsFromArray(gradient);			
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			throw e; // no bitmap without its size and colours
		}
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Rect rect = new Rect(0,0,width,height);
		GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    	g.setShape(GradientDrawable.RECTANGLE);
    	g.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    	g.setGradientRadius(width*2);
    	g.setDither(true);
    	g.setGradientCenter(-0.1f, -0.1f);
    	g.setBounds(rect);
    	g.draw(canvas);
		getAssetManager().trackBitmap(bmp);
		return bmp;
	}
	
	/**
	 * Multiplying by Color.GRAY darkens every channel of the source, giving the pressed look.
	 */
	public Bitmap createPressedBitmap(Bitmap source) {
		Bitmap bmp = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY));

		canvas.drawBitmap(source, 0, 0, paint);
		getAssetManager().trackBitmap(bmp);
		return bmp;
	}

	/**
	 * -1 for either coordinate centres the overlay on that axis. A source 100 wide with an overlay
	 * 40 wide gives x = 30.
	 */
	public Bitmap createOverlayButton(Bitmap source, Bitmap overlay, int overlayX, int overlayY) {
		Bitmap bmp = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		int bx = 0;
		int by = 0;
		Paint paint = new Paint();
		canvas.drawBitmap(source, bx, by, paint);
		int centerX = (source.getWidth()-overlay.getWidth())/2;
		int centerY = (source.getHeight()-overlay.getHeight())/2;
		canvas.drawBitmap(overlay, overlayX == -1 ? centerX : overlayX, overlayY == -1 ? centerY : overlayY, paint);
		getAssetManager().trackBitmap(bmp);
		return bmp;
	}
	
	/**
	 * Passes the same centre that -1 would select in createOverlayButton.
	 */
	public Bitmap createCenteredOverlayButton(Bitmap source, Bitmap overlay) {
		int centerX = (source.getWidth()-overlay.getWidth())/2;
		int centerY = (source.getHeight()-overlay.getHeight())/2;
		return createOverlayButton(source, overlay,  centerX,  centerY);
	}
	
	/**
	 * The bitmap is twice the text width so that centred text has margin. The baseline,
	 * bounds.height() - bounds.bottom + 2, equals 2 - bounds.top, which puts the glyph tops 2
	 * pixels down. With top -20 and bottom 5, the baseline is 22 and the height 27.
	 */
	public Bitmap createTextBitmap(String inText, int inSize, int inColor, boolean inBold )
	{
		Paint paint = new Paint();
		paint.setTextSize(inSize);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTypeface(inBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		
		paint.setColor(inColor);
		// The shadow sits one pixel above the text.
		paint.setShadowLayer(
				1.5f, // radius 
				0.0f, // dx 
				-1.0f, // dy
				Color.BLACK // color
				);

		paint.setTextAlign(Paint.Align.CENTER);

		Rect bounds = new Rect();
		paint.getTextBounds(inText, 0, inText.length(), bounds);

		// make the bounds a little bigger
		Bitmap bitmap = Bitmap.createBitmap(bounds.width()*2, bounds.height()+2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawText(inText, bitmap.getWidth()/2, bounds.height() - bounds.bottom+2, paint);
		this.getAssetManager().trackBitmap(bitmap);
		return bitmap;			
	}

	
	/**
	 * Strings starting with "#" go to Color.parseColor. Only the listed names match,
	 * case-sensitively, so "black" or an unknown name yields red.
	 */
	public int getColorForString(String s)
	{
		int color = Color.RED; // default to red
		if (s.startsWith("#"))
		{
			color = Color.parseColor(s);
		}
		else if (s.equals("BLACK"))
			color = Color.BLACK;
		else if (s.equals("LTGRAY"))
			color = Color.LTGRAY;
		else if (s.equals("WHITE"))
			color = Color.WHITE;
		else if (s.equals("RED"))
			color = Color.RED;
		else if (s.equals("BLUE"))
			color = Color.BLUE;
		else if (s.equals("DKGREY"))
			color = Color.DKGRAY;
		return color;
		
	}
	/**
	 * Each element is an object with a "color" string. An element that fails to read leaves 0,
	 * which is transparent, at its index.
	 */
	public int[] getColorsFromArray(JSONArray array) {
		int[] colors = new int[array.length()];
		
		for (int i = 0; i < array.length(); i ++)
		{
			String s = null;
			try {
				s = array.getJSONObject(i).getString("color");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (s != null)
			{
				int color = getColorForString(s);
				colors[i] = color;
			}
		}
		return colors;
	}

	public String getString(JSONObject ob, String tag) {
		String s = null;
		String text = null;
		try {
			text = ob.getString(tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (text != null)
		{
			if (text.startsWith("@"))
				s = getAssetManager().getString(text.substring(1));
			else
				s = text;
		}
		return s;
	}
	
	/**
	 * Stretches the nine-patch to w by h and renders it once into a new bitmap.
	 */
	private Bitmap bitmapFrom9Patch(NinePatchDrawable drawable, int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		this.getAssetManager().trackBitmap(bitmap);
		return bitmap;
	}

	/**
	 * Loads the base image and then applies each overlay in order, with each overlay drawn onto
	 * the composite so far. A JSON failure midway returns whatever had been built up to that
	 * point, and an absent "overlays" array does the same.
	 */
	public Bitmap buildBitmap(JSONObject desc) {
		Bitmap bitmap = null;
		try 
		{
			String filename = desc.getString("filename");
			if (this.getAssetManager().isNinePatch(filename))
			{
				NinePatchDrawable drawable = this.getAssetManager().loadNinePatch(filename);
				// With "scale", the nine-patch is rendered at that size. Without it, the
				// drawable's intrinsic size is used.
				if (desc.has("scale"))
				{
					JSONObject scale = desc.getJSONObject("scale");
					if (scale != null)
					{
						int width = GTAssetManager.getInt(scale, "width");
						int height = GTAssetManager.getInt(scale, "height");
						bitmap = bitmapFrom9Patch(drawable, width, height);
					}
				}
				else
				{
					bitmap = bitmapFrom9Patch(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				}
			}
			else
			{
				bitmap = this.getAssetManager().loadBitmap(desc.getString("filename"));
			}
			
			JSONArray overlays = desc.getJSONArray("overlays");
			if (overlays != null)
			{
				for (int i = 0; i < overlays.length(); i++)
				{
					JSONObject o = overlays.getJSONObject(i);
					String type = o.getString("type");
					if (type.equals("text"))
					{
						String text = getString(o, "text");
						int fontSize = GTAssetManager.getInt(o, "fontSize");
						int color = getColorForString(o.getString("color"));
						boolean bold = o.getBoolean("bold");
						int overlayX = GTAssetManager.getInt(o, "x");
						int overlayY = GTAssetManager.getInt(o, "y");
						Bitmap overlayBitmap = this.createTextBitmap(text, fontSize, color, bold);
						Bitmap overlaidBitmap = this.createOverlayButton(bitmap, overlayBitmap, overlayX, overlayY);
						// Text overlays hand the previous intermediate back to the asset manager
						// once it has been composited.
						this.getAssetManager().recycleBitmap(bitmap);
						bitmap = overlaidBitmap;
					}
					else if (type.equals("bitmap"))
					{
						int overlayX = GTAssetManager.getInt(o, "x");
						int overlayY = GTAssetManager.getInt(o, "y");
						
						Bitmap overlayBitmap = this.getAssetManager().loadBitmap(o.getString("filename"));
						Bitmap overlaidBitmap = this.createOverlayButton(bitmap, overlayBitmap, overlayX, overlayY);
						bitmap = overlaidBitmap;
					}
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		this.getAssetManager().trackBitmap(bitmap);
		return bitmap;
	}

    /**
     * isAlwaysOnScreen skips the test. The fields are re-created if null, and Rect.intersects is
     * true only for a non-empty overlap with the screen.
     */
    public boolean isOnScreen()
    {
    	if (isAlwaysOnScreen)
    		return(true);
    	if (screenRect == null)
    	{
    		GTDeviceManager dev = getBaseActivity().getDeviceManager();
    		screenRect = new Rect(0,0,dev.xRes-1,dev.yRes-1);
    	}
    	if (mEngine == null)
    		mEngine = this.getEngine();
    	if (viewRect == null)
    		viewRect = new Rect();
		viewRect.set(mX, mY, mX+mWidth, mY+mHeight);
        return Rect.intersects(screenRect, viewRect);
    }
    protected String getInfo()
    {
		String s = mName != null ? mName : "NoName";
		return new StringBuilder(this.getClass().getName()).
			append(" ").append(s).toString();
    }
    protected void logInfo() 
    {
    }

	/**
	 * Both edges are included, so mX 10 with width 20 accepts x from 10 to 30. getRect, by
	 * contrast, excludes 30.
	 */
	@Override
	public boolean contains(float pX, float pY) {
		return pX >= mX && pX <= mX + mWidth && pY >= mY && pY <= mY + mHeight;
	}

	/**
	 * Depth-first and pre-order: this view is checked before its children, and the first match in
	 * child order wins. mName must not be null.
	 */
	public GTView findViewByName(String inName) {
		GTView m = this;
		if (!mName.equals(inName))
		{
			m = null;
			GTView child;
			if (children != null)
			{
				for (int i = 0; i < children.size(); i ++)
				{
					child = children.get(i);
					m = child.findViewByName(inName);
					if (m != null)
						break;
				}
			}
		}
		return m;
	}

	/**
	 * Only recurses into the subtree. The base class releases nothing itself.
	 */
	public void cleanup() 
	{
    	if (children != null)
    	{
			for (int i = 0; i < children.size(); i ++)
			{
				GTView child = children.get(i);
				child.cleanup();
			}
    	}
	}
	public void cancelPress() {
		
	}
	
	public float getmThetaDegrees() 	{
		return mThetaDegrees;
	}

	/**
	 * Java's % keeps the sign, so 370 becomes 10 and -450 becomes -90.
	 */
	public void setmThetaDegrees(float mThetaDegrees) {
		this.mThetaDegrees = mThetaDegrees % 360;
		setDirty();
	}
	
	/**
	 * Passes the notice to every descendant. The base view does nothing else with it.
	 */
	public void willComeOnScreen()    
	{
		if (children != null)
			for (GTView childView : children)
				childView.willComeOnScreen();
	}
	
	public void didGoOffScreen()    
	{
		if (children != null)
			for (GTView childView : children)
				childView.didGoOffScreen();
	}
	
	/*
	 * The next block of methods implement a way to detect when a view and all its children have 
	 * completely loaded so that the view can trigger its completion handler. Subclasses that 
	 * build specific view content call viewDidLoad() once their assets are ready; when a view 
	 * and all of its children are loaded, onViewLoaded() notifies the parent via childDidLoad() 
	 * and calls the registered GTViewLoadListener.
	 */
	public void onViewLoaded() {
		// The parent is told first, so completion cascades upward as each ancestor finds its whole
		// subtree loaded.
		if (m_Parent != null)
			m_Parent.childDidLoad();
		if (viewLoadListener != null)
			viewLoadListener.viewLoadCompleted();
	}
	
	/**
	 * Only the change from unloaded to loaded counts, so a repeated call cannot fire the listener
	 * twice.
	 */
	public void viewDidLoad() {
		if (bAssetsAreLoaded == false)
		{
			bAssetsAreLoaded = true;
			if (areChildAssetsLoaded())
			{
				this.onViewLoaded();
			}
		}
	}
	
	public void viewDidUnload() {
		bAssetsAreLoaded = false;
	}
	
	/**
	 * A child finishing is not enough: this view's own assets must also be loaded. Otherwise
	 * viewDidLoad rechecks the children later.
	 */
	public void childDidLoad() {
		if (areChildAssetsLoaded()  && bAssetsAreLoaded)
		{
			onViewLoaded();
		}
	}
	
	public boolean isViewLoaded() {
		return(areChildAssetsLoaded() && bAssetsAreLoaded);
	}
	
	/**
	 * Checks every descendant, not just direct children. A view without children counts as loaded.
	 */
	public boolean areChildAssetsLoaded() {
		boolean loaded = true;
		if (children != null)
		{
			for (GTView childView : children) {
				if (childView.bAssetsAreLoaded == false)
				{
					loaded = false;
					break;
				}
				else
					if (!childView.areChildAssetsLoaded())
					{
						loaded = false;
						break;
					}
			}
		}
		return (loaded);
	}
	
	/**
	 * When passing is on, each child is also set to pass, so the value reaches the whole subtree.
	 * Children are updated even when this view's alpha did not change. The value is not
	 * range-checked.
	 */
	public void setAlpha(int inAlpha) {
		if (inAlpha != mAlpha)
		{
			mAlpha = inAlpha;
			setDirty();
		}
		if (children != null && bPassesAlphaChangesToChildren)
		{
			for (GTView childView : children)
			{
				childView.bPassesAlphaChangesToChildren = true;
				childView.setAlpha(inAlpha);
			}
		}

	}
	
	public int getAlpha() {
		return(mAlpha);
	}
	
	/**
	 * The value is converted by truncation, so 0.5 becomes 127.
	 */
	public void setAlphaWithFloat(float inAlpha) {
		float myAlpha = mAlpha / 255.0f;
		
		if (inAlpha != myAlpha)
			{
				setAlpha((int)(inAlpha*255));
				setDirty();
			}
	}
	
	public float getAlphaAsFloat() {
		return(mAlpha / 255.0f);
	}
	
	/**
	 * Marks every descendant but not this view itself.
	 */
	public void tellAllChildrenAlwaysOnScreen()    {
		if (children != null)
		{
			for (GTView childView : children)
			{
				childView.isAlwaysOnScreen = true;
				childView.tellAllChildrenAlwaysOnScreen();
			}
		}
	}
	
	public void setViewLoadListener(GTViewLoadListener listener)   {
		viewLoadListener = listener;
	}
	
	/**
	 * Returns the live list, which is null before the first addChild. Adding to it directly skips
	 * the positioning done in addChild.
	 */
	public ArrayList<GTView> getChildren()   {
		return(children);
	}

	public boolean isbAssetsAreLoaded()   {
		return(bAssetsAreLoaded);
	}


    
}
