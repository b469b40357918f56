/*
 * Builds a control panel from a JSON description: a paging scroll view of drive plans, a metal bar
 * image and a page indicator view are added as children in that order, then the inherited setup
 * runs and a hidden progress bar is added. Every page change reported by the scroll view feeds
 * updatePageIndicators, so the indicator buttons track the current page.
 */
package com.tortavio.mototc.joystick;

import android.content.Context;

import com.tortavio.gtuitoolkit.GTArrayButton;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTProgressBar;
import com.tortavio.gtuitoolkit.GTScrollView;
import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.mototc.MovementHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class CenterControl extends AbstractCenterControl {
	
	private GTScrollView drivePlansScrollView;
	
	/**
	 * Indices into each indicator button's images, with 1 showing the lit state and 0 the unlit
	 * one.
	 */
	private static final int PAGE_INDICATOR_ON = 1;
	private static final int PAGE_INDICATOR_OFF = 0;
	
	public CenterControl(Context context, JSONObject desc, MovementHandler mh)
			throws JSONException {
		super(context, desc, mh);
		
		// The anonymous subclass hooks page changes, so each swipe relights the indicators for the
		// new page number.
		drivePlansScrollView = new GTScrollView(mContext, desc.getJSONObject("drive_plans_scrollview")) {
			@Override
			protected void OnPageChanged(int newpage) {
				updatePageIndicators(newpage);
			}
		};
		
		// The content view is not kept in a field.
		GTView drivePlansContentView = createView(mContext, desc.getJSONObject("drive_plans_contentview"));
		drivePlansScrollView.setContentView(drivePlansContentView);
		drivePlansScrollView.setPagingEnabled(true);
		addChild(drivePlansScrollView);
		
		GTImageView metalBar = new GTImageView(mContext, desc.getJSONObject("metal_bar"));
		addChild(metalBar);
		
		GTView drivePlansPageIndicatorView = createView(mContext, desc.getJSONObject("drive_plans_page_indicator"));
		addChild(drivePlansPageIndicatorView);
		// Sets the starting state with page 0 lit, before any page change has been reported.
		updatePageIndicators(0);
		
		finishConstructor(desc);
		
                progressBar = new GTProgressBar(mContext, desc.getJSONObject("progressbar"));
                // The progress bar starts hidden and is added only after finishConstructor has
                // run.
                progressBar.setHidden(true);
                addChild(progressBar);

	}
	
	/**
	 * Each of the buttons named page_indicator1 to page_indicator4 is lit only when currentPage
	 * equals its number minus one. For example, currentPage 2 lights page_indicator3 and dims the
	 * other three, and a page outside 0 to 3 leaves all four unlit. The casts expect each named
	 * view to be a GTArrayButton.
	 */
	private void updatePageIndicators(int currentPage) {
		GTArrayButton pageIndicator1 = (GTArrayButton) findViewByName("page_indicator1");
		if (currentPage == 0)
		{
			pageIndicator1.setShownIndex(PAGE_INDICATOR_ON);
		}
		else
		{
			pageIndicator1.setShownIndex(PAGE_INDICATOR_OFF);
		}
		
		GTArrayButton pageIndicator2 = (GTArrayButton) findViewByName("page_indicator2");
		pageIndicator2.setShownIndex(PAGE_INDICATOR_OFF);
		if (currentPage == 1)
		{
			pageIndicator2.setShownIndex(PAGE_INDICATOR_ON);
		}
		else
		{
			pageIndicator2.setShownIndex(PAGE_INDICATOR_OFF);
		}
		
		GTArrayButton pageIndicator3 = (GTArrayButton) findViewByName("page_indicator3");
		pageIndicator3.setShownIndex(PAGE_INDICATOR_OFF);
		if (currentPage == 2)
		{
			pageIndicator3.setShownIndex(PAGE_INDICATOR_ON);
		}
		else
		{
			pageIndicator3.setShownIndex(PAGE_INDICATOR_OFF);
		}
		
		GTArrayButton pageIndicator4 = (GTArrayButton) findViewByName("page_indicator4");
		pageIndicator4.setShownIndex(PAGE_INDICATOR_OFF);
		if (currentPage == 3)
		{
			pageIndicator4.setShownIndex(PAGE_INDICATOR_ON);
		}
		else
		{
			pageIndicator4.setShownIndex(PAGE_INDICATOR_OFF);
		}
		
	}

}
