/*
 * Draws a rounded panel that holds child views, which are added from the JSON "views" array
 * through createView, one per entry. Drawing paints a dark fill and a black border. It then draws
 * separator lines at the bottom edge of every child except the last, then draws each visible,
 * on-screen child over them, and finally clears the dirty flag. Nothing is drawn while the
 * grouping itself is off screen.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GTGrouping extends GTView
{
	private static final boolean D = false;
	private static final String TAG = "GTGrouping";

	public GTGrouping(Context context, int inX, int inY, int inWidth, int inHeight)
	{
		super(context, inX, inY, inWidth, inHeight);

		tellAllChildrenAlwaysOnScreen();
	}

	public GTGrouping(Context context, JSONObject desc) throws JSONException
	{
		super(context, GTAssetManager.getInt(desc, "x"), GTAssetManager.getInt(desc, "y"), GTAssetManager.getInt(
				desc, "width"), GTAssetManager.getInt(desc, "height"));

		JSONArray views = desc.getJSONArray("views");
		for (int i = 0; i < views.length(); i++)
		{
			JSONObject view = views.getJSONObject(i);
			GTView aView = createView(mContext, view);
			addChild(aView);
		}

		// Runs after all children are added, so the call covers every one of them.
		tellAllChildrenAlwaysOnScreen();
	}

	public void doDraw(Canvas c, boolean bAll)
	{
		if (this.isOnScreen())
		{
			logInfo();

			// The bounds run from the origin across the full size, for example x=10, width=100
			// gives 10 to 110.
			RectF rectangle = new RectF(mX, mY, mX + mWidth, mY + mHeight);

			Paint paint = new Paint();
			paint.setColor(Color.rgb(41, 41, 41));
			paint.setStyle(Paint.Style.FILL);
			paint.setAlpha(getAlpha());

			c.drawRoundRect(rectangle, 20.0f, 20.0f, paint);

			// The same paint is reused for the border and, in stroke mode, for the separators
			// below.
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2.5f);
			paint.setAlpha(getAlpha());

			c.drawRoundRect(rectangle, 20.0f, 20.0f, paint);

			// With three children two separators are drawn, and with zero or one child none are.
			int numChildren = children.size();
			int i;
			// Separator lines between the children
			for (i = 0; i < numChildren - 1; i++)
			{
				GTView child = children.get(i);

				// Each line spans the grouping's full width at the child's bottom edge.
				c.drawLine(mX, child.mY + child.mHeight, mX + mWidth, child.mY + child.mHeight, paint);
			}

			for (i = 0; i < numChildren; i++)
			{
				GTView child = children.get(i);
				if (!child.mHidden && child.isOnScreen())
				{
					child.logInfo();
					// Children always get a full redraw, whatever bAll was passed in.
					child.doDraw(c, true);
				}
			}

			clearDirty();
		}
	}
}
