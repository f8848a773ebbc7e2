/*
 * Wraps one Android MediaPlayer per sound, which is created on load and released when the sound
 * stops or finishes, so play() reloads it lazily through the base class's override-then-resource
 * lookup. Channel volumes are scaled by Sound's music or sfx factor in calculateVolume() and
 * pushed to the player only when one exists. Callers may request volumes during a round;
 * updateRequestedVolume() then applies the highest, starts or stops the sound through Sound, and
 * clears the request. Start, stop and completion are reported to Sound.
 */
package com.hg.gunsandglory2.sound;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.hg.android.CoreGraphics.ResHandler;

class AudioPlayerWithMediaPlayer extends AudioPlayer implements MediaPlayer.OnCompletionListener {
    
    private MediaPlayer mediaPlayer;
    /**
     * Highest volume passed to requestVolume() since the last updateRequestedVolume(); it is reset
     * to 0 there, so a round without requests stops the sound.
     */
    private float highestRequestedVolume;
    
    //////////////////////// Init and Dispose //////////////////////////////////////////////////////
	
	@Override
	void init(SoundType soundType, int resourceId) {
        this.soundType = soundType;
        this.playerType = PlayerType.MediaPlayer;   
        this.resourceId = resourceId;
        this.volumeLeft = 1.0f;
        this.volumeRight = 1.0f;
        // No player is loaded here; the computed playingVolumeL/R wait until play() creates one.
        calculateVolume();
	}
    
    @Override
    public void dispose() {
    	if (mediaPlayer != null) {			
    		try {
    			mediaPlayer.release();
    			// Nulling the field makes the next play() reload the sound instead of using a
    			// released player.
    			mediaPlayer = null;
    		} catch( Exception e ){}
    	}
    }
    
    @Override
    boolean loadFromResourceId(int resourceId) {
    	
    	// A null result makes loadSoundResource() try the next override format or fall back to the
    	// bundled resource.
    	mediaPlayer = MediaPlayer.create(ResHandler.getContext(), resourceId);

    	return (mediaPlayer != null);
    }
    
    @Override
    boolean loadFromLocalFileSystem(String fileName) {
    	
    	mediaPlayer = MediaPlayer.create(ResHandler.getContext(), Uri.parse(fileName));

    	return (mediaPlayer != null);
    }
    
    @Override
    boolean loadFromUrl(String url) {
    	
		mediaPlayer = MediaPlayer.create(ResHandler.getContext(), Uri.parse(url));

		return (mediaPlayer != null);
    }
    
    
	///////////////////// Volume and Sound Control APIs ///////////////////////////////////////////
	
    /**
     * Starts the sound. 
     */
    @Override
    void play() {
    	boolean performCallback = false;
		try {
			if (mediaPlayer == null) 
			{
				// Try to lazy load the sound and play it immediately
				if (!loadSoundResource(resourceId)) {
					Log.e("AudioPlayer", "Could not load AudioPlayer for resource: " + Integer.toHexString(resourceId));
				}
			}
			// An already playing player is left alone; looping, volume and listener are set every
			// time because a stopped or finished player is discarded and a new one has none of
			// them.
			if( mediaPlayer != null && ! mediaPlayer.isPlaying() ) {
				mediaPlayer.setLooping(isLooping);
				mediaPlayer.setVolume(playingVolumeL,playingVolumeR);
				mediaPlayer.setOnCompletionListener(this);
				// While Sound is paused the player is prepared but not started, yet Sound is still
				// told that the sound started.
				if (!Sound.isPaused) {
					mediaPlayer.start();
				}
				performCallback = true;
			}
		}
		catch (Exception e) {
			Log.e("AudioPlayer", "Cannot start sound "+Integer.toHexString(resourceId), e);
		}
		// after starting all sounds, call the notification callback
		if (performCallback) {
			Sound.onSoundStarted(this);
		}
    }

    /**
     * Pauses the sound. If the sound is not playing, this method will have no effect. 
     */
    @Override
    void pause() {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) { 
				mediaPlayer.pause();
			}
		}
		catch(Exception e) {
			Log.e("AudioPlayer", "Cannot pause sound "+Integer.toHexString(resourceId), e);
		}
    }

    /** Stop the sound 
     * A playing sound is released; a later play() loads it again.
     */
    @Override
    void stop() {
   		
    	// Sound is notified even when nothing is playing.
    	Sound.onSoundStopped(this);

    	try
    	{
    	    // Only a playing player is released; a paused one is kept and can resume.
    	    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                dispose();
    	    }
    	}
    	catch(Exception e) {
    		Log.e("AudioPlayer", "Cannot stop sound "+Integer.toHexString(resourceId), e);
    	}
    }
    
    
    @Override
    public void setVolume( float volumeLeft, float volumeRight ) {
    	
        this.volumeLeft = volumeLeft;
        this.volumeRight = volumeRight;        
        calculateVolume();
        if( mediaPlayer != null ) {
        	try {
        		mediaPlayer.setVolume(playingVolumeL, playingVolumeR);
        	} catch( Exception e ){}
        }
    }
    
    @Override
    public void requestVolume(float volume)
    {
    	// Example: requests of 0.3, 0.8 and 0.5 in one round leave 0.8.
    	if(volume>highestRequestedVolume) {
    		highestRequestedVolume = volume;
    	}
    }
    
    @Override
    public void updateRequestedVolume()
    {
    	// Example: with 0.8 requested for a Music sound and Sound.volumeMusic at 0.5, the player
    	// plays at 0.4 on both channels.
    	if( highestRequestedVolume > 0.0f ) {
            setVolume(highestRequestedVolume, highestRequestedVolume);
            Sound.startSound(this);
        }
        else {
            Sound.stopSound(this);
        }        
		
        highestRequestedVolume = 0;
    }

    /** Checks whether the player is currently playing (and not paused). */
    @Override
    public boolean isPlaying() {

        boolean res = false;

		try
    	{	
    		res = (    mediaPlayer != null 
				    && mediaPlayer.isPlaying());
    	}
    	catch (Exception e) {
    		Log.e("AudioPlayer", "Cannot query playing state of sound "+Integer.toHexString(resourceId), e);
    	}
		
		return res;
    }

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Sound is notified before the player is released; a later play() loads a fresh one.
		Sound.onSoundFinished(this);
		dispose();
	}
}
