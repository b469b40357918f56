package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Canvas;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GTLabelGroup is responsible for managing a collection of 
 * labels.  It shrinks the labels' font sizes so that they all
 * fit within the group's width, keeping them at the same size.
 *
 */
public class GTLabelGroup extends GTView {
	
	private static final String TAG = "GTLabelGroup";
	private static final boolean D = false;

	//create the labels, then try to get them to all fit within the
	//dimensions of the group
	public GTLabelGroup(Context context, JSONObject desc) throws JSONException {
		super(context, desc);
		
		mName = desc.getString("name");
		
		JSONArray labels = desc.getJSONArray("labels");
		if (labels != null) {
			for (int i=0; i<labels.length(); i++) {
				// Non-label children are added but ignored by the sizing below.
				GTView label = GTView.createView(context, labels.getJSONObject(i));
				addChild(label);
			}
		}
		adjustLabelsToFit();
	}
	
	/**
	 * All labels end at one shared size. Each label starts at the shared size so far, which can
	 * enlarge it, then shrinks until it is no wider than the group width minus twice its base X,
	 * never below 1. For example, in a group 200 wide, a label with base X 10 must fit in 180.
	 */
	public void adjustLabelsToFit() {
		
		ArrayList<GTLabel> measuredLabels = new ArrayList<GTLabel>();
		int largestSizeThatFits = -1;
		
		//try and make all labels the same size so that they fit
		//within the actual group
		for (GTView obj : children) {	
			if (obj instanceof GTLabel) {
				GTLabel label = (GTLabel)obj;
				
				if (largestSizeThatFits != -1) {
					label.setSize(largestSizeThatFits);
				}
					
				//Shrink the label until it fits within the group,
				//keeping the same margin on both sides, down to size 1
				while (label.mWidth > (this.mWidth - label.mBaseX*2) && label.getSize() > 1) {
					label.setSize(label.getSize()-1);
				}
					
				//When we get down to the smallest size try and make all
				//of the labels measured thus far adjust to the same size
				if (largestSizeThatFits != label.getSize()) {
					for (GTLabel labelResized : measuredLabels)
						labelResized.setSize(label.getSize());
				}
				
				largestSizeThatFits = label.getSize();
				
				measuredLabels.add(label);
			}
		}	
	}
	

	@Override
	public void doDraw(Canvas c, boolean bAll) {
		
		// Children are drawn only while the group is on screen.
		if (isOnScreen()) {
			super.doDraw(c, bAll);	
		}
	}
	
}
