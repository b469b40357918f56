/*
 * Racer variant whose far background is a repeating sky strip that starts transparent and is
 * shifted left by half its repeated width.
 */
package com.tortavio.mototc.motion;

import android.content.Context;

import com.tortavio.gtuitoolkit.GTRepeatingImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class RacerMotionBackground extends MotionBackground {

	public RacerMotionBackground(Context context, JSONObject jo) throws JSONException {
		super(context, jo);
	}

	@Override
	protected void constructFarBackground(JSONObject jo) throws JSONException {
		farBackground = new GTRepeatingImageView(mContext, jo.getJSONObject("motion_sky"));
		farBackground.setAlpha(0);
		// For example, a width of 100 with 4 repeats moves the start left by 200, so the strip
		// reaches equally far on both sides of the view.
		farBackground.mBaseX -= farBackground.mWidth * farBackground.mXRepeats/2; // need to shift left this for
		farBackground.mX = farBackground.mBaseX;						   // infinite scrolling to work properly.
		addChild(farBackground);
	}

}
