package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A mutually exclusive set of GTButtons.
 *
 */
public class GTMutualButtons extends GTView {
	private static final String TAG = GTMutualButtons.class.getSimpleName();
	private static final boolean D = false;
	
	private int chosenButton;
	
	public interface MutualButtonsListener {
		void OnChoiceChanged(int newChosen, int oldChosen);
	}
	
	private MutualButtonsListener listener = null;
	
	/** Create a GTMutualButtons based on a JSONObject description.
	 * The JSONObject stores the 'buttons' array prop, which has JSONObjects to define the
	 * various buttons that make up the mutual set.
	 *
	 * @param context The context the view belongs to
	 * @param desc Contains the widget description including the buttons array prop
	 */	
	public GTMutualButtons(Context context, JSONObject desc) throws JSONException
	{
		super(context, GTAssetManager.getInt(desc, "x"), GTAssetManager.getInt(desc, "y"),
				GTAssetManager.getInt(desc, "width"), GTAssetManager.getInt(desc, "height"));
		
		// Set before the buttons are added, so addChild marks the first one as pressed.
		chosenButton = 0;
		
		JSONArray buttons = desc.getJSONArray("buttons");
		for (int i = 0; i < buttons.length(); i++) {
			JSONObject button = buttons.getJSONObject(i);
			GTButton aButton = new GTButton(mContext, button);
			addChild(aButton);
		}
		
		// need to handle events like the base class doesn't usually.
		mHandlesTouchEvents = true;
	}
	
	public GTMutualButtons(Context context, int inChosen, int inX, int inY, int inWidth, int inHeight) {
		super(context, inX, inY, inWidth, inHeight);
		chosenButton = inChosen;
		mHandlesTouchEvents = true;
	}
	
	public int getChosenButton() { return chosenButton; }
	/**
	 * Only a real change redraws and notifies; an index with no button leaves every button
	 * unpressed.
	 */
	public void setChosenButton(int inChosen) {
		if (inChosen != chosenButton) {
			int oldChosen = chosenButton;
			chosenButton = inChosen;
			int numChildren = children.size();
	    	for (int i = 0; i < numChildren; i++) {
	    		GTBaseButton button = (GTBaseButton) children.get(i);
	    		button.setDirty();
	    		if (i == chosenButton) {
	    			button.bPressed = true;
	    		} else {
	    			button.bPressed = false;
	    		}
	    	}
	    	setDirty();
			
			// Called after the buttons are updated, new index first, old one second.
			if (listener != null) listener.OnChoiceChanged(inChosen, oldChosen);
		}
	}
	
	@Override
	public void addChild(GTView inChild) {
		super.addChild(inChild);
		int numChildren = children.size();
		// The new child sits at index size-1 and starts pressed only if that is the chosen index.
		if ((numChildren-1) == chosenButton) {
			((GTBaseButton)inChild).bPressed = true;
		}
	}
	
	@Override
	public boolean onTouch(GTTouchEvent event) {
		
		boolean bReturn = false;
		
		if (mDisabled) {
			bReturn = false;
		} else {
		    // determine which child, if any, we should route this touch event to
		    if ( children != null )
		    {
		        // search child views for ones with point inside
		        int numChildren = children.size();
		    	for (int i=0; i<numChildren; i++)
		        {
		    		GTBaseButton button = (GTBaseButton) children.get(i);
		        	if (button.contains(event.getX(), event.getY())) {
		        		// A down only highlights the button under it; the choice changes on the
		        		// up.
		        		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        			button.bPressed = true;
		        			button.setDirty();
		        			bReturn = true;
		        		} else if ((event.getAction() == MotionEvent.ACTION_UP) && contains(event.getX(), event.getY())) {
		        			// An up must fall inside both the button and the whole set to choose
		        			// it; the scan stops there.
		        			setChosenButton(i);
		        			bReturn = true;
		        			break;
		        		}
		        	}
		        }
		    	if (event.getAction() == MotionEvent.ACTION_UP) { // a press that chose no other button lets go of it
		    		for (int i=0; i<numChildren; i++) {
		    			GTBaseButton button = (GTBaseButton) children.get(i);
		    			button.bPressed = (i == chosenButton);
		    			button.setDirty();
		    		}
		    	}
		    }
		    // Claimed even when no button was hit; a disabled set never claims the event.
		    event.setHandler(this);
		}
		return bReturn;
	}
	
	
	public void setListener(MutualButtonsListener listener) {
		this.listener = listener;
	}
}
