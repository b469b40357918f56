/*
 * Builds the main menu screen from a JSON description: a background, a main container holding the
 * joystick and motion buttons, a logo, and a bottom container holding the help and settings
 * buttons. Buttons are found by name inside their containers and cast to their view types. Each
 * release first cancels the pressed state of all four buttons, then calls the matching
 * MainMenuListener method if a listener is set. A device that does not support motion sees a
 * non-interactive disabled image instead of the motion button.
 */
package com.tortavio.mototc.mainmenu;

import android.content.Context;

import com.tortavio.gtuitoolkit.GTButton;
import com.tortavio.gtuitoolkit.GTImageView;
import com.tortavio.gtuitoolkit.GTView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the Main Menu screen
 * @see MainMenu.MainMenuListener
 */
public class MainMenu extends GTView
{
    protected GTView mainContainerView;
    private GTButton joystickButton;
    private GTButton motionButton;
    private GTImageView motionDisabledButton;
    public GTButton helpButton;
    protected GTButton settingsButton;


    protected MainMenuListener listener = null;
	
	public MainMenu(Context c, JSONObject desc) throws JSONException
	{
		super(c, desc);
		
		mName = desc.getString("name");
		
		GTImageView bg = new GTImageView(mContext, desc.getJSONObject("background"));
		addChild(bg);
		
		// The container is created from its own description and takes its name from that
		// description; findViewByName then looks for the buttons inside it.
		mainContainerView = createView(mContext, desc.getJSONObject("main_container"));
		mainContainerView.mName = desc.getJSONObject("main_container").getString("name");
		addChild(mainContainerView);

		// The cast throws ClassCastException if the description gives this name to a view that is
		// not a GTButton.
		joystickButton = (GTButton)mainContainerView.findViewByName("joystick_button");
		joystickButton.setListener(new GTButton.ButtonListener() {
            @Override
            public void OnRelease()
            {
                resetButtonStates();
                if (listener != null)
                {
                    listener.onJoystickButtonPressed();
                }
            }
        });

		motionButton = (GTButton)mainContainerView.findViewByName("motion_button");
        motionDisabledButton = (GTImageView)mainContainerView.findViewByName("motion_disabled_button");

        // show the disabled motion button when the device doesn't support motion.
		if (getBaseActivity().getDeviceManager().bSupportsMotion)
        {
            motionButton.setListener(new GTButton.ButtonListener() {
                @Override
                public void OnRelease() {
                    resetButtonStates();
                    if (listener != null) {
                        listener.onMotionButtonPressed();
                    }
                }
            });

            motionDisabledButton.setHidden(true);
        }
        else
        {
            motionButton.setHidden(true);
        }

		GTImageView griffinLogo = new GTImageView(mContext, desc.getJSONObject("griffin_logo"));
		addChild(griffinLogo);
		
		GTView bottomButtonContainerView = createView(mContext, desc.getJSONObject("bottom_button_container"));
		bottomButtonContainerView.mName = desc.getJSONObject("bottom_button_container").getString("name");
		addChild(bottomButtonContainerView);

		helpButton = (GTButton)bottomButtonContainerView.findViewByName("help_button");
		helpButton.setListener(new GTButton.ButtonListener()
        {
            @Override
            public void OnRelease()
		    {
                resetButtonStates();
		        if (listener != null)
                {
                    listener.onHelpButtonPressed();
                }
            }
        });

		settingsButton = (GTButton)bottomButtonContainerView.findViewByName("settings_button");
		settingsButton.setListener(new GTButton.ButtonListener()
		{
            @Override
            public void OnRelease()
            {
                resetButtonStates();
                if (listener != null)
                {
                    listener.onSettingsButtonPressed();
                }
            }
        });
	}

    public void setMainMenuListener(MainMenuListener l)
    {
        this.listener = l;
    }

    protected void resetButtonStates()
    {
        // Called before every listener notification so no button stays drawn as pressed. It
        // includes motionButton even when that button is hidden.
        joystickButton.cancelPress();
        motionButton.cancelPress();
        helpButton.cancelPress();
        settingsButton.cancelPress();
    }

	public interface MainMenuListener
	{
	    public abstract void onJoystickButtonPressed();
	    public abstract void onMotionButtonPressed();
	    public abstract void onSwipeButtonPressed();
        public abstract void onTracksButtonPressed();
		public abstract void onHelpButtonPressed();
		public abstract void onSettingsButtonPressed();
	}
}
