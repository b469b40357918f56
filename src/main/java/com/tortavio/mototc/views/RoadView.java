package com.tortavio.mototc.views;

import android.content.Context;

import com.tortavio.gtuitoolkit.GTRepeatingImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Repeating ImageView class used mainly for rendering road for racing tracks
 */

public class RoadView extends GTRepeatingImageView {
	public float currentYTranslation = 0;

	public RoadView(Context context, JSONObject desc) throws JSONException {
		super(context, desc);
	}
}
