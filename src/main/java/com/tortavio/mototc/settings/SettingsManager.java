/*
 * Stores the app's settings in the application's default SharedPreferences: control layout, sound,
 * one show flag per tutorial, help button visibility, a preferred device address and the predrive
 * checklist choice. One lazily created instance comes from getInstance, which also binds the
 * static preferences and a single shared editor. Every getter reads through preferences with a
 * fixed default, and every setter writes through that editor and commits at once. getInstance must
 * run with a Context before any other method, because the static fields stay null until then.
 */
package com.tortavio.mototc.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class SettingsManager {

	private final static String THROTTLE_ON_LEFT_KEY = "ThrottleOnLeft";
	private final static String SOUND_KEY = "Sound";
	private final static String SHOW_MAIN_MENU_TUTORIAL_KEY = "ShowMainMenuTutorial";
	private final static String SHOW_JOYSTICK_TUTORIAL_KEY = "ShowJoystickTutorial";
	private final static String SHOW_MOTION_TUTORIAL_KEY = "ShowMotionTutorial";
	private final static String SHOW_SWIPE_TUTORIAL_KEY = "ShowSwipeTutorial";
	private final static String SHOW_TRACKS_TUTORIAL_KEY = "ShowTracksTutorial";
	private final static String HIDE_HELP_BUTTON_KEY = "HideHelpButton";
	private final static String PREFERRED_DEVICE_MAC_ADDRESS_KEY = "PreferredDeviceMacAddress";
	private final static String SHOW_PREDRIVE_CHECKLIST_KEY = "ShowPredriveChecklist";
	private final static String OS_VERSION_WHEN_PREDRIVE_CHECKLIST_NEVER_AGAIN_CHOSEN_KEY = "OSVersionWhenPredriveChecklistNeverAgainChosen";

	/**
	 * These three statics are set together on the first getInstance call and shared by every
	 * caller.
	 */
	private static SettingsManager instance = null;
	private static SharedPreferences preferences;
	private static SharedPreferences.Editor editor;

	protected SettingsManager(){}
    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static SettingsManager getInstance(Context context) {
      if(instance == null) {
         instance = new SettingsManager();
         preferences = PreferenceManager.getDefaultSharedPreferences(context);
         // A single editor serves all setters, so a value put by one method is written by
         // whichever commit comes next.
         editor = preferences.edit();
      }
      return instance;
    }
	
	public boolean getThrottleOnLeftPreference()
	{
		// Defaults to false, so the throttle stays on the right until a caller stores true.
		return preferences.getBoolean(SettingsManager.THROTTLE_ON_LEFT_KEY, false);
	}

	public void setThrottleOnLeftPreference(boolean isOn)
	{
		editor.putBoolean(SettingsManager.THROTTLE_ON_LEFT_KEY, isOn);
        editor.commit();
	}

	public boolean getSoundPreference()
	{
		// Sound counts as on when the key was never written.
		return preferences.getBoolean(SettingsManager.SOUND_KEY, true);
	}
	
	public void setSoundPreference(boolean isOn)
	{
		editor.putBoolean(SettingsManager.SOUND_KEY, isOn);
        editor.commit();
	}

	public boolean getShowMainMenuTutorial()
	{
		// Each tutorial flag defaults to true, so a tutorial keeps showing until its setter stores
		// false.
		return preferences.getBoolean(SettingsManager.SHOW_MAIN_MENU_TUTORIAL_KEY, true);
	}
	
	public void setShowMainMenuTutorial(boolean shouldShow)
	{
		editor.putBoolean(SettingsManager.SHOW_MAIN_MENU_TUTORIAL_KEY, shouldShow);		
        editor.commit();
	}

	public boolean getShowJoystickTutorial()
	{
		return preferences.getBoolean(SettingsManager.SHOW_JOYSTICK_TUTORIAL_KEY, true);
	}
	
	public void setShowJoystickTutorial(boolean shouldShow)
	{
		editor.putBoolean(SettingsManager.SHOW_JOYSTICK_TUTORIAL_KEY, shouldShow);				
		editor.commit();
	}

	public boolean getShowMotionTutorial()
	{
		return preferences.getBoolean(SettingsManager.SHOW_MOTION_TUTORIAL_KEY, true);
	}
	
	public void setShowMotionTutorial(boolean shouldShow)
	{
		editor.putBoolean(SettingsManager.SHOW_MOTION_TUTORIAL_KEY, shouldShow);				
		editor.commit();
	}

	public boolean getShowSwipeTutorial()
	{
		return preferences.getBoolean(SettingsManager.SHOW_SWIPE_TUTORIAL_KEY, true);
	}
	
	public void setShowSwipeTutorial(boolean shouldShow)
	{
		editor.putBoolean(SettingsManager.SHOW_SWIPE_TUTORIAL_KEY, shouldShow);				
		editor.commit();
	}

	public boolean getShowTracksTutorial()
	{
		return preferences.getBoolean(SettingsManager.SHOW_TRACKS_TUTORIAL_KEY, true);
	}
	
	public void setShowTracksTutorial(boolean shouldShow)
	{
		editor.putBoolean(SettingsManager.SHOW_TRACKS_TUTORIAL_KEY, shouldShow);				
		editor.commit();
	}
	
	/**
	 * Puts all six show flags back to true, including the predrive checklist, and writes them in
	 * one commit; the stored OS version is left as it was.
	 */
	public void resetTutorials()
	{
		editor.putBoolean(SettingsManager.SHOW_MAIN_MENU_TUTORIAL_KEY, true);
		editor.putBoolean(SettingsManager.SHOW_JOYSTICK_TUTORIAL_KEY, true);
		editor.putBoolean(SettingsManager.SHOW_MOTION_TUTORIAL_KEY, true);
		editor.putBoolean(SettingsManager.SHOW_SWIPE_TUTORIAL_KEY, true);
		editor.putBoolean(SettingsManager.SHOW_TRACKS_TUTORIAL_KEY, true);
		editor.putBoolean(SettingsManager.SHOW_PREDRIVE_CHECKLIST_KEY, true);
        editor.commit();
	}
	
	public void setHideHelpButton(boolean shouldHide)
	{
		editor.putBoolean(SettingsManager.HIDE_HELP_BUTTON_KEY, shouldHide);
		editor.commit();
	}

	public boolean getHideHelpButton()
	{
		// Defaults to false, so the help button shows until hiding is chosen.
		return preferences.getBoolean(SettingsManager.HIDE_HELP_BUTTON_KEY, false);
	}
	
	public void setPreferredDeviceMacAddress(String macAddress)
	{
		editor.putString(SettingsManager.PREFERRED_DEVICE_MAC_ADDRESS_KEY, macAddress);
        editor.commit();
	}

	public String getPreferredDeviceMacAddress()
	{
		// Returns null when no address has been stored.
		return preferences.getString(SettingsManager.PREFERRED_DEVICE_MAC_ADDRESS_KEY, null);
	}

	public void setShowPredriveChecklist(boolean shouldShowPredriveChecklist) {
		editor.putBoolean(SettingsManager.SHOW_PREDRIVE_CHECKLIST_KEY, shouldShowPredriveChecklist);
		//store whatever the user was on when they chose never again to show the checklist
		if (!shouldShowPredriveChecklist) {
			// The nested setter commits the shared editor, so the pending checklist flag is
			// written in that same commit as the release string; the commit below is the one that
			// saves the flag when it is true.
			setOSVersionWhenPredriveChecklistNeverAgainChosen(Build.VERSION.RELEASE);			
		}
        editor.commit();
	}
	
	public boolean getShowPredriveChecklist()
	{
		// Defaults to true, so the checklist shows until a caller stores false.
		return preferences.getBoolean(SettingsManager.SHOW_PREDRIVE_CHECKLIST_KEY, true);
	}
	
	//the operating system version at the time the user chose to not see the predrive checklist any longer
	public void setOSVersionWhenPredriveChecklistNeverAgainChosen(String osVersion) {
		editor.putString(SettingsManager.OS_VERSION_WHEN_PREDRIVE_CHECKLIST_NEVER_AGAIN_CHOSEN_KEY, osVersion);		
		editor.commit();
	}

	public String getOSVersionWhenPredriveChecklistNeverAgainChosen() {
		// Unlike the device address getter, an unset value comes back as an empty string rather
		// than null.
		return preferences.getString(SettingsManager.OS_VERSION_WHEN_PREDRIVE_CHECKLIST_NEVER_AGAIN_CHOSEN_KEY, "");
	}

}
