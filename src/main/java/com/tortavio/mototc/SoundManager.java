package com.tortavio.mototc;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.tortavio.mototc.settings.SettingsManager;

/** 
 * SoundManager uses Android's SoundPool class to handle our various sound effects. 
 */  
public class SoundManager  
{  
	private static SoundManager instance = null;  
	private static SoundPool soundPool;  
	private static Context mContext;  
	private static SettingsManager settingsManager;

	//Sound Identifiers
	private static int hornSoundID;  
	private static int revSoundID;  
	private static int squealSoundID;  

	//Streams
	private int hornStreamID;  
	private int revStreamID;  
	private int squealStreamID;  

	private static boolean loaded = false;  

	private float mVolume;  

	/** 
	 * Constructor
	 */  
	protected SoundManager()  {  } 
	
	/** 
	 * Get the instance of SoundManager
	 */  
	public static SoundManager getInstance(Context context) 
	{  
		if (instance == null)  
		{  
			instance = new SoundManager();  
			// The static field outlives any activity, so the application context is kept rather
			// than the caller's.
			mContext = context.getApplicationContext();  
			// At most 10 streams play at once, all on the music stream, which is the stream whose
			// volume updateVolumeLevels reads.
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);  
			
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() 
			{  
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) 
				{  
					// Set when any sample finishes loading; until then every play and stop call
					// does nothing.
					loaded = true;  
				}   
			});  

			//Add all sounds here!!!
			hornSoundID = soundPool.load(mContext, R.raw.horn, 1);  
			revSoundID = soundPool.load(mContext, R.raw.rev, 1);  
			squealSoundID = soundPool.load(mContext, R.raw.squeal, 1);  
			
			//Initialize the settings manager
			settingsManager = SettingsManager.getInstance(context); 
		}  

		return instance; 
	}  

	/**
	 * Plays the horn sound
	 */
	public void playHornSound() 
	{  
		// Stopping first keeps repeated calls from stacking horn streams; before any play the
		// stream ID is 0, which stop ignores.
		stopHornSound();
		
		if (loaded && settingsManager.getSoundPreference() == true) 
        { 
        	// Volume is re-read on every play so changes to the media volume take effect.
        	updateVolumeLevels();  

        	hornStreamID = soundPool.play(hornSoundID, mVolume, mVolume, 1, 0, 1f);  
        }  
	}  

	/**
	 * Stops the horn sound
	 */
	public void stopHornSound() 
	{  
		if (loaded) // a stream that plays stops even once the sound is turned off 
        { 
        	soundPool.stop(hornStreamID);  
        }  
	}  

	/**
	 * Plays the rev sound
	 */
	public void playRevSound() 
	{  
		stopRevSound();
		
		if (loaded && settingsManager.getSoundPreference() == true) 
        { 
        	updateVolumeLevels();  

        	revStreamID = soundPool.play(revSoundID, mVolume, mVolume, 1, 0, 1f);  
        }  
	}  

	/**
	 * Stops the rev sound
	 */
	public void stopRevSound() 
	{  
		if (loaded) 
        {  
        	soundPool.stop(revStreamID);  
        }  
	}  

	/**
	 * Plays the squeal sound
	 */
	public void playSquealSound() 
	{  
		stopSquealSound();
		
		if (loaded && settingsManager.getSoundPreference() == true) 
        { 
			updateVolumeLevels();  

        	squealStreamID = soundPool.play(squealSoundID, mVolume, mVolume, 1, 0, 1f);  
        } 
	}  

	/**
	 * Stops the squeal sound
	 */
	public void stopSquealSound() 
	{  
		if (loaded) 
        {   
        	soundPool.stop(squealStreamID);  
        }  
	}  
	
	//Reads the current music stream volume as a fraction of its maximum
	private void updateVolumeLevels()
	{
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);  
		float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);  
        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  
        // For example, volume 5 of a maximum 15 gives 0.33 for both channels.
        mVolume = actualVolume / maxVolume; 
	}
}
