/*
 * Builds a pre-drive checklist popup from a JSON description, adding one child view per entry of
 * its views array and then adjusting labels to the device's audio features. Its never-again
 * checkbox mirrors the inverse of the show-checklist setting, which is saved only when the
 * lets-fly button closes the popup. The learn-more button closes it without saving and sets
 * bShowAboutActivity.
 */
package com.tortavio.mototc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.flurry.android.FlurryAgent;
import com.tortavio.gtuitoolkit.GTButton;
import com.tortavio.gtuitoolkit.GTCheckbox;
import com.tortavio.gtuitoolkit.GTDeviceManager;
import com.tortavio.gtuitoolkit.GTLabel;
import com.tortavio.gtuitoolkit.GTPopup;
import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.mototc.settings.SettingsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PredriveView extends GTPopup{
	
	private boolean bDontShowAgain; 
	private BaseActivity mBaseActivity;
	/**
	 * Set only by the learn-more button, marking that the popup was closed that way.
	 */
	public boolean bShowAboutActivity;
	
	public PredriveView(Context i_context,JSONObject desc) throws JSONException {
		super(i_context, desc);
		mBaseActivity = (BaseActivity) i_context;
		bShowAboutActivity = false;
		JSONArray views = desc.getJSONArray("views");
		for(int i = 0; i < views.length(); i++)
		{
			JSONObject view = views.getJSONObject(i);
			GTView aView = GTView.createView(mContext, view);
			addChild(aView);
		}
		
		GTDeviceManager deviceManager = mBaseActivity.getDeviceManager();
		GTLabel audioEffectsLabel = (GTLabel)findViewByName("audioEffectsLabel");
		GTLabel audioEffectsPathLabel = (GTLabel)findViewByName("audioEffectsPathLabel");
		// With neither audio feature, both audio labels are hidden and the four labels below move
		// up. Example: labels at y 100 and 130 (gap 30) and the four at 160, 200, 240, 280 end at
		// 100, 130, 170, 210.
		if((deviceManager.bHasAudioEffects == false) && (deviceManager.bHasBeatsAudio == false)) {
			audioEffectsLabel.setHidden(true);
			audioEffectsPathLabel.setHidden(true);
			
			String[] namesOfLabelsToShift = {"turnonracer", "turnontransmitter", "plugintransmitter", "remember"};
			int yCoordinateOfLastLabel = audioEffectsLabel.mBaseY;
			for(String nameOfLabelToShift : namesOfLabelsToShift) {
				GTLabel labelToShift = (GTLabel)findViewByName(nameOfLabelToShift);
				int tempYCoordinate = labelToShift.mBaseY - (audioEffectsPathLabel.mBaseY - audioEffectsLabel.mBaseY);
				labelToShift.mBaseY = yCoordinateOfLastLabel;
				yCoordinateOfLastLabel = tempYCoordinate;
			}			
		} else if(deviceManager.bHasBeatsAudio) {
			audioEffectsLabel.setColor(getColorForString("RED"));
			audioEffectsLabel.setText(getAssetManager().getString("beatsaudio"));
			audioEffectsPathLabel.setHidden(true);
			
			String[] namesOfLabelsToShift = {"turnonracer", "turnontransmitter", "plugintransmitter", "remember"};
			int yCoordinateOfLastLabel = audioEffectsPathLabel.mBaseY;
			for(String nameOfLabelToShift : namesOfLabelsToShift) {
				GTLabel labelToShift = (GTLabel)findViewByName(nameOfLabelToShift);
				int tempYCoordinate = labelToShift.mBaseY;
				labelToShift.mBaseY = yCoordinateOfLastLabel;
				yCoordinateOfLastLabel = tempYCoordinate;
			}
		}
		GTCheckbox neverCheckbox = (GTCheckbox)findViewByName("neveragaincheckbox");
		// Without this checkbox bDontShowAgain stays false, so lets fly sets the checklist to show
		// again.
		if (neverCheckbox != null)
		{
			bDontShowAgain = !SettingsManager.getInstance(mContext).getShowPredriveChecklist();
			neverCheckbox.setOn(bDontShowAgain);
			neverCheckbox.setListener(new GTCheckbox.GTCheckboxListener() {
				@Override
				public void OnValueChanged(boolean bOn) {
					bDontShowAgain = bOn;
				}
			});
		}
		
		GTButton learnMoreButton = (GTButton)findViewByName("learnmore");
		learnMoreButton.setListener(new GTButton.ButtonListener() {
			@Override
			public void OnRelease() {
				FlurryAgent.logEvent("Nav: Learn More (prerace)");
				bShowAboutActivity = true;
				closeMe();
			}

			
		});
		
		GTButton letsFlyButton = (GTButton)findViewByName("letsfly");
		letsFlyButton.setListener(new GTButton.ButtonListener() {
			@Override
			public void OnRelease() {
				SettingsManager.getInstance(mContext).setShowPredriveChecklist(!bDontShowAgain);
				closeMe();
			}

			
		});
		setDrawAllChildren();
	}
	
	@Override
	public void doDraw(Canvas c,boolean bAll) {
		// Light to darker gray, value 0.95 to 0.75; painted before super.doDraw so the children
		// draw on top.
		int start = Color.HSVToColor(new float[] {0.0f,0.0f,0.95f});
		int end = Color.HSVToColor(new float[] {0.0f,0.0f,0.75f});
		drawGradientBackground(c, start, end);
		super.doDraw(c,bAll);
	}
	

}
