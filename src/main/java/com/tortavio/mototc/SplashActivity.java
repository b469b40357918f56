package com.tortavio.mototc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.tortavio.mototc.settings.SettingsManager;

public class SplashActivity extends Activity 
{
	//Constants
	private static final String TAG = "SplashActivity";
	
	//UI
	private ImageView mImageView;
	private VideoView mVideoView;
	MediaController mMedia;
	
	//Member Variables
	private String uri;
	private boolean hasStartedBaseActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState);  
        
        //Check to see if the volume should be muted or not
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		muteIfNecessary();
		
		//Inflate the layout
        setContentView(R.layout.splash_activity);  
        
        //Setup UI
		mImageView = (ImageView) findViewById(R.id.splashImage); 
		mVideoView = (VideoView) findViewById(R.id.videoView); 
		
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
        {
			@Override
			public void onCompletion(MediaPlayer mp) 
			{
				int width = mImageView.getMeasuredWidth();
				int height = mImageView.getMeasuredHeight();
				
				if(!hasStartedBaseActivity)
				{
					//Prevent multiple calls to this method
					hasStartedBaseActivity = true;
					
					startBaseActivity(width, height);
				}
			}
		});
		
		//Launch Video view listeners
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
        {
			@Override
			public void onPrepared(MediaPlayer mp) 
			{
				mVideoView.setVisibility(View.VISIBLE);
				mVideoView.start();
				mMedia.hide();
			}
		});
        
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() 
		{
			//Launch the activity after video fails to load
			int width, height;

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) 
			{	
				if(uri.equals("android.resource://" + getPackageName() + "/" + R.raw.intro_low_quality))
				{
					//If the low quality video failed to load
					width = mImageView.getMeasuredWidth();
					height = mImageView.getMeasuredHeight();
					mVideoView.setVisibility(View.GONE);

					Handler handler = new Handler();

					//Create a runnable to start the new activity
					final Runnable finishActivityRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							startBaseActivity(width, height);
						}
					};

					//Delay the start of the new activity for two seconds
					handler.postDelayed(finishActivityRunnable, 2000);
				}
				else
				{
					//Video loading failed, switch to low quality version
					uri = "android.resource://" + getPackageName() + "/" + R.raw.intro_low_quality;

					mVideoView.setVideoURI(Uri.parse(uri));
					playVideo();
				}

				return true;
			}
		});
		
		//Set the video location
        uri = "android.resource://" + getPackageName() + "/" + R.raw.intro;
		
		//Media controller for the video
		mMedia = new MediaController(this);
		mMedia.setMediaPlayer(mVideoView);
		mMedia.setAnchorView(mVideoView);
    }
    
    @Override
	public void onStart()
	{
		super.onStart();
		
		mVideoView.setVideoURI(Uri.parse(uri));
	}
    
    @Override
	public void onResume()
	{
		super.onResume();
		
		//Check to see if the volume should be muted or not
		muteIfNecessary();
		
		//Play the video
		playVideo();
	}
    
    @Override
	public void onPause()
	{
		super.onPause();
		
		try
		{
			if(mVideoView != null)
			{
				mVideoView.pause();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, e.toString());
		}
		
		//Unmute the sound if it was previously muted
		unmuteIfNecessary();
	}
    
    @Override
	protected void onDestroy()
	{	
		mVideoView.stopPlayback();
		
		super.onDestroy();
	}
    
    /**
     * Starts the base activity
     * 
     */
    private void startBaseActivity(int width, int height)
	{
    	//Unmute the sound if it was previously muted
		unmuteIfNecessary();
		
		Intent intent = null;
		
		//Look up the BaseActivity class by name
		try
		{
			intent = new Intent(this, Class.forName("com.tortavio.mototc.BaseActivity"));
		}
		catch (ClassNotFoundException e)
		{
			Log.e(TAG, "Any app that is based on MotoTC must have a \"BaseActivity\" class in the com.tortavio.mototc package!");
			e.printStackTrace();
			
			throw new RuntimeException(e);
		}
		
		intent.putExtra("width", width);
		intent.putExtra("height", height);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
    
    /**
     * Plays the video associated with this activity
     * 
     */
    private void playVideo()
	{
		try 
		{
			if (mVideoView != null)
			{
				mVideoView.setVisibility(View.VISIBLE);
				mVideoView.start();
				mMedia.hide();
			}
		} 
		catch (Exception e) 
		{
			Log.e(TAG, e.toString());
		}
	}
    
    /**
	 * Checks to see if sound is disabled.
	 * 
	 * If it is, mute the media (for video).
	 * 
	 */
	private void muteIfNecessary()
	{
		AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
		
		if(!SettingsManager.getInstance(this).getSoundPreference())
		{
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		}
	}
	
	/**
	 * Checks to see if sound is disabled.
	 * 
	 * If it is, unmute the media that was muted for the video.
	 * 
	 */
	private void unmuteIfNecessary()
	{
		AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
		
		if(!SettingsManager.getInstance(this).getSoundPreference())
		{
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		}
	}
	
}
