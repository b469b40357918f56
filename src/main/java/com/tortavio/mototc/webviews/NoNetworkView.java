/*
 * Builds a popup from a JSON description. Each entry of its views array becomes a child view, and
 * the child named okbutton closes the popup when released. Drawing paints a light-to-darker gray
 * gradient beneath the children.
 */
package com.tortavio.mototc.webviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.tortavio.gtuitoolkit.GTButton;
import com.tortavio.gtuitoolkit.GTPopup;
import com.tortavio.gtuitoolkit.GTView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoNetworkView extends GTPopup {
	public NoNetworkView(Context context, JSONObject desc) throws JSONException {
		super(context, desc);
		
		// getJSONArray throws JSONException if "views" is missing, which aborts construction.
		JSONArray views = desc.getJSONArray("views");
		for (int i = 0; i < views.length(); i++) {
			JSONObject view = views.getJSONObject(i);
			GTView aView = GTView.createView(mContext, view);
			addChild(aView);
		}

		GTButton okButton = (GTButton)findViewByName("okbutton");
		okButton.setListener(new GTButton.ButtonListener() {
			public void OnRelease() {
				closeMe();
			}
		});
		
		setDrawAllChildren();
	}

	@Override
	public void doDraw(Canvas c, boolean bAll) {
		int start = Color.HSVToColor(new float[] { 0, 0, 0.95f });
		int end = Color.HSVToColor(new float[] { 0, 0, 0.75f });
		drawGradientBackground(c, start, end);
		
		// The background is painted first so that the children drawn by super appear on top of it.
		super.doDraw(c, bAll);
	}
}
