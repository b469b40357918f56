/*
 * Splash screen variant that switches the sound preference off, then runs the inherited splash
 * startup.
 */
package com.tortavio.mototc;

import android.os.Bundle;

import com.tortavio.mototc.settings.SettingsManager;

public class RacerSplashActivity extends SplashActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Set before super.onCreate, so the inherited startup already sees sound disabled.
    	SettingsManager.getInstance(this).setSoundPreference(false);
    	super.onCreate(savedInstanceState);
    }
}
