package com.tortavio.gtuitoolkit;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class GTPopup extends GTView {
	private static final String TAG = GTPopup.class.getSimpleName();
	private static final boolean D = false;
	
	public IPopupOwner owner;
	
	public GTPopup(Context context, int inX, int inY, int inWidth, int inHeight) {
		super(context, inX, inY, inWidth, inHeight);
		
	}
	
	/** Create a GTPopup based on a JSONObject description.
	 * The JSONObject stores the 'x', 'y', 'width' and 'height' props.
	 *
	 * @param context The context the view belongs to
	 * @param desc Contains the JSONObject for the widget description
	 */
	public GTPopup(Context context, JSONObject desc) throws JSONException
	{
		super(context, GTAssetManager.getInt(desc, "x"), GTAssetManager.getInt(desc, "y"),
				GTAssetManager.getInt(desc, "width"), GTAssetManager.getInt(desc, "height"));
	}
	
	/** Determines whether this popup is presented.
	 * 
	 * @return true if this popup should be presented and false if it should be removed from the UI
	 */
	public boolean shouldPresent() {
		return true;
	}
	
	protected void closeMe() {
		getEngine().dismissPopup(this);
	}
	
	public interface IPopupOwner {
		void onPopupDismissed(GTPopup inPopup);
	}
}
