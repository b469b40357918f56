/*
 * Builds the main menu tutorial overlay from a JSON description: an image holding two labels, plus
 * a touch view that dismisses the overlay when the finger lifts. Before it shows, the image file
 * is chosen from the hide-help setting, and once it loads the listener hears that it was
 * presented. Dismissing fades the image, moves the view off screen, stores that the tutorial
 * should not show again and then tells the listener.
 */
package com.tortavio.mototc.mainmenu;

import android.content.Context;
import android.view.MotionEvent;

import com.tortavio.gtuitoolkit.GTAlphaTransformer;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTLabel;
import com.tortavio.gtuitoolkit.GTTouchEvent;
import com.tortavio.gtuitoolkit.GTView;
import com.tortavio.mototc.settings.SettingsManager;
import com.tortavio.mototc.views.Tutorial;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the tutorial overlay for the Main Menu screen
 * @see Tutorial
 * @see MainMenuTutorialListener
 */
public class MainMenuTutorial extends Tutorial
{
    /**
     * Called on load and after the fade-out without a null check, so it must be set before either
     * happens.
     */
    private MainMenuTutorialListener listener;

	public MainMenuTutorial(Context c, JSONObject desc) throws JSONException
	{
		super(c, desc);

		overlayImage = new GTImageView(mContext, desc.getJSONObject("main_menu_tutorial_image"));
        overlayImage.bCacheImage = false;
		overlayImage.bPassesAlphaChangesToChildren = true;
		addChild(overlayImage);

		GTView dismissView = new GTView(mContext, desc.getJSONObject("dismiss_touch_view"))
		{
            @Override
            public boolean onTouch(GTTouchEvent event)
            {
                boolean bHandled = false;
                // Only the lift ends the tutorial; down and move events return false and are not
                // handled here.
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    MainMenuTutorial.this.dismissView();
                    bHandled = true;
                }

                return bHandled;
            }
		};
		
		dismissView.setHandlesTouchEvents();
		addChild(dismissView);

        GTLabel joystickLabel = new GTLabel(mContext, desc.getJSONObject("joystick_label"));
        overlayImage.addChild(joystickLabel);

        GTLabel motionLabel = new GTLabel(mContext, desc.getJSONObject("motion_label"));
        overlayImage.addChild(motionLabel);
	}

    public void setMainMenuTutorialListener(MainMenuTutorialListener listener)
    {
        this.listener = listener;
    }

    private MainMenuTutorialListener getMainMenuTutorialListener()
    {
        return listener;
    }

    @Override
    public void onViewLoaded()
    {
        super.onViewLoaded();
        // Needs a listener set by this point.
        getMainMenuTutorialListener().OnViewPresented();
    }

    @Override
    public void willComeOnScreen()
    {
        // Runs before the base call so the file is chosen before the base class prepares the view;
        // with help hidden, the image without a help button is used.
        if (SettingsManager.getInstance(mContext).getHideHelpButton())
        {
            overlayImage.filename = "tutorial_main_menu_no_help.png";
        }
        else
        {
            overlayImage.filename = "tutorial_main_menu.png";
        }

        super.willComeOnScreen();
    }

	public void dismissView()
	{
		moveViewOutOfSight();
		// Stored at once, before the fade ends, so the tutorial stays off even if the fade never
		// completes.
		SettingsManager.getInstance(mContext).setShowMainMenuTutorial(false);
	}

    @Override
    protected void moveViewOutOfSight()
    {
		// The rest of the dismissal waits until this fade of the overlay image over kFadeDuration
		// finishes.
		GTAlphaTransformer iat = new GTAlphaTransformer(overlayImage, 0, 0, 0, kFadeDuration, 0){
			@Override
			public void transformDone() 
			{
				// move the view off screen
				setPosition(getBaseActivity().getDeviceManager().xRes, mBaseY);
				// By now the view sits at x equal to the device's horizontal resolution, just past
				// the right edge, at its base y.
				didGoOffScreen();
                listener.OnViewDismissed();
				super.transformDone();
			}
		};
		// The transformer has no effect until the engine has it registered.
		getEngine().registerTransformer(iat);
	}

    /**
     * Listener for receiving status changes from MainMenuTutorial
     */
    public interface MainMenuTutorialListener
    {
        /**
         * Called when the view has been presented on-screen
         */
        public abstract void OnViewPresented();

        /**
         * Called when the view has been dismissed by the user
         */
        public abstract void OnViewDismissed();
    }
}
